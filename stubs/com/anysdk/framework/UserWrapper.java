/*
 * Stand-in for the AnySDK framework (not served by any registry): the user plug-in's result
 * codes that AnySDKAPI handles.
 */
package com.anysdk.framework;

public class UserWrapper {
	public static final int ACTION_RET_INIT_SUCCESS = 0;
	public static final int ACTION_RET_INIT_FAIL = 1;
	public static final int ACTION_RET_LOGIN_SUCCESS = 2;
	public static final int ACTION_RET_LOGIN_TIMEOUT = 3;
	public static final int ACTION_RET_LOGIN_FAIL = 5;
	public static final int ACTION_RET_LOGIN_CANCEL = 6;
	public static final int ACTION_RET_LOGOUT_SUCCESS = 7;
	public static final int ACTION_RET_EXIT_PAGE = 12;
	public static final int ACTION_RET_ACCOUNTSWITCH_SUCCESS = 15;
	public static final int ACTION_RET_ACCOUNTSWITCH_FAIL = 16;
}
