/*
 * Represents one download split into DownloadBlock ranges, each fetched into its own part file
 * named by appending the block index to saveFile. The callback updates block states and byte
 * counts, and the is* checks combine block states into a verdict for the whole unit. That verdict
 * drives notifyInfoStateChange and, on success, the join step. clear and stop tear down the join
 * task and the native loads.
 */
package com.peltavel.downloader.pkg;

import android.os.AsyncTask;
import android.util.Log;

import com.peltavel.downloader.DownloadInfo;
import com.peltavel.downloader.DownloadUIHandler;
import com.peltavel.downloader.JniHelper;

import java.util.ArrayList;

public class DownloadBlocks extends DownloadInfo {

	private int bid; // 下载单元的id
	private int state; // 下载单元的状态[0：等待下载,1：下载中,2:下载成功 3:下载失败]

	/**
	 * Ordered by index; block i writes to saveFile + i, so the join appends parts in this order.
	 */
	private ArrayList<DownloadBlock> blocks;

	private long totalSize; // 下载单元的文件总大小
	/**
	 * Sum of bytes received over all blocks, kept equal to the sum of each block's fileSize by
	 * addBlockSize.
	 */
	public long currTotalBlockSize;
	
	/**
	 * Set false by clear; after that getById returns null, so late native events for this unit are
	 * dropped.
	 */
	public boolean start = true;
	private static final String TAG = DownloadBlocks.class.getSimpleName();

	/**
	 * 20 * 1024 * 1024 = 20,971,520 bytes.
	 */
	public static final long BLOCK_SIZE = 20 * 1024 * 1024;

	/**
	 * True while CatFileTask is joining or renaming; the handler cancels a live task only when
	 * this is set.
	 */
	public boolean m_bRunning = false;
	public boolean checked;
	public AsyncTask task;
	
	/**
	 * blocks stays null here, so Count returns 0.
	 */
	public DownloadBlocks(int bid, int uri, long totalSize) {
	}
	
	/**
	 * Single-block unit whose part file is saveFile followed by 0; CatFileTask later renames that
	 * part to saveFile.
	 */
	public DownloadBlocks(int bid, String url, String saveFile, DownloadUIHandler callback) {
		this.setId(bid);
		this.setUrl(url);
		this.setSaveFile(saveFile);
		this.setCallback(callback);
		blocks = new ArrayList<DownloadBlock>();
		DownloadBlock b = new DownloadBlock();
		b.blockSize = totalSize; // 0 until the load reports its size (DownloadCallback)
		b.uri = bid;
		b.saveFile = saveFile + 0;
		blocks.add(b);
	}
	
	public DownloadBlocks(int bid, String url, String saveFile, long totalSize) {
		this.setId(bid);
		this.setUrl(url);
		this.setSaveFile(saveFile);
		this.setTotalSize(totalSize);
		blocks = new ArrayList<DownloadBlock>();
		DownloadBlock b = new DownloadBlock();
		b.blockSize = totalSize;
		b.uri = bid;
		b.saveFile = saveFile + 0;
		blocks.add(b);
	}

	/**
	 * Splits totalSize into ranges of at most blocksize bytes, with a shorter last range for any
	 * remainder.
	 */
	public DownloadBlocks(int uri, String url, String saveFile,
			long totalSize, long blocksize) {
		// Caps the range at the file size, so a small file becomes one block; totalSize must be
		// positive, since 0 makes size 0 and the % below throws ArithmeticException.
		long size = blocksize;
		if (blocksize > totalSize)
			size = totalSize;

		boolean remainder = totalSize % size > 0;// 余数不为0则增加一片
		// Example: totalSize 50 MB and size 20 MB give count 2, plus 1 for the remainder, so 3
		// blocks.
		int count = (int) (totalSize / size);
		if (remainder)
			count += 1;

		blocks = new ArrayList<DownloadBlock>();
		
		int i = 0;
		// len counts only full-size blocks; the remainder block is built after the loop, using i
		// as left by the loop.
		int len = count;
		if (remainder)
			len = count - 1;

		for (i = 0; i < len; i++) {
			DownloadBlock b = new DownloadBlock();
			b.uri = uri;
			b.saveFile = saveFile + i;
			b.index = i;
			b.startpoint = i * size;
			// Inclusive end offset: block 1 of 20,971,520-byte blocks covers 20,971,520 to
			// 41,943,039.
			b.endpoint = (i + 1) * size - 1;
			b.blockSize = size;
			Log.d(TAG, "i = " + i + ";start = " + b.startpoint + ";end = "
					+ b.endpoint);
			blocks.add(b);
		}
		if (remainder) {
			DownloadBlock b = new DownloadBlock();
			b.uri = uri;
			b.saveFile = saveFile + i;
			b.index = i;
			b.startpoint = i * size;
			// Example: 50 MB in 20 MB blocks gives a last block from 40 MB to 50 MB - 1, so 10 MB.
			b.endpoint = totalSize - 1;
			b.blockSize = b.endpoint - b.startpoint + 1;
			Log.d(TAG, "i = " + i + ";start = " + b.startpoint + ";end = "
					+ b.endpoint);
			blocks.add(b);
		}
		

		bid = uri;
		this.url = url;
		this.saveFile = saveFile;
		this.totalSize = totalSize;
	}

	public int Count() {
		return blocks != null ? blocks.size() : 0;
	}
	
	public void addBlockSize(DownloadBlock b, long siz) {
		b.fileSize += siz;
		currTotalBlockSize += siz;
	}
	
	/**
	 * Disables callback lookups through start, drops the UI handler and cancels an unfinished join
	 * task.
	 */
	public void clear() {
		start = false;
		if (uiHandler != null) {
			uiHandler.removeCallbacks(null);
			uiHandler = null;
		}
		if(task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
			task = null;
		}
	}
	
	/**
	 * Returns null once clear has run, for non-positive ids (failed native loads) or when the unit
	 * has no save path.
	 */
	public static DownloadBlock getById(DownloadBlocks blk, long id){
		return blk.start && id > 0 && blk.getSaveFile() != null ? DownloadBlock.getById(blk.blocks, id) : null; 
	}
	
	public static String getUrlById(int to){
		return "";
	}
	
	public ArrayList<DownloadBlock> getBlocks() {
		return blocks;
	}

	public int getId() {
		return bid;
	}

	public String getSaveFile() {
		return saveFile;
	}

	public int getState() {
		return state;
	}


	public long getTotalSize() {
		return totalSize;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * True when every block is in LOAD_OK or above, whether it succeeded or failed; also true with
	 * no blocks.
	 */
	public boolean isEnd() {
		boolean ret = false;
		int end = 0;
		int total = Count();
		if (total > 0) {
			for (int i = 0; i < total; i++) {
				end += blocks.get(i).state > DownloadUIHandler.LOAD_START ? 1 : 0;
			}
		}

		ret = end == total;

		return ret;
	}
	
	/**
	 * True when failed blocks (LOAD_FAIL) outnumber running blocks (LOAD_START); waiting and
	 * finished blocks are not counted.
	 */
	public boolean isFailOver(){
		boolean ret = false;
		int start = 0;
		int total = Count();
		if (total > 0) {
			for (int i = 0; i < total; i++) {
				start += blocks.get(i).state == DownloadUIHandler.LOAD_START ? 1 : 0;
			}
		}

		int end = 0;
		if (total > 0) {
			for (int i = 0; i < total; i++) {
				end += blocks.get(i).state == DownloadUIHandler.LOAD_FAIL ? 1 : 0;
			}
		}
		
		// Example: 2 running and 3 failed blocks give true, and the callback then stops the whole
		// unit.
		ret = end > start;
		
		return ret;
	}

	/**
	 * True only when every block is in LOAD_OK; also true with no blocks.
	 */
	public boolean isOk(){
		boolean ret = false;
		int end = 0;
		int total = Count();
		if (total > 0) {
			for (int i = 0; i < total; i++) {
				end += blocks.get(i).state == DownloadUIHandler.LOAD_OK ? 1 : 0;
			}
		}

		ret = end == total;

		return ret;
	}
	
	/**
	 * True only when every block is in LOAD_START.
	 */
	public boolean isStart() {
		boolean ret = false;
		int start = 0;
		int total = Count();
		if (total > 0) {
			for (int i = 0; i < total; i++) {
				start += blocks.get(i).state == DownloadUIHandler.LOAD_START ? 1 : 0;
			}
		}

		// With no blocks, both counts are 0, so this also returns true.
		ret = start == total;

		return ret;
	}
	

	public void notifyInfoProcessChange(int percent){
	    if (uiHandler != null){
	    	uiHandler.sendMessage(DownloadUIHandler.LOAD_PROCESSING, percent);
	    }
	}
	
	/**
	 * A repeated state is dropped, so the UI hears each unit-level change once even when several
	 * blocks finish together.
	 */
	public void notifyInfoStateChange(int state){
		if (this.state == state){
	      return;
	    }
	    this.state = state;
	    if (uiHandler != null){
	    	uiHandler.sendMessage(state);
	    }
	}
	
	public void setCallback(DownloadUIHandler callback) {
		this.uiHandler = callback;
	}

	public void setId(int id) {
		this.bid = id;
	}

	public void setSaveFile(String saveFile) {
		this.saveFile= saveFile;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * After the inherited stop, asks the native layer to stop each block's load by its id.
	 */
	@Override
	public void stop(){
		super.stop();
		int total = this.Count();
		for(int i = 0; i < total; i++){
			JniHelper.nativeStop(blocks.get(i).id);
		}
		
	}
}
