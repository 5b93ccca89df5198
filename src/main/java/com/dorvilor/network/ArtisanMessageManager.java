/*
 * Starts edit mode when it receives a broadcast. It opens the dashboard link through ArtisanApi,
 * shows the ongoing notification, registers the canvas receiver, posts ArtisanStartEditModeEvent
 * and sends ArtisanState.BROADCAST_ACTION. Connection state is read from the websocket client kept
 * in ArtisanState, and endEditMode undoes the notification and receiver steps.
 */
package com.dorvilor.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvilor.notifications.NotificationHelper;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanStartEditModeEvent;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.utils.ArtisanDebug;

import org.java_websocket.client.WebSocketClient;

/**
 * Opens edit mode on the "EventActuated" local broadcast, and carries messages to the dashboard.
 */
public class ArtisanMessageManager extends BroadcastReceiver {

	private static final String END_EDIT_MODE_MESSAGE = "{\"type\":\"EndEditMode\"}";

	private final IArtisanService service;

	public ArtisanMessageManager(IArtisanService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// An open link means edit mode is already on, so a repeated broadcast changes nothing.
		if (isConnected()) {
			return;
		}
		// Blocks this thread for up to five seconds while the link opens.
		if (!service.getArtisanAPI().connectSocket()) {
			ArtisanDebug.e("Could not open the dashboard link; edit mode not started.");
			return;
		}
		new NotificationHelper(service).showEditModeNotification();
		service.registerCanvasManagerReceiver();
		EventBus.post(new ArtisanStartEditModeEvent());
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ArtisanState.BROADCAST_ACTION));
	}

	public boolean isConnected() {
		WebSocketClient client = service.getState().getWebSocketClient();
		return client != null && client.isOpen();
	}

	public void send(String message) {
		if (isConnected()) {
			service.getState().getWebSocketClient().send(message);
		} else {
			ArtisanDebug.w("Dashboard link is not open; message dropped: " + message);
		}
	}

	public void disconnect() {
		service.unregisterCanvasManagerReceiver();
	}

	public void endEditMode() {
		send(END_EDIT_MODE_MESSAGE);
		// The constructor sets the static notification manager, so the getter below is non-null
		// even when no helper was made before.
		new NotificationHelper(service);
		NotificationHelper.getNotificationManager().cancel(NotificationHelper.EDIT_MODE_NOTIFICATION_ID);
		disconnect();
	}
}
