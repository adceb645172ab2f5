package com.vellafen.digimon_crusader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.vellafen.digimon_crusader.pay.Network;
import com.vellafen.digimon_crusader.pay.SdkManager;

/**
 * The game's start. SdkManager asks about the network when needed and starts the channel; the
 * game screen comes once the player is logged in.
 */
public class jinActivity extends Activity {
	private Network mNetwork = null;
	private SdkManager mSdkManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Network's requests go through the native loader.
		System.loadLibrary("rel-downloader");
		mNetwork = new Network(this);
		mSdkManager = new SdkManager(this, mNetwork);
	}

	/** Shows the game screen. */
	public void onCreate2() {
		setContentView(R.layout.jin);
	}

	/** Resumes the game screen. */
	public void onResume2() {
		jinNatives.onResume();
	}

	/** The engine starts a purchase of the product here. */
	public void payStart(String key) {
		mSdkManager.payStart(key);
	}

	public void setPurchaseProcessingState(boolean state) {
		jinNatives.setPurchaseProcessingState(state);
	}

	public void payError() {
		jinNatives.payError();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSdkManager.onResume();
		SdkManager.getChannel().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SdkManager.getChannel().onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		SdkManager.getChannel().onStop();
	}

	@Override
	protected void onDestroy() {
		SdkManager.getChannel().onDestroy();
		mNetwork.stop();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		SdkManager.getChannel().onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SdkManager.getChannel().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return SdkManager.getChannel().onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}
}
