/*
 * Stand-in for the game engine's Java bridge (the native engine is not in this project). It
 * keeps what the Java side hands it. backTitle answers 1 (the screen can go back to the title)
 * unless a test's own call sets canBackTitle false.
 */
package com.vellafen.digimon_crusader;

public class jinNatives {
	public static boolean canBackTitle = true;
	public static int backTitleEnabled = 0;
	public static boolean purchaseProcessing = false;
	public static int payErrors = 0;
	public static boolean resumed = false;

	public static int backTitle() {
		return canBackTitle ? 1 : 0;
	}

	public static void backTitleSetEnable() {
		backTitleEnabled++;
	}

	public static void setPurchaseProcessingState(boolean state) {
		purchaseProcessing = state;
	}

	public static void payError() {
		payErrors++;
	}

	public static void onResume() {
		resumed = true;
	}
}
