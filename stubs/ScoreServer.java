/*
 * A stand-in for the game's score server, which cannot be had here. It is not the real server:
 * it keeps nothing, and only checks and answers score uploads the way the game expects.
 *
 * Start: java stubs/ScoreServer.java [port]   (listens on 127.0.0.1, port 8080 by default)
 *
 * GET /gamescore/addscore.asp?GameName=..&PlayerName=..&Score=.. answers "OK" and prints the
 * accepted name and score, "Err|2" for an empty PlayerName, or "Err|6" for a Score that is not
 * a whole number of 0 or more. Every answer carries Content-Length, as the game reads only that
 * many bytes. The game reaches it through MicroEmulator started with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer implements HttpHandler {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/gamescore/addscore.asp", new ScoreServer());
		server.start();
		System.out.println("Score server stand-in listening on 127.0.0.1:" + port);
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}
		String name = query.containsKey("PlayerName") ? query.get("PlayerName") : "";
		String score = query.containsKey("Score") ? query.get("Score") : "";
		String answer;
		if (name.isEmpty()) {
			answer = "Err|2";
		} else if (!score.matches("[0-9]+")) {
			answer = "Err|6";
		} else {
			answer = "OK";
			System.out.println("Accepted: " + query.get("GameName") + " " + name + " " + score);
		}
		byte[] body = answer.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
