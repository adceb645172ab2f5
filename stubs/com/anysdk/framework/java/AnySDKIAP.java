/*
 * Stand-in for the AnySDK framework (not served by any registry): the billing plug-in. A payment
 * answers unpaid unless a test's own call sets paid.
 */
package com.anysdk.framework.java;

import com.anysdk.framework.IAPWrapper;

import java.util.Map;

public class AnySDKIAP {
	private static final AnySDKIAP instance = new AnySDKIAP();
	private AnySDKListener listener;
	public boolean paid = false;
	public Map<String, String> lastPay;

	public static AnySDKIAP getInstance() {
		return instance;
	}

	public void setListener(AnySDKListener listener) {
		this.listener = listener;
	}

	public void payForProduct(Map<String, String> info) {
		lastPay = info;
		listener.onCallBack(paid ? IAPWrapper.PAYRESULT_SUCCESS : IAPWrapper.PAYRESULT_FAIL, info.get("EXT"));
	}
}
