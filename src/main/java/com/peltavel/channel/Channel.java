/*
 * Connects a game activity to the store login and payment back ends and to analytics. Requests go
 * out through the static Store and Analytics helpers, and results come back as StoreInterface
 * message codes on mHandler. The handler drives the sequence init, delayed login, then login
 * result or retry dialogs. It tracks login and account-switch state in isLogin and
 * isGoChngeAccount, and after a payment it checks the result through ChannelInterface.payCheck up
 * to R_C times. setChannel maps an external channel code to the static channel name, id and
 * analytics account type.
 */
package com.peltavel.channel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.tendcloud.tenddata.TDGAAccount;

public class Channel extends StoreInterface implements AnalyticsInterface{
	public static final String BAIDU = "BAIDU",
			UC = "UC",
			HW = "HUAWEI",
			XIAOMI = "XIAOMI",
			WDJ = "WDJ",
			DOWNJOY = "DOWNJOY",
			LENOVO= "LENOVO",
	LX = "LENONO",
			QIHOO360 = "QIHOO360",
			TENCENT = "TENCENT",
			ALIPAY = "ALIPAY",
			APPCHINA = "APPCHINA",
			SNAIL = "SNAIL",
			OPPO = "OPPO",
			ND91 = "ND91",
			Android = "Android";
	/**
	 * Payment checks still allowed for the current order; reset to R_C on each STORE_PAY_OK and
	 * lowered by one on each STORE_PAY_CHECK.
	 */
	private int requestCount = R_C;
	public static final int R_C = 12;
	/**
	 * Milliseconds between a STORE_PAY_OK and the first STORE_PAY_CHECK it schedules.
	 */
	public static final int R_TIMER_OUT = 5000;
	private ProgressDialog pDialog = null;
	private ChannelInterface mChannelInstance = null;
	/**
	 * Raw code last passed to setChannel, kept even when it matches none of the known codes.
	 */
	public static String channel_anysdk;

	private boolean isLogin = false;;
	/**
	 * Set when an account switch begins so that the next STORE_LOGIN_OK calls loginChangeEnd
	 * instead of loginOk; cleared again there.
	 */
	private boolean isGoChngeAccount = false;
	/**
	 * Defaults that stay in force until setChannel matches a known code.
	 */
	public static String channel = ALIPAY;
	public static int channel_id = 1;
	public static TDGAAccount.AccountType channel_type = TDGAAccount.AccountType.ANONYMOUS;
	/**
	 * Compares the code with equals, so name must not be null. For example "000066" gives XIAOMI,
	 * id 12 and TYPE4. An unknown code becomes the channel name itself, while channel_id and
	 * channel_type keep whatever values they had before.
	 */
	public static void setChannel(String name) {
		channel_anysdk = name;
		if (name.equals("000003")) {
			channel = DOWNJOY;
			channel_id = 9;
			channel_type = TDGAAccount.AccountType.TYPE1;
		} else if (name.equals("110000")) {
			channel = BAIDU;
			channel_id = 10;
			channel_type = TDGAAccount.AccountType.TYPE2;
		} else if (name.equals("000255")) {
			channel = UC;
			channel_id = 11;
			channel_type = TDGAAccount.AccountType.TYPE3;
		} else if (name.equals("000066")) {
			channel = XIAOMI;
			channel_id = 12;
			channel_type = TDGAAccount.AccountType.TYPE4;
		} else if (name.equals("000116")) {
			channel = WDJ;
			channel_id = 13;
			channel_type = TDGAAccount.AccountType.TYPE5;
		} else if (name.equals("000023")) {
			channel = QIHOO360;
			channel_id = 14;
			channel_type = TDGAAccount.AccountType.TYPE6;
		} else if (name.equals("000054")) {
			channel = HW;
			channel_id = 15;
			channel_type = TDGAAccount.AccountType.TYPE7;
		} else if (name.equals("000016")) {
			channel = LX;
			channel_id = 16;
			channel_type = TDGAAccount.AccountType.TYPE8;
		} else if (name.equals("000020")) {
			channel = OPPO;
			channel_id = 17;
			channel_type = TDGAAccount.AccountType.TYPE9;
		} else {
			channel = name;
		}
	}

	/**
	 * Field initializers run before this body, so mHandler already exists when it is handed to
	 * set, which forwards to Store.set. The activity and pay info are written straight into the
	 * inherited fields.
	 */
	public Channel(Activity context, PayInfo info,
			ChannelInterface channelInstance) {
		mActivity = context;
		mPayInfo = info;
		mChannelInstance = channelInstance;
		set(mActivity, mHandler, mPayInfo);
		pDialog = new ProgressDialog(mActivity);
	}

	/**
	 * Only starts the chain through Store.init; every later step is triggered by messages that
	 * arrive on mHandler.
	 */
	public void start() {
		Log.v("Channel", "start");
		init();
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs Channel, so every
	 * case below runs on that thread.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STORE_INIT_OK:
				Log.v("Channel", "正在登录...");
				// Login is posted 500 ms later, while analytics init runs at once; mRunableLogin
				// skips login if isLogin is already true by then.
				postDelayed(mRunableLogin, 500L);
				init(mActivity);
				break;
			case STORE_INIT_ERROR:
				Log.v("Channel", "渠道初始化失败");
				post(mRunableFinish);
				break;
			case STORE_LOGIN_OK:
				isLogin = true;
				if (isGoChngeAccount) {
					Log.v("Channel", "isGoChngeAccount 使用新的账号开始游戏吧...");
					mChannelInstance.loginChangeEnd();
					isGoChngeAccount = false;
				} else {
					Log.v("Channel", "isLogin 登录成功");
					mChannelInstance.loginOk();
				}
				break;
			case STORE_LOGIN_ERROR:
				Log.v("Channel", "STORE_LOGIN_ERROR");
				isLogin = false;
				// Answering yes queues STORE_LOGIN_RELOGIN after 500 ms; answering no finishes the
				// activity.
				shwoLoginErrorAlertDialog("登录失败",
						"请确定网络是否正常。登录才能游戏，是否继续登录？");
				break;
			case STORE_LOGIN_CANCLE:
				isLogin = false;
				Log.v("Channel", "安全登STORE_LOGIN_CANCLE游戏");
				shwoLoginErrorAlertDialog("取消提示", "取消则游戏结束，是否登录继续游戏？");
				break;
			case STORE_LOGIN_RELOGIN:
				isLogin = false;
				Log.v("Channel", "STORE_LOGIN_RELOGIN");
				// The dialog is dismissed about 1 ms later, and mRunableLogin dismisses it again
				// before calling login.
				showDialog("登录才能游戏，正在跳转登录...", 1L);
				postDelayed(mRunableLogin, 500L);
				break;
			case STORE_PAY_OK:
				Log.v("Channel", "pay success");
				showDialog("支付订单提交成功，正在获取支付结果...");
				// Example: with R_C = 12, the first check fires 5000 ms after this message and up
				// to 12 checks may call payCheck.
				requestCount = R_C;
				this.sendEmptyMessageDelayed(STORE_PAY_CHECK, R_TIMER_OUT);
				Analytics.payOK(mPayInfo.order, mPayInfo.productKey,
						Double.parseDouble(mPayInfo.price));
				break;
			case STORE_PAY_ERROR:
				Log.v("Channel", "pay error");
				mChannelInstance.payError();
				break;

			case STORE_PAY_CHECK:
				Log.v("Channel", "STORE_PAY_CHECK");
				// This case does not reschedule itself, so each further check needs another
				// STORE_PAY_CHECK message. With requestCount starting at 12, the 13th message that
				// arrives reports payError instead.
				if (requestCount > 0) {
					requestCount--;
					mChannelInstance.payCheck();
				} else {
					mChannelInstance.payError();
				}
				break;
			case STORE_EXIT:
				Log.d("Channel", "STORE_EXIT");
				post(mRunableFinish);
				break;

			case STORE_GO_CHANGE_USER_START:
				Log.v("Channel", "STORE_GO_CHANGE_USER_OK");
				// When logged in, the current screen decides through loginChangeStart whether a
				// switch is possible. When not logged in, a plain relogin is queued.
				if (isLogin) {
					Log.v("Channel", "change use channel_id : " + channel_id);
					boolean isChange = mChannelInstance.loginChangeStart();
					if (isChange) {
						Log.v("Channel", "STORE_GO_CHANGE_USER_OK 当前界面支持切换账号，开始切换账号STORE_LOGIN_RELOGIN");
						isGoChngeAccount = true;
						this.sendEmptyMessageDelayed(STORE_LOGIN_RELOGIN, 500);
					} else {
						Log.v("Channel", "STORE_GO_CHANGE_USER_OK 当前界面不支持切换账号，提示退出");
						shwoLoginOutAlertDialog();
					}
				} else {
					// 当前不是登录状态的话，就登录，
					Log.v("Channel", "STORE_GO_CHANGE_USER_OK isLogin == false");
					this.sendEmptyMessageDelayed(STORE_LOGIN_RELOGIN, 500);
				}
				// Cleared in every branch so that the queued relogin is not skipped by the isLogin
				// check in mRunableLogin.
				isLogin = false;
				break;
			case STORE_GO_CHANGE_USER_OK:
				isLogin = true;
				boolean isChange = mChannelInstance.loginChangeStart();
				if(isChange) {
					Log.v("Channel", "STORE_GO_CHANGE_USER_OK 使用新的账号开始游戏吧...");
					mChannelInstance.loginChangeEnd();
				} else {
					Log.v("Channel", "STORE_GO_CHANGE_USER_OK 当前界面不支持切换账号，提示退出");
					shwoLoginOutAlertDialog();
				}
				break;
			case STORE_GO_CHANGE_USER_ERROR:
				Log.v("Channel", "STORE_GO_CHANGE_USER_ERROR");
				shwoLoginErrorAlertDialog("切换账号失败", "请确定网络是否正常。登录才能游戏，是否继续登录？");
				break;
			case STORE_LOGIN_OUT:
				// A logout is handled the same way as a completed account change.
				sendEmptyMessage(STORE_GO_CHANGE_USER_OK);
				Log.v("Channel", "安全登出游戏");
				break;
			}
		}
	};

	/**
	 * Closes any progress dialog first, then asks Store to log in only if no login has succeeded
	 * yet.
	 */
	private Runnable mRunableLogin = new Runnable() {
		@Override
		public void run() {
			disShowDialog();
			if (!isLogin) {
				login();
			}
		}
	};

	private Runnable mRunableFinish = new Runnable() {
		@Override
		public void run() {
			Log.d("Channel", "mRunableFinish");
			mActivity.finish();
		}
	};

	public void disShowDialog() {
		pDialog.dismiss();
	}

	/**
	 * The delayed dismissal is posted through mChannelInstance, not mHandler.
	 */
	public void disShowDialog(long de) {
		mChannelInstance.postDelayed(new Runnable() {

			@Override
			public void run() {
				disShowDialog();
			}
		}, de);
	}

	public void showDialog(String msg) {
		pDialog.setTitle(msg);
		pDialog.setIndeterminate(false);
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Because the dialog cannot be cancelled, the back key cannot close it; only disShowDialog
		// does.
		pDialog.setCancelable(false);
		pDialog.show();
	}

	public void showDialog(String msg, long de) {
		showDialog(msg);
		disShowDialog(de);
	}

	/**
	 * Shared retry prompt for login failure, login cancel and account-switch failure.
	 */
	private void shwoLoginErrorAlertDialog(String title, String message) {
		new AlertDialog.Builder(mActivity).setCancelable(false).setTitle(title)
				.setMessage(message)
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.d("Channel", "shwoLoginErrorAlertDialog");
						mHandler.sendEmptyMessageDelayed(STORE_LOGIN_RELOGIN,
								500);
					}
				})
				.setNegativeButton("否", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mActivity.finish();
					}
				}).show();
	}


	private void shwoLoginOutAlertDialog() {
		// The store toolbar is hidden before the prompt, and the prompt's only button finishes the
		// activity.
		Store.setShowToolBar(false);
		new AlertDialog.Builder(mActivity)
				.setCancelable(false)
				.setMessage("抱歉！当前界面不支持切换账号,游戏将安全退出，使用新账号重新登录吧")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mActivity.finish();
					}
				}).show();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns whatever the first enabled store adapter returns, or false before Store.init.
		return Store.onKeyDown(keyCode, event);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Store.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void setShowToolBar(boolean showToolBar) {
	};

	/* Store Interface */

	public void set(Activity context, Handler handler, PayInfo info) {
		// Unlike the base set, this override stores nothing itself; Channel's public mHandler
		// hides the inherited field.
		Store.set(context, handler, info);
	}

	@Override
	public void init() {
		Store.init();
	}

	public void login() {
		Store.login();
	}

	public void pay(String order, String productKey, String productName,
			String price) {
		Store.pay(order, productKey, productName, price);
	}

	public void onDestroy() {
		// Store and Analytics are torn down first, while mActivity is still set.
		Store.onDestroy();
		Analytics.onDestroy();
		mActivity = null;
	}

	public void onStop() {
		Store.onStop();
	}

	public void onResume() {
		Store.onResume();
		Analytics.onResume();
	}

	public void onPause() {
		Store.onPause();
		Analytics.onPause();
	}

	public void onNewIntent(Intent newIntent) {
		Store.onNewIntent(newIntent);
	}

	/* Analytics */
	@Override
	public void init(Context context) {
		// Runs from the STORE_INIT_OK case, after the store has reported that init succeeded.
		Analytics.init(context, mPayInfo);
	}

	@Override
	public void setAccount(String userName) {
		// This method and the remaining analytics methods pass their arguments straight to
		// Analytics.
		Analytics.setAccount(userName);
	}

	@Override
	public void startLevel(String levelId) {
		Analytics.startLevel(levelId);
	}

	@Override
	public void finishLevel(String levelId) {
		Analytics.finishLevel(levelId);
	}

	@Override
	public void failLevel(String levelId) {
		Analytics.failLevel(levelId);
	}

	@Override
	public void setPlayerLevel(int level) {
		Analytics.setPlayerLevel(level);
	}

	@Override
	public void onKillProcess() {
		Analytics.onKillProcess();
	}

	@Override
	public void onEvent(String missionId, String primary, String second) {
		Analytics.onEvent(missionId, primary, second);
	}

	@Override
	public void payStart(String order, String productKey, double price) {
		Analytics.payStart(order, productKey, price);
	}

	@Override
	public void payOK(String order, String productKey, double price) {
		Analytics.payOK(order, productKey, price);
	}

	@Override
	public void buy(String productKey, int amount, double price) {
		Analytics.buy(productKey, amount, price);
	}

	@Override
	public void use(String productKey, int amount, double price) {
		Analytics.use(productKey, amount, price);
	}

}
