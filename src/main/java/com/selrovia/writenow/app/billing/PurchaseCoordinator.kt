/*
 * Tracks purchases for the configured SKUs, verifies each purchased one with the backend,
 * acknowledges it, and reports the best state per SKU. Pushed updates and queryPurchases both
 * merge records by token, then run notifyEntitlements and processEntries in that order. Every
 * async step carries a fresh generation object and a timeout, and a callback whose generation no
 * longer matches is ignored. Failures and timeouts share one retry with doubling delay.
 */
package com.selrovia.writenow.app.billing

class PurchaseCoordinator(
    private val skus: Set<String>,
    private val gateway: BillingGateway,
    private val scheduler: Scheduler,
    private val listener: PurchaseListener,
) {
    /**
     * A record that is already acknowledged on arrival starts out entitled and acknowledged, so it
     * is never verified.
     */
    private class TrackedPurchase(record: Record) {
        var record: Record = record
        var entitled: Boolean = record.acknowledged
        var acknowledged: Boolean = record.acknowledged
        var rejected: Boolean = false
        /**
         * Identity of the verify or acknowledge call in flight, or null; replacing or clearing it
         * turns the older callback into a no-op.
         */
        var operation: Any? = null
        var cancelTask: (() -> Unit)? = null
    }

    interface BillingGateway {
        fun queryPurchases(callback: (Int, List<Record>) -> Unit)
        fun acknowledge(record: Record, callback: (Int) -> Unit)
        fun verify(record: Record, callback: (Verification) -> Unit)
    }

    data class Record(
        val token: String,
        val skus: List<String>,
        val state: State,
        val acknowledged: Boolean,
        val value: Any?,
    )

    enum class State {
        PURCHASED,
        PENDING,
        UNSPECIFIED,
    }

    enum class Verification {
        VERIFIED,
        REJECTED,
        RETRY,
    }

    interface Scheduler {
        /** Runs [task] after [delayMs]; the returned function cancels it. */
        fun schedule(delayMs: Long, task: () -> Unit): () -> Unit
    }

    interface PurchaseListener {
        fun onEntitlementChanged(sku: String, state: BillingSkuState, purchaseValue: Any?)
        fun onError(responseCode: Int)
        fun logEvent(event: String, purchaseToken: String?, responseCode: Int?)
    }

    /**
     * Keyed by purchase token, so a later record for the same token updates the existing entry.
     */
    private val trackedPurchases = LinkedHashMap<String, TrackedPurchase>()
    /**
     * Bumped on every change to tracked state; a query compares its starting value to detect
     * results older than that change.
     */
    private var queryCounter = 0L
    private var activeQuery: Any? = null
    private var queryTimeout: (() -> Unit)? = null
    private var retryTask: (() -> Unit)? = null
    /**
     * Doubles each time a retry is scheduled, and resets once no purchase awaits acknowledgement.
     */
    private var retryDelayMs = RETRY_INITIAL_MS

    fun onPurchasesUpdated(purchases: List<Record>) {
        // Records naming none of the configured SKUs are dropped; if none remain, the counter is
        // not bumped.
        val relevant = purchases.filter { purchase -> purchase.skus.any(skus::contains) }
        if (relevant.isEmpty()) return
        queryCounter++
        relevant.forEach(::mergeRecord)
        notifyEntitlements()
        processEntries()
    }

    fun queryPurchases() {
        if (activeQuery != null) return
        // A direct query replaces any pending retry, so that retry is cancelled rather than run
        // later.
        retryTask?.invoke()
        retryTask = null
        val generation = Any()
        activeQuery = generation
        val expectedCounter = queryCounter
        listener.logEvent("query_started", null, null)
        queryTimeout = scheduler.schedule(OPERATION_TIMEOUT_MS) {
            // A timeout that fires after its query answered finds a different or null generation
            // and does nothing.
            if (activeQuery !== generation) return@schedule
            activeQuery = null
            // Timeouts are reported with response code 6.
            listener.onError(6)
            listener.logEvent(
                "query_timeout",
                null,
                6,
            )
            scheduleRetry()
        }

        gateway.queryPurchases { responseCode, records ->
            if (activeQuery !== generation) return@queryPurchases
            queryTimeout?.invoke()
            activeQuery = null
            listener.logEvent("query_finished", null, responseCode)
            when {
                // State changed while this query ran, so its records may predate that change; they
                // are discarded and the query is reissued.
                expectedCounter != queryCounter -> queryPurchases()
                // Response code 0 means success.
                responseCode == 0 -> {
                    queryCounter++
                    val relevant = records.filter { record -> record.skus.any(skus::contains) }
                    val queriedTokens = relevant.map(Record::token).toSet()
                    // Tracked tokens missing from a successful query are dropped; their in-flight
                    // callbacks then fail completeOperation's map identity check.
                    trackedPurchases.keys.filter { it !in queriedTokens }.forEach { token ->
                        trackedPurchases.remove(token)?.cancelTask?.invoke()
                    }
                    relevant.forEach(::mergeRecord)
                    notifyEntitlements()
                    processEntries()
                }
                else -> {
                    listener.onError(responseCode)
                    scheduleRetry()
                }
            }
        }
    }

    private fun mergeRecord(record: Record) {
        val tracked = trackedPurchases[record.token]
        if (tracked == null) {
            trackedPurchases[record.token] = TrackedPurchase(record)
            return
        }
        // A PENDING update for a token already PURCHASED is ignored, so an out-of-order update
        // cannot downgrade it.
        if (tracked.record.state == State.PURCHASED &&
            record.state == State.PENDING
        ) {
            return
        }
        tracked.record = record
        // Re-merging clears a rejection, so a rejected purchase that a later query returns is
        // verified again.
        tracked.rejected = false

        // Clearing operation orphans any in-flight callback, and the purchase becomes unentitled.
        if (record.state == State.UNSPECIFIED) {
            tracked.operation = null
            tracked.cancelTask?.invoke()
            tracked.entitled = false
            tracked.acknowledged = false
        }
        if (record.state == State.PURCHASED && record.acknowledged) {
            tracked.entitled = true
            tracked.acknowledged = true
            tracked.operation = null
            tracked.cancelTask?.invoke()
        }
    }

    private fun processEntries() {
        // A running operation or a rejection blocks both steps; entitled purchases are
        // acknowledged, the rest are verified.
        trackedPurchases.values.toList().forEach { tracked ->
            if (
                tracked.record.state == State.PURCHASED &&
                !tracked.rejected &&
                !tracked.acknowledged &&
                tracked.operation == null
            ) {
                if (tracked.entitled) {
                    acknowledge(tracked)
                } else {
                    verify(tracked)
                }
            }
        }

        // While any purchase still awaits acknowledgement, retry and backoff stay in place;
        // otherwise both are reset.
        val waitingForSuccessfulPurchase = trackedPurchases.values.any { tracked ->
            tracked.record.state == State.PURCHASED &&
                !tracked.acknowledged &&
                !tracked.rejected
        }
        if (!waitingForSuccessfulPurchase) {
            retryTask?.invoke()
            retryTask = null
            retryDelayMs = RETRY_INITIAL_MS
        }
    }

    private fun getSkuState(tracked: TrackedPurchase): BillingSkuState =
        when {
            tracked.record.state == State.PENDING -> BillingSkuState.PENDING
            tracked.record.state == State.PURCHASED && !tracked.rejected ->
                if (tracked.entitled) BillingSkuState.ENTITLED else BillingSkuState.VERIFYING
            else -> BillingSkuState.UNOWNED
        }

    private fun notifyEntitlements() {
        skus.forEach { sku ->
            val selected = trackedPurchases.values
                .filter { sku in it.record.skus }
                .maxByOrNull { getSkuState(it).ordinal }
            val state = selected?.let(::getSkuState) ?: BillingSkuState.UNOWNED
            // Every configured SKU is reported on each call, even if unchanged; a SKU with no
            // purchase reports UNOWNED and null.
            listener.onEntitlementChanged(sku, state, selected?.record?.value)
        }
    }

    private fun verify(tracked: TrackedPurchase) {
        val generation = beginOperation(tracked, "verification")
        gateway.verify(tracked.record) { result ->
            if (!completeOperation(tracked, generation)) return@verify
            listener.logEvent("verification_${result.name.lowercase()}", tracked.record.token, null)
            when (result) {
                Verification.VERIFIED -> {
                    queryCounter++
                    tracked.entitled = true
                    notifyEntitlements()
                    acknowledge(tracked)
                }
                Verification.REJECTED -> {
                    queryCounter++
                    tracked.rejected = true
                    notifyEntitlements()
                }
                // RETRY leaves entitled false; the retried query re-merges the record, and
                // processEntries verifies it again because operation is now null.
                Verification.RETRY -> scheduleRetry()
            }
        }
    }

    private fun acknowledge(tracked: TrackedPurchase) {
        val generation = beginOperation(tracked, "acknowledgement")
        gateway.acknowledge(tracked.record) { responseCode ->
            if (!completeOperation(tracked, generation)) return@acknowledge
            listener.logEvent("acknowledgement_finished", tracked.record.token, responseCode)
            if (responseCode == 0) {
                queryCounter++
                tracked.acknowledged = true
                processEntries()
            } else {
                scheduleRetry()
            }
        }
    }

    private fun beginOperation(tracked: TrackedPurchase, operationName: String): Any {
        val generation = Any()
        tracked.operation = generation
        listener.logEvent("${operationName}_started", tracked.record.token, null)
        // A timeout completes the operation as if it had answered, so the real callback is ignored
        // later; then a retry is scheduled.
        tracked.cancelTask = scheduler.schedule(OPERATION_TIMEOUT_MS) {
            if (!completeOperation(tracked, generation)) return@schedule
            listener.logEvent(
                "${operationName}_timeout",
                tracked.record.token,
                6,
            )
            scheduleRetry()
        }
        return generation
    }

    private fun completeOperation(tracked: TrackedPurchase, generation: Any): Boolean {
        // Fails if the token was removed or re-added as a new entry, or if the operation was
        // cleared or replaced.
        if (trackedPurchases[tracked.record.token] !== tracked || tracked.operation !== generation) {
            return false
        }
        tracked.cancelTask?.invoke()
        tracked.operation = null
        return true
    }

    private fun scheduleRetry() {
        // Only one retry is pending at a time; failures before it fires neither reschedule it nor
        // grow the delay.
        if (retryTask != null) return
        listener.logEvent("retry_scheduled", null, null)
        retryTask = scheduler.schedule(retryDelayMs) {
            retryTask = null
            queryPurchases()
        }
        // Successive delays are 2 s, 4 s, 8 s and so on up to 256 s; the next doubling, 512 s, is
        // capped at 300 s.
        retryDelayMs = (retryDelayMs * 2).coerceAtMost(RETRY_MAX_MS)
    }

    companion object {
        private const val RETRY_INITIAL_MS = 2_000L
        private const val RETRY_MAX_MS = 5 * 60 * 1_000L
        private const val OPERATION_TIMEOUT_MS = 45 * 1_000L
    }
}
