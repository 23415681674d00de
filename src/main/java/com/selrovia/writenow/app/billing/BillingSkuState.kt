/*
 * Ranks a SKU's purchase status; notifyEntitlements reports the highest ordinal, so later
 * constants outrank earlier ones.
 */
package com.selrovia.writenow.app.billing

enum class BillingSkuState {
    UNKNOWN,

    /** No tracked purchase grants the SKU. */
    UNOWNED,

    /** The purchase is pending. */
    PENDING,

    /** The SKU was purchased but has not yet passed backend verification. */
    VERIFYING,

    /** The purchase was verified or was already acknowledged. */
    ENTITLED,
}
