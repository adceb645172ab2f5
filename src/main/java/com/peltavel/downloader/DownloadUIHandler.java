/*
 * Handler subclass that carries load status codes to a looper. Every send first drops queued
 * messages with the same code, so only the newest status of each kind stays pending.
 */
package com.peltavel.downloader;

import android.os.Handler;
import android.os.Message;

public class DownloadUIHandler extends Handler {
	public static final int		LOAD_NONE = 0;
    public static final int		LOAD_START = 1;
    public static final int		LOAD_OK = 2;
    public static final int		LOAD_FAIL = 3;
    public static final int		FILE_OK = 4;
    public static final int		FILE_FAIL = 5;
    public static final int       LOAD_PROCESSING = 6;

    public static final int		LOAD_USER_START = 1000;
	
	/**
	 * Removing first means two LOAD_OK sends in a row leave one queued message, not two.
	 */
	public void sendMessage(int msg) {
		removeMessages(msg);
		sendEmptyMessage(msg);
	}
	
	public void sendMessage(int msg, int code) {
		Message message = new Message();
		message.what = msg;
		message.obj = code;
		removeMessages(msg);
		sendMessage(message);
	}
	
	public void sendMessage(int msg, DownloadInfo info) {
		Message message = new Message();
		message.what = msg;
		message.obj = info;
		removeMessages(msg);
		sendMessage(message);
	}
	
	public void stop() {
		// 清除消息，停止完成消息
		removeCallbacksAndMessages(null);
	}
}
