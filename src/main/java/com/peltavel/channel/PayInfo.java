package com.peltavel.channel;

import com.peltavel.downloader.DownloadInfo;

/**
 * The purchase in progress, shared by the channel backends, analytics and the game's pay code.
 */
public class PayInfo {
	public String order;
	public String productKey;
	public String price;
	public String subject;
	public String userId;
	public String info;
	public boolean isPaying = false;
	public DownloadInfo dload;
}
