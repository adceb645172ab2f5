/*
 * Stand-in for the game's servers, on 127.0.0.1 (the real ones are not reachable here). The
 * .example hosts reach it through the native library's host mapping, set by whoever starts it.
 *  - /shopAPI.php?action=create_order|check_order|charge: the shop API in the app's protocol,
 *    params= URL-encoded Base64 of AES-encrypted JSON in, an encrypted {"result_code", "result"}
 *    out. An order is confirmed only once markPaid, a test's own call, says it was paid, and is
 *    charged once.
 *  - /download.php?...&file=NAME: NAME from the folder it is given, honouring Range.
 */
package standin;

import com.peltavel.downloader.utils.AESECB;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class GameServer {
	private static final Map<String, Integer> PRICES = new HashMap<String, Integer>();
	static {
		PRICES.put("digimoney_monthly", 25);
		for (int n : new int[] { 6, 30, 100, 200, 300, 600 })
			PRICES.put("digimoney_" + n, n);
	}

	private final HttpServer server;
	private final File folder;
	private final Map<String, String> orders = new HashMap<String, String>();
	private final Map<String, Boolean> paid = new HashMap<String, Boolean>();

	public GameServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/shopAPI.php", this::shop);
		server.createContext("/download.php", this::download);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void markPaid(String orderId) {
		paid.put(orderId, true);
	}

	private static Map<String, String> query(String q, String sep) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : q == null ? new String[0] : q.split(sep)) {
			int i = pair.indexOf('=');
			if (i > 0)
				map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return map;
	}

	private void shop(HttpExchange ex) throws IOException {
		String answer;
		try (InputStream in = ex.getRequestBody()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			byte[] plain = AESECB.decodeResponse(query(body, "&").get("params").getBytes(StandardCharsets.UTF_8));
			JSONObject req = new JSONObject(new String(plain, StandardCharsets.UTF_8));
			answer = answer(query(ex.getRequestURI().getRawQuery(), "&").get("action"), req).toString();
		} catch (Exception e) {
			answer = "{\"result_code\":\"E100\"}";
		}
		System.out.println("shop server: " + answer);
		send(ex, 200, AESECB.cryptString(answer, 0).getBytes(StandardCharsets.UTF_8));
	}

	public synchronized JSONObject answer(String action, JSONObject req) throws Exception {
		JSONObject result = new JSONObject();
		String code = "S000";
		String order = req.optString("order_id");
		String product = "create_order".equals(action) ? req.optString("product_key") : orders.get(order);
		if (product == null || !PRICES.containsKey(product)) {
			code = "E001";
		} else if ("create_order".equals(action)) {
			order = "order" + (orders.size() + 1);
			orders.put(order, product);
			result.put("order_id", order).put("price", "" + PRICES.get(product))
					.put("channel_id", req.optString("channel_id"));
		} else if ("check_order".equals(action)) {
			code = paid.containsKey(order) ? "S000" : "E002";
			result.put("order_id", order);
		} else if ("charge".equals(action) && paid.get(order) == Boolean.TRUE) {
			paid.put(order, false);
			result.put("order_id", order).put("product_key", product).put("credit", PRICES.get(product) * 10);
		} else if ("charge".equals(action)) {
			code = "E003";
		} else {
			code = "E100";
		}
		return new JSONObject().put("result_code", code).put("result", result.toString());
	}

	private void download(HttpExchange ex) throws IOException {
		String name = query(ex.getRequestURI().getRawQuery(), "&").get("file");
		File file = name == null ? null : new File(folder, new File(name).getName());
		if (file == null || !file.isFile()) {
			send(ex, 404, new byte[0]);
			return;
		}
		long size = file.length(), start = 0, end = size - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null) {
			String[] r = range.substring("bytes=".length()).split("-", -1);
			start = Long.parseLong(r[0]);
			if (!r[1].isEmpty())
				end = Math.min(end, Long.parseLong(r[1]));
			if (start > end) {
				send(ex, 416, new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
		}
		ex.sendResponseHeaders(range != null ? 206 : 200, end - start + 1);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(start);
			byte[] buf = new byte[65536];
			for (long left = end - start + 1; left > 0;) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				out.write(buf, 0, n);
				left -= n;
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
