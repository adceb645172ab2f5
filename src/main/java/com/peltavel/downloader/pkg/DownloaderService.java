/*
 * Android Service that, on creation, makes the download directory, builds a DownloadManager over
 * it, registers one package and starts it with a handler that forwards each download state as a
 * text message to RelDownloader. Destroying the service stops the manager.
 */
package com.peltavel.downloader.pkg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.peltavel.downloader.DownloadUIHandler;
import com.peltavel.downloader.RelDownloader;

import java.io.File;
import java.util.ArrayList;

public class DownloaderService extends Service {
	public static final String ACTION = "com.peltavel.downloader.pkg.DownloaderService";
	private static final String TAG = DownloaderService.class.getSimpleName();
	
	DownloadManager m_pDwonloadManager;
	DownloadUIHandler m_pDownloadProcess;
	
	ArrayList<String> pkgUrlList = new ArrayList<String>();
	ArrayList<String> pkgNameList = new ArrayList<String>();
	ArrayList<Integer> pkgSizeList = new ArrayList<Integer>();
	
	private Activity mActivity = null;
	
	/**
	 * The three lists are read by position, so each package's URL, name and size must be added
	 * together.
	 */
	public DownloaderService() {
		Log.d(TAG, "TimerService");
		
		pkgUrlList.add("http://res.downloads.example/download.php?type=android&file=chapter00");
		pkgNameList.add("chapter00.pkg");
		pkgSizeList.add(Integer.parseInt("155204074"));
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding always throws, so the service can only be started.
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	@Override
	public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate'd start");
        
        // The directory is created before the manager, whose block paths join this prefix with
        // each package name.
        File dir = new File("/sdcard/rel");
		if(!dir.exists())
			dir.mkdirs();
		// for test
    	m_pDwonloadManager = new DownloadManager(this,"/sdcard/rel/");
    	m_pDwonloadManager.initDownloadDB(pkgUrlList, pkgNameList, pkgSizeList);
    	/**
    	 * @TODO change your callback
    	 */
    	m_pDownloadProcess = new TestDownloadProcess();
    	// Id 0 is the first package registered by initDownloadDB.
    	m_pDwonloadManager.startDwonload(0, m_pDownloadProcess);
		// end
        Log.d(TAG, "onCreate'd end");
    }
	
	@Override
	public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy'd");
        // Stops native downloading, clears the manager's queues and closes the database.
        m_pDwonloadManager.stop();
    }
	
	@SuppressLint("NewApi")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.d(TAG, "onStart'd");         
        // 0 is the value of START_STICKY_COMPATIBILITY.
        return 0;
    }
	
	class TestDownloadProcess extends DownloadUIHandler{

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_START:
				RelDownloader.sendMessage("下载开始" );
				break;
			case LOAD_OK:
				RelDownloader.sendMessage("下载成功" );
				break;
			case LOAD_FAIL:
				RelDownloader.sendMessage("下载失败" + ",has block fail");
				break;
			case FILE_OK:
				RelDownloader.sendMessage("文件效验成功" );
				break;
			case FILE_FAIL:
				RelDownloader.sendMessage("文件效验失败" );
				break;
			case LOAD_PROCESSING:
				// For progress, msg.obj carries the percentage, read back through toString.
				RelDownloader.sendMessage("下载进度:" + Integer.parseInt(msg.obj.toString()) + "%");
				break;
			}
		}
		
	}
			
}
