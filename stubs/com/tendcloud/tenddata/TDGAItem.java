/*
 * Stand-in for the TalkingData Game Analytics SDK (not served by any registry): items bought and
 * used. What it is told goes to TalkingDataGA.told.
 */
package com.tendcloud.tenddata;

public class TDGAItem {
	public static void onPurchase(String item, int itemNumber, double priceInVirtualCurrency) {
		TalkingDataGA.tell("onPurchase:" + item + "," + itemNumber + "," + priceInVirtualCurrency);
	}

	public static void onUse(String item, int itemNumber) {
		TalkingDataGA.tell("onUse:" + item + "," + itemNumber);
	}
}
