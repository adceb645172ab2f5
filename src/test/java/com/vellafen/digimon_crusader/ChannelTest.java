/*
 * Runs the channel layer as the game starts it, with AnySDK and TalkingData results chosen by the
 * test. It covers login failure, cancel and init failure, account switching and logout, the back
 * key, channel codes, analytics calls, lifecycle forwarding, the pay-check limit and repeated init
 * messages. Each test starts the game, drives framework results, and checks dialog titles, the
 * engine's jinNatives fields and whether the activity finishes.
 */
package com.vellafen.digimon_crusader;

import static com.vellafen.digimon_crusader.Game.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import com.anysdk.framework.PluginWrapper;
import com.anysdk.framework.UserWrapper;
import com.anysdk.framework.java.AnySDK;
import com.anysdk.framework.java.AnySDKIAP;
import com.anysdk.framework.java.AnySDKUser;
import com.peltavel.channel.Channel;
import com.peltavel.channel.ChannelInterface;
import com.peltavel.channel.PayInfo;
import com.peltavel.channel.Store;
import com.tendcloud.tenddata.TDGAAccount.AccountType;
import com.tendcloud.tenddata.TalkingDataGA;
import com.vellafen.digimon_crusader.pay.SdkManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;

/** The channel layer as the game builds it. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
	private final AnySDKUser user = AnySDKUser.getInstance();

	@Before
	public void setUp() throws Exception {
		server();
		AnySDK.getInstance().initOk = true;
	}

	@Test
	public void loginErrorAsksAndLogsInAgain() {
		user.loginResult = UserWrapper.ACTION_RET_LOGIN_FAIL;
		jinActivity activity = startGame();
		// A failed login asks whether to retry; after YES the redirect title shows, and the game
		// screen appears only 500 ms later, once the second login succeeds.
		assertEquals("登录失败", title());
		user.loginResult = UserWrapper.ACTION_RET_LOGIN_SUCCESS;
		click(YES);
		idle(500);
		assertEquals("登录才能游戏，正在跳转登录...", title());
		assertFalse(onGameScreen(activity));
		idle(500);
		assertTrue(onGameScreen(activity));
	}

	@Test
	public void loginCancelAndInitErrorFinish() {
		user.loginResult = UserWrapper.ACTION_RET_LOGIN_CANCEL;
		jinActivity activity = startGame();
		assertEquals("取消提示", title());
		// NO on the login-cancel dialog finishes the activity, and a failed framework init below
		// finishes it as well.
		click(NO);
		assertTrue(activity.isFinishing());

		AnySDK.getInstance().initOk = false;
		activity = startGame();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void accountSwitchOnAScreenThatCanGoBackLogsInAgain() {
		jinActivity activity = startGame();
		// resumed is cleared so the check below can show that the switch did not resume the game
		// screen; it goes back to the title instead, with backTitleEnabled 1.
		jinNatives.resumed = false;
		user.report(UserWrapper.ACTION_RET_ACCOUNTSWITCH_SUCCESS, "");
		idle(0);
		idle(500);
		idle(500);
		assertEquals(1, jinNatives.backTitleEnabled);
		assertFalse(jinNatives.resumed);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void accountSwitchOnAScreenThatCannotGoBackExits() {
		jinActivity activity = startGame();
		// When the screen cannot go back, the toolbar is hidden and a sorry message is shown; YES
		// ends the game.
		jinNatives.canBackTitle = false;
		user.report(UserWrapper.ACTION_RET_ACCOUNTSWITCH_SUCCESS, "");
		idle(0);
		assertFalse(user.toolBarShown);
		assertTrue(message().startsWith("抱歉！当前界面不支持切换账号"));
		click(YES);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void switchErrorLogoutAndSwitchWhileLoggedOut() {
		user.loginResult = UserWrapper.ACTION_RET_LOGIN_FAIL;
		jinActivity activity = startGame();
		user.loginResult = UserWrapper.ACTION_RET_LOGIN_SUCCESS;
		// A switch while logged out simply logs in and reaches the game screen with
		// backTitleEnabled 0.
		user.report(UserWrapper.ACTION_RET_ACCOUNTSWITCH_SUCCESS, "");
		idle(0);
		idle(500);
		idle(500);
		assertTrue(onGameScreen(activity));
		assertEquals(0, jinNatives.backTitleEnabled);

		user.report(UserWrapper.ACTION_RET_ACCOUNTSWITCH_FAIL, "");
		idle(0);
		assertEquals("切换账号失败", title());

		// Logging out sets backTitleEnabled back to 1.
		user.report(UserWrapper.ACTION_RET_LOGOUT_SUCCESS, "");
		idle(0);
		assertEquals(1, jinNatives.backTitleEnabled);
	}

	@Test
	public void backKeyOpensTheSdkExitAndFinishes() {
		jinActivity activity = startGame();
		// Other keys are not taken; the back key is, and the exit page it opens finishes the
		// activity.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertFalse(activity.isFinishing());
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void analyticsReachTalkingData() {
		startGame();
		Channel channel = SdkManager.getChannel();
		// Code 000255 gives name UC and account type TYPE3. These appear as the account type and
		// as the charge's payment type, and a charge of 6 records 60.0.
		Channel.setChannel("000255");
		TalkingDataGA.told.clear();
		channel.setAccount("u1");
		channel.startLevel("L1");
		channel.finishLevel("L1");
		channel.failLevel("L2");
		channel.setPlayerLevel(7);
		channel.onEvent("m1", "k", "v");
		channel.payStart("o1", "digimoney_6", 6);
		channel.payOK("o1", "digimoney_6", 6);
		channel.buy("potion", 2, 5);
		channel.use("potion", 1, 5);
		channel.onKillProcess();
		assertEquals(Arrays.asList("setAccount:u1", "setAccountName:u1,u1", "setAccountType:u1,TYPE3",
				"onBegin:L1", "onCompleted:L1", "onFailed:L2,failed", "setLevel:u1,7", "onEvent:m1,{k=v}",
				"onChargeRequest:o1,digimoney_6,6.0,CNY,60.0,UC", "onChargeSuccess:o1", "onPurchase:potion,2,5.0",
				"onUse:potion,1", "onKill"), TalkingDataGA.told);

		// a pay start records the charge request first: a price that is no number charges nobody
		AnySDKIAP.getInstance().lastPay = null;
		try {
			// Channel.pay parses the price for the charge request before it calls the backend, so
			// a bad price throws and no pay request reaches the framework.
			channel.pay("o2", "digimoney_6", "x", "six");
			fail();
		} catch (NumberFormatException e) {
			assertNull(AnySDKIAP.getInstance().lastPay);
		}
		channel.pay("o2", "digimoney_6", "x", "6");
		assertTrue(TalkingDataGA.told.contains("onChargeRequest:o2,digimoney_6,6.0,CNY,60.0,UC"));
		assertEquals("o2", AnySDKIAP.getInstance().lastPay.get("EXT"));
		idle(0);
	}

	@Test
	public void channelCodes() throws Exception {
		String[][] known = { { "000003", "DOWNJOY", "9", "TYPE1" }, { "110000", "BAIDU", "10", "TYPE2" },
				{ "000255", "UC", "11", "TYPE3" }, { "000066", "XIAOMI", "12", "TYPE4" },
				{ "000116", "WDJ", "13", "TYPE5" }, { "000023", "QIHOO360", "14", "TYPE6" },
				{ "000054", "HUAWEI", "15", "TYPE7" }, { "000016", "LENONO", "16", "TYPE8" },
				{ "000020", "OPPO", "17", "TYPE9" } };
		for (String[] c : known) {
			Channel.setChannel(c[0]);
			assertEquals(c[1], Channel.channel);
			assertEquals(Integer.parseInt(c[2]), Channel.channel_id);
			assertEquals(AccountType.valueOf(c[3]), Channel.channel_type);
		}
		// An unknown code keeps the code itself as the name, with id 17 and TYPE9, the same as the
		// OPPO row.
		Channel.setChannel("123456");
		assertEquals("123456", Channel.channel);
		assertEquals(17, Channel.channel_id);
		assertEquals(AccountType.TYPE9, Channel.channel_type);

		AnySDK.getInstance().channelId = "000066";
		jinActivity activity = startGame();
		assertEquals("XIAOMI", Channel.channel);
		// The update URL carries the channel name, while addChannelInfo adds the raw code and the
		// user id.
		assertEquals("http://update.example/app/?pf=XIAOMI", SdkManager.getUrlByChannel());
		JSONObject info = new JSONObject(SdkManager.addChannelInfo("{\"a\":1}"));
		assertEquals("000066", info.getString("channel_id"));
		assertEquals("player1", info.getString("channel_uid"));
		ShadowLog.clear();
		activity.payStart("digimoney_6");
		until(() -> jinNatives.payErrors == 1);
		// The pay request that SdkManager logs sends the channel name as channel_id, not the code.
		assertTrue(ShadowLog.getLogsForTag("SdkManager").get(0).msg.contains("\"channel_id\":\"XIAOMI\""));
		// Set back so later startups do not take the XIAOMI code.
		AnySDK.getInstance().channelId = "999999";
	}

	@Test
	public void lifecycleReachesTheBackendAndAnalyticsAfterInit() throws Exception {
		Field beInit = Store.class.getDeclaredField("beInit");
		beInit.setAccessible(true);
		// Store's static beInit is cleared so this activity runs init again.
		beInit.set(null, false);
		PluginWrapper.calls.clear();
		network(ConnectivityManager.TYPE_MOBILE);
		ActivityController<jinActivity> controller = Robolectric.buildActivity(jinActivity.class).setup();
		controller.pause().resume();
		// Before YES on the network dialog the channel has not started, so nothing reaches
		// PluginWrapper.
		assertTrue(PluginWrapper.calls.isEmpty());
		click(YES);
		idle(500);
		TalkingDataGA.told.clear();
		controller.pause().resume().newIntent(new Intent("again"));
		controller.get().onActivityResult(1, 2, null);
		controller.pause().stop().destroy();
		assertEquals(Arrays.asList("onPause", "onResume", "onNewIntent:again", "onActivityResult:1,2", "onPause",
				"onStop", "onDestroy"), PluginWrapper.calls);
		// Analytics sees the pauses, the resume and the final kill, but not the new intent, the
		// activity result or the stop.
		assertEquals(Arrays.asList("onPause", "onResume", "onPause", "onKill"), TalkingDataGA.told);
	}

	static class Counter extends ChannelInterface {
		int checks, errors;
		public void loginOk() {}
		public boolean loginChangeStart() { return false; }
		public void loginChangeEnd() {}
		public void payCheck() { checks++; }
		public void payEnd() {}
		public void payError() { errors++; }
		public void payOk() {}
		public void payStart(String key) {}
	}

	@Test
	public void payCheckRunsTwelveTimesAndPayOkStartsAfresh() {
		jinActivity activity = startGame();
		PayInfo info = new PayInfo();
		info.price = "6";
		Counter counter = new Counter();
		Channel channel = new Channel(activity, info, counter);
		for (int i = 0; i < 13; i++) {
			channel.mHandler.sendEmptyMessage(Channel.STORE_PAY_CHECK);
			idle(0);
		}
		// Twelve checks pass, and the thirteenth becomes a pay error instead.
		assertEquals(12, counter.checks);
		assertEquals(1, counter.errors);
		channel.mHandler.sendEmptyMessage(Channel.STORE_PAY_OK);
		idle(0);
		idle(5000);
		assertEquals(13, counter.checks);
		// PAY_OK restarts the count and runs a check of its own 5000 ms later, so eleven more pass
		// and the twelfth sent fails: 24 checks and 2 errors.
		for (int i = 0; i < 12; i++) {
			channel.mHandler.sendEmptyMessage(Channel.STORE_PAY_CHECK);
			idle(0);
		}
		assertEquals(24, counter.checks);
		assertEquals(2, counter.errors);
	}

	@Test
	public void reloginRequestsDoNothingOnceLoggedIn() {
		jinActivity activity = startGame();
		user.loginResult = UserWrapper.ACTION_RET_LOGIN_FAIL;
		SdkManager.getChannel().mHandler.sendEmptyMessage(Channel.STORE_INIT_OK);
		idle(0);
		idle(500);
		// Once logged in, a repeated STORE_INIT_OK does not log in again: no login-failure dialog
		// appears and the game screen stays.
		assertFalse(dialog() != null && "登录失败".equals(title()));
		assertTrue(onGameScreen(activity));
	}
}
