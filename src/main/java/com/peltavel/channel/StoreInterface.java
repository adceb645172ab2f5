/*
 * Base contract for store adapters: message codes sent to the owning Handler as msg.what, the
 * operations every adapter must implement, and shared fields for the activity, handler and order
 * data. set stores these three references so an adapter can report results.
 */
package com.peltavel.channel;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

public abstract class StoreInterface {
	/**
	 * All values are distinct, so one switch on msg.what can tell them apart; Channel's handler
	 * has no case for STORE_START or STORE_GO_CHANGE_USER_END.
	 */
	public static final int STORE_INIT_OK = 10001,
			STORE_INIT_ERROR = 10002,
			STORE_START = 10000,
			STORE_LOGIN_OK = 10003,
			STORE_LOGIN_ERROR = 10004,
			STORE_LOGIN_CANCLE = 10005,
			STORE_LOGIN_RELOGIN = 10006,
			STORE_LOGIN_OUT = 10007,
			STORE_PAY_OK = 10008,
			STORE_PAY_ERROR = 10009,
			STORE_PAY_CHECK = 10010,
			STORE_GO_CHANGE_USER_START = 10011,
			STORE_GO_CHANGE_USER_OK = 10012,
			STORE_GO_CHANGE_USER_END = 10014,
			STORE_GO_CHANGE_USER_ERROR = 10013;
	
	public static final int STORE_EXIT = 10015;
	
	protected Activity mActivity = null;
	protected Handler mHandler = null;
	protected PayInfo mPayInfo = null;
	protected boolean beLogin = false;
	
	public abstract void init();
	public abstract void login();
	public abstract void pay(String order,String productKey,String productName,String price);
	public abstract void onDestroy();
	public abstract void onStop();
	public abstract void onResume();
	public abstract void onPause();
	public abstract boolean onKeyDown(int keyCode, KeyEvent event);
	public abstract void onNewIntent(Intent newIntent);
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
	public abstract void setShowToolBar(boolean showToolBar);
	
	/**
	 * Adapters rely on these fields being set before init, which is why Store.set runs this before
	 * Store.init.
	 */
	public void set(Activity context,Handler handler,PayInfo info){
		mActivity = context;
		mHandler = handler;
		mPayInfo = info;
	}
}
