package com.peltavel.downloader;

/**
 * Receives what the native library reports: file-load events, file commands and data loads.
 */
public interface ICallback {
	void process(long loadId, String url, int resultCode, String errorMsg,
			byte[] result, long resultLen, long beginPos, long endPos);

	void processFile(int status, long id, String path);

	void processData(int status, long id, String url, byte[] data, long length);
}
