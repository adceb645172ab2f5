/*
 * Holds one load request and its result: the caller sets url, post and uiHandler, JsonHandler
 * stores the native load id, and JsonCallback matches on that id to fill resultData and notify
 * uiHandler.
 */
package com.peltavel.downloader;

import java.util.ArrayList;

public class DownloadInfo {
	public long					id;
	public String 				url;				// 请求基地址
	public String 				post;				// POST内容
	public String 				name;
    public String               saveFile;
	public long              	startpoint;       	// 下载位置
	public long              	endpoint;         	// 所占字节
    public DownloadUIHandler    uiHandler;
	public byte[]				resultData;
	
	public static final int		LOAD_NONE = 0;
    public static final int		LOAD_START = 1;
    public static final int		LOAD_OK = 2;
    public static final int		LOAD_FAIL = 3;
	
	/**
	 * Linear scan: the first entry with a matching id wins, and a null or empty list or no match
	 * gives null.
	 */
	public static DownloadInfo getById(ArrayList<DownloadInfo> list, long id) {
		DownloadInfo info = null;
		
		if(list == null || list.size() == 0) {
			return null;
		}
		
		for(DownloadInfo temp : list) {
			if(temp.id == id) {
				info = temp;
				break;
			}
		}
		return info;
	}
	
	public void stop() {
		// 清除消息，停止完成消息
        if(uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
	}
}
