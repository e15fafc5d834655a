/*
 * STAND-IN, not part of the app: a small stand-in for the vendor's firmware server (a server that can't be had
 * here), using com.sun.net.httpserver on 127.0.0.1.
 *
 * It works from a folder of firmware files: <root>/<model>/<versionCode>.bin, where versionCode is the band's
 * 12-char firmware string (e.g. BANDS4C_V012: model S4C_ at 4..7, version V012 at 8..11).
 * - POST /bracelet/firmware/<model> with form body method=bracelet.firmwareupgrade answers
 *   {"updateInfo":{"versionCode":..,"fwUrl":"http://127.0.0.1:<port>/files/<model>/<versionCode>.bin",
 *   "updateTips":{"default":..,"en":..}}} for the newest file of that model (by the version part);
 *   an unknown method or a model with no files: 404 with {"error":..}.
 * - GET /files/<model>/<file> serves the file's bytes; 404 when it is not there.
 *
 * Start: java stubs/standin/FirmwareServer.java 18089 <folder>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FirmwareServer {
	private static final String FIRMWARE_PATH = "/bracelet/firmware/";
	private static final String FILES_PATH = "/files/";

	private final HttpServer server;
	private final File root;

	public FirmwareServer(int port, File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(FIRMWARE_PATH, this::firmware);
		server.createContext(FILES_PATH, this::file);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void firmware(HttpExchange ex) throws IOException {
		String model = ex.getRequestURI().getPath().substring(FIRMWARE_PATH.length());
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String method = null;
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2 && URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals("method")) {
				method = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
			}
		}
		if (!"POST".equals(ex.getRequestMethod()) || !"bracelet.firmwareupgrade".equals(method)) {
			send(ex, 404, "{\"error\":\"unknown method\"}");
			return;
		}
		String newest = null;
		File[] files = new File(root, model).listFiles();
		if (files != null) {
			for (File f : files) {
				String name = f.getName();
				if (f.isFile() && name.length() == 16 && name.endsWith(".bin")
						&& (newest == null || name.substring(8, 12).compareTo(newest.substring(8, 12)) > 0)) {
					newest = name.substring(0, 12);
				}
			}
		}
		if (newest == null) {
			send(ex, 404, "{\"error\":\"no firmware for model " + model + "\"}");
			return;
		}
		String url = "http://127.0.0.1:" + getPort() + FILES_PATH + model + "/" + newest + ".bin";
		String tip = "Firmware " + newest.substring(8) + " is available.";
		send(ex, 200, "{\"updateInfo\":{\"versionCode\":\"" + newest + "\",\"fwUrl\":\"" + url
				+ "\",\"updateTips\":{\"default\":\"" + tip + "\",\"en\":\"" + tip + "\"}}}");
	}

	private void file(HttpExchange ex) throws IOException {
		File f = new File(root, ex.getRequestURI().getPath().substring(FILES_PATH.length()));
		if (!"GET".equals(ex.getRequestMethod()) || !f.isFile()) {
			send(ex, 404, "{\"error\":\"no such file\"}");
			return;
		}
		byte[] data = Files.readAllBytes(f.toPath());
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private static void send(HttpExchange ex, int status, String json) throws IOException {
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	public static void main(String[] args) throws IOException {
		FirmwareServer s = new FirmwareServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Firmware server stand-in on http://127.0.0.1:" + s.getPort() + FIRMWARE_PATH
				+ "<model>, files from " + new File(args[1]).getAbsolutePath());
	}
}
