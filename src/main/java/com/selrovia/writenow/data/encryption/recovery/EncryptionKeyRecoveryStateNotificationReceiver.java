/*
 * Broadcast receiver targeted by the recovery alarms and by the notification's delete action. Its
 * static factories build explicit intents (component set to this class) for three actions. On
 * receipt it either posts the active notice or cancels the notices.
 */
package com.selrovia.writenow.data.encryption.recovery;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.common.base.Preconditions;

public class EncryptionKeyRecoveryStateNotificationReceiver extends BroadcastReceiver {
    public static Intent createClearedIntent(Context context) {
        Intent intent = new Intent("com.selrovia.writenow.app.data.encryption.recovery.NOTIFICATION_CLEARED");
        intent.setComponent(new ComponentName(context, EncryptionKeyRecoveryStateNotificationReceiver.class));
        return intent;
    }

    /**
     * The notifier passes the expiry time as activeUntilMs, so the "active_until" extra carries the
     * moment the active window ends.
     */
    public static Intent createActiveIntent(Context context, String noteId, long activeUntilMs) {
        Intent intent = new Intent("com.selrovia.writenow.app.data.encryption.recovery.RECOVERY_ACTIVE");
        intent.putExtra("note_id", noteId);
        intent.putExtra("active_until", activeUntilMs);
        intent.setComponent(new ComponentName(context, EncryptionKeyRecoveryStateNotificationReceiver.class));
        return intent;
    }

    public static Intent createExpiredIntent(Context context) {
        Intent intent = new Intent("com.selrovia.writenow.app.data.encryption.recovery.RECOVERY_EXPIRED");
        intent.setComponent(new ComponentName(context, EncryptionKeyRecoveryStateNotificationReceiver.class));
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action throws; any action that no case matches, including the cleared action,
        // does nothing.
        String action = Preconditions.checkNotNull(intent.getAction());

        switch (action) {
            case "com.selrovia.writenow.app.data.encryption.recovery.RECOVERY_ACTIVE":
                EncryptionKeyRecoveryNotifier.showActiveNotice(
                    context,
                    intent.getStringExtra("note_id"),
                    intent.getLongExtra("active_until", 0));
                break;
            case "com.selrovia.writenow.app.data.encryption.recovery.RECOVERY_EXPIRED":
                EncryptionKeyRecoveryNotifier.cancelRecoveryNotices(context);
                break;
        }
    }
}
