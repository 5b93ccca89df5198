/*
 * Ends the edit-mode link and tells local receivers that the link state changed.
 */
package com.dorvilor.websocket;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvilor.services.ArtisanService;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.utils.ArtisanDebug;

import org.java_websocket.client.WebSocketClient;

public final class WebSocketDisconnector {

	private WebSocketDisconnector() {
	}

	/**
	 * Closes and forgets the dashboard link, if there is one, then announces the change.
	 */
	public static void disconnect(ArtisanState state) {
		WebSocketClient client = state.getWebSocketClient();
		if (client != null) {
			ArtisanDebug.d("Closing the dashboard link.");
			client.close();
			// The link is closed before it is cleared, so readers of the state never see a closed
			// link still stored.
			state.setWebSocketClient(null);
		}
		// The broadcast is sent even when no link was open, so receivers always hear of the
		// change; it uses ArtisanService.APP_CONTEXT.
		LocalBroadcastManager.getInstance(ArtisanService.APP_CONTEXT).sendBroadcast(new Intent(ArtisanState.BROADCAST_ACTION));
	}
}
