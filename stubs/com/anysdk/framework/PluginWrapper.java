/*
 * Stand-in for the AnySDK framework (not served by any registry): the activity's lifecycle
 * reaches the plug-ins here. It keeps the calls it was given, in order.
 */
package com.anysdk.framework;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class PluginWrapper {
	public static final List<String> calls = new ArrayList<String>();

	public static void onResume() {
		calls.add("onResume");
	}

	public static void onPause() {
		calls.add("onPause");
	}

	public static void onStop() {
		calls.add("onStop");
	}

	public static void onDestroy() {
		calls.add("onDestroy");
	}

	public static void onNewIntent(Intent intent) {
		calls.add("onNewIntent:" + intent.getAction());
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		calls.add("onActivityResult:" + requestCode + "," + resultCode);
	}
}
