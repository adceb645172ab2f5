package com.peltavel.channel;

/**
 * Placeholder channel backend, like BDGame whose empty callbacks it takes: Store never turns it
 * on.
 */
public class UC extends BDGame {
	private static UC mUC = null;

	public static UC instance() {
		if (mUC == null) {
			mUC = new UC();
		}
		return mUC;
	}
}
