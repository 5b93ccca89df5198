/*
 * Builds the API URLs from the configured API host and opens the dashboard websocket from the
 * socket host. connectSocket blocks the calling thread until the link opens or five seconds pass,
 * and only an open client is handed to ArtisanState, where ArtisanMessageManager later finds it.
 */
package com.dorvilor.network;

import com.dorvilor.configuration.ArtisanConfiguration;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.utils.ArtisanDebug;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.concurrent.TimeUnit;

/**
 * The addresses of the SDK's server, and the link to its dashboard.
 */
public class ArtisanApi {

	private static final long SOCKET_CONNECT_TIMEOUT_SECONDS = 5;

	private final ArtisanConfiguration configuration;
	private final ArtisanState state;

	public ArtisanApi(ArtisanConfiguration configuration, ArtisanState state) {
		this.configuration = configuration;
		this.state = state;
	}

	public String getPlaylistUrl() {
		return "http://" + configuration.getApiHostPort() + "/playlist";
	}

	public String getAnalyticsUrl() {
		return "http://" + configuration.getApiHostPort() + "/analytics";
	}

	/**
	 * Opens the dashboard link and keeps it in the state once it is open.
	 *
	 * @return whether the link is open.
	 */
	public boolean connectSocket() {
		String socketHost = configuration.getSocketHostPort();
		if (socketHost == null) {
			ArtisanDebug.e("SocketHostPort is not set, so the dashboard link cannot open");
			return false;
		}
		WebSocketClient client = new WebSocketClient(URI.create("ws://" + socketHost)) {
			// These callbacks run on the websocket library's threads and only log; dashboard
			// messages are not acted on here.
			@Override
			public void onOpen(ServerHandshake handshake) {
				ArtisanDebug.d("Dashboard link opened to " + getURI());
			}

			@Override
			public void onMessage(String message) {
				ArtisanDebug.d("Dashboard says: " + message);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				ArtisanDebug.d("Dashboard link closed: " + code + " " + reason);
			}

			@Override
			public void onError(Exception ex) {
				ArtisanDebug.e("Dashboard link error: " + ex);
			}
		};
		try {
			// Returns false on a timeout or a refused connection; the client is then dropped
			// without being stored.
			if (client.connectBlocking(SOCKET_CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				state.setWebSocketClient(client);
				return true;
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see the interruption.
			Thread.currentThread().interrupt();
		}
		return false;
	}
}
