/*
 * Connects the shop to the AnySDK framework. init registers a user listener and a pay listener,
 * then starts the plugin system; from then on each framework result becomes a STORE_* message on
 * the inherited mHandler. login and pay start framework requests, and their results come back
 * through the listeners. Activity lifecycle calls, intents and activity results go on to
 * PluginWrapper, and the back key opens the framework's exit page.
 */
package com.peltavel.channel;

import android.content.Intent;
import android.view.KeyEvent;

import com.anysdk.framework.IAPWrapper;
import com.anysdk.framework.PluginWrapper;
import com.anysdk.framework.UserWrapper;
import com.anysdk.framework.java.AnySDK;
import com.anysdk.framework.java.AnySDKIAP;
import com.anysdk.framework.java.AnySDKListener;
import com.anysdk.framework.java.AnySDKUser;

import java.util.HashMap;
import java.util.Map;

/**
 * Channel backend over the AnySDK framework, which serves sign-in and billing for all channels.
 * Every framework result is reported to mHandler as the STORE_* code Channel handles.
 */
public class AnySDKAPI extends StoreInterface {
	private static final String APP_KEY = "ANYSDK_APP_KEY";
	private static final String APP_SECRET = "ANYSDK_APP_SECRET";
	private static final String PRIVATE_KEY = "ANYSDK_PRIVATE_KEY";
	private static final String AUTH_LOGIN_SERVER = "http://login.shop.example/anysdk/login.php";
	private static AnySDKAPI mAnySDKAPI = null;

	public static AnySDKAPI instance() {
		if (mAnySDKAPI == null) {
			mAnySDKAPI = new AnySDKAPI();
		}
		return mAnySDKAPI;
	}

	private void send(int what) {
		mHandler.sendEmptyMessage(what);
	}

	/**
	 * Two results also change shared state: a successful init sets the channel, and a successful
	 * login stores the user id in mPayInfo. Both happen before the message is sent, so the handler
	 * already sees them. Codes not listed here send nothing.
	 */
	private AnySDKListener mUserListener = new AnySDKListener() {
		@Override
		public void onCallBack(int code, String msg) {
			switch (code) {
			case UserWrapper.ACTION_RET_INIT_SUCCESS:
				Channel.setChannel(AnySDK.getInstance().getChannelId());
				send(STORE_INIT_OK);
				break;
			case UserWrapper.ACTION_RET_INIT_FAIL:
				send(STORE_INIT_ERROR);
				break;
			case UserWrapper.ACTION_RET_LOGIN_SUCCESS:
				beLogin = true;
				mPayInfo.userId = AnySDKUser.getInstance().getUserID();
				send(STORE_LOGIN_OK);
				break;
			case UserWrapper.ACTION_RET_LOGIN_TIMEOUT:
			case UserWrapper.ACTION_RET_LOGIN_FAIL:
				beLogin = false;
				send(STORE_LOGIN_ERROR);
				break;
			case UserWrapper.ACTION_RET_LOGIN_CANCEL:
				beLogin = false;
				send(STORE_LOGIN_CANCLE);
				break;
			case UserWrapper.ACTION_RET_ACCOUNTSWITCH_SUCCESS:
				send(STORE_GO_CHANGE_USER_START);
				break;
			case UserWrapper.ACTION_RET_ACCOUNTSWITCH_FAIL:
				send(STORE_GO_CHANGE_USER_ERROR);
				break;
			case UserWrapper.ACTION_RET_LOGOUT_SUCCESS:
				beLogin = false;
				send(STORE_LOGIN_OUT);
				break;
			case UserWrapper.ACTION_RET_EXIT_PAGE:
				send(STORE_EXIT);
				break;
			}
		}
	};

	private AnySDKListener mPayListener = new AnySDKListener() {
		@Override
		public void onCallBack(int code, String msg) {
			// Only PAYRESULT_SUCCESS counts as paid; any other code, a cancel included, is
			// reported as a pay error.
			send(code == IAPWrapper.PAYRESULT_SUCCESS ? STORE_PAY_OK : STORE_PAY_ERROR);
		}
	};

	@Override
	public void init() {
		// The listeners are registered before initPluginSystem so the init result has a listener
		// to reach.
		AnySDKUser.getInstance().setListener(mUserListener);
		AnySDKIAP.getInstance().setListener(mPayListener);
		AnySDK.getInstance().initPluginSystem(mActivity, APP_KEY, APP_SECRET, PRIVATE_KEY, AUTH_LOGIN_SERVER);
	}

	@Override
	public void login() {
		AnySDKUser.getInstance().login();
	}

	@Override
	public void pay(String order, String productKey, String productName, String price) {
		Map<String, String> info = new HashMap<String, String>();
		info.put("Product_Id", productKey);
		info.put("Product_Name", productName);
		info.put("Product_Price", price);
		info.put("Product_Count", "1");
		// The id from login goes in as the role and the game's order travels in EXT; the count is
		// always one.
		info.put("Role_Id", mPayInfo.userId);
		info.put("EXT", order);
		AnySDKIAP.getInstance().payForProduct(info);
	}

	@Override
	public void onDestroy() {
		PluginWrapper.onDestroy();
	}

	@Override
	public void onStop() {
		PluginWrapper.onStop();
	}

	@Override
	public void onResume() {
		PluginWrapper.onResume();
	}

	@Override
	public void onPause() {
		PluginWrapper.onPause();
	}

	/**
	 * The back key opens the framework's exit page, whose result is STORE_EXIT.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Other keys return false so the activity's own key handling still runs.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		AnySDKUser.getInstance().callFunction("exit");
		return true;
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		PluginWrapper.onNewIntent(newIntent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		PluginWrapper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void setShowToolBar(boolean showToolBar) {
		AnySDKUser.getInstance().callFunction(showToolBar ? "showToolBar" : "hideToolBar");
	}
}
