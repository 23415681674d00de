/*
 * Handles the bypass broadcasts sent by alarms and by removal of the bypass notification. The
 * eligible broadcast posts the next notification with its end time, while expiry or dismissal
 * clears the bypass. The companion builds the explicit intents, keeping the action strings and the
 * extra key private to this class.
 */
package com.selrovia.writenow.app.applock.bypass

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

public class AppLockTimedBypassStateReceiver : BroadcastReceiver() {
  override fun onReceive(
    context: Context,
    intent: Intent
  ) {
    when (intent.action) {
      ACTION_BYPASS_ELIGIBLE -> {
        // A missing extra yields 0, which showEligibleNotification ignores.
        val eligibleUntil: Long = intent.getLongExtra(EXTRA_ELIGIBLE_UNTIL, 0L)
        BypassNotifier.showEligibleNotification(context, eligibleUntil)
      }
      // Dismissing the notification ends the bypass just as expiry does.
      ACTION_BYPASS_EXPIRED,
      ACTION_NOTIFICATION_CLEARED -> AppLockTimedBypassManager(context).clearBypass()
    }
  }

  public companion object {
    private const val ACTION_BYPASS_ELIGIBLE: String = "com.selrovia.writenow.app.applock.BYPASS_ELIGIBLE"
    private const val ACTION_BYPASS_EXPIRED: String = "com.selrovia.writenow.app.applock.BYPASS_EXPIRED"
    private const val ACTION_NOTIFICATION_CLEARED: String = "com.selrovia.writenow.app.applock.NOTIFICATION_CLEARED"
    private const val EXTRA_ELIGIBLE_UNTIL: String = "eligible_until"

    fun eligibleIntent(context: Context, eligibleUntil: Long): Intent {
      return Intent(ACTION_BYPASS_ELIGIBLE).apply {
        putExtra(EXTRA_ELIGIBLE_UNTIL, eligibleUntil)
        // The explicit component sends the broadcast only to this receiver.
        component = ComponentName(context, AppLockTimedBypassStateReceiver::class.java)
      }
    }

    fun expiredIntent(context: Context): Intent {
      return Intent(ACTION_BYPASS_EXPIRED).apply {
        component = ComponentName(context, AppLockTimedBypassStateReceiver::class.java)
      }
    }

    fun notificationClearedIntent(context: Context): Intent {
      return Intent(ACTION_NOTIFICATION_CLEARED).apply {
        component = ComponentName(context, AppLockTimedBypassStateReceiver::class.java)
      }
    }
  }
}
