/*
 * Uses a fixed notification id, so showing the notification again replaces it, and
 * ArtisanMessageManager can cancel it by that id.
 */
package com.dorvilor.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.dorvilor.services.IArtisanService;

/**
 * Shows the notification that stays while the dashboard link is open.
 */
public class NotificationHelper {

	public static final int EDIT_MODE_NOTIFICATION_ID = 2784726;
	private static final String CHANNEL_ID = "com.dorvilor.EDIT_MODE";
	/**
	 * Shared by all instances and set by each constructor; null until the first helper is built.
	 */
	private static NotificationManager notificationManager;

	private final Context context;

	public NotificationHelper(IArtisanService service) {
		context = service.getContext();
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static NotificationManager getNotificationManager() {
		return notificationManager;
	}

	public void showEditModeNotification() {
		// Creating a channel with an existing id adds no second channel, so this can run on every
		// show.
		notificationManager.createNotificationChannel(
				new NotificationChannel(CHANNEL_ID, "Edit mode", NotificationManager.IMPORTANCE_LOW));
		// The notification is ongoing, so the user cannot swipe it away; only cancel removes it.
		Notification notification = new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_menu_edit)
				.setContentTitle("Edit mode")
				.setOngoing(true)
				.build();
		notificationManager.notify(EDIT_MODE_NOTIFICATION_ID, notification);
	}
}
