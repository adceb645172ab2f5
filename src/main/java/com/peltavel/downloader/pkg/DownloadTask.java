/*
 * Runs the native load-event handler on an AsyncTask worker thread, with a 3 s Timer started in
 * onPreExecute acting as a watchdog: if the native call has not returned by then, the task is
 * flagged and cancelled.
 */
package com.peltavel.downloader.pkg;

import android.os.AsyncTask;

import com.peltavel.downloader.JniHelper;

import java.util.Timer;
import java.util.TimerTask;

public class DownloadTask extends AsyncTask<String, String, String> {

	private static final String TAG = DownloadTask.class.getSimpleName();

	private static final int TIME_OUT = 3000;

	String orderid = "";
	String productid = "";

	private boolean done = false;
	private boolean isTimeOut = false;
	
	private void cancelIfTimedOut(){
		if (isTimeOut){
			this.cancel(true);
		}
	}
	
	private void loadEventHandle(){
		JniHelper.nativeLoadEventHandle();
		done = true;
	}
	
	/**
	 * The timer fires once and cancels itself; the done flag, set by the worker after the native
	 * call returns, decides whether the timeout flag is raised.
	 */
	private void startTimeOutTimer() {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			public void run() {
				timer.cancel();
				if (done) {
					// 在时间到之前就执行完毕了，退出Timer
					return;
				}
				isTimeOut = true;
				cancelIfTimedOut();
			}
		}, TIME_OUT);

	}
	
	@Override
	protected String doInBackground(String... params) {
		loadEventHandle();
		return null;
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	
	@Override
	protected void onPostExecute(String result) {
		this.cancelIfTimedOut();//判断loadevent Jni 事件完成状态
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		startTimeOutTimer();
	}
	
	@Override
	public void onProgressUpdate(String... values) {
		
	}
	
}
