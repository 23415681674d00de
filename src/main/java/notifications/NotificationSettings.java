/*
 * Registers the app's notification channels with the system and answers whether the user has left
 * one of them on. setup runs once at process start and creates every NotificationChannel; the
 * other calls open the system's notification settings for the app.
 */
package notifications;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import com.selrovia.writenow.app.notification.NotificationChannel;

public final class NotificationSettings {

    private NotificationSettings() {
    }

    public static void setup(Context context) {
        for (NotificationChannel channel : NotificationChannel.values()) {
            createChannel(context, channel);
        }
    }

    public static void createChannel(Context context, NotificationChannel channel) {
        NotificationManagerCompat.from(context).createNotificationChannel(
                new NotificationChannelCompat.Builder(channel.getId(), channel.getImportance())
                        .setName(context.getString(channel.getChannelNameRes()))
                        .setDescription(context.getString(channel.getChannelDescriptionRes()))
                        .setVibrationEnabled(channel.isVibrationEnabled())
                        .setSound(channel.isSoundEnabled() ? Settings.System.DEFAULT_NOTIFICATION_URI : null, null)
                        .build());
    }

    /**
     * False when notifications are off for the whole app, or the user turned the channel off.
     */
    public static boolean isChannelEnabled(Context context, NotificationChannel channel) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (!manager.areNotificationsEnabled())
            return false;
        NotificationChannelCompat existing = manager.getNotificationChannelCompat(channel.getId());
        return existing == null || existing.getImportance() != NotificationManagerCompat.IMPORTANCE_NONE;
    }

    public static Intent getAppNotificationSettingsIntent(Context context) {
        return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
    }

    public static void openChannelSettings(Context context) {
        context.startActivity(getAppNotificationSettingsIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
