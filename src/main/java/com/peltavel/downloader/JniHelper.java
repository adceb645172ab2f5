/*
 * Bridges Java and the native loader. The static process, processFile, processData and timer
 * methods forward to the ICallback and IHandler last registered through the two-argument
 * constructor, and drop the call when none is set. Because both targets are static, building
 * another helper replaces them for everyone, and stop on any instance clears them. Exit stops all
 * loads, schedules nativeExit on a separate timer thread, stops the main timer and then
 * unregisters both targets.
 */
package com.peltavel.downloader;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class JniHelper {
	private static final String TAG = JniHelper.class.getSimpleName();
	private static ICallback m_pDownloadCallback = null;
	private static IHandler m_pDownloadHandler = null;

	public JniHelper() {}

	public JniHelper(IHandler h, ICallback cb) {
		m_pDownloadCallback = cb;
		m_pDownloadHandler = h;
	}
	
	public void stop() {
		m_pDownloadCallback = null;
		m_pDownloadHandler = null;
	}
	
	public static void Exit() {
		// 停止所有任务
		nativeStopAll();
		// nativeExit runs about 500 ms later on a timer thread, and this method returns at once.
		// The fields below are nulled well before then, so process calls that arrive in between
		// are dropped.
		exitByTimer();
		// the main timer stops here, while the handler is still set; nativeExit leaves later timers be
		stopMainTimer();
		
		m_pDownloadCallback = null;
		m_pDownloadHandler = null;
	}
	
	public static void exitByTimer() {
		Timer timer = new Timer();  
        timer.schedule(new TimerTask() {  
      
            @Override  
            public void run() {
				try {
					nativeExit();
				} catch(Exception e) {
					Log.e(TAG, "nativeExit error:" + e.getMessage());
				}
				// Cancelling lets this Timer's background thread end after its one task.
				timer.cancel();
            }  
              
        }, 500); // 延时500ms执行  
	}
	
	public static String getUserPath() {
		return Constants.USER_PATH;
	}
	
	public static void process(long loadId, String url, int resultCode, String errorMsg, 
			byte[] result, long resultLen, long beginPos, long endPos) {
		if(m_pDownloadCallback != null) {
			m_pDownloadCallback.process(loadId, url, resultCode, errorMsg, result, resultLen, beginPos, endPos);
		}
	}

	public static void processFile(int status, long id, String path) {
		if(m_pDownloadCallback != null) {
			m_pDownloadCallback.processFile(status, id, path);
		}
	}

	public static void processData(int status, long id, String url, byte[] data, long length) {
		if(m_pDownloadCallback != null) {
			m_pDownloadCallback.processData(status, id, url, data, length);
		}
	}

	public static void startMainTimer() {
		Log.d(TAG, "startMainTimer");
		if (m_pDownloadHandler != null) {
			m_pDownloadHandler.startLoadTimer();
		}
	}

	public static void stopMainTimer() {
		Log.d(TAG, "stopMainTimer");
		if (m_pDownloadHandler != null) {
			m_pDownloadHandler.stopLoadTimer();
		}
	}
	
	// 定时器消息
	public static native void nativeTimerMainHandle();
	// 初始化
	public static native void nativeInit(String path);
	// 退出
	public static native void nativeExit();
	// 停止下载
	public static native void nativeStop(long loadId);
	public static native void nativeStopAll();
	
	// 文件操作
	public static native void nativeFileCat(String dstFile, String srcFile);
	// 设置事件句柄
	public static native void nativeCmdEventHandle();
	public static native void nativeLoadEventHandle();
	
	public static native long nativeLoadEx(String url, String path, String name, String token, long starpos, long endpos);
    /**
     * JsonHandler treats a result of zero or below as a failed start; a positive result becomes
     * DownloadInfo.id, which callbacks are matched on.
     */
    public static native long nativeLoadData(String url, String token);
	public static native void nativeRegisterNotifyParam(long loadId, int isSendData);
	public static native void nativeAddHost(String host, String ip, long len);
}
