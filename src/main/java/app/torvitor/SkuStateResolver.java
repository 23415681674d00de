/*
 * Adjusts a freshly checked billing state using what the app last recorded, and tells which
 * checked states are final enough to record.
 */
package app.torvitor;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

import com.selrovia.writenow.app.billing.BillingSkuState;

public final class SkuStateResolver {
    public static final SkuStateResolver instance = new SkuStateResolver();

    private SkuStateResolver() {
    }

    /**
     * A remembered purchase wins over an unsettled check. For example, expectedPlus true with
     * PENDING gives ENTITLED, while expectedPlus false with PENDING stays PENDING. UNOWNED and
     * ENTITLED always pass through unchanged.
     */
    public final BillingSkuState resolveState(boolean expectedPlus, BillingSkuState checkedState) {
        Intrinsics.checkNotNullParameter(checkedState, "checked");
        return expectedPlus && SetsKt.setOf(BillingSkuState.UNKNOWN, BillingSkuState.PENDING, BillingSkuState.VERIFYING).contains(checkedState)
                ? BillingSkuState.ENTITLED
                : checkedState;
    }

    public final boolean isOwned(BillingSkuState value) {
        Intrinsics.checkNotNullParameter(value, "checked");
        return value == BillingSkuState.ENTITLED || value == BillingSkuState.UNOWNED;
    }
}
