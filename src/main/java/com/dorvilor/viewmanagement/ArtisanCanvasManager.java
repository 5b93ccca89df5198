/*
 * Receives local broadcasts and sends the chosen screen name to the dashboard as {"screen":name}
 * through the message manager.
 */
package com.dorvilor.viewmanagement;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvilor.json.ObjectMapperProvider;
import com.dorvilor.optional.OptionalActivity;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Collections;

/**
 * Reports the screen on display to the dashboard while the edit-mode link is open.
 */
public class ArtisanCanvasManager extends BroadcastReceiver implements CanvasManagerApi {

	private final IArtisanService service;

	public ArtisanCanvasManager(IArtisanService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// For screen broadcasts, the name comes from the "data" extra.
		String screen = intent.getStringExtra("data");
		// When the link changes state, the extra is ignored and the class name of the latest
		// connected activity is reported instead.
		if (ArtisanState.BROADCAST_ACTION.equals(intent.getAction())) {
			OptionalActivity<Activity> client = service.getLastConnectedClient();
			// getCanonicalName returns null for anonymous and local classes, so such activities
			// are not reported.
			screen = client.isPresent() ? client.get().getClass().getCanonicalName() : null;
		}
		// Nothing is sent when there is no connected activity or no "data" extra.
		if (screen == null) {
			return;
		}
		try {
			service.getMessageManager().send(
					ObjectMapperProvider.getMapper().writeValueAsString(Collections.singletonMap("screen", screen)));
		} catch (JsonProcessingException e) {
			ArtisanDebug.e("Could not report screen " + screen + ": " + e);
		}
	}
}
