/*
 * Static dispatcher that fans each store call out to every adapter whose flag is on. Required
 * order: set picks and configures the adapters, then init sets beInit and initializes them. Only
 * after that do login, pay and the lifecycle calls reach any adapter. Before init, these calls are
 * ignored and onKeyDown returns false.
 */
package com.peltavel.channel;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

public class Store {
	/**
	 * Enable flags for each adapter; set turns on anysdk, and nothing in this class ever sets the
	 * others to true.
	 */
	private static boolean alipay = false;
	private static boolean anysdk = false;
	private static boolean bdgame = false;
	private static boolean uc = false;

	private static AlipayAPI mAlipay = null;
	private static AnySDKAPI mAnySDKAPI = null;
	private static BDGame mBDGame = null;
	public static UC mUC = null;

	/**
	 * Becomes true on the first init and stays true; every other entry point except set checks it.
	 */
	private static boolean beInit = false;

	public static void init() {
		beInit = true;
		// init does not check the adapter references, so set must have run first for any enabled
		// flag.
		if(alipay) mAlipay.init();
		if(anysdk) mAnySDKAPI.init();
		if(bdgame) mBDGame.init();
		if(uc) mUC.init();
	}

	public static void login() {
		if(beInit){
			if(alipay) mAlipay.login();
			if(anysdk) mAnySDKAPI.login();
			if(bdgame) mBDGame.login();
			if(uc) mUC.login();
		}
	}

	public static void pay(String order, String productKey, String productName,
			String price) {
		if (beInit) {
			// The payment start is recorded before any adapter is called; a price that
			// Double.parseDouble rejects throws here, so no adapter is called at all.
			Analytics.payStart(order, productKey, Double.parseDouble(price));
			if (alipay)
				mAlipay.pay(order, productKey, productName, price);
			if (anysdk)
				mAnySDKAPI.pay(order, productKey, productName, price);
			if (bdgame)
				mBDGame.pay(order, productKey, productName, price);
			if (uc)
				mUC.pay(order, productKey, productName, price);
		}
	}

	public static void onDestroy() {
		if (beInit) {
			if(alipay) mAlipay.onDestroy();
			if(anysdk) mAnySDKAPI.onDestroy();
			if(bdgame) mBDGame.onDestroy();
			if(uc) mUC.onDestroy();
		}
	}

	public static void onStop() {
		if(beInit){
			if(alipay) mAlipay.onStop();
			if(anysdk) mAnySDKAPI.onStop();
			if(bdgame) mBDGame.onStop();
			if(uc) mUC.onStop();
		}
	}

	public static void onResume() {
		if(beInit){
			if(alipay) mAlipay.onResume();
			if(anysdk) mAnySDKAPI.onResume();
			if(bdgame) mBDGame.onResume();
			if(uc) mUC.onResume();
		}
	}

	public static void onPause() {
		if(beInit){
			if(alipay) mAlipay.onPause();
			if(anysdk) mAnySDKAPI.onPause();
			if(bdgame) mBDGame.onPause();
			if(uc) mUC.onPause();
		}
	}

	public static boolean onKeyDown(int keyCode, KeyEvent event) {
		if(beInit){
			// Unlike the other calls, only the first enabled adapter is asked, in the order
			// alipay, anysdk, bdgame, uc, and its answer is returned.
			if(alipay) 		return mAlipay.onKeyDown(keyCode, event);
			else if(anysdk) return mAnySDKAPI.onKeyDown(keyCode, event);
			else if(bdgame) return mBDGame.onKeyDown(keyCode, event);
			else if(uc)		return mUC.onKeyDown(keyCode, event);
		}
		return false;
	}

	public static void onNewIntent(Intent newIntent) {
		if(beInit){
			if(alipay) mAlipay.onNewIntent(newIntent);
			if(anysdk) mAnySDKAPI.onNewIntent(newIntent);
			if(bdgame) mBDGame.onNewIntent(newIntent);
			if(uc) mUC.onNewIntent(newIntent);
		}
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(beInit){
			if(alipay) mAlipay.onActivityResult(requestCode, resultCode, data);
			if(anysdk) mAnySDKAPI.onActivityResult(requestCode, resultCode, data);
			if(bdgame) mBDGame.onActivityResult(requestCode, resultCode, data);
			if(uc) mUC.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static void setShowToolBar(boolean showToolBar) {
		if (beInit) {
			if (alipay)
				mAlipay.setShowToolBar(showToolBar);
			if (anysdk)
				mAnySDKAPI.setShowToolBar(showToolBar);
			if (bdgame)
				mBDGame.setShowToolBar(showToolBar);
			if (uc)
				mUC.setShowToolBar(showToolBar);
		}
	}

	/* set */

	public static void set(Activity context, Handler handler, PayInfo info) {
		// Forces anysdk on, so the AnySDK adapter is always created and handed the context,
		// handler and pay info.
		anysdk = true;
		if(alipay){
			mAlipay = AlipayAPI.instance();
			mAlipay.set(context, handler, info);
		}
		if(anysdk){
			mAnySDKAPI = AnySDKAPI.instance();
			mAnySDKAPI.set(context, handler, info);
		}
		if (bdgame) {
			mBDGame = BDGame.instance();
			mBDGame.set(context, handler, info);
		}
		if (uc) {
			mUC = UC.instance();
			mUC.set(context, handler, info);
		}
	}

}
