/*
 * Stand-in for the game server, which is not rebuilt here. It answers, on this machine, what the
 * app asks of it: the version file (url.version) from its own settings, and the push registrations
 * (url.gcm.insert, url.gcm.delete), which it keeps by session. A request without a needed field
 * is answered "fail".
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {
	/** The port that gems.properties names. */
	public static final int PORT = 18461;

	public volatile int version;
	public volatile int noticeVersion;
	/** The push registrations: session id to { regid, countrycode }. */
	public final Map<String, String[]> registrations = new ConcurrentHashMap<String, String[]>();
	private final HttpServer server;

	public GameServer(int port, int version, int noticeVersion) throws IOException {
		this.version = version;
		this.noticeVersion = noticeVersion;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/version", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange, "{\"version\": " + GameServer.this.version
						+ ", \"notice_version\": " + GameServer.this.noticeVersion + "}");
			}
		});
		server.createContext("/gcm/insert", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> form = readForm(exchange);
				String session = form.get("session");
				String regId = form.get("regid");
				String countryCode = form.get("countrycode");
				if (session == null || regId == null || countryCode == null) {
					answer(exchange, "fail");
				} else {
					registrations.put(session, new String[] { regId, countryCode });
					answer(exchange, "success");
				}
			}
		});
		server.createContext("/gcm/delete", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String session = readForm(exchange).get("session");
				if (session == null) {
					answer(exchange, "fail");
				} else {
					registrations.remove(session);
					answer(exchange, "success");
				}
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		InputStream body = exchange.getRequestBody();
		for (String pair : new String(body.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] keyAndValue = pair.split("=", 2);
			if (keyAndValue.length == 2 && keyAndValue[1].length() > 0) {
				form.put(URLDecoder.decode(keyAndValue[0], "UTF-8"), URLDecoder.decode(keyAndValue[1], "UTF-8"));
			}
		}
		return form;
	}

	private static void answer(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
