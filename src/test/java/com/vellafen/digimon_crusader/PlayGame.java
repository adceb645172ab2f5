/*
 * Runs the game and narrates it on standard output. `watch` advances the main looper 100 ms a step
 * until its condition holds. After each step, `show` prints the latest dialog if its text changed
 * and taps its positive button, and the new `RelDownloader` log lines are printed. `seen` and
 * `lines` persist across `watch` calls within one run, so nothing is printed twice. `play` also
 * polls `seen` to wait for a given dialog.
 */
package com.vellafen.digimon_crusader;

import static com.vellafen.digimon_crusader.Game.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Button;

import com.peltavel.downloader.pkg.DownloadTest;
import com.peltavel.downloader.pkg.DownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Not a test: the README's start commands. play starts the game and prints what the player sees,
 * answering prompts with their first button; with -Dproduct=KEY it also buys KEY (billing stays
 * unpaid). download runs DownloaderService and prints its status lines.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGame {
	/**
	 * Text of the dialog last printed; the same text is neither printed nor tapped again.
	 */
	private String seen = "";
	/**
	 * Count of status log lines already printed.
	 */
	private int lines = 0;

	private void show() {
		Dialog d = ShadowDialog.getLatestDialog();
		// With no showing dialog, `seen` is kept, so a dialog reopened with the same text stays
		// silent.
		if (d == null || !d.isShowing())
			return;
		CharSequence title = shadowOf(d).getTitle(), message = null;
		String buttons = "";
		if (d instanceof AlertDialog) {
			message = shadowOf((AlertDialog) d).getMessage();
			// Only the positive and negative buttons are listed; a neutral button is ignored.
			for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
				Button b = ((AlertDialog) d).getButton(which);
				// Each visible button adds " [label]", e.g. " [OK] [Cancel]" for two.
				buttons += b != null && b.getVisibility() == Button.VISIBLE ? " [" + b.getText() + "]" : "";
			}
		}
		// E.g. "dialog: Title | Message [OK]"; an empty message is left out with its separator.
		String text = "dialog: " + (title != null ? title : "") + (message != null && message.length() > 0 ? " | " + message : "") + buttons;
		if (!text.equals(seen)) {
			System.out.println(text);
			seen = text;
			if (!buttons.isEmpty()) {
				// Prints only the text up to the first ']', e.g. " [OK] [Cancel]" gives "player
				// taps [OK]", then clicks the positive button.
				System.out.println("player taps" + buttons.substring(0, buttons.indexOf(']') + 1));
				((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
		}
	}

	private void watch(BooleanSupplier done) throws InterruptedException {
		while (!done.getAsBoolean()) {
			Thread.sleep(10);
			// Unlike `until`, there is no deadline: it waits as long as the condition stays false.
			idle(100);
			show();
			List<ShadowLog.LogItem> status = ShadowLog.getLogsForTag("RelDownloader");
			for (; lines < status.size(); lines++)
				System.out.println("status: " + status.get(lines).msg);
		}
	}

	@Test
	public void play() throws Exception {
		server();
		// Set after `server()`, which sets the stream to standard output; null stops the echo,
		// while `ShadowLog` still records entries for `getLogsForTag`.
		ShadowLog.stream = null;
		jinActivity activity = Robolectric.setupActivity(jinActivity.class);
		watch(() -> onGameScreen(activity));
		System.out.println("screen: the game screen (layout jin)");
		String product = System.getProperty("product");
		if (product != null) {
			System.out.println("the game buys " + product);
			// Set before `payStart` so the following `watch` waits for it to become false.
			jinNatives.purchaseProcessing = true;
			activity.payStart(product);
			watch(() -> !jinNatives.purchaseProcessing);
			// Then waits until a printed dialog text contains that label.
			watch(() -> seen.contains("确定"));
		}
		System.out.println("player presses back");
		// Any confirmation dialog this raises is tapped by `show` until the activity is finishing.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		watch(activity::isFinishing);
		System.out.println("the game has ended");
	}

	@Test
	public void download() throws Exception {
		server();
		ShadowLog.stream = null;
		DownloadTest.served();
		ServiceController<DownloaderService> service = Robolectric.buildService(DownloaderService.class).create();
		// Stops at the first log line with either of the two final messages.
		watch(() -> ShadowLog.getLogsForTag("RelDownloader").stream()
				.anyMatch(l -> l.msg.equals("文件效验成功") || l.msg.startsWith("下载失败")));
		service.destroy();
	}
}
