/*
 * Records which notifications are posted in a private "notifications" preferences file. Each
 * entry's key is the notification id written as a decimal string, and its value is the note id, so
 * pinned notes can later be reposted or dismissed.
 */
package com.selrovia.writenow.data.notification;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public abstract class NotificationPrefs {
	private static SharedPreferences.Editor editor(Context context) {
		return context.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
	}

	static Map<String, ?> getAll(Context context) {
		return preferences(context).getAll();
	}

	public static boolean contains(Context context, int notificationId) {
		return preferences(context).contains(String.valueOf(notificationId));
	}

	/**
	 * Turns the note id into the same hash-based id used when posting, so a note counts as pinned
	 * only when that key is stored.
	 */
	public static boolean containsNote(Context context, String noteId) {
		int notificationId = PinnedNoteNotifications.idFor(noteId);
		return contains(context, notificationId);
	}

	static void store(Context context, int notificationId, String noteId) {
		editor(context).putString(String.valueOf(notificationId), noteId == null ? "" : noteId).apply();
	}

	static void remove(Context context, int notificationId) {
		editor(context).remove(String.valueOf(notificationId)).apply();
	}
}
