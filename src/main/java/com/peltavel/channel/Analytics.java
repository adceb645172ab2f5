/*
 * Reports the player, levels, charges and items to TalkingData Game Analytics through static
 * methods that share one context and one account. init must run first and after the channel is
 * known, because it registers the app under Channel.channel. setAccount then tags the account with
 * Channel.channel_type. Level changes count only once an account exists, and onResume and onPause
 * act only between init and onDestroy.
 */
package com.peltavel.channel;

import android.app.Activity;
import android.content.Context;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.HashMap;
import java.util.Map;

/**
 * Static wrapper over TalkingData Game Analytics. The account takes the channel's account type.
 */
public class Analytics {
	public static final String APP_ID = "TALKINGDATA_APP_ID";
	/**
	 * Kept for onResume and onPause, which cast it to Activity, so init needs an Activity; null
	 * before init and after onDestroy makes both of them no-ops.
	 */
	private static Context mContext = null;
	private static TDGAAccount mAccount = null;

	public static void init(Context context, PayInfo info) {
		mContext = context;
		TalkingDataGA.init(context, APP_ID, Channel.channel);
		// With no user id yet there is no account, and setPlayerLevel does nothing until
		// setAccount runs.
		if (info.userId != null) {
			setAccount(info.userId);
		}
	}

	public static void setAccount(String userName) {
		mAccount = TDGAAccount.setAccount(userName);
		mAccount.setAccountName(userName);
		mAccount.setAccountType(Channel.channel_type);
	}

	public static void startLevel(String levelId) {
		TDGAMission.onBegin(levelId);
	}

	public static void finishLevel(String levelId) {
		TDGAMission.onCompleted(levelId);
	}

	public static void failLevel(String levelId) {
		TDGAMission.onFailed(levelId, "failed");
	}

	public static void setPlayerLevel(int level) {
		if (mAccount != null) {
			mAccount.setLevel(level);
		}
	}

	public static void onEvent(String missionId, String primary, String second) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(primary, second);
		TalkingDataGA.onEvent(missionId, map);
	}

	public static void payStart(String order, String productKey, double price) {
		// The virtual amount is ten per currency unit and the channel name is the payment type:
		// price 6 on channel UC records 6.0 CNY and 60.0.
		TDGAVirtualCurrency.onChargeRequest(order, productKey, price, "CNY", price * 10, Channel.channel);
	}

	public static void payOK(String order, String productKey, double price) {
		TDGAVirtualCurrency.onChargeSuccess(order);
	}

	public static void buy(String productKey, int amount, double price) {
		TDGAItem.onPurchase(productKey, amount, price);
	}

	public static void use(String productKey, int amount, double price) {
		TDGAItem.onUse(productKey, amount);
	}

	public static void onResume() {
		if (mContext != null) {
			TalkingDataGA.onResume((Activity) mContext);
		}
	}

	public static void onPause() {
		if (mContext != null) {
			TalkingDataGA.onPause((Activity) mContext);
		}
	}

	public static void onKillProcess() {
		TalkingDataGA.onKill();
	}

	public static void onDestroy() {
		TalkingDataGA.onKill();
		// Cleared so that a resume or pause after the end reports nothing.
		mContext = null;
	}
}
