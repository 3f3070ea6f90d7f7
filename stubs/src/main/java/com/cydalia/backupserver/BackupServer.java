/*
 * Stand-in for the backup server the Backup node talks to (no registry serves it). It listens on
 * this machine only and answers:
 *   ?login&user&pwd&coreId&…                 {"sessionId":"…"} for the right user and password, else {"error":"…"}
 *   POST ?upload&sessionId&coreId&coreName&… stores the body as a new file in its folder, {"ok":"…"}
 *   ?logout&sessionId                        ends the session
 * Start: java -cp "target/classes:target/lib/*" com.cydalia.backupserver.BackupServer <port> <user> <pwd> <folder>
 */
package com.cydalia.backupserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BackupServer {

	private final String user;
	private final String pwd;
	private final Path folder;
	private final HttpServer server;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final AtomicInteger uploads = new AtomicInteger();

	public BackupServer(int port, String user, String pwd, Path folder) throws IOException {
		this.user = user;
		this.pwd = pwd;
		this.folder = Files.createDirectories(folder);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 4) {
			System.err.println("usage: BackupServer <port> <user> <pwd> <folder>");
			System.exit(2);
		}
		BackupServer s = new BackupServer(Integer.parseInt(args[0]), args[1], args[2], Paths.get(args[3]));
		s.start();
		System.out.println("backup server on 127.0.0.1:" + s.getPort() + ", folder " + args[3]);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String answer;
		if (q.containsKey("login")) {
			if (user.equals(q.get("user")) && pwd.equals(q.get("pwd"))) {
				String sessionId = UUID.randomUUID().toString();
				sessions.add(sessionId);
				answer = "{\"sessionId\":\"" + sessionId + "\"}";
			} else {
				answer = "{\"error\":\"Login failed: wrong user or password\"}";
			}
		} else if (q.containsKey("upload")) {
			if (sessions.contains(q.get("sessionId"))) {
				byte[] body;
				try (InputStream in = ex.getRequestBody()) {
					body = in.readAllBytes();
				}
				String name = "backup-" + safe(q.get("coreId")) + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date())
						+ "-" + uploads.incrementAndGet() + ".json";
				Files.write(folder.resolve(name), body);
				answer = "{\"ok\":\"stored " + name + "\"}";
			} else {
				answer = "{\"error\":\"Unknown session\"}";
			}
		} else if (q.containsKey("logout")) {
			sessions.remove(q.get("sessionId"));
			answer = "{\"ok\":\"logged out\"}";
		} else {
			answer = "{\"error\":\"Unknown request\"}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String safe(String s) {
		return s == null ? "unknown" : s.replaceAll("[^A-Za-z0-9_-]", "_");
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String val = eq < 0 ? "" : pair.substring(eq + 1);
				q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(val, StandardCharsets.UTF_8));
			}
		}
		return q;
	}
}
