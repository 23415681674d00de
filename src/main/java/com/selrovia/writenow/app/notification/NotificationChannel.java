/*
 * Defines the app's fixed set of notification channels, each pairing a channel ID string with
 * string resources for its user-visible name and description, a NotificationManager importance
 * level, and vibration and sound flags. The getters only expose these constant values. Nothing
 * here creates or registers a channel with the system.
 */
package com.selrovia.writenow.app.notification;

import android.app.NotificationManager;

import com.selrovia.writenow.R;

public enum NotificationChannel {
    /**
     * The channel ID is "hotspot", not the constant's name, so anything matching a channel by ID
     * string must use that value for NOWPAD_SERVICE.
     */
    NOWPAD_SERVICE("hotspot", R.string.notification_channel_hotspot_name, R.string.notification_channel_hotspot_desc,
            NotificationManager.IMPORTANCE_MIN, false, false),

    PINNED_NOTES("pinned_notes", R.string.notification_channel_pinned_notes_name, R.string.notification_channel_pinned_notes_desc,
            NotificationManager.IMPORTANCE_LOW, false, false),

    /**
     * Only REMINDERS and SECURITY turn on both vibration and sound, and both also use high
     * importance; the other channels are silent with low, minimal or default importance.
     */
    REMINDERS("reminders", R.string.notification_channel_reminders_name, R.string.notification_channel_reminders_desc,
            NotificationManager.IMPORTANCE_HIGH, true, true),

    BACKUPS("backups", R.string.notification_channel_backups_name, R.string.notification_channel_backups_desc,
            NotificationManager.IMPORTANCE_DEFAULT, false, false),

    SECURITY("security", R.string.notification_channel_security_name, R.string.notification_channel_security_desc,
            NotificationManager.IMPORTANCE_HIGH, true, true);

    private final String mId;
    private final int mChannelNameRes;
    private final int mChannelDescriptionRes;
    private final int mImportance;
    private final boolean mVibrationEnabled;
    private final boolean mSoundEnabled;

    /**
     * Arguments run id, name resource, description resource, importance, vibration, sound; the two
     * trailing booleans are easy to swap when adding a channel.
     */
    NotificationChannel(String id, int channelNameRes, int channelDescriptionRes, int importance, boolean vibrationEnabled, boolean soundEnabled) {
        mId = id;
        mChannelNameRes = channelNameRes;
        mChannelDescriptionRes = channelDescriptionRes;
        mImportance = importance;
        mVibrationEnabled = vibrationEnabled;
        mSoundEnabled = soundEnabled;
    }

    public int getChannelDescriptionRes() {
        return mChannelDescriptionRes;
    }

    public int getChannelNameRes() {
        return mChannelNameRes;
    }

    public String getId() {
        return mId;
    }

    public int getImportance() {
        return mImportance;
    }

    public boolean isSoundEnabled() {
        return mSoundEnabled;
    }

    public boolean isVibrationEnabled() {
        return mVibrationEnabled;
    }
}
