/*
 * Shared helpers for the Robolectric tests. The first `server()` call creates one `GameServer`
 * over `SERVED` and registers the two hosts. Every call then resets the static flags, lists and
 * results of the SDK and game classes, so each test starts from the same values. The tests call it
 * in setup before starting an activity. `network`, `idle` and `until` drive the shadowed
 * connection and the paused main looper, and the dialog helpers read the latest `AlertDialog`.
 */
package com.vellafen.digimon_crusader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;

import com.anysdk.framework.UserWrapper;
import com.anysdk.framework.java.AnySDKIAP;
import com.anysdk.framework.java.AnySDKUser;
import com.peltavel.downloader.JniHelper;
import com.tendcloud.tenddata.TalkingDataGA;
import com.vellafen.digimon_crusader.util.UtilProcessAPI;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.GameServer;

/** What the tests share: the stand-in server behind the .example hosts, the looper, dialogs. */
public class Game {
	/**
	 * Relative to the working directory; `server()` creates it if absent.
	 */
	public static final File SERVED = new File("target/served");
	/**
	 * Null until the first `server()` call, then reused by every later call.
	 */
	private static GameServer server;

	/** Starts the stand-in server once and maps the game's hosts to it; resets the stand-ins. */
	public static GameServer server() throws IOException {
		// Only the library load, server start and host registration are guarded; the resets below
		// run on every call.
		if (server == null) {
			SERVED.mkdirs();
			// Must precede `nativeAddHost`, a native method, which cannot be called before its
			// library is loaded.
			System.loadLibrary("rel-downloader");
			server = new GameServer(SERVED);
			JniHelper.nativeAddHost("1-640.and.shop.example", "127.0.0.1", server.port());
			JniHelper.nativeAddHost("res.downloads.example", "127.0.0.1", server.port());
		}
		// Echoes Robolectric log calls to standard output.
		ShadowLog.stream = System.out;
		AnySDKUser.getInstance().loginResult = UserWrapper.ACTION_RET_LOGIN_SUCCESS;
		AnySDKIAP.getInstance().paid = false;
		jinNatives.canBackTitle = true;
		// Chained assignment: both counters become 0.
		jinNatives.backTitleEnabled = jinNatives.payErrors = 0;
		TalkingDataGA.told.clear();
		UtilProcessAPI.charges.clear();
		return server;
	}

	/**
	 * `type` is a `ConnectivityManager.TYPE_` constant, for example `TYPE_WIFI` or `TYPE_MOBILE`.
	 */
	public static void network(int type) {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Arguments: detailed state CONNECTED, the given type, subtype 0, available true, state
		// CONNECTED.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Starts the game with WLAN and takes it through login to the game screen. */
	public static jinActivity startGame() {
		network(ConnectivityManager.TYPE_WIFI);
		jinActivity activity = Robolectric.setupActivity(jinActivity.class);
		// Runs the tasks already due, then advances 500 ms so tasks delayed by up to that much
		// also run.
		idle(0);
		idle(500);
		return activity;
	}

	public static boolean onGameScreen(jinActivity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The game screen is recognised as exactly one child under the content view, and that
		// child has a background.
		return content.getChildCount() == 1 && content.getChildAt(0).getBackground() != null;
	}

	/** A port on 127.0.0.1 where nothing listens. */
	public static int closedPort() throws IOException {
		// Port 0 asks the system for a free port; the socket is closed on return, so nothing
		// listens there afterwards.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static void idle(long ms) {
		// Advances the paused looper's clock by `ms`, running every task due in that window; 0
		// runs only those already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper, 100 ms a step, until cond holds, for at most 30 s of real time. */
	public static void until(BooleanSupplier cond) throws InterruptedException {
		// The deadline is wall-clock time, not looper time; a condition already true returns
		// without any check.
		long end = System.currentTimeMillis() + 30000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			idle(100);
		}
	}

	public static AlertDialog dialog() {
		// The cast fails if the latest dialog is not an `AlertDialog`.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	public static String title() {
		return shadowOf(dialog()).getTitle().toString();
	}

	public static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	public static void click(int which) {
		// The idle runs the tasks the click posted, so callers see its effects at once.
		dialog().getButton(which).performClick();
		idle(0);
	}

	public static final int YES = DialogInterface.BUTTON_POSITIVE, NO = DialogInterface.BUTTON_NEGATIVE;
}
