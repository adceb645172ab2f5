package com.peltavel.channel;

import android.content.Intent;
import android.view.KeyEvent;

/**
 * Placeholder channel backend, like BDGame: Store never turns it on, and every callback is empty.
 */
public class UC extends StoreInterface {
	private static UC mUC = null;

	public static UC instance() {
		if (mUC == null) {
			mUC = new UC();
		}
		return mUC;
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
