package com.peltavel.downloader;

/**
 * Drives the native main loop: the native library starts and stops its timer through JniHelper.
 */
public interface IHandler {
	void startLoadTimer();

	void stopLoadTimer();
}
