/*
 * Lazily created singleton adapter whose StoreInterface overrides all have empty bodies, so when
 * Store dispatches to it nothing happens; onKeyDown returns false, which leaves the key event
 * unconsumed by this adapter.
 */
package com.peltavel.channel;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;

public class BDGame extends StoreInterface{
	public static final String appId_DkDemo = "YOUR_APP_ID";
	public static final String appKey_DkDemo = "YOUR_APP_KEY";
	private static BDGame mBDGame = null;
	public ProgressDialog pJumpDialog;

	/**
	 * Builds the instance on the first call and returns that same object on every later call;
	 * Store.set obtains it this way before calling set on it.
	 */
	public static BDGame instance() {
		if (mBDGame == null) {
			mBDGame = new BDGame();
		}
		return mBDGame;
	}
	
	private void setDkSuspendWindowCallBack() {
	}

	@Override
	public void init() {
	}

	@Override
	public void login() {
		
	}

	@Override
	public void pay(String order, String productKey, String productName,
			String price) {
		
	}

	@Override
	public void onDestroy() {
		
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return false;
	}

	@Override
	public void onNewIntent(Intent newIntent) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public void setShowToolBar(boolean showToolBar) {
		
	}

}
