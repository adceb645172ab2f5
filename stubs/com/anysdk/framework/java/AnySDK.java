/*
 * Stand-in for the AnySDK framework (not served by any registry): the plug-in system. Its init
 * result reaches the user plug-in's listener; channelId is the channel code the package was
 * built for.
 */
package com.anysdk.framework.java;

import android.app.Activity;

import com.anysdk.framework.UserWrapper;

public class AnySDK {
	private static final AnySDK instance = new AnySDK();
	public String channelId = "999999";
	public boolean initOk = true;
	public Activity activity;

	public static AnySDK getInstance() {
		return instance;
	}

	public void initPluginSystem(Activity activity, String appKey, String appSecret,
			String privateKey, String authLoginServer) {
		this.activity = activity;
		AnySDKUser.getInstance().report(initOk ? UserWrapper.ACTION_RET_INIT_SUCCESS
				: UserWrapper.ACTION_RET_INIT_FAIL, "init");
	}

	public String getChannelId() {
		return channelId;
	}
}
