/*
 * Stand-in for the game engine's Java bridge (the native engine is not in this project): the
 * engine's session and user key, and where a shop charge is handed to the engine. It keeps the
 * charges it was handed.
 */
package com.vellafen.digimon_crusader.util;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class UtilProcessAPI {
	public enum UtilAPIResultCode {
		eAPI_LoginResult_S000
	}

	public static String sessionId = "session-1";
	public static String userKey = "user-key-1";
	public static final List<JSONObject> charges = new ArrayList<JSONObject>();

	public static String GetSessionID() {
		return sessionId;
	}

	public static String GetUserKey() {
		return userKey;
	}

	public static void processShopCharge(JSONObject json, UtilAPIResultCode code) {
		charges.add(json);
	}
}
