/*
 * Sends and subscribes to the entitlement-state action shared by PlusPurchaseHandler, which sends
 * it, and TorviTorManager, which registers itself as a receiver. The action string in
 * sendStateBroadcast and in the filter built by registerReceiver must stay identical, or receivers
 * stop hearing state updates.
 */
package app.billing.plus;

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

    public final void sendStateBroadcast(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        context.sendBroadcast(WriteNowIntents.createWriteNowIntent("com.selrovia.writenow.plus.ENTITLEMENT_STATE_UPDATED"));
    }

    public final void registerReceiver(Context context, BroadcastReceiver receiver) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(receiver, "receiver");
        ContextCompat.registerReceiver(context, receiver, new IntentFilter("com.selrovia.writenow.plus.ENTITLEMENT_STATE_UPDATED"), 4);
    }

    public final void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(receiver, "receiver");
        // The platform throws if the receiver is not currently registered, so each
        // registerReceiver call should pair with exactly one call here.
        context.unregisterReceiver(receiver);
    }
}
