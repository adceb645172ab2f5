/*
 * Runs the package downloader against a local resource server. DownloaderService splits the
 * package into BLOCK-sized parts, downloads them into numbered part files, joins them into the
 * target and reports each stage as a RelDownloader log line. Other tests cover resuming from parts
 * on disk, a target that is already whole, a server without the file, DownloadManager's one-off
 * downloads, block records, block rules, and native load events and Exit.
 */
package com.peltavel.downloader.pkg;

import static com.vellafen.digimon_crusader.Game.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.os.Message;

import com.peltavel.downloader.DownloadUIHandler;
import com.peltavel.downloader.ICallback;
import com.peltavel.downloader.IHandler;
import com.peltavel.downloader.JniHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import standin.GameServer;

/** Package downloads, ad-hoc downloads, block records, native events. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * BLOCK is 20 MiB and SIZE is a little over seven of them, so the package splits into eight
	 * blocks, the last one 8403434 bytes long.
	 */
	static final long SIZE = 155204074L, BLOCK = 20971520L;
	static final File SERVED_PKG = new File(SERVED, "chapter00"), DIR = new File("/sdcard/rel");
	static final File TARGET = new File(DIR, "chapter00.pkg");
	private final Context context = RuntimeEnvironment.getApplication();
	private GameServer server;
	private ServiceController<DownloaderService> service;

	@Before
	public void setUp() throws Exception {
		server = server();
		served();
		DIR.mkdirs();
		// Leftover parts would turn the next test into a resume.
		for (File f : DIR.listFiles())
			f.delete();
	}

	/** The package the resource server serves: SIZE bytes of noise. */
	public static void served() throws Exception {
		if (SERVED_PKG.length() != SIZE) {
			// The fixed seed gives the same content on each run, and the file is rebuilt only when
			// its length is wrong.
			byte[] buf = new byte[(1 << 20) + 7];
			new Random(7).nextBytes(buf);
			try (RandomAccessFile f = new RandomAccessFile(SERVED_PKG, "rw")) {
				// The last write is cut to SIZE - at, so the file ends at exactly SIZE bytes.
				for (long at = 0; at < SIZE; at += buf.length)
					f.write(buf, 0, (int) Math.min(buf.length, SIZE - at));
			}
		}
	}

	@After
	public void tearDown() {
		if (service != null)
			service.destroy();
		for (File f : DIR.listFiles())
			f.delete();
	}

	static List<String> status() {
		// The Log.i messages under RelDownloader's tag, in order, are the service's status lines.
		return ShadowLog.getLogsForTag("RelDownloader").stream().map(l -> l.msg).collect(Collectors.toList());
	}

	/** True when a's bytes from offset on equal b's. */
	static boolean sameFrom(File a, File b, long offset) throws Exception {
		try (FileInputStream x = new FileInputStream(a); FileInputStream y = new FileInputStream(b)) {
			x.skip(offset);
			y.skip(offset);
			return Arrays.equals(x.readAllBytes(), y.readAllBytes());
		}
	}

	private void runService(String last) throws Exception {
		service = Robolectric.buildService(DownloaderService.class).create();
		// Creating the service starts the work; the test then waits for the given status line.
		until(() -> status().contains(last));
	}

	@Test
	public void downloadsThePackageInBlocksAndJoinsThem() throws Exception {
		runService("文件效验成功");
		// One record is stored per block, eight in all.
		assertEquals(8, DownloadsDB.getDB(context).getDownloads().length);
		List<String> status = status();
		assertEquals("下载开始", status.get(0));
		assertTrue(status.contains("下载成功"));
		assertTrue(status.stream().anyMatch(s -> s.matches("下载进度:[1-9][0-9]?%")));
		assertTrue(sameFrom(TARGET, SERVED_PKG, 0));
		// Joining removes every part file and leaves only the target.
		assertEquals(Arrays.asList(TARGET), Arrays.asList(DIR.listFiles()));
	}

	@Test
	public void resumesFromThePartsOnDisk() throws Exception {
		try (RandomAccessFile part0 = new RandomAccessFile(new File(DIR, "chapter00.pkg0"), "rw");
				RandomAccessFile part1 = new RandomAccessFile(new File(DIR, "chapter00.pkg1"), "rw");
				RandomAccessFile served = new RandomAccessFile(SERVED_PKG, "r")) {
			// Part 0 is a full block of zeros, so it counts as done and is not fetched again; part
			// 1 holds the first 1000 real bytes of its block.
			part0.setLength(BLOCK);
			byte[] head = new byte[1000];
			served.seek(BLOCK);
			served.readFully(head);
			part1.write(head);
		}
		runService("文件效验成功");
		byte[] first = new byte[(int) BLOCK];
		try (FileInputStream in = new FileInputStream(TARGET)) {
			assertEquals(BLOCK, in.readNBytes(first, 0, first.length));
		}
		// The zeros from part 0 end up in the target, which shows the part on disk was used, while
		// everything from BLOCK on matches the server.
		assertArrayEquals(new byte[(int) BLOCK], first);
		assertTrue(sameFrom(TARGET, SERVED_PKG, BLOCK));
	}

	@Test
	public void aCompleteTargetIsReportedAtOnce() throws Exception {
		try (RandomAccessFile f = new RandomAccessFile(TARGET, "rw")) {
			// A target that is already SIZE bytes long is reported complete without a download:
			// only the start line, 100% and the final success line.
			f.setLength(SIZE);
		}
		runService("文件效验成功");
		assertEquals(Arrays.asList("下载开始", "下载进度:100%", "文件效验成功"), status());
	}

	@Test
	public void aFailingServerEndsInFailure() throws Exception {
		File empty = new File(SERVED, "empty");
		empty.mkdirs();
		GameServer failing = new GameServer(empty);
		// Points the resource host at a server over an empty folder; the finally block points it
		// back so later tests reach the real files.
		JniHelper.nativeAddHost("res.downloads.example", "127.0.0.1", failing.port());
		try {
			runService("下载失败,has block fail");
			assertFalse(TARGET.exists());
		} finally {
			JniHelper.nativeAddHost("res.downloads.example", "127.0.0.1", server.port());
			failing.stop();
		}
	}

	static class Recorder extends DownloadUIHandler {
		final List<Integer> got = new ArrayList<Integer>();
		Object progress;

		@Override
		public void handleMessage(Message msg) {
			got.add(msg.what);
			// Code 6 carries the progress percentage in obj, and the last one is kept.
			progress = msg.what == 6 ? msg.obj : progress;
		}
	}

	@Test
	public void adHocDownloadOfUnknownSizeIsRenamedToItsTarget() throws Exception {
		Files.copy(SERVED_PKG.toPath(), new File(SERVED, "small").toPath(), StandardCopyOption.REPLACE_EXISTING);
		try (RandomAccessFile f = new RandomAccessFile(new File(SERVED, "small"), "rw")) {
			// The small file is the package's first 300000 bytes.
			f.setLength(300000);
		}
		DownloadManager manager = new DownloadManager(context, DIR.getPath() + "/");
		manager.AddHost("files.example", "127.0.0.1", server.port());
		Recorder done = new Recorder(), stopped = new Recorder();
		File target = new File(DIR, "small.bin");
		manager.startDwonload("http://files.example/download.php?file=small", target.getPath(), done);
		manager.startDwonload("http://files.example/download.php?file=small", DIR.getPath() + "/stopped.bin", stopped);
		// The second download gets id 10001 and is stopped before it sends anything.
		manager.stopDownloadInfo(10001);
		until(() -> done.got.contains(4));
		// The finished download reports 1, 6, 2 and 4 in that order, with progress ending at 100;
		// its part file is renamed to the target, so no small.bin0 remains.
		assertEquals(Arrays.asList(1, 6, 2, 4), done.got.stream().distinct().collect(Collectors.toList()));
		assertEquals(100, done.progress);
		assertTrue(sameFrom(target, new File(SERVED, "small"), 0));
		assertFalse(new File(target.getPath() + "0").exists());
		assertTrue(stopped.got.isEmpty());

		DownloadHandler handler = manager.m_pDownloadHandler;
		// a join cancelled while still queued
		DownloadBlocks queued = manager.getDownloadInfo(10001);
		// The executor never runs the task, so the join stays queued and clear() drops it before
		// it starts.
		queued.task = handler.new CatFileTask().executeOnExecutor(r -> {}, queued);
		queued.clear();
		idle(0);
		manager.stop();
		java.lang.reflect.Field timer = DownloadHandler.class.getDeclaredField("m_pMainTimer");
		timer.setAccessible(true);
		// After stop, the handler's main timer field is null.
		assertNull(timer.get(handler));
	}

	@Test
	public void blockRecordsAreInsertedUpdatedAndReadBack() {
		DownloadsDB db = DownloadsDB.getDB(context);
		// Blocks of 20 over 50 bytes cover 0–19, 20–39 and 40–49, so the last one is 10 bytes.
		DownloadBlocks blocks = new DownloadBlocks(3, "u", "/x/f", 50, 20);
		for (DownloadBlock b : blocks.getBlocks())
			assertTrue(db.updateDownload(b));
		DownloadBlock moved = blocks.getBlocks().get(2);
		moved.saveFile = "/y/f2";
		// Saving a block under a new file name updates its record instead of adding one: there are
		// still three, found by the new name and not by the old.
		assertTrue(db.updateDownload(moved));
		assertEquals(3, db.getDownloads().length);
		DownloadBlock read = db.getDownloadInfoByFileName("/y/f2");
		assertEquals(Arrays.asList(3, 2, 40L, 49L, 10L),
				Arrays.asList(read.uri, read.index, read.startpoint, read.endpoint, read.blockSize));
		assertNull(db.getDownloadInfoByFileName("/x/f2"));
		db.close();
	}

	@Test
	public void blockRules() throws Exception {
		DownloadBlocks pkg = new DownloadBlocks(0, "u", "f", SIZE, BLOCK);
		assertEquals(8, pkg.Count());
		DownloadBlock last = pkg.getBlocks().get(7);
		assertEquals(Arrays.asList(7 * BLOCK, SIZE - 1, SIZE - 7 * BLOCK, "f7"),
				Arrays.asList(last.startpoint, last.endpoint, last.blockSize, last.saveFile));
		// An exact multiple makes no empty extra block, and a file smaller than BLOCK makes one
		// block of its own size.
		assertEquals(2, new DownloadBlocks(0, "u", "f", 2 * BLOCK, BLOCK).Count());
		assertEquals(10, new DownloadBlocks(0, "u", "f", 10, BLOCK).getBlocks().get(0).blockSize);

		DownloadBlocks three = new DownloadBlocks(0, "u", "f", 30, 10);
		List<DownloadBlock> b = three.getBlocks();
		// States traced: 2, 3, 1 is not ended, ok or failed over; 2, 3, 0 is failed over but not
		// ended; 2, 3, 2 is ended but not ok; only all 2 is ok.
		b.get(0).state = 2;
		b.get(1).state = 3;
		b.get(2).state = 1;
		assertFalse(three.isEnd() || three.isOk() || three.isFailOver());
		b.get(2).state = 0;
		assertTrue(three.isFailOver());
		assertFalse(three.isEnd());
		b.get(2).state = 2;
		assertTrue(three.isEnd());
		assertFalse(three.isOk());
		b.get(1).state = 2;
		assertTrue(three.isOk());

		// a resumed block asks for the bytes after those it has
		DownloadBlocks resume = new DownloadBlocks(0, "http://res.downloads.example/download.php?file=chapter00",
				DIR.getPath() + "/r", SIZE, BLOCK);
		DownloadBlock second = resume.getBlocks().get(1);
		// With 40 bytes already held, the block asks for BLOCK + 40 onward, so its part grows to
		// BLOCK - 40 bytes and starts with the server's bytes from BLOCK + 40.
		second.fileSize = 40;
		assertTrue(DownloadHandler.addLoadTask(resume, second));
		File part = new File(second.saveFile);
		until(() -> part.length() == BLOCK - 40);
		try (RandomAccessFile served = new RandomAccessFile(SERVED_PKG, "r"); FileInputStream in = new FileInputStream(part)) {
			byte[] want = new byte[4096];
			served.seek(BLOCK + 40);
			served.readFully(want);
			assertArrayEquals(want, in.readNBytes(4096));
		}
	}

	@Test
	public void nativeEventsAreHandledInTheBackgroundUntilExit() throws Exception {
		List<Integer> codes = new ArrayList<Integer>();
		new JniHelper(null, new ICallback() {
			public void process(long id, String url, int code, String msg, byte[] r, long len, long b, long e) {
				synchronized (codes) {
					codes.add(code);
				}
			}
			public void processFile(int status, long id, String path) {}
			public void processData(int status, long id, String url, byte[] data, long length) {}
		});
		Files.write(new File(SERVED, "event.txt").toPath(), "event".getBytes());
		File part = new File(DIR, "event");
		assertTrue(JniHelper.nativeLoadEx("http://res.downloads.example/download.php?file=event.txt", part.getPath(),
				null, null, 0, 0) > 0);
		Thread.sleep(500);
		// Native events reach process once DownloadTask runs; the first code is 2, and the test
		// waits for 4.
		new DownloadTask().execute();
		until(() -> {
			synchronized (codes) {
				return codes.contains(4);
			}
		});
		assertEquals(2, (int) codes.get(0));

		File big = new File(DIR, "big");
		JniHelper.nativeLoadEx("http://res.downloads.example/download.php?file=chapter00", big.getPath(), null, null, 0, 0);
		// Exit during the big load leaves that file short of SIZE, and no events remain to hand
		// out.
		JniHelper.Exit();
		// a loader started right after Exit keeps its timer when the delayed nativeExit runs
		List<String> timer = new ArrayList<String>();
		JniHelper next = new JniHelper(new IHandler() {
			public void startLoadTimer() {}
			public void stopLoadTimer() {
				timer.add("stopped");
			}
		}, null);
		Thread.sleep(1000);
		// Nothing is recorded: the new loader's stopLoadTimer is called neither by the earlier
		// Exit nor by its own stop.
		next.stop();
		assertTrue(timer.isEmpty());
		assertTrue(big.length() < SIZE);
		codes.clear();
		JniHelper.nativeLoadEventHandle();
		assertTrue(codes.isEmpty());
	}
}
