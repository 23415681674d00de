/*
 * Sends and listens for the one entitlement-changed broadcast that links PlusEntitlementManager to
 * each PlusPurchaseReceiver. The sent intent and the receiver filter use the same action string,
 * so changing one means changing both. Receivers registered here must later be passed to
 * unregisterEntitlementReceiver.
 */
package app.torvitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import app.util.WriteNowIntents;

import kotlin.jvm.internal.Intrinsics;

public final class EntitlementBroadcaster {
    public static final EntitlementBroadcaster instance = new EntitlementBroadcaster();

    private EntitlementBroadcaster() {
    }

    public final void broadcastEntitlementChange(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        context.sendBroadcast(WriteNowIntents.createWriteNowIntent("com.selrovia.writenow.plus.ENTITLEMENT_STATE_UPDATED"));
    }

    /**
     * Registers through ContextCompat with flag value 4. PlusPurchaseReceiver pairs this call from
     * its constructor with the unregister call in dispose.
     */
    public final void registerEntitlementReceiver(Context context, BroadcastReceiver receiver) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(receiver, "receiver");
        ContextCompat.registerReceiver(context, receiver, new IntentFilter("com.selrovia.writenow.plus.ENTITLEMENT_STATE_UPDATED"), 4);
    }

    /**
     * The platform throws for a receiver that is not registered, so each registration needs
     * exactly one matching call here.
     */
    public final void unregisterEntitlementReceiver(Context context, BroadcastReceiver receiver) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(receiver, "receiver");
        context.unregisterReceiver(receiver);
    }
}
