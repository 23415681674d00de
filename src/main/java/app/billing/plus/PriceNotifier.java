/*
 * Function object posted by processSkuDetails that passes the cached product's display price
 * string to onPriceLoaded on the main thread.
 */
package app.billing.plus;

import com.android.billingclient.api.SkuDetails;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class PriceNotifier extends Lambda implements Function1<TorviTorManager.Listener, Unit> {
    final SkuDetails skuDetails;

    PriceNotifier(SkuDetails skuDetails) {
        super(1);
        this.skuDetails = skuDetails;
    }

    @Override
    public Unit invoke(TorviTorManager.Listener listener) {
        notifyListener(listener);
        return Unit.INSTANCE;
    }

    public final void notifyListener(TorviTorManager.Listener callListener) {
        Intrinsics.checkNotNullParameter(callListener, "$this$callListener");
        String price = this.skuDetails.getPrice();
        // A Kotlin null check throws on a null price, so onPriceLoaded never receives null.
        Intrinsics.checkNotNullExpressionValue(price, "skuDetails.price");
        callListener.onPriceLoaded(price);
    }
}
