/*
 * Tracks a list of block-split downloads and drives them through a native library. The constructor
 * connects a JniHelper to a DownloadHandler and to a DownloadCallback that shares this request
 * list, then schedules native init 500 ms later on a MessageHandler. Callers register entries with
 * initDownloadDB or the URL form of startDwonload, then start them by id. Each start first checks
 * block files on disk, then either reports completion or passes the id to DownloadHandler. stop
 * tears down native state, queued messages, the list, the DownloadHandler queue, the looper thread
 * and the database, in that order.
 */
package com.peltavel.downloader.pkg;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.peltavel.downloader.DownloadUIHandler;
import com.peltavel.downloader.JniHelper;
import com.peltavel.downloader.utils.FileHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class DownloadManager {
	static {
		System.loadLibrary("rel-downloader");
	}
	
	private static final String TAG = DownloadManager.class.getSimpleName();
	
	private JniHelper mJniHelper = null;
	public DownloadHandler m_pDownloadHandler = null;
	public HandlerThread mThread = null;
	
	/**
	 * Shared with the DownloadCallback passed to JniHelper; lookups by id scan it in order and
	 * take the first match.
	 */
	public ArrayList<DownloadBlocks> m_reqDownloadInfoList = new ArrayList<DownloadBlocks>();
	public DownloadsDB db = null;
	public String filePath = null;
	
	Handler mHandler = null;
	/**
	 * Set only by the delayed init message and read by startDwonload to choose its delay.
	 */
	private boolean init = false;
	
	/**
	 * Delay in ms before nativeInit. The 600 ms start delay used before init is longer, so a start
	 * queued after construction runs after init.
	 */
	public static final long timeOut = 500l;
	
	public DownloadManager() {
	}
	
	public DownloadManager(Context context,String filePath) {
		// The no-argument Handler constructor binds to the calling thread's looper, so these
		// messages run there, not on mThread.
		mHandler = new MessageHandler();
		mThread = new HandlerThread("Applications.rel.loader");
		mThread.start();
		// set handler also
		m_pDownloadHandler = new DownloadHandler(this);
		mJniHelper = new JniHelper(m_pDownloadHandler, new DownloadCallback(this,m_reqDownloadInfoList));
		db = DownloadsDB.getDB(context);
		this.filePath = filePath;
		// 延迟初始化native层
		mHandler.sendEmptyMessageDelayed(2, timeOut);
	}

	public void AddHost(String url, String ip, long port) {
		JniHelper.nativeAddHost(url,ip,port);
	}
	
	public boolean checkDownloadInfo(int id) {
		DownloadBlocks downladInfo = getDownloadInfo(id);
		if(downladInfo != null) {
			return checkDownloadInfo(downladInfo);
		}
		return false;
	}
	
	public boolean checkDownloadInfoAll() {
		return false;
	}
	
	public DownloadBlocks getDownloadInfo(int id) {
		if(m_reqDownloadInfoList != null) {
			Iterator<DownloadBlocks> iterator = m_reqDownloadInfoList.iterator();
			while(iterator.hasNext()) {
				DownloadBlocks reqDownInfo = iterator.next();
				if (reqDownInfo.getId() == id) {
					return reqDownInfo;
				}
			}
		}
		return null;
	}
	
	/**
	 * The list index becomes the entry id, so id 0 is the first name; each block of the entry is
	 * then inserted or updated in the database.
	 */
	public void initDownloadDB(ArrayList<String> urls, ArrayList<String> names, ArrayList<Integer> sizes) {
		if(m_reqDownloadInfoList!=null) {
			int size = sizes.size();
			for(int i=0;i<size;i++) {
				// 按20M分块
				DownloadBlocks blocks = new DownloadBlocks(i, urls.get(i),filePath+names.get(i), sizes.get(i), DownloadBlocks.BLOCK_SIZE);
				m_reqDownloadInfoList.add(blocks);
				int count = blocks.Count();
				if(count > 0) {
					ArrayList<DownloadBlock> blocklist = blocks.getBlocks();
					for(int k=0;k<count;k++) {
						db.updateDownload(blocklist.get(k));
					}
				}
			}
		}
	}

	/**
	 * Resets the entry's state and byte total, then sums the sizes counted by each block check;
	 * checked is true only when all blocks pass, which also holds for an entry with zero blocks.
	 */
	private boolean checkDownloadInfo(DownloadBlocks blocks) {
		int checked = 0;
		blocks.setState(DownloadUIHandler.LOAD_NONE);
		blocks.currTotalBlockSize = 0;
		int count = blocks.Count();
		for(int i=0;i<count;i++) {
			DownloadBlock block = blocks.getBlocks().get(i);
			if(checkDownloadFileBlock(blocks,block)) {
				checked++;
			}
		}
		if(checked == count)
			blocks.checked = true;
		else
			blocks.checked = false;
		
		return blocks.checked;
	}
	
	/**
	 * With blockSize 1000: a 1000-byte file is complete and adds 1000; a 400-byte file stays for
	 * resume and adds 400; a 1200-byte file is deleted and adds 0. A blockSize of 0 never counts
	 * as complete.
	 */
	private boolean checkDownloadFileBlock(DownloadBlocks blocks, DownloadBlock block) {
		boolean res = false;
		
		block.fileSize = FileHelper.getFileSize(block.saveFile);			//获取已下载的分块文件大小
		
		if(block.fileSize == block.blockSize && block.blockSize > 0) {	//若已下载完毕 改变 下载状态 和 已下载文件大小
			block.state = DownloadUIHandler.LOAD_OK;
			blocks.currTotalBlockSize += block.fileSize;
			res = true;
			block.checked = true;
		}else {		//判断语句为下载不完整   再次下载
			if(block.fileSize > block.blockSize) {		//如果文件已下载大于文件实际大小
				block.fileSize = 0;
				FileHelper.deleteFile(block.saveFile);
			}
			
			block.state = DownloadUIHandler.LOAD_NONE;
			blocks.currTotalBlockSize += block.fileSize;
			res = false;
			block.checked = false;
		}
		return res;
	}
	
	public void startDwonload(int id, DownloadUIHandler downloadCallback) {
		DownloadBlocks blocks = getDownloadInfo(id);
		if(blocks != null) {
			if(downloadCallback != null)
				blocks.setCallback(downloadCallback);
			Message msg = new Message();
			msg.what = 0;
			msg.obj = blocks;
			if(init)
				mHandler.sendMessageDelayed(msg, 50);
			else
				mHandler.sendMessageDelayed(msg, 600);
		}
	}
	
	public void startCatFile(int id) {
		Message msg = new Message();
		msg.what = 1;
		msg.obj = id;
		mHandler.sendMessageDelayed(msg, 100);
	}
	
	/**
	 * The id is 10000 plus the list size, e.g. 10002 when two entries exist.
	 */
	public void startDwonload(String url,String path, DownloadUIHandler downloadCallback) {
		if(m_reqDownloadInfoList == null) {
			return;
		}
		DownloadBlocks blocks = new DownloadBlocks(10000+m_reqDownloadInfoList.size(),url,path, downloadCallback);//临时下载的ID从10000开始
		if(blocks!=null) {
			if(downloadCallback != null)
				blocks.setCallback(downloadCallback);
			startDwonload(blocks, downloadCallback);
		}
	}
	
	public void startDwonload(DownloadBlocks info, DownloadUIHandler downloadCallback) {
		// Added first, because the id-based start finds the entry by searching the list.
		m_reqDownloadInfoList.add(info);
		startDwonload(info.getId(), downloadCallback);
	}
	
	public void startDownloadInfoAll() {
	}
	
	public void stopDownloadInfo(int id) {
		DownloadBlocks blocks = getDownloadInfo(id);
		if(blocks!=null) {
			blocks.stop();
			blocks.clear();
		}
	}
	
	/**
	 * Native exit comes first, then pending messages are dropped so no queued start or merge runs
	 * against the cleared list. Afterwards mHandler is null, so the start methods must not be
	 * called on this instance.
	 */
	public void stop() {
		JniHelper.Exit();
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		if(m_reqDownloadInfoList != null) {
			for(DownloadBlocks blocks : m_reqDownloadInfoList) {
				blocks.stop();
				blocks.clear();
			}
			m_reqDownloadInfoList.clear();
		}
		m_pDownloadHandler.removeCallbacksAndMessages(null);
		m_pDownloadHandler = null;
		try {
			mThread.getLooper().quit();
			mThread = null;
		}catch (Exception e) {
			Log.e(TAG, "thread quit error:"+e.getMessage());
		}
		// Closing also clears the DownloadsDB singleton, so a later getDB builds a fresh one.
		db.close();
		
		init = false;
		
		System.gc();
	}
	
	class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
				DownloadBlocks blocks = (DownloadBlocks) msg.obj;
				if (blocks != null) {
					blocks.start = true;
					checkDownloadInfo(blocks);
					
					// The size > 0 test keeps an entry of zero total size from passing on a
					// zero-length file.
					if(blocks.getTotalSize()>0 && blocks.getTotalSize() == FileHelper.getFileSize(blocks.getSaveFile())) {		//目标文件已完整存在
						blocks.notifyInfoStateChange(DownloadUIHandler.LOAD_START);
						blocks.notifyInfoProcessChange(100);
						blocks.notifyInfoStateChange(DownloadUIHandler.FILE_OK);
					}else {		
						FileHelper.deleteFile(blocks.getSaveFile());				//没过 验证就 删除
						if(!blocks.checked) {
							Log.i(TAG, "start startDwonload");
							m_pDownloadHandler.sendMessageDelayed(2,blocks.getId(), 100);//发出开始下载
						}else {		//所有分块都已下载完毕
							blocks.notifyInfoStateChange(DownloadUIHandler.LOAD_START);
							blocks.notifyInfoProcessChange(100);
							blocks.notifyInfoStateChange(DownloadUIHandler.LOAD_OK);
							
							m_pDownloadHandler.sendMessageDelayed(3,blocks.getId(), 100);//合并分块文件
						}
						
					}
					
				}
				break;
			case 1:
				Log.i(TAG, "cat or rename file");
				int id = Integer.parseInt(msg.obj.toString());
				m_pDownloadHandler.sendMessageDelayed(3,id, 100);//合并或重命名文件
				break;
			case 2:
				Log.i(TAG, "timer to init,wait for when app exit,thread exit has some timer");
				JniHelper.nativeInit(filePath);
				init = true;
				break;
			}
		}
		
	}
	
}
