/*
 * Posts, reposts and cancels notifications that pin notes to the shade. Posting builds a
 * low-priority, silent notification and stores its id-to-note pair in NotificationPrefs. refresh
 * reads those pairs back and reposts, on a background task, each note still in the database.
 * dismiss cancels one notification and forgets it. The idFor value serves as notification id,
 * pending-intent request code and preference key.
 */
package com.selrovia.writenow.data.notification;

import app.model.Attachment;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.selrovia.writenow.R;
import com.selrovia.writenow.app.broadcastreceiver.OpenNoteBroadcastReceiver;
import com.selrovia.writenow.app.notification.NotificationChannel;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import app.content.Note;

import app.notes.db.NotesDatabase;

import notifications.NotificationSettings;

import java.util.List;
import java.util.Map;

import preferences.PrefsStore;

import preferences.PreferenceKeys;

import tasks.AsyncTask;

import app.util.PendingIntentFlags;

public abstract class PinnedNoteNotifications {
	private static void createChannel(Context context) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationSettings.createChannel(context, NotificationChannel.PINNED_NOTES);
		}
	}

	/**
	 * Adds a fixed offset to the string hash. The addition wraps on overflow, so any int can
	 * result, and note ids with equal hashes share one notification.
	 */
	public static int idFor(String noteId) {
		return noteId.hashCode() + 2223;
	}

	private static NotificationManager notificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Collects the stored note ids and skips any values that are not strings.
	 */
	private static List<String> loadPinnedIds(Context context) {
		Map<String, ?> idsMap = NotificationPrefs.getAll(context);
		ImmutableList.Builder<String> idsBuilder = ImmutableList.builder();
		for(String key : idsMap.keySet()) {
			Object value = idsMap.get(key);
			if(value instanceof String) {
				idsBuilder.add((String) value);
			}
		}
		return idsBuilder.build();
	}

	/**
	 * Runs on the background task. Notes missing from the database are skipped, but their stored
	 * entries remain. It returns absent only to fit the task's result type.
	 */
	private static Optional<Object> showNotesFromIds(List<String> ids, NotesDatabase notesDatabase, Context context) {
		for(String id : ids) {
			Attachment attachment = notesDatabase.noteTable().getNote(id);
			if(attachment != null) {
				showNote(context, attachment);
			}
		}
		return Optional.absent();
	}

	/**
	 * Runs as the task's continuation, so the database is closed only after every note has been
	 * read.
	 */
	private static void closeStore(NotesDatabase notesDatabase, Optional<Object> result) {
		notesDatabase.close();
	}

	public static void showNote(Context context, Attachment attachment) {
		postNotification(context, attachment.getNoteId(), attachment.getTitle(), attachment.getPreview());
	}

	public static void showNoteContent(Context context, Note note) {
		postNotification(context, note.getNoteId(), note.getTitle(), note.getPreview());
	}

	private static void postNotification(Context context, String noteId, String title, String body) {
		createChannel(context);

		// The delete intents for different notes differ only in their extra, so using this id as
		// the request code keeps each note's pending intents separate.
		int notificationId = idFor(noteId);

		Notification.Builder notification = new Notification.Builder(context);
		notification.setSmallIcon(R.drawable.ic_stat_action_stat_sticky)
				.setContentTitle(title)
				.setContentText(body)
				.setSubText(context.getString(R.string.notif_pinned_notes_subtext))
				.setContentIntent(PendingIntent.getBroadcast(
						context,
						notificationId,
						OpenNoteBroadcastReceiver.createOpenNoteIntent(context, noteId),
						PendingIntentFlags.immutableFlag()))
				.setDeleteIntent(PendingIntent.getBroadcast(
						context,
						notificationId,
						PinnedNoteNotificationClearedBroadcastReceiver.createIntent(
								context,
								notificationId
						),
						PendingIntentFlags.immutableFlag()))
				.setShowWhen(false)
				.setPriority(Notification.PRIORITY_LOW)
				.setCategory(Notification.CATEGORY_REMINDER)
				.setLocalOnly(true)
				.setOngoing(PrefsStore.getBoolean(context, PreferenceKeys.pinAsOngoing))
				.setVibrate(null)
				.setSound(null);

		// Channel ids exist only from Android O on, and createChannel above has already registered
		// the channel.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notification.setChannelId(NotificationChannel.PINNED_NOTES.getId());
		}

		notificationManager(context).notify(notificationId, notification.build());
		// Stored after notify. Reposting the same note overwrites the same key.
		NotificationPrefs.store(context, notificationId, noteId);
	}

	/**
	 * Cancels every stored notification but keeps the preference entries. The refresh that follows
	 * therefore reposts each note still in the database, rereading the ongoing setting.
	 */
	public static void cancelAll(Context context) {
		for(String noteId : loadPinnedIds(context)) {
			notificationManager(context).cancel(idFor(noteId));
		}
		PinnedNoteNotifications.refresh(context);
	}

	public static void refresh(Context context) {
		List<String> ids = loadPinnedIds(context);
		NotesDatabase notesDatabase = new NotesDatabase(context);
		AsyncTask.create(() -> showNotesFromIds(ids, notesDatabase, context))
				.then(result -> closeStore(notesDatabase, result))
				.start();
	}

	public static void dismiss(Context context, String noteId) {
		int notificationId = idFor(noteId);
		notificationManager(context).cancel(notificationId);
		NotificationPrefs.remove(context, notificationId);
	}
}
