/*
 * Tests of `SoundObject`. `setUp` makes every data source playable with a 1000 ms duration.
 * Private fields are read by reflection to see state the class does not expose. Sounds come from
 * the files folder, the assets or a raw resource. With the third constructor argument true, a
 * `MediaPlayer` is created; with false none is, and only the play, loop and pause flags change.
 */
package com.vellafen.digimon_crusader.audio;

import static com.vellafen.digimon_crusader.Game.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;

import com.vellafen.digimon_crusader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** Game sounds from the files folder, the assets and the raw resources. */
@RunWith(RobolectricTestRunner.class)
public class SoundObjectTest {
	/**
	 * Robolectric's application context.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// the device plays whatever it is given
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * `name` must match the declared field exactly, including case as in "PauseFlag", or
	 * `getDeclaredField` throws `NoSuchFieldException`.
	 */
	static Object field(SoundObject sound, String name) throws Exception {
		Field f = SoundObject.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(sound);
	}

	@Test
	public void playsPausesResumesStopsAndReleases() throws Exception {
		SoundObject sound = new SoundObject(context, 0, true, "click.wav");
		sound.play(true, 0.5f);
		// In these assertions, `test()` is true while the sound is playing.
		assertTrue(sound.test());
		MediaPlayer player = (MediaPlayer) field(sound, "mediaPlayer");
		assertTrue(player.isLooping());
		sound.setVolume(0.25f);
		// Delta 0: the volume must be passed on exactly.
		assertEquals(0.25f, shadowOf(player).getLeftVolume(), 0);
		sound.pause();
		assertFalse(sound.test());
		sound.resume();
		assertTrue(sound.test());
		sound.stop();
		assertFalse(sound.test());
		// After `stop`, the position is back at 0.
		assertEquals(0, player.getCurrentPosition());
		sound.release();
		assertNull(field(sound, "mediaPlayer"));
	}

	@Test
	public void playsFromTheFilesFolderTheAssetsAndRawResources() throws Exception {
		// The assertion below expects the player's data source to be this path under the app's
		// files folder.
		File file = new File("/data/data/" + context.getPackageName() + "/files/saved.wav");
		file.getParentFile().mkdirs();
		// One byte is enough, since the media info provider accepts any source.
		Files.write(file.toPath(), new byte[] { 1 });
		try {
			SoundObject saved = new SoundObject(context, 0, true, "saved.wav");
			assertEquals(DataSource.toDataSource(file.getPath()), shadowOf((MediaPlayer) field(saved, "mediaPlayer")).getDataSource());
			saved.play(false, 1f);
			assertTrue(saved.test());
		} finally {
			// Deleted in `finally` so the file does not outlive this test.
			file.delete();
		}
		SoundObject asset = new SoundObject(context, 0, true, "click.wav");
		asset.play(false, 1f);
		assertTrue(asset.test());
		// Resource id with a null file name; `getName` then yields the resource's full name.
		SoundObject raw = new SoundObject(context, R.raw.jin_op_1024, true, null);
		assertEquals(context.getPackageName() + ":raw/jin_op_1024", raw.getName());
		raw.play(false, 1f);
		assertTrue(raw.test());
	}

	@Test
	public void branches() throws Exception {
		// A missing file does not start playing, and `release` still succeeds.
		SoundObject missing = new SoundObject(context, 0, true, "missing.wav");
		missing.play(false, 1f);
		assertFalse(missing.test());
		missing.release();

		// With false, no player exists, so `play` only sets flags and `test()` stays false.
		SoundObject pool = new SoundObject(context, 0, false, "click.wav");
		assertNull(field(pool, "mediaPlayer"));
		pool.play(true, 1f);
		assertEquals(true, field(pool, "playFlag"));
		assertFalse(pool.test());
		pool.pause();
		// Playing while paused keeps the loop flag from the earlier `play(true)`.
		pool.play(false, 1f);
		assertEquals(true, field(pool, "loopFlag"));
		pool.resume();
		assertEquals(false, field(pool, "PauseFlag"));
		pool.stop();
		assertEquals(false, field(pool, "playFlag"));

		SoundObject sound = new SoundObject(context, 0, true, "click.wav");
		// Pause and resume before any play leave the sound silent.
		sound.pause();
		sound.resume();
		assertFalse(sound.test());
		sound.play(false, 1f);
		sound.resume();
		assertTrue(sound.test());
		sound.pause();
		// Play while paused does not restart the sound.
		sound.play(false, 1f);
		assertFalse(sound.test());
		// stopped while paused, or paused after it ended: it plays again
		sound.stop();
		sound.play(false, 1f);
		assertTrue(sound.test());
		// 1500 ms passes the 1000 ms duration, so playback has ended before this pause.
		idle(1500);
		sound.pause();
		sound.resume();
		sound.play(false, 1f);
		assertTrue(sound.test());
	}
}
