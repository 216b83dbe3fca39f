package com.sollario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the magazine's servers, on this machine (JDK HttpServer). The app's URLs keep their
 * ".example" hosts; useAsProxy points the JVM's http proxy at this server, which answers by path:
 * /register.aspx records a registration, /api/devices keeps the push API's devices,
 * /get_image.aspx?...&eid=X serves covers/X.png, and any other path serves the file of that path
 * under the root folder (404 when there is none).
 */
public class MagazineServer {

	public final List<String> registrations = Collections.synchronizedList(new ArrayList<String>());
	public final Map<String, String> devices = new ConcurrentHashMap<String, String>();
	private final AtomicInteger nextDeviceId = new AtomicInteger(1);
	private final File root;
	private final HttpServer server;

	public MagazineServer(File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		System.setProperty("http.nonProxyHosts", "");
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.nonProxyHosts");
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String method = exchange.getRequestMethod();
		if (path.equals("/register.aspx")) {
			registrations.add(query);
			System.out.println("Registration received: " + query);
			answer(exchange, 200, "OK".getBytes("UTF-8"));
		} else if (path.equals("/api/devices") && method.equals("POST")) {
			String id = String.valueOf(nextDeviceId.getAndIncrement());
			devices.put(id, read(exchange.getRequestBody()));
			answer(exchange, 200, ("{\"id\":\"" + id + "\"}").getBytes("UTF-8"));
		} else if (path.startsWith("/api/devices/") && method.equals("DELETE")) {
			String id = path.substring("/api/devices/".length());
			boolean removed = devices.remove(id) != null;
			answer(exchange, removed ? 200 : 404, ("{\"removed\":\"" + id + "\"}").getBytes("UTF-8"));
		} else {
			File file = new File(root, path);
			if (path.equals("/get_image.aspx") && query != null) {
				file = new File(root, "covers/" + query.replaceAll(".*eid=([^&]*).*", "$1") + ".png");
			}
			if (file.isFile() && !path.contains("..")) {
				answer(exchange, 200, Files.readAllBytes(file.toPath()));
			} else {
				answer(exchange, 404, "Not found".getBytes("UTF-8"));
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		in.transferTo(bout);
		return bout.toString("UTF-8");
	}

	private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
