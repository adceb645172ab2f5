/*
 * Stand-in for the TalkingData Game Analytics SDK (not served by any registry): levels. What it
 * is told goes to TalkingDataGA.told.
 */
package com.tendcloud.tenddata;

public class TDGAMission {
	public static void onBegin(String missionId) {
		TalkingDataGA.tell("onBegin:" + missionId);
	}

	public static void onCompleted(String missionId) {
		TalkingDataGA.tell("onCompleted:" + missionId);
	}

	public static void onFailed(String missionId, String cause) {
		TalkingDataGA.tell("onFailed:" + missionId + "," + cause);
	}
}
