package com.peltavel.channel;

import android.content.Intent;
import android.view.KeyEvent;

/**
 * Placeholder channel backend, like BDGame: Store never turns it on, and every callback is empty.
 */
public class AlipayAPI extends StoreInterface {
	private static AlipayAPI mAlipayAPI = null;

	public static AlipayAPI instance() {
		if (mAlipayAPI == null) {
			mAlipayAPI = new AlipayAPI();
		}
		return mAlipayAPI;
	}

	@Override
	public void init() {
	}

	@Override
	public void login() {
	}

	@Override
	public void pay(String order, String productKey, String productName, String price) {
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
