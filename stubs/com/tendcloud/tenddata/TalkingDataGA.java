/*
 * Stand-in for the TalkingData Game Analytics SDK (not served by any registry). It sends nothing:
 * it keeps what it was told, a line a call, in told.
 */
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TalkingDataGA {
	public static final List<String> told = new ArrayList<String>();

	static void tell(String line) {
		told.add(line);
	}

	public static void init(Context context, String appId, String channelId) {
		tell("init:" + appId + "," + channelId);
	}

	public static void onResume(Activity activity) {
		tell("onResume");
	}

	public static void onPause(Activity activity) {
		tell("onPause");
	}

	public static void onKill() {
		tell("onKill");
	}

	public static void onEvent(String eventId, Map<String, Object> map) {
		tell("onEvent:" + eventId + "," + map);
	}
}
