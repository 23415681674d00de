package com.selrovia.writenow.app.notification;

import android.app.NotificationManager;

import com.selrovia.writenow.R;

/**
 * Defines all types of Notification Channels available for this app.
 *
 * <p>Notification channels are used on Oreo devices and above to allow for
 * fine grained notification control by the user.</p>
 */
public enum Channel {

    /**
     * Channel used to show Nowpad Notifications.
     */
    NOWPAD_SERVICE(
            "hotspot",
            R.string.notif_nowpad_service_notification_channel_name,
            R.string.notif_nowpad_service_notification_channel_description,
            NotificationManager.IMPORTANCE_MIN,
            false,
            false
    ),

    /**
     * Channel used to show notifications for pinned notes
     */
    PINNED_NOTES(
            "pinned_notes",
            R.string.notif_pinned_notes_channel_name,
            R.string.notif_pinned_notes_channel_description,
            NotificationManager.IMPORTANCE_LOW,
            false,
            false
    ),

    /**
     * Channel used to show notifications for note reminders
     */
    REMINDERS(
            "reminders",
            R.string.notif_reminders_channel_name,
            R.string.notif_reminders_channel_description,
            NotificationManager.IMPORTANCE_HIGH,
            true,
            true
    ),

    /**
     * Channel used to show backup notifications
     */
    BACKUPS(
            "backups",
            R.string.notif_backups_channel_name,
            R.string.notif_backups_channel_description,
            NotificationManager.IMPORTANCE_DEFAULT,
            false,
            false
    ),

    /**
     * Channel used for all security related notifications
     */
    SECURITY(
            "security",
            R.string.notif_security_channel_name,
            R.string.notif_security_channel_description,
            NotificationManager.IMPORTANCE_HIGH,
            true,
            true
    );

    /**
     * The id is the key the channel is registered under, so changing it yields a new channel
     * rather than an update of the existing one.
     */
    private final String mId;
    private final int mChannelNameRes;
    private final int mChannelDescriptionRes;
    /**
     * Holds one of the NotificationManager importance constants, from IMPORTANCE_MIN for the
     * Nowpad service up to IMPORTANCE_HIGH for reminders and security.
     */
    private final int mImportance;
    /**
     * In every constant here vibration and sound are set to the same value; only REMINDERS and
     * SECURITY enable them.
     */
    private final boolean mVibrationEnabled;
    private final boolean mSoundEnabled;

    /**
     * Name and description are string resource ids, so they are localized text and must be
     * resolved through a Context before use.
     */
    Channel(
            String id,
            int channelNameRes,
            int channelDescriptionRes,
            int importance,
            boolean vibrationEnabled,
            boolean soundEnabled) {
        this.mId = id;
        this.mChannelNameRes = channelNameRes;
        this.mChannelDescriptionRes = channelDescriptionRes;
        this.mImportance = importance;
        this.mVibrationEnabled = vibrationEnabled;
        this.mSoundEnabled = soundEnabled;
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

    /**
     * Returned as-is for use when the channel is created; callers should not assume any ordering
     * beyond the platform constants.
     */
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
