package com.peltavel.downloader;

import android.util.Log;

public class RelDownloader {
	private static final String TAG = RelDownloader.class.getSimpleName();

	/** Writes a download status line to the log. */
	public static void sendMessage(String msg) {
		Log.i(TAG, msg);
	}
}
