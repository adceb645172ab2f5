/*
 * Stand-in for the TalkingData Game Analytics SDK (not served by any registry): charges. What it
 * is told goes to TalkingDataGA.told.
 */
package com.tendcloud.tenddata;

public class TDGAVirtualCurrency {
	public static void onChargeRequest(String orderId, String iapId, double currencyAmount,
			String currencyType, double virtualCurrencyAmount, String paymentType) {
		TalkingDataGA.tell("onChargeRequest:" + orderId + "," + iapId + "," + currencyAmount + ","
				+ currencyType + "," + virtualCurrencyAmount + "," + paymentType);
	}

	public static void onChargeSuccess(String orderId) {
		TalkingDataGA.tell("onChargeSuccess:" + orderId);
	}
}
