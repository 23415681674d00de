/*
 * Manages a timed bypass of the app lock, stored as one request timestamp in preferences. From
 * that timestamp the bypass is pending for one day, eligible for the next day, then expired.
 * getBypassWindow derives the state from the current time and clears storage once expired.
 * startBypass records the time and hands the window to BypassNotifier, which chains the later
 * alarms, while clearBypass zeroes the timestamp and cancels them.
 */
package com.selrovia.writenow.app.applock.bypass

import app.telemetry.AnalyticsEvents
import android.content.Context
import preferences.PrefsStore
import app.util.TimeUtils

private const val ONE_DAY_MS: Long = 86_400_000L
private const val TWO_DAYS_MS: Long = 172_800_000L

public class AppLockTimedBypassManager(
  private val context: Context
) {

  public enum class State {
    PENDING,
    ELIGIBLE,
    EXPIRED,
  }

  public fun getBypassWindow(): AppLockTimedBypassInfo? {
    val requestedTimestamp: Long = PrefsStore.getLong(context, preferences.PreferenceKeys.timedBypassRequestedTimestamp)
    // A zero timestamp, as written by clearBypass, means no bypass.
    if (requestedTimestamp <=  0L) {
      return null
    }

    val pendingUntil: Long = (requestedTimestamp + ONE_DAY_MS)
    val eligibleUntil: Long = (requestedTimestamp + TWO_DAYS_MS)
    val now: Long = TimeUtils.now()
    // Example: for a request at T, now = T + 30 h is past pendingUntil (T + 24 h) but before
    // eligibleUntil (T + 48 h), so the state is ELIGIBLE.
    val state: State = when {
        now < pendingUntil -> State.PENDING
        now < eligibleUntil -> State.ELIGIBLE
        else -> State.EXPIRED
    }

    // Reading the window can therefore write preferences and cancel notifications.
    if (state == State.EXPIRED) {
      clearBypass()
      return null
    }

    return AppLockTimedBypassInfo(state, pendingUntil, eligibleUntil)
  }

  public fun startBypass() {
    val now: Long = TimeUtils.now()
    PrefsStore.edit(context)
        .putLong(preferences.PreferenceKeys.timedBypassRequestedTimestamp, now)
        .apply()
    AnalyticsEvents.logBypassStarted(context)

    getBypassWindow()?.let {
      BypassNotifier.showPendingNotification(
        context,
        pendingUntil = it.getPendingUntil(),
        eligibleUntil = it.getEligibleUntil()
      )
    }
  }

  public fun clearBypass() {
    PrefsStore.edit(context)
        .putLong(preferences.PreferenceKeys.timedBypassRequestedTimestamp, 0L)
        .apply()
    BypassNotifier.cancelAll(context)
  }

  public fun resetSettings() {
    clearBypass()
    PrefsStore.edit(context)
        .putString(preferences.PreferenceKeys.pinHash, null)
        .putInt(preferences.PreferenceKeys.pinLength, 0)
        .putBoolean(preferences.PreferenceKeys.deviceAuthEnabled, false)
        .putInt(preferences.PreferenceKeys.failedAttempts, 0)
        .putLong(preferences.PreferenceKeys.failedAttemptsStartTimestamp, 0L)
        .putLong(preferences.PreferenceKeys.lockoutUntilTimestamp, 0L)
        .putBoolean(preferences.PreferenceKeys.bypassNoticeShouldShow, true)
        .apply()
  }

  public fun isBypassActive(): Boolean {
    val info: AppLockTimedBypassInfo? = getBypassWindow()
    // getBypassWindow never returns an EXPIRED state, so a non-null window already means active.
    return info != null && info.getState() != State.EXPIRED
  }
}
