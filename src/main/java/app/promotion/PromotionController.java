/*
 * Drives refreshes of promotion content through one broadcast action string. sendRefresh
 * broadcasts the action, and a registered controller's receiver answers by running
 * dispatchRefresh, which walks the item list and then calls the optional RefreshCallback. A
 * controller comes from create, must call register before it receives broadcasts, and should pair
 * that with unregister.
 */
package app.promotion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import app.util.WriteNowIntents;

import com.selrovia.writenow.app.promotion.PromotionSurface;
import com.selrovia.writenow.app.promotion.PromotionsOrder;
import com.google.common.collect.ImmutableList;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.reflect.KClass;

import java.util.Iterator;
import java.util.List;

public final class PromotionController {
    public static final Companion Companion = new Companion(null);
    public static final int MAX_ITEMS = 8;
    private final Context context;
    /**
     * Optional listener run after every refresh; while it is null, refreshes notify no one.
     */
    private RefreshCallback callback;
    private final List items;
    private final PromotionSurface surface;
    private boolean registered;
    private final BroadcastReceiver refreshReceiver;

    private PromotionController(Context context, PromotionSurface surface) {
        this.context = context;
        this.surface = surface;
        ImmutableList.Builder builder = ImmutableList.builder();
        // For each PromotionsOrder value, the object instance of the trigger's first sealed
        // subclass is looked up when there is one; triggers without one are skipped.
        for (PromotionsOrder order : PromotionsOrder.values()) {
            KClass trigger = (KClass) CollectionsKt.firstOrNull((Iterable) order.getTrigger().getSealedSubclasses());
            if (trigger != null) {
                trigger.getObjectInstance();
            }
        }
        this.items = builder.build();
        this.refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Null actions are ignored; the hash comparison is a cheap pre-check, and equals
                // still confirms the exact action string.
                if (action != null && action.hashCode() == -986494314 && action.equals("com.selrovia.writenow.app.promotion.REFRESH")) {
                    dispatchRefresh();
                }
            }
        };
    }

    public /* synthetic */ PromotionController(
            Context context, PromotionSurface surface, DefaultConstructorMarker marker) {
        this(context, surface);
    }

    public static final PromotionController create(final Context context, final PromotionSurface surface) {
        return Companion.create(context, surface);
    }

    /**
     * Always returns false, whatever the controller's state.
     */
    public final boolean isVisible() {
        return false;
    }

    public final void dispatchRefresh() {
        Iterator iterator = items.iterator();
        if (iterator.hasNext()) {
            // The item list is always built empty; any entry is an error
            iterator.next();
            throw null;
        }

        // With an empty item list the loop body never runs, so every refresh reaches the callback.
        this.notifyCallback();
    }

    public final void notifyCallback() {
        // Copies the field so the null check and the call use the same reference, even if
        // setCallback runs in between.
        final RefreshCallback callback = this.callback;
        if (callback != null) {
            callback.onRefresh();
        }
    }

    public static final void sendRefresh(final Context context) {
        Companion.sendRefresh(context);
    }

    /**
     * Repeated calls do nothing until unregister clears the flag; the filter matches only the
     * action that sendRefresh broadcasts.
     */
    public final void register() {
        if (!this.registered) {
            ContextCompat.registerReceiver(
                    this.context,
                    this.refreshReceiver,
                    new IntentFilter("com.selrovia.writenow.app.promotion.REFRESH"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            this.registered = true;
        }
    }

    public final void unregister() {
        // Skipping when nothing is registered avoids the IllegalArgumentException that
        // Context.unregisterReceiver throws for an unknown receiver.
        if (this.registered) {
            this.context.unregisterReceiver(this.refreshReceiver);
            this.registered = false;
        }
    }

    /**
     * Replaces any earlier callback and returns this for chaining, e.g. create(ctx,
     * surface).setCallback(cb).register(); passing null clears it.
     */
    public final PromotionController setCallback(final RefreshCallback callback) {
        this.callback = callback;
        return this;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final PromotionController create(Context context, PromotionSurface surface) {
            return new PromotionController(context, surface, null);
        }

        /**
         * Builds the intent through WriteNowIntents with the same action string the receiver
         * matches, which is what links sendRefresh to dispatchRefresh.
         */
        public final void sendRefresh(Context context) {
            context.sendBroadcast(WriteNowIntents.createWriteNowIntent("com.selrovia.writenow.app.promotion.REFRESH"));
        }
    }

    public interface RefreshCallback {
        void onRefresh();
    }
}
