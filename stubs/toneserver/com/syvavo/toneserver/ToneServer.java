/*
 * STAND-IN for the tone server that NetworkConnection calls, which cannot be had here. A small
 * working server for this machine: it serves the tone files it is given in a folder, each named by
 * its catalog (product) id, e.g. "545718.mp3".
 *
 * - A POST to any path other than /files/ (the code posts to /Order/delivery.php) carries a JSON
 *   body with "productid". The answer is {"status":true,"url":"http://<host>/files/<file>"}, the
 *   url pointing back at this server under the host name the request came in with; with no file
 *   for that id the answer is {"status":false,"url":""}.
 * - A GET or POST to /files/<file> answers the file's bytes with their Content-Length.
 * - It is the hasher as well: a POST to a path ending in "_hasher.php" (the code posts to
 *   /test/test_hasher.php) carries the form field "filename", and the answer is the MD5 of that
 *   file's bytes in 32 lower-case hex digits, or 404 when the folder has no such file.
 *
 * The code's host names stay: a setting points them at this machine (in the tests the JVM's
 * jdk.net.hosts.file, see src/test/resources/hosts). Start it with
 *   java stubs/toneserver/com/syvavo/toneserver/ToneServer.java FOLDER [PORT]
 * (port 80 by default, as the code's URL has no port), or from a test with new ToneServer(...).
 */
package com.syvavo.toneserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ToneServer {

	private static final Pattern PRODUCT_ID = Pattern.compile("\"productid\"\\s*:\\s*\"?(\\d+)");
	private static final Pattern FILENAME = Pattern.compile("(?:^|&)filename=([^&]*)");

	private final File folder;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * When set, a file is sent in two halves and the second half waits for this latch, so that a
	 * download can be seen in progress.
	 */
	public volatile CountDownLatch holdMidFile;

	public ToneServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	public ToneServer start() {
		server.start();
		return this;
	}

	public void stop() {
		CountDownLatch hold = holdMidFile;
		if (hold != null) {
			hold.countDown();
		}
		server.stop(0);
		executor.shutdown();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/files/")) {
				sendFile(exchange, new File(folder, new File(path.substring(7)).getName()));
			} else if (path.endsWith("_hasher.php")) {
				sendHash(exchange, new String(in.readAllBytes(), StandardCharsets.UTF_8));
			} else if ("POST".equals(exchange.getRequestMethod())) {
				sendDelivery(exchange, new String(in.readAllBytes(), StandardCharsets.UTF_8));
			} else {
				send(exchange, 405, new byte[0]);
			}
		}
	}

	private void sendDelivery(HttpExchange exchange, String body) throws IOException {
		Matcher m = PRODUCT_ID.matcher(body);
		File tone = m.find() ? findTone(m.group(1)) : null;
		String json = tone == null ? "{\"status\":false,\"url\":\"\"}"
				: String.format("{\"status\":true,\"url\":\"http://%s/files/%s\"}",
						exchange.getRequestHeaders().getFirst("Host"), tone.getName());
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
	}

	private void sendHash(HttpExchange exchange, String form) throws IOException {
		Matcher m = FILENAME.matcher(form);
		File file = m.find() ? new File(folder, new File(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8)).getName()) : null;
		if (file == null || !file.isFile()) {
			send(exchange, 404, new byte[0]);
			return;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
			send(exchange, 200, String.format("%032x", new BigInteger(1, digest)).getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private File findTone(String productId) {
		File[] files = folder.listFiles((dir, name) -> name.startsWith(productId + "."));
		return files == null || files.length == 0 ? null : files[0];
	}

	private void sendFile(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile()) {
			send(exchange, 404, new byte[0]);
			return;
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			int half = bytes.length / 2;
			out.write(bytes, 0, half);
			out.flush();
			CountDownLatch hold = holdMidFile;
			if (hold != null) {
				hold.await();
			}
			out.write(bytes, half, bytes.length - half);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		new ToneServer(new File(args[0]), port).start();
		System.out.println("Tone server on port " + port + ", serving " + args[0]);
	}
}
