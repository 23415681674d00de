/*
 * Records Plus purchase results from the billing layer. It keeps the state of the writenow.plus.v1
 * product in a static field that TorviTorManager reads, and it sends the entitlement-state
 * broadcast whenever that product is reported. It also mirrors each result into preferences as a
 * status number, the owned sku and the purchase data, then refreshes the promotion banner.
 * onPurchased and onPurchaseFailed are the two entry points.
 */
package app.billing.plus;

import android.content.Context;

import com.selrovia.writenow.app.billing.BillingSkuState;
import com.selrovia.writenow.app.billing.PurchaseHandler;
import com.android.billingclient.api.Purchase;

import app.config.RemoteConfig;

import kotlin.jvm.internal.Intrinsics;

import prefs.PrefEditor;
import prefs.PrefKey;
import prefs.PrefKeys;

import promo.PromotionBanner;

import preferences.PrefsStore;

import app.telemetry.AnalyticsEvents;

public final class PlusPurchaseHandler implements PurchaseHandler {
    public static final PlusPurchaseHandler instance = new PlusPurchaseHandler();
    /**
     * Shared across the process; it starts as UNKNOWN and onPurchaseFailed resets it to UNKNOWN.
     */
    private static BillingSkuState skuState = BillingSkuState.UNKNOWN;

    private PlusPurchaseHandler() {
    }

    // True when the shop is enabled and Plus is not yet owned.
    public static boolean isPurchaseAvailable() {
        return isShopEnabled() && !isEntitled();
    }

    public static BillingSkuState getSkuState() {
        return skuState;
    }

    /**
     * Counts the stored sku as present unless it is "unknown" or "none"; onPurchased writes "none"
     * whenever the state is not ENTITLED.
     */
    public static boolean hasStoredSku(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        String storedSku = PrefsStore.getString(context, PrefKeys.PLUS_SKU);
        return (Intrinsics.areEqual(storedSku, "unknown") || Intrinsics.areEqual(storedSku, "none")) ? false : true;
    }

    public static boolean isEntitled() {
        return getSkuState() == BillingSkuState.ENTITLED;
    }

    public static boolean isShopEnabled() {
        return RemoteConfig.getBoolean("app_plus_shop_enabled");
    }

    /**
     * Skips a null purchase, so an ENTITLED report without purchase data keeps the value stored
     * before.
     */
    private void storePurchase(Context context, Purchase purchase) {
        if (purchase != null) {
            PrefsStore.edit(context).putString(PrefKeys.PLUS_PURCHASE, purchase.a()).apply();
        }
    }

    @Override
    public void onPurchased(Context context, String sku, BillingSkuState state, Purchase purchase) {
        boolean entitled;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(sku, "sku");
        Intrinsics.checkNotNullParameter(state, "state");
        if (state == BillingSkuState.ENTITLED) {
            entitled = true;
        } else {
            entitled = false;
        }
        // Read before the editor below rewrites PLUS_SKU, so it reflects the previous result; this
        // is how a first unlock is detected.
        boolean hasStoredSku = hasStoredSku(context);
        // Only the Plus product updates skuState and broadcasts; the preference writes below run
        // for any sku.
        if (Intrinsics.areEqual(sku, "writenow.plus.v1")) {
            skuState = state;
            EntitlementBroadcaster.instance.sendStateBroadcast(context);
            if (entitled) {
                storePurchase(context, purchase);
                if (!hasStoredSku) {
                    AnalyticsEvents.logEvent(context, "plus-entitlement-unlocked");
                }
            }
        }
        // Status trace: stored "none" then ENTITLED gives 3 and logs the unlock; stored sku then
        // UNOWNED gives 4; ENTITLED again with a stored sku reaches the last branch, which sets 1
        // only when the status was 2, 5 or 6.
        PrefEditor editor = PrefsStore.edit(context);
        if (state == BillingSkuState.PENDING) {
            editor.putInt(PrefKeys.PLUS_STATUS, 6);
        } else if (state == BillingSkuState.VERIFYING) {
            editor.putInt(PrefKeys.PLUS_STATUS, 5);
        } else if (!hasStoredSku && entitled) {
            editor.putInt(PrefKeys.PLUS_STATUS, 3);
        } else if (hasStoredSku && !entitled) {
            editor.putInt(PrefKeys.PLUS_STATUS, 4);
        } else {
            PrefKey.IntKey statusKey = PrefKeys.PLUS_STATUS;
            int current = PrefsStore.getInt(context, statusKey);
            if (current == 2 || current == 5 || current == 6) {
                editor.putInt(statusKey, 1);
            }
        }
        editor.putString(PrefKeys.PLUS_SKU, entitled ? sku : "none").apply();
        PromotionBanner.companion.refresh(context);
    }

    @Override
    public void onPurchaseFailed(Context context, int errorCode) {
        Intrinsics.checkNotNullParameter(context, "context");
        skuState = BillingSkuState.UNKNOWN;
        EntitlementBroadcaster.instance.sendStateBroadcast(context);
        // Status 2 and the error code stay until a later onPurchased overwrites the status.
        PrefsStore.edit(context).putInt(PrefKeys.PLUS_STATUS, 2).putInt(PrefKeys.PLUS_ERROR_CODE, errorCode).apply();
        PromotionBanner.companion.refresh(context);
    }
}
