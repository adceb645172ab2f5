/*
 * Stand-in for the AnySDK framework (not served by any registry): the billing plug-in's result
 * codes.
 */
package com.anysdk.framework;

public class IAPWrapper {
	public static final int PAYRESULT_SUCCESS = 0;
	public static final int PAYRESULT_FAIL = 1;
}
