/*
 * Routes native load results to the matching request in JsonManager's shared list; process and
 * processFile do nothing.
 */
package com.peltavel.downloader.json;

import com.peltavel.downloader.DownloadInfo;
import com.peltavel.downloader.DownloadUIHandler;
import com.peltavel.downloader.ICallback;

import java.util.ArrayList;

public class JsonCallback implements ICallback {

	private ArrayList<DownloadInfo>	infos = null;
	
	public JsonCallback(ArrayList<DownloadInfo> l) {
		infos = l;
	}
	
	@Override
	public void process(long loadId, String url, int resultCode,
			String errorMsg, byte[] result, long resultLen, long beginPos,
			long endPos) {
		
	}

	@Override
	public void processFile(int status, long id, String path) {
		
	}

	@Override
	public void processData(int status, long id, String url, byte[] data,
			long length) {
		// Unknown ids are ignored, and so are statuses other than FILE_OK and FILE_FAIL.
		DownloadInfo temp = DownloadInfo.getById(infos, id);
		if(temp != null) {
			switch(status) {
			case DownloadUIHandler.FILE_OK:
                // Keeps the first length bytes in a fresh array before LOAD_OK hands the info to
                // its handler; for example, length 5 from an 8-byte buffer keeps bytes 0 to 4.
                temp.resultData = new byte[(int)length];
                System.arraycopy(data, 0, temp.resultData, 0, (int)length);
				if (temp.uiHandler != null)
					temp.uiHandler.sendMessage(DownloadUIHandler.LOAD_OK, temp);
				break;
			case DownloadUIHandler.FILE_FAIL:
				if (temp.uiHandler != null)
					temp.uiHandler.sendMessage(DownloadUIHandler.LOAD_FAIL, temp);
				break;
			}
		}
	}
}
