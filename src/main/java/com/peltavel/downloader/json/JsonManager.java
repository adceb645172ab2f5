/*
 * Sets up the JSON load pipeline. The constructor starts a worker HandlerThread with a JsonHandler
 * and registers that handler with JniHelper, together with a JsonCallback that shares the request
 * list. addLoadTask records a request and posts it to the worker, which starts the native load;
 * results come back through the callback. stop tears this down in order.
 */
package com.peltavel.downloader.json;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.peltavel.downloader.DownloadInfo;
import com.peltavel.downloader.DownloadUIHandler;
import com.peltavel.downloader.JniHelper;
import com.peltavel.downloader.utils.FileHelper;

import java.util.ArrayList;

public class JsonManager {
	private static final String TAG = JsonManager.class.getSimpleName();

	private static JsonManager mJsonManager = null;
	public JniHelper mJniHelper = null;
	public JsonHandler mHandler = null;
	public HandlerThread mThread = null;
	
	private ArrayList<DownloadInfo>	m_reqDownloadInfoList = new ArrayList<DownloadInfo>();

	public JsonManager(Context ctx, String path) {
		// The static instance is whichever manager was built last; instance and loadTask use it.
		mJsonManager = this;
		FileHelper.initPath(ctx, path);
		mThread = new HandlerThread("Applications.rel.loader");
		mThread.start();
		mHandler = new JsonHandler(mThread);
		mJniHelper = new JniHelper(mHandler, new JsonCallback(m_reqDownloadInfoList));
	}

	public static JsonManager instance() {
		return mJsonManager;
	}

	public static void loadTask(DownloadInfo t) {
		if (mJsonManager != null) {
			mJsonManager.addLoadTask(t);
		}
	}
	
	public void addLoadTask(DownloadInfo t) {
		// The request is added before posting, so the callback can find it by id once the worker
		// has assigned one.
		m_reqDownloadInfoList.add(t);
		Message msg = new Message();
		msg.what = DownloadUIHandler.LOAD_OK;
		msg.obj = t;
		mHandler.sendMessage(msg);
	}
	
	public void clearLoadTask() {
		if(m_reqDownloadInfoList != null && m_reqDownloadInfoList.size() > 0) {
			for(DownloadInfo temp : m_reqDownloadInfoList) {
				temp.stop();
			}
			m_reqDownloadInfoList.clear();
		}
	}

	public void stop() {
		// Unregistering JniHelper first keeps result callbacks from reaching the list while it is
		// being cleared.
		mJniHelper.stop();
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		clearLoadTask();
		try {
			mThread.getLooper().quit();
			mThread = null;
		} catch (Exception e) {
			Log.e(TAG, "thread quit error:" + e.getMessage());
		}
		System.gc();
	}
}
