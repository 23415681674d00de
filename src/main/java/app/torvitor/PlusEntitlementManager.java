/*
 * Keeps the app-wide Plus entitlement in static fields and preferences, fed by billing results
 * through the PurchaseHandler callbacks. onPurchaseUpdated and onPurchaseError recompute
 * currentSkuState through SkuStateResolver and store a notice code and the expected product id.
 * Both then broadcast a change and refresh promotions. A separate override pair, shopPlusCached
 * and plusPurchaseCached, is read by loadCache or written by saveEntitlement. While its first flag
 * is set, that pair replaces the billing state in isEntitled. Both cached flags start false, so
 * loadCache must run before the override takes effect.
 */
package app.torvitor;

import kotlin.Unit;

import android.content.Context;

import app.telemetry.AnalyticsEvents;

import app.config.RemoteConfig;

import app.promotion.PromotionController;

import preferences.PrefsStore;

import kotlin.jvm.internal.Intrinsics;

import com.selrovia.writenow.app.billing.BillingSkuState;
import com.selrovia.writenow.app.billing.PurchaseHandler;
import com.android.billingclient.api.Purchase;

import preferences.Preference;
import preferences.PreferenceKeys;
import preferences.PreferencesEditor;

public final class PlusEntitlementManager implements PurchaseHandler {
    public static final PlusEntitlementManager instance = new PlusEntitlementManager();
    public static final int maxAttempts = 8;

    /**
     * The purchase argument last passed to onPurchaseUpdated for the Plus product; it is null
     * until then, or when that call passed null.
     */
    private static Purchase billingClient;

    /**
     * Starts as UNKNOWN in each process; restoreEntitlement or a billing callback replaces it.
     */
    private static BillingSkuState currentSkuState = BillingSkuState.UNKNOWN;
    private static boolean shopPlusCached;
    private static boolean plusPurchaseCached;

    private PlusEntitlementManager() {
    }

    public static final boolean isPlusActive() {
        return isPlusShopFeatureOn() && !isEntitled();
    }

    public static final boolean isShopEnabled(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return PrefsStore.getBoolean(context, PreferenceKeys.plusEntitlementOverrideValue);
    }

    public static final BillingSkuState getSkuState() {
        return currentSkuState;
    }

    public static final Purchase getPurchase() {
        return billingClient;
    }

    /**
     * After an entitled update the stored id is the product id, and after an owned-but-unentitled
     * one it is "none". Any value other than "unknown" or "none" counts as holding the product.
     */
    public static final boolean hasPlusSku(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        String expectedSku = PrefsStore.getString(context, PreferenceKeys.entitlementExpectedSku);
        return !Intrinsics.areEqual(expectedSku, "unknown") && !Intrinsics.areEqual(expectedSku, "none");
    }

    /**
     * While the override flag is set, only the cached purchase flag decides. Otherwise only an
     * ENTITLED billing state counts.
     */
    public static final boolean isEntitled() {
        return shopPlusCached ? plusPurchaseCached : getSkuState() == BillingSkuState.ENTITLED;
    }

    public static final boolean readShopFlag(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return PrefsStore.getBoolean(context, PreferenceKeys.plusEntitlementOverrideEnabled);
    }

    public static final boolean isPlusShopFeatureOn() {
        return RemoteConfig.getBoolean("app_plus_shop_enabled");
    }

    /**
     * Lets a remembered product id mark the user entitled before billing answers; it only ever
     * raises the state, never lowers it.
     */
    public static final void restoreEntitlement(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (hasPlusSku(context)) {
            currentSkuState = BillingSkuState.ENTITLED;
        }
    }

    public static final void loadCache(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        shopPlusCached = PrefsStore.getBoolean(context, PreferenceKeys.plusEntitlementOverrideEnabled);
        plusPurchaseCached = PrefsStore.getBoolean(context, PreferenceKeys.plusEntitlementOverrideValue);
    }

    /**
     * Writes the purchase's order id under associatedOrderId; a null purchase writes nothing.
     */
    private final void persistPurchase(Context context, Purchase purchase) {
        if (purchase != null) {
            PrefsStore.edit(context)
                    .putString(PreferenceKeys.associatedOrderId, purchase.getOrderId())
                    .apply();
        }
    }

    /**
     * The in-memory flags are updated before the preference write, so isEntitled reflects the new
     * override straight away, even before loadCache runs again.
     */
    public static final void saveEntitlement(Context context, boolean shopEnabled, boolean plusPurchased) {
        Intrinsics.checkNotNullParameter(context, "context");
        shopPlusCached = shopEnabled;
        plusPurchaseCached = plusPurchased;
        PrefsStore.edit(context)
                .putBoolean(PreferenceKeys.plusEntitlementOverrideEnabled, shopEnabled)
                .putBoolean(PreferenceKeys.plusEntitlementOverrideValue, plusPurchased)
                .apply();
        EntitlementBroadcaster.instance.broadcastEntitlementChange(context);
    }

    /**
     * Only updates for the Plus product id are handled; any other sku returns before state,
     * preferences or broadcasts change.
     */
    @Override
    public void onPurchaseUpdated(Context context, String sku, BillingSkuState state, Purchase purchase) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(sku, "sku");
        Intrinsics.checkNotNullParameter(state, "state");
        if (!Intrinsics.areEqual(sku, "writenow.plus.v1")) {
            return;
        }
        billingClient = purchase;
        boolean entitled = state == BillingSkuState.ENTITLED;
        boolean hasSku = hasPlusSku(context);
        // hasSku reflects the id stored by an earlier update. So a user recorded as entitled stays
        // ENTITLED while the new check is UNKNOWN, PENDING or VERIFYING.
        currentSkuState = SkuStateResolver.instance.resolveState(hasSku, state);
        if (entitled) {
            persistPurchase(context, purchase);
            // The unlock event is logged only when no product id was stored yet, so later entitled
            // updates, which find the id already saved below, skip it.
            if (!hasSku) {
                AnalyticsEvents.logEvent(context, "plus-entitlement-unlocked");
            }
        }
        PreferencesEditor editor = PrefsStore.edit(context);
        // The first matching branch sets the notice. For example, suppose an earlier error left
        // notice 2 and an ENTITLED update now arrives with the id already stored. It skips the
        // first four branches, and the last one resets the notice to 1; a stored 3 or 4 would be
        // left as is.
        if (state == BillingSkuState.PENDING) {
            editor.putInt(PreferenceKeys.entitlementNotice, 6);
        } else if (state == BillingSkuState.VERIFYING) {
            editor.putInt(PreferenceKeys.entitlementNotice, 5);
        } else if (!hasSku && entitled) {
            editor.putInt(PreferenceKeys.entitlementNotice, 3);
        } else if (hasSku && !entitled) {
            editor.putInt(PreferenceKeys.entitlementNotice, 4);
        } else {
            Preference.IntPreference entitlementNotice = PreferenceKeys.entitlementNotice;
            int existing = PrefsStore.getInt(context, entitlementNotice);
            if (existing == 2 || existing == 5 || existing == 6) {
                editor.putInt(entitlementNotice, 1);
            }
            Unit unit = Unit.INSTANCE;
        }
        // Only ENTITLED and UNOWNED are recorded. ENTITLED stores the product id and UNOWNED
        // stores "none", so hasPlusSku turns false after a confirmed non-owned check.
        if (SkuStateResolver.instance.isOwned(state)) {
            editor.putString(PreferenceKeys.entitlementExpectedSku, entitled ? sku : "none");
        }
        editor.apply();
        // Listeners are told only after currentSkuState and the editor writes for this update have
        // been issued, so getSkuState already returns the new value when they react.
        EntitlementBroadcaster.instance.broadcastEntitlementChange(context);
        PromotionController.Companion.sendRefresh(context);
    }

    /**
     * A failed check keeps ENTITLED when a product id is remembered and becomes UNKNOWN otherwise.
     * The error code is stored next to notice 2, which a later settled update resets to 1.
     */
    @Override
    public void onPurchaseError(Context context, int errorCode) {
        Intrinsics.checkNotNullParameter(context, "context");
        currentSkuState = SkuStateResolver.instance.resolveState(hasPlusSku(context), BillingSkuState.UNKNOWN);
        PrefsStore.edit(context)
                .putInt(PreferenceKeys.entitlementNotice, 2)
                .putInt(PreferenceKeys.entitlementCheckError, errorCode)
                .apply();
        EntitlementBroadcaster.instance.broadcastEntitlementChange(context);
        PromotionController.Companion.sendRefresh(context);
    }
}
