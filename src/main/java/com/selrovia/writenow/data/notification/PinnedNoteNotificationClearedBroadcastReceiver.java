/*
 * Forgets a pinned note once its notification is swiped away. The delete intent built here carries
 * the notification id and names this receiver explicitly, and onReceive removes that id from
 * NotificationPrefs.
 */
package com.selrovia.writenow.data.notification;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class PinnedNoteNotificationClearedBroadcastReceiver extends BroadcastReceiver {
	private static final String ACTION = "com.selrovia.writenow.data.notification.PINNED_NOTE_NOTIFICATION_CLEARED";
	private static final String EXTRA_NOTI_ID = "notification_id";

	public static Intent createIntent(Context context, int notificationId) {
		Intent intent = new Intent(ACTION);
		intent.putExtra(EXTRA_NOTI_ID, notificationId);
		intent.setComponent(new ComponentName(context, PinnedNoteNotificationClearedBroadcastReceiver.class));
		return intent;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Checking for the extra keeps getIntExtra's default of 0 from removing an unrelated key
		// "0".
		if(ACTION.equals(intent.getAction()) && intent.hasExtra(EXTRA_NOTI_ID)) {
			NotificationPrefs.remove(context, intent.getIntExtra(EXTRA_NOTI_ID, 0));
		}
	}
}
