/*
 * Stand-in for the exchange server, which can't be had: a small HTTP server on 127.0.0.1 that
 * answers GET /exchange?code=CODE from the table of codes handed to it at start. Each code is
 * good once and gives its diamonds and golds; any other code is refused. Other paths get 404.
 */
package exchange;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExchangeServer {
	private static final String PATH = "/exchange";
	private final Map<String, int[]> codes;
	private final HttpServer server;

	/** codes: each code with {diamonds, golds}. */
	public ExchangeServer(Map<String, int[]> codes) throws IOException {
		this.codes = new ConcurrentHashMap<>(codes);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The URL that the exchange dialog appends the URL-encoded code to. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH + "?code=";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		if (!exchange.getRequestURI().getPath().equals(PATH) || query == null
				|| !query.startsWith("code=")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String code = URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8);
		int[] prize = codes.remove(code);
		String json = prize == null ? "{\"result\":false,\"msg\":\"invalid or used code\"}"
				: "{\"result\":true,\"msg\":\"ok\",\"diamond\":" + prize[0] + ",\"gold\":"
						+ prize[1] + "}";
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
