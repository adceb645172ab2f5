/*
 * Drives download control on the looper of the manager's thread. Message 1 pumps the native timer,
 * message 2 starts a native load for each unchecked block of a unit, and message 3 runs
 * CatFileTask to join or rename the parts. startLoadTimer posts message 1 repeatedly, so native
 * work is driven from this handler's thread. The unit id travels as msg.obj, as set by
 * sendMessageDelayed.
 */
package com.peltavel.downloader.pkg;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.peltavel.downloader.DownloadUIHandler;
import com.peltavel.downloader.IHandler;
import com.peltavel.downloader.JniHelper;
import com.peltavel.downloader.utils.FileHelper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadHandler extends Handler implements IHandler {
	private Timer m_pMainTimer = null;
	private TimerTask m_pMainTimerTask = null;
	private DownloadManager mgr = null;
	private static final String TAG = DownloadHandler.class.getSimpleName();

	public static boolean addLoadTask(DownloadBlocks info, DownloadBlock b) {
		// Resumes after the bytes already received: a block starting at 20 MB with 5 MB done
		// restarts at 25 MB and keeps its endpoint.
		long id = JniHelper.nativeLoadEx(
			info.getUrl(), 
			b.saveFile, 
			null,
			b.saveFile, 
			b.startpoint + b.fileSize, 
			b.endpoint
		);
		// Stored before the check so the callback can find the block by this id; a non-positive id
		// never matches in getById.
		b.id = id;
	
		if(id <= 0){
			b.state = DownloadUIHandler.LOAD_FAIL;
			// The unit's failure is reported only when no block is still waiting or running.
			if(info.isEnd()){
				Log.d(TAG, "add error:" + id);
				info.notifyInfoStateChange(DownloadUIHandler.LOAD_FAIL);
			}else{
				Log.d(TAG, "add BLOCK error:" + id);
			}
			return false;
		}
		
		return true;
	}

	public DownloadHandler(DownloadManager mgr) {
		// handleMessage runs on the looper of the manager's mThread, not on the caller's thread.
		super(mgr.mThread.getLooper());
		this.mgr = mgr;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			JniHelper.nativeTimerMainHandle();
			break;
		case 2:
			if (msg.obj != null) {
				// obj holds the unit id boxed by sendMessageDelayed and is parsed back from its
				// string form.
				int id = Integer.parseInt(msg.obj + "");
				DownloadBlocks info = mgr.getDownloadInfo(id);
				
				int total = info.Count();
				if (total > 0) {
					ArrayList<DownloadBlock> blocks = info.getBlocks();
					for (int i = 0; i < total; i++) {
						Log.i(TAG,
								blocks.get(i).saveFile +
										" : startpoint:" + blocks.get(i).startpoint +
										" fileSize :" + blocks.get(i).fileSize +
										" endpoint :" + blocks.get(i).endpoint + 
										" startpoint+fileSize: " + (blocks.get(i).startpoint+blocks.get(i).fileSize));
						// Blocks with checked set get no new load.
						if (!blocks.get(i).checked
								) {
						  	addLoadTask(info, blocks.get(i));
						}
					}
				}
			}
			break;
		case 3:
			if (msg.obj != null) {
				int id = Integer.parseInt(msg.obj + "");
				DownloadBlocks info = mgr.getDownloadInfo(id);

				// A join still in progress is cancelled before a fresh CatFileTask replaces it.
				if (info.m_bRunning && info.task != null
						&& info.task.getStatus() != AsyncTask.Status.FINISHED) {
					info.task.cancel(true);
					info.task = null;
				}

				info.task = new CatFileTask();
				((CatFileTask) info.task).execute(info);
			}
			break;
		}
	}

	@Override
	public void startLoadTimer() {
		Log.d(TAG, "Repeat Timer->AsyncTask->Thread 1,2,3...");
		if(null == m_pMainTimer) m_pMainTimer = new Timer();
		if(null == m_pMainTimerTask){
			m_pMainTimerTask = new TimerTask() {  
		        @Override
		        public void run() {  
		        	DownloadHandler.this.sendEmptyMessage(1);  
		        }  
		    };  
		}
		// First run after 100 ms, then every 10 ms; a TimerTask can be scheduled once only, so
		// calling start twice without stopLoadTimer throws IllegalStateException.
		m_pMainTimer.schedule(m_pMainTimerTask, 100, 10);
	}

	@Override
	public void stopLoadTimer() {
		Log.d(TAG, "stop Timer->canle AsyncTask->join Thread 1,2,3...");
		// Both references are nulled so the next startLoadTimer builds a new Timer and task, since
		// cancelled ones cannot be scheduled again.
		if(null != m_pMainTimerTask) {
			m_pMainTimerTask.cancel();
			m_pMainTimerTask = null;
		}
		if(null != m_pMainTimer) {
			m_pMainTimer.cancel();
			m_pMainTimer = null;
		}
	}

	public void sendMessageDelayed(int msgId, int id, long delay) {
		Message msg = new Message();
		msg.what = msgId;
		msg.obj = id;
		sendMessageDelayed(msg, delay);
	}

	/**
	 * Off the UI thread, appends part files in index order to the target file, reporting progress
	 * per part, or renames a single part.
	 */
	public class CatFileTask extends AsyncTask<DownloadBlocks, String, DownloadBlocks> {
		DownloadBlocks mInfo = null;
		
		@Override
		protected DownloadBlocks doInBackground(DownloadBlocks... params) {
			mInfo = params[0];
			try {
				mInfo.m_bRunning = true;
				int total = mInfo.Count();
				if (total > 1) {
					// several blocks: join them into the target file
					Log.d(TAG, "catfile start");
					ArrayList<DownloadBlock> blocks = mInfo.getBlocks();
					for (int i = 0; i < total; i++) {
						JniHelper.nativeFileCat(mInfo.getSaveFile(), blocks.get(i).saveFile);
						// Example: 3 parts report 33, 66, then 100.
						mInfo.notifyInfoProcessChange((i+1)*100 / total);
					}
					// Parts are deleted only after every one has been appended.
					for (int i = 0; i < total; i++)
						FileHelper.deleteFile(blocks.get(i).saveFile);
				} else if (total == 1) {
					// need rename
					Log.d(TAG, "rename start");
					FileHelper.renamefile(mInfo
							.getBlocks().get(0).saveFile,
							mInfo.getSaveFile());
				}
				Log.d(TAG, "catfile/rename end");
				mInfo.notifyInfoStateChange(DownloadUIHandler.FILE_OK);

				mInfo.m_bRunning = false;
			} catch (Exception e) {
				Log.d(TAG, "CatFileTask Exception:" + e.getMessage());
				// Errors are routed to onProgressUpdate, which runs on the UI thread, deletes the
				// parts and reports FILE_FAIL.
				this.publishProgress("error");
				mInfo.m_bRunning = false;
			}
			// Returns the unit even after an error; onPostExecute only logs.
			return params[0];
		}

		@Override
		protected void onCancelled() {
			// null when cancelled before doInBackground ran
			if (mInfo != null)
				mInfo.m_bRunning = false;
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(DownloadBlocks result) {
			Log.d(TAG, "onPostExecute");
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public void onProgressUpdate(final String... progress) {
			Log.d(TAG, "onProgressUpdate:" + progress[0]);
			if (progress[0].equals("error")) {
				// mInfo was set in doInBackground before any publishProgress, so it is not null
				// here.
				int total = mInfo.Count();
				ArrayList<DownloadBlock> blocks = mInfo.getBlocks();
				for (int i = 0; i < total; i++)
					FileHelper.deleteFile(blocks.get(i).saveFile);

				mInfo.notifyInfoStateChange(DownloadUIHandler.FILE_FAIL);
				return;
			}
		}
	}
}
