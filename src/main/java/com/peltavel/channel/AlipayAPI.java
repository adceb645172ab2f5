package com.peltavel.channel;

/**
 * Placeholder channel backend, like BDGame whose empty callbacks it takes: Store never turns it
 * on.
 */
public class AlipayAPI extends BDGame {
	private static AlipayAPI mAlipayAPI = null;

	public static AlipayAPI instance() {
		if (mAlipayAPI == null) {
			mAlipayAPI = new AlipayAPI();
		}
		return mAlipayAPI;
	}
}
