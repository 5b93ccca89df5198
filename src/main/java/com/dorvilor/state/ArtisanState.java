/*
 * Shared state for the edit-mode WebSocket link.
 */
package com.dorvilor.state;

import org.java_websocket.client.WebSocketClient;

/**
 * Holds the edit-mode link to the dashboard.
 */
public class ArtisanState {

	/**
	 * The local broadcast sent when the dashboard link opens or closes.
	 */
	public static final String BROADCAST_ACTION = "com.dorvilor.ARTISAN_STATE_CHANGED";

	/**
	 * Volatile because the link is set and cleared from different threads; WebSocketDisconnector
	 * sets it back to null.
	 */
	private volatile WebSocketClient webSocketClient;

	public WebSocketClient getWebSocketClient() {
		return webSocketClient;
	}

	public void setWebSocketClient(WebSocketClient webSocketClient) {
		this.webSocketClient = webSocketClient;
	}
}
