/*
 * STAND-IN for the SDK's server and its dashboard, which cannot be had here. It is not the real
 * server: it serves a playlist file, prints the analytics it is sent and prints every message of the
 * edit-mode link, on loopback ports, for the tests and the example.
 *
 * Run: ServerStandIn API_PORT SOCKET_PORT PLAYLIST_FILE
 */
package com.dorvilor.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ServerStandIn {

	private final HttpServer api;
	private final WebSocketServer dashboard;
	private final CountDownLatch dashboardStarted = new CountDownLatch(1);

	/**
	 * @param apiPort    port of GET /playlist and POST /analytics; 0 takes a free one
	 * @param socketPort port of the dashboard's websocket; 0 takes a free one
	 */
	public ServerStandIn(int apiPort, int socketPort, final Path playlistFile, final PrintStream out) throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		api = HttpServer.create(new InetSocketAddress(loopback, apiPort), 0);
		api.createContext("/playlist", exchange -> {
			out.println("playlist: served " + playlistFile);
			respond(exchange, Files.readAllBytes(playlistFile));
		});
		api.createContext("/analytics", exchange -> {
			for (JsonNode session : new ObjectMapper().readTree(exchange.getRequestBody())) {
				out.println("analytics: session " + session.path("sessionId").asText());
				for (JsonNode event : session.path("arAnalyticsEvents")) {
					out.println("analytics:   " + event.path("type").asText() + " screen=" + event.path("screen").asText()
							+ " event=" + event.path("event").asText() + " value=" + event.path("value").asText());
				}
			}
			respond(exchange, new byte[0]);
		});
		dashboard = new WebSocketServer(new InetSocketAddress(loopback, socketPort)) {
			@Override
			public void onStart() {
				dashboardStarted.countDown();
			}

			@Override
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
				out.println("dashboard: link opened");
			}

			@Override
			public void onMessage(WebSocket conn, String message) {
				out.println("dashboard: " + message);
			}

			@Override
			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
				out.println("dashboard: link closed");
			}

			@Override
			public void onError(WebSocket conn, Exception ex) {
				out.println("dashboard: error " + ex);
			}
		};
	}

	private static void respond(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream stream = exchange.getResponseBody()) {
			stream.write(body);
		}
	}

	public void start() throws InterruptedException {
		api.start();
		dashboard.start();
		if (!dashboardStarted.await(10, TimeUnit.SECONDS)) {
			throw new IllegalStateException("dashboard did not start");
		}
	}

	public void stop() throws InterruptedException {
		api.stop(0);
		dashboard.stop();
	}

	public int getApiPort() {
		return api.getAddress().getPort();
	}

	public int getSocketPort() {
		return dashboard.getPort();
	}

	public static void main(String[] args) throws Exception {
		ServerStandIn standIn = new ServerStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Paths.get(args[2]),
				System.out);
		standIn.start();
		System.out.println("stand-in: API on 127.0.0.1:" + standIn.getApiPort() + ", dashboard on 127.0.0.1:"
				+ standIn.getSocketPort());
	}
}
