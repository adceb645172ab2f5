/*
 * Holds one byte range of a download, with its part file, bytes received and state; getById scans
 * a list for the block whose native load id matches, else null.
 */
package com.peltavel.downloader.pkg;

import com.peltavel.downloader.DownloadInfo;

import java.util.List;

public class DownloadBlock extends DownloadInfo {
	public int uri;
	
	public long fileSize;
	public long blockSize;
	public boolean checked;
	public int index;

	public int state;
	
	public static DownloadBlock getById(List<DownloadBlock> lst, long id) {
		DownloadBlock ret = null;
		if(lst != null && lst.size() != 0) {
			for(DownloadBlock dbk : lst) {
				if(dbk.id == id){
					ret = dbk;
					break;
				}
			}
		}
		return ret;
	}
	
}
