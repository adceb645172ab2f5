/*
 * Stand-in for the AnySDK framework (not served by any registry): the user plug-in. Sign-in
 * succeeds with the account's id unless loginResult says otherwise; account switch and logout
 * come when a test's own call raises them, as the SDK's user centre would; "exit" opens the exit
 * page.
 */
package com.anysdk.framework.java;

import com.anysdk.framework.UserWrapper;

public class AnySDKUser {
	private static final AnySDKUser instance = new AnySDKUser();
	private AnySDKListener listener;
	private String userId;
	public String account = "player1";
	public int loginResult = UserWrapper.ACTION_RET_LOGIN_SUCCESS;
	public boolean toolBarShown = true;

	public static AnySDKUser getInstance() {
		return instance;
	}

	public void setListener(AnySDKListener listener) {
		this.listener = listener;
	}

	public void login() {
		if (loginResult == UserWrapper.ACTION_RET_LOGIN_SUCCESS) {
			userId = account;
		}
		report(loginResult, "login");
	}

	public String getUserID() {
		return userId;
	}

	public void callFunction(String name) {
		if (name.equals("exit")) {
			report(UserWrapper.ACTION_RET_EXIT_PAGE, name);
		} else {
			toolBarShown = name.equals("showToolBar");
		}
	}

	/** An event of the user centre: account switch, logout and the like. */
	public void report(int code, String msg) {
		if (listener != null) {
			listener.onCallBack(code, msg);
		}
	}
}
