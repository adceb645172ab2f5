/*
 * The calls an analytics backend takes: account, level progress, custom events, charge and item
 * tracking, and the end of the process.
 */
package com.peltavel.channel;

import android.content.Context;

public interface AnalyticsInterface {
	void init(Context context);
	void setAccount(String userName);
	void startLevel(String levelId);
	void finishLevel(String levelId);
	void failLevel(String levelId);
	void setPlayerLevel(int level);
	void onKillProcess();
	void onEvent(String missionId, String primary, String second);
	void payStart(String order, String productKey, double price);
	void payOK(String order, String productKey, double price);
	void buy(String productKey, int amount, double price);
	void use(String productKey, int amount, double price);
}
