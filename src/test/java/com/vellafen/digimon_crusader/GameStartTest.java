package com.vellafen.digimon_crusader;

import static com.vellafen.digimon_crusader.Game.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 1: the game's start, with and without WLAN, up to the game screen. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
	@Before
	public void setUp() throws Exception {
		server();
	}

	static void network(int type) {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	static boolean onGameScreen(jinActivity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return content.getChildCount() == 1 && content.getChildAt(0).getBackground() != null;
	}

	/** Channel init, analytics init, login after 500 ms, then the game screen. */
	static void reachGameScreen(jinActivity activity) {
		idle(0);
		assertTrue(com.tendcloud.tenddata.TalkingDataGA.told.stream().anyMatch(l -> l.startsWith("init:")));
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
		ActivityController<jinActivity> controller = Robolectric.buildActivity(jinActivity.class).setup();
		jinActivity activity = controller.get();
		assertTrue(message().contains("WLAN"));
		click(NO);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		controller.pause().resume();
		assertTrue(dialog().isShowing());
		click(YES);
		reachGameScreen(activity);
	}
}
