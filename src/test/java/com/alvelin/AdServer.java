/*
 * Runs a loopback HTTP server for tests that answers every path and records each requested path in
 * arrival order. Tests build URLs with url() and call waitFor to pump the Robolectric main looper
 * until a condition holds, so callbacks posted to the main thread get to run.
 */
package com.alvelin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 测试用的广告服务器：/ad.png 返回图片，/text 返回文字，其余路径返回空内容；记录收到的路径
 */
class AdServer {
	/**
	 * Thread-safe list because the server thread appends while the test thread reads.
	 */
	final List<String> paths = new CopyOnWriteArrayList<String>();
	final HttpServer server;

	AdServer() throws Exception {
		final byte[] png = Files.readAllBytes(Paths.get("src/main/resources/com/alvelin/assets/adsmogo_ad_close_h.png"));
		// Port 0 lets the system choose a free port; url() reads the chosen one back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String path = exchange.getRequestURI().getPath();
				paths.add(path);
				byte[] body = path.equals("/ad.png") ? png : path.equals("/text") ? "not an image".getBytes() : new byte[0];
				// -1 tells the server there is no body; otherwise the length is fixed up front.
				exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * 运行主线程消息，直到条件成立或超时
	 */
	static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Without idling, messages posted to the main looper would never run under
			// Robolectric.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}
}
