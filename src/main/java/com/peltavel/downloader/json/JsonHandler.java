/*
 * Runs on JsonManager's worker thread. A LOAD_OK message carries a DownloadInfo, whose url and
 * post go to nativeLoadData, and the result becomes the info's id. The IHandler timer hooks do
 * nothing.
 */
package com.peltavel.downloader.json;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.peltavel.downloader.DownloadInfo;
import com.peltavel.downloader.DownloadUIHandler;
import com.peltavel.downloader.IHandler;
import com.peltavel.downloader.JniHelper;

public class JsonHandler extends Handler implements IHandler {
	private static final String TAG = JsonHandler.class.getSimpleName();

	public JsonHandler(HandlerThread thread) {
		super(thread.getLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case DownloadUIHandler.LOAD_OK:
			DownloadInfo temp = (DownloadInfo) msg.obj;
			temp.id = JniHelper.nativeLoadData(temp.url, temp.post);
			if (temp.id  <= 0) {
				if (temp.uiHandler != null) {
					// This failure message has no DownloadInfo attached, unlike JsonCallback's, so
					// receivers see a null obj.
					temp.uiHandler.sendMessage(DownloadUIHandler.LOAD_FAIL);
				}
			}
			break;
		}
	}

	@Override
	public void stopLoadTimer() {
		
	}

	@Override
	public void startLoadTimer() {
		
	}
}
