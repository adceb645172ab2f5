/*
 * Checks the shop's encrypted request and answer format and the JSON loader. A POST body is AES
 * text in Base64 that must survive URL decoding. An answer's inner result is handed out only for
 * result code S000. loadTask reports LOAD_OK with the data, or LOAD_FAIL, to the task's UI
 * handler, and reports nothing once cleared.
 */
package com.peltavel.downloader.json;

import static com.vellafen.digimon_crusader.Game.*;
import static org.junit.Assert.*;

import android.os.Message;

import com.peltavel.downloader.DownloadInfo;
import com.peltavel.downloader.DownloadUIHandler;
import com.peltavel.downloader.utils.AESECB;
import com.vellafen.digimon_crusader.pay.Network;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The shop protocol and the JSON loader. */
@RunWith(RobolectricTestRunner.class)
public class JsonTest {
	private final List<Integer> got = new ArrayList<Integer>();
	private final DownloadUIHandler handler = new DownloadUIHandler() {
		@Override
		public void handleMessage(Message msg) {
			got.add(msg.what);
		}
	};

	@Before
	public void setUp() throws Exception {
		server();
	}

	@Test
	public void shopProtocolRoundTrips() throws Exception {
		JSONObject request = new JSONObject().put("product_key", "digimoney_6").put("order_id", "o1");
		String post = JsonParam.createPostByJson(request);
		// The body carries none of Base64's newline, plus or slash characters, so URL decoding
		// gives back the Base64 text that decodeResponse turns into the request JSON.
		assertFalse(post.contains("\n") || post.contains("+") || post.contains("/"));
		byte[] plain = AESECB.decodeResponse(URLDecoder.decode(post, "UTF-8").getBytes());
		assertEquals(request.toString(), new String(plain, "UTF-8"));

		// myAesEncDec in mode 0 makes the same body as createPostByJson, and mode 1 undoes it.
		byte[] encoded = JsonParam.myAesEncDec(request.toString().getBytes(), 0, 0);
		assertEquals(post, new String(encoded));
		assertArrayEquals(plain, JsonParam.myAesEncDec(URLDecoder.decode(post, "UTF-8").getBytes(), 1, 0));

		DownloadInfo answer = new DownloadInfo();
		// The answer's result is itself JSON text; Network's getResultJson returns it parsed, so
		// credit reads 60.
		answer.resultData = AESECB.cryptString("{\"result_code\":\"S000\",\"result\":\"{\\\"credit\\\":60}\"}", 0).getBytes();
		assertEquals("S000", JsonParam.getResultJson(answer.resultData).getString("result_code"));
		Network network = new Network(RuntimeEnvironment.getApplication());
		assertEquals(60, network.getResultJson(answer).getInt("credit"));
		// Any other result code, or text that does not decrypt, gives null.
		answer.resultData = AESECB.cryptString("{\"result_code\":\"E002\",\"result\":\"{}\"}", 0).getBytes();
		assertNull(network.getResultJson(answer));
		answer.resultData = "not encrypted".getBytes();
		assertNull(network.getResultJson(answer));
		network.stop();
	}

	private DownloadInfo load(JsonManager manager, String url) {
		DownloadInfo info = new DownloadInfo();
		info.url = url;
		info.post = "params=x";
		info.uiHandler = handler;
		JsonManager.loadTask(info);
		return info;
	}

	@Test
	public void loadTaskAnswersOkWithDataOrFail() throws Exception {
		Files.write(new File(SERVED, "answer.txt").toPath(), "the answer".getBytes());
		JsonManager manager = new JsonManager(RuntimeEnvironment.getApplication(), "json");
		DownloadInfo ok = load(manager, "http://res.downloads.example/download.php?file=answer.txt");
		until(() -> got.contains(DownloadUIHandler.LOAD_OK));
		assertEquals("the answer", new String(ok.resultData));

		load(manager, "http://127.0.0.1:" + closedPort() + "/");
		until(() -> got.contains(DownloadUIHandler.LOAD_FAIL));

		got.clear();
		load(manager, "http://res.downloads.example/download.php?file=answer.txt");
		// Clearing right after queueing means the handler gets no message, even after the load
		// could have finished.
		manager.clearLoadTask();
		Thread.sleep(500);
		idle(1000);
		assertTrue(got.isEmpty());
		manager.stop();

		// a task without a UI handler keeps its answer
		ArrayList<DownloadInfo> tasks = new ArrayList<DownloadInfo>();
		tasks.add(new DownloadInfo());
		// Without a UI handler the FILE_OK data is stored on the task, and a later FILE_FAIL
		// leaves it as it is.
		new JsonCallback(tasks).processData(DownloadUIHandler.FILE_OK, 0, "u", "a".getBytes(), 1);
		new JsonCallback(tasks).processData(DownloadUIHandler.FILE_FAIL, 0, "u", null, 0);
		assertEquals("a", new String(tasks.get(0).resultData));
	}
}
