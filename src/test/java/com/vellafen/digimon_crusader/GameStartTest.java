/*
 * Tests of the activity's start. `setUp` resets the shared state through `server()`, then each
 * test starts `jinActivity` on WLAN or mobile. `reachGameScreen` checks that analytics init is
 * recorded before the game screen exists and that the screen appears only after 500 more ms. On
 * mobile a WLAN prompt appears; `NO` opens the wireless settings and `YES` continues the start.
 */
package com.vellafen.digimon_crusader;

import static com.vellafen.digimon_crusader.Game.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.provider.Settings;

import com.vellafen.digimon_crusader.pay.SdkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The game's start, with and without WLAN, up to the game screen. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
	@Before
	public void setUp() throws Exception {
		// The returned server is not needed; the call starts it if needed and resets the shared
		// state.
		server();
	}

	/** Channel init, analytics init, login after 500 ms, then the game screen. */
	static void reachGameScreen(jinActivity activity) {
		idle(0);
		assertTrue(com.tendcloud.tenddata.TalkingDataGA.told.stream().anyMatch(l -> l.startsWith("init:")));
		// Checked before the 500 ms advance, so a screen shown without the delay fails here.
		assertFalse(onGameScreen(activity));
		idle(500);
		assertTrue(onGameScreen(activity));
		assertTrue(jinNatives.resumed);
	}

	@Test
	public void withWlanTheChannelStartsAtOnce() {
		network(ConnectivityManager.TYPE_WIFI);
		jinActivity activity = Robolectric.setupActivity(jinActivity.class);
		reachGameScreen(activity);
	}

	@Test
	public void withoutWlanThePromptAsks() {
		network(ConnectivityManager.TYPE_MOBILE);
		// The controller is kept so the same activity can be paused and resumed later.
		ActivityController<jinActivity> controller = Robolectric.buildActivity(jinActivity.class).setup();
		jinActivity activity = controller.get();
		assertTrue(message().contains("WLAN"));
		click(NO);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		// Coming back from the settings screen must leave the prompt open for another answer.
		controller.pause().resume();
		assertTrue(dialog().isShowing());
		click(YES);
		reachGameScreen(activity);
	}

	/** The saved user, and the start flag that skips the network prompt next time. */
	@Test
	public void savedUserAndStartFlag() {
		network(ConnectivityManager.TYPE_MOBILE);
		// This first activity is left at its unanswered prompt.
		Robolectric.setupActivity(jinActivity.class);
		assertTrue(message().contains("WLAN"));
		SdkManager.setUser("player9");
		assertEquals("player9", SdkManager.getUser());
		SdkManager.setSharedPreferences();
		// Still on mobile, the second activity must reach the game screen without any click, as
		// `reachGameScreen` taps nothing.
		jinActivity next = Robolectric.setupActivity(jinActivity.class);
		reachGameScreen(next);
	}
}
