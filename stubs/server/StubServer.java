// Stand-in for the app's web server: HTTP on 127.0.0.1 at the port of leyi.android.web.url, routing on the last
// path segment, session cookies, form and multipart parsing, pictures and the apk; the state and logic are in Store.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
	private static final String COOKIE = "JSESSIONID";
	private final Store store;
	private final String picPath;
	private final Map<String, Integer> sessions = new ConcurrentHashMap<>();
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();

	public static void main(String[] args) throws Exception {
		StubServer s = start();
		System.out.println("StubServer listening on " + s.http.getAddress());
		Thread.currentThread().join();
	}

	/** Starts a server with a fresh state from stubs/server/seed.json. */
	public static StubServer start() throws IOException {
		return new StubServer();
	}

	private StubServer() throws IOException {
		Properties p = new Properties();
		try (InputStream in = StubServer.class.getResourceAsStream("/application.properties")) {
			p.load(in);
		}
		URI web = URI.create(p.getProperty("leyi.android.web.url"));
		picPath = URI.create(p.getProperty("leyi.android.picFile.url")).getPath();
		store = new Store("stubs/server/seed.json");
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", web.getPort()), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	public Store store() {
		return store;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
		String name = path.substring(path.lastIndexOf('/') + 1);
		try {
			byte[] picture = store.pictures.get(name);
			if (path.startsWith(picPath) && picture != null) {
				send(ex, 200, picture[0] == (byte) 0x89 ? "image/png" : picture[0] == (byte) 0xFF ? "image/jpeg" : "application/octet-stream", picture);
			} else if (name.equals(store.version.getString("apkName"))) {
				send(ex, 200, "application/vnd.android.package-archive", store.apk());
			} else if (name.endsWith(".action")) {
				String action = name.substring(0, name.length() - ".action".length());
				JSONObject reply = store.call(action, request(ex));
				if ((action.equals("ajaxUserLogin") || action.equals("ajaxPatientRegister")) && "ok".equals(reply.getString("result"))) {
					String id = UUID.randomUUID().toString().replace("-", "");
					sessions.put(id, reply.getJSONObject("loginUser").getInteger("userId"));
					ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
				}
				sendJson(ex, reply);
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendJson(ex, new JSONObject().fluentPut("result", "error"));
		}
	}

	private static void sendJson(HttpExchange ex, JSONObject reply) throws IOException {
		send(ex, 200, "application/json;charset=UTF-8", JSON.toJSONString(reply, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private Store.Request request(HttpExchange ex) throws IOException {
		Map<String, List<String>> params = new HashMap<>();
		Map<String, byte[]> files = new LinkedHashMap<>();
		form(ex.getRequestURI().getRawQuery(), params);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (type.startsWith("multipart/form-data") && boundary.find()) multipart(body, boundary.group(1), params, files);
		else form(new String(body, StandardCharsets.UTF_8), params);
		Integer session = null;
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String c : cookies.split(";")) {
				if (c.trim().startsWith(COOKIE + "=")) session = sessions.get(c.trim().substring(COOKIE.length() + 1));
			}
		}
		return new Store.Request(params, files, session);
	}

	private static void form(String s, Map<String, List<String>> params) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
			params.computeIfAbsent(k, x -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	/** Text parts become parameters; file parts named picFiles are kept by their file name. */
	private static void multipart(byte[] body, String boundary, Map<String, List<String>> params, Map<String, byte[]> files) {
		String s = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		int pos = s.indexOf(delimiter);
		while (pos >= 0 && !s.startsWith("--", pos + delimiter.length())) {
			int start = pos + delimiter.length() + 2, headEnd = s.indexOf("\r\n\r\n", start);
			int next = s.indexOf("\r\n" + delimiter, headEnd);
			if (headEnd < 0 || next < 0) break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, next);
			String name = attribute(head, "name"), file = attribute(head, "filename");
			if (file == null) params.computeIfAbsent(name, x -> new ArrayList<>()).add(new String(data, StandardCharsets.UTF_8));
			else if ("picFiles".equals(name)) files.put(file, data);
			pos = next + 2;
		}
	}

	private static String attribute(String head, String key) {
		Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}
}
