// Stand-in for the translation service that TranslateTask calls, which can't be had here.
package kr.go.galrovel.util;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers a form POST (source, target, text) with {"message":{"result":{"translatedText":...}}}. It
 * translates nothing: the answer is the text marked with the target language, "[ko] text". A
 * request without text, target or client id and secret headers gets 400 with an error message.
 */
public class TranslationServer {
	private final HttpServer server;

	public TranslationServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/translate", this::handle);
		server.start();
	}

	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/translate";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : read(exchange.getRequestBody()).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		int status = 200;
		JSONObject answer = new JSONObject();
		try {
			String clientId = exchange.getRequestHeaders().getFirst("X-Naver-Client-Id");
			String clientSecret = exchange.getRequestHeaders().getFirst("X-Naver-Client-Secret");
			if (form.get("text") == null || form.get("target") == null
					|| clientId == null || clientId.isEmpty() || clientSecret == null || clientSecret.isEmpty()) {
				status = 400;
				answer.put("errorMessage", "text, target and client headers are required");
			} else {
				JSONObject result = new JSONObject().put("srcLangType", form.get("source"))
						.put("tarLangType", form.get("target"))
						.put("translatedText", "[" + form.get("target") + "] " + form.get("text"));
				answer.put("message", new JSONObject().put("result", result));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) {
			bytes.write(buf, 0, n);
		}
		return bytes.toString("UTF-8");
	}
}
