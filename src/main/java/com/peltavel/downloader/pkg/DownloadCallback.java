/*
 * Takes native load events and applies them to the matching block: it finds the unit owning the
 * event id, then switches on resultCode to record start, progress, success or failure. The unit's
 * state follows from its block states. When every block succeeds, the manager is asked to join the
 * parts. Events whose id matches no block, or whose unit has been cleared, are ignored.
 */
package com.peltavel.downloader.pkg;

import android.util.Log;

import com.peltavel.downloader.DownloadUIHandler;
import com.peltavel.downloader.ICallback;

import java.util.ArrayList;

public class DownloadCallback implements ICallback {

	private DownloadManager mgr = null;
	/**
	 * Units searched on every event; held by reference as passed to the constructor.
	 */
	private ArrayList<DownloadBlocks> m_reqDownloadInfoList = null;
	private static final String TAG = DownloadCallback.class.getSimpleName();
	
	public DownloadCallback(DownloadManager mgr, ArrayList<DownloadBlocks> lst) {
		this.mgr = mgr;
		m_reqDownloadInfoList = lst;
	}
	
	@Override
	public void processFile(int msgId, long taskId, String strFileName) {
	}

	@Override
	public void processData(int msgId, long taskId, String strUrl, byte[] data,
			long dataLen) {
	}

	@Override
	public void process(long	id, 
						String  url,
						int 	resultCode,
						String	errorMsg,
						byte[] 	result,
						long 	resultLen,
						long	beginPos,
						long	endPos)
	{
		if (null == m_reqDownloadInfoList || m_reqDownloadInfoList.size() <= 0) {
			return;
		}
		DownloadBlocks blk = null;
		DownloadBlock b = null;
		// Stops at the first unit that owns the id; if none does, b ends null and the event is
		// dropped.
		for (DownloadBlocks e : m_reqDownloadInfoList) {
			blk = e;
			if ((b = DownloadBlocks.getById(blk, id)) != null) {
				break;
			}else{
				b = null;
			}
		}
		
		if(b == null)
			return;
		
		switch (resultCode) {
		// Ends a block by comparing bytes received with its size; any mismatch marks it failed.
		case 6:
			if(b.fileSize == b.blockSize)
				b.state = DownloadUIHandler.LOAD_OK;
			else 
				b.state = DownloadUIHandler.LOAD_FAIL;
				
			if(blk.isOk()){
				blk.notifyInfoStateChange(DownloadUIHandler.LOAD_OK);
				Log.d(TAG, "cat/rename file unzip file");
				mgr.startCatFile(blk.getId());
			}else if(blk.isEnd()){
				Log.d(TAG, "b fail");
				blk.notifyInfoStateChange(DownloadUIHandler.LOAD_FAIL);
			}
			break;
		case 3:
			// A unit made without a size takes its single block's size from the load's last byte.
			if (blk.getTotalSize() == 0 && endPos > 0)
				blk.setTotalSize(b.blockSize = endPos + 1);
			// Adds the increment to both the block and the unit counters.
			blk.addBlockSize(b, resultLen);
			// resultLen is the byte increment. Example: 30 MB received of 50 MB gives 60.
			blk.notifyInfoProcessChange((int) (blk.getTotalSize() > 0 ? blk.currTotalBlockSize*100/blk.getTotalSize() : 0));
			break;
		// Marks the block done without the size check used in case 6.
		case 4:
			b.state = DownloadUIHandler.LOAD_OK;
			
			if(blk.isOk()){
				blk.notifyInfoStateChange(DownloadUIHandler.LOAD_OK);
				Log.d(TAG, "cat/rename file unzip file");
				mgr.startCatFile(blk.getId());
			}else if(blk.isEnd()){
				Log.d(TAG, "b fail");
				blk.notifyInfoStateChange(DownloadUIHandler.LOAD_FAIL);
			}else{
				Log.d(TAG, "LOAD BLOCK OK");
			}
			break;
		// The unit's failure is reported only once every block has ended; before that, the unit's
		// loads are stopped when failures outnumber running blocks.
		case 5:
			b.state = DownloadUIHandler.LOAD_FAIL;
			
			if(blk.isEnd()){
				Log.d(TAG, "a fail");
				blk.notifyInfoStateChange(DownloadUIHandler.LOAD_FAIL);
			}else{
				Log.d(TAG, "LOAD BLOCK FAIL");
				if(blk.isFailOver())
					blk.stop();
			}
			break;
		// Only the first block to start moves the unit from LOAD_NONE to LOAD_START.
		case 2:
			b.state = DownloadUIHandler.LOAD_START;
			if (blk.getState() == DownloadUIHandler.LOAD_NONE)
				blk.notifyInfoStateChange(DownloadUIHandler.LOAD_START);
			break;
		default:
			break;
		}
	}	
}
