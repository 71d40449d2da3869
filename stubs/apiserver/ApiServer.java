package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the platform's API server, which is not rebuilt: a local HTTPS server on this
 * machine's port 443 that the hosts file stubs/hosts points Dorrara's fixed API hosts at, with
 * the certificate in stubs/api.p12. It also makes the signed redirect of the login page.
 */
public class ApiServer {
	static final String KEYSTORE = "stubs/api.p12";
	static final char[] PASSWORD = "changeit".toCharArray();
	static final List<String> ECHOED = Arrays.asList("sns/me", "sns/friends", "sns/backendFeed", "orders/record");

	private static ApiServer sRunning;

	/** The device uploads received, each as its parameters. */
	public final BlockingQueue<Map<String, String>> uploads = new LinkedBlockingQueue<Map<String, String>>();

	/** Starts the server once for this JVM, and returns it. */
	public static synchronized ApiServer start() throws Exception {
		if (sRunning == null) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(KEYSTORE)) {
				keyStore.load(in, PASSWORD);
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, PASSWORD);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), null, null);
			HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			final ApiServer api = new ApiServer();
			server.createContext("/", exchange -> {
				try {
					api.handle(exchange);
				} catch (Exception e) {
					throw new IOException(e);
				}
			});
			server.start();
			sRunning = api;
		}
		return sRunning;
	}

	/** The URL the login page redirects to: the fields as JSON, signed with the app key. */
	public static String callbackUrl(String appKey, JSONObject fields) throws Exception {
		String data = Base64.getEncoder().encodeToString(fields.toString().getBytes(StandardCharsets.UTF_8));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		String sig = Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		return "http://dorrara/callback?signed_request=" + URLEncoder.encode(sig + "." + data, "UTF-8");
	}

	private void handle(HttpExchange exchange) throws Exception {
		String query = exchange.getRequestURI().getRawQuery();
		if (exchange.getRequestMethod().equals("POST")) {
			query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		}
		Map<String, String> params = parse(query);
		// The path may start with a locale segment: /zh_TW/sns/me or /sns/me
		String path = exchange.getRequestURI().getPath().substring(1);
		String action = path.substring(path.indexOf('/') + 1);
		if (!action.contains("/")) {
			action = path;
		}
		JSONObject result = new JSONObject();
		int status = 200;
		if (action.equals("sns/refreshtoken") && params.containsKey("refresh_token")) {
			result.put("access_token", params.get("refresh_token") + "." + Long.toHexString(System.nanoTime()));
			result.put("expires_in", "3600");
		} else if (action.equals("devices/upload")) {
			uploads.add(params);
			result.put("status", "ok");
		} else if (ECHOED.contains(action)) {
			result = new JSONObject(params);
			result.put("method", exchange.getRequestMethod());
			result.put("host", exchange.getRequestHeaders().getFirst("Host"));
			result.put("path", path);
		} else {
			status = action.equals("sns/refreshtoken") ? 400 : 404;
		}
		byte[] body = new JSONObject().put("result", result).toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return params;
	}
}
