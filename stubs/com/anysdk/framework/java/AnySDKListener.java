/*
 * Stand-in for the AnySDK framework (not served by any registry): a plug-in's result callback.
 */
package com.anysdk.framework.java;

public interface AnySDKListener {
	void onCallBack(int code, String msg);
}
