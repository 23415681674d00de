/*
 * Posts the single bypass notification and schedules the alarms that move the bypass through its
 * stages. showPendingNotification, called when a bypass starts, posts a message naming
 * pendingUntil and sets an alarm for that time. The receiver answers that alarm with
 * showEligibleNotification, which replaces the notification and sets an alarm for eligibleUntil.
 * That alarm, or removal of the notification, leads to clearBypass and so to cancelAll. Every
 * notification and PendingIntent here uses BYPASS_NOTIFICATION_ID, and the two alarm intents
 * differ only by action, which lets cancelAll rebuild matching ones.
 */
package com.selrovia.writenow.app.applock.bypass

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.selrovia.writenow.R
import com.selrovia.writenow.app.applock.surface.AppLockActivity
import com.selrovia.writenow.app.notification.NotificationChannel
import com.selrovia.writenow.ui.color.UiColor
import app.util.PendingIntentFlags
import app.util.TimeUtils

public object BypassNotifier {

  /**
   * One ID, so each post replaces the previous notification and a single cancel removes it.
   */
  private const val BYPASS_NOTIFICATION_ID: Int = 2396
  /**
   * Alarms may fire anywhere within one hour after their trigger time.
   */
  private const val ALARM_WINDOW_MS: Long = 3_600_000L

  public fun showPendingNotification(
    context: Context,
    pendingUntil: Long,
    eligibleUntil: Long
  ) {
    val title: String = context.getString(R.string.notification_applock_expired_title)
    val body: String = context.getString(
      R.string.notification_applock_expired_message,
      TimeUtils.formatDateTime(pendingUntil)
    )

    val notification: Notification = buildNotificationBuilder(context)
        .setSmallIcon(R.drawable.ic_my_location_24)
        .setContentTitle(title)
        .setContentText(body)
        .build()

    postNotification(context, notification)
    // The alarm fires at pendingUntil and carries eligibleUntil for the next notification.
    scheduleEligibleAlarm(context, pendingUntil, eligibleUntil)
  }

  public fun showEligibleNotification(context: Context, eligibleUntil: Long) {
    // 0 comes from a broadcast with no end time, and then nothing is posted or scheduled.
    if (eligibleUntil <= 0L) return
    val title: String = context.getString(R.string.notification_applock_eligible_title)
    val body: String = context.getString(
      R.string.notification_applock_eligible_message,
      TimeUtils.formatDateTime(eligibleUntil)
    )

    val notification: Notification = buildNotificationBuilder(context)
        .setSmallIcon(R.drawable.ic_my_location_24)
        .setContentTitle(title)
        .setContentText(body)
        .build()

    postNotification(context, notification)
    scheduleExpiredAlarm(context, eligibleUntil)
  }

  public fun cancelAll(context: Context) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.cancel(BYPASS_NOTIFICATION_ID)

    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // PendingIntent matching ignores extras, so 0 still cancels the alarm set with the real
    // eligibleUntil.
    alarmManager.cancel(createEligiblePendingIntent(context, eligibleUntil = 0L))
    alarmManager.cancel(createExpiredPendingIntent(context))
  }

  /**
   * False when app notifications are off or, from Android O, when the security channel is missing
   * or blocked.
   */
  public fun canNotify(context: Context): Boolean {
    val manager = NotificationManagerCompat.from(context)
    if (!manager.areNotificationsEnabled()) return false
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      val channel = manager.getNotificationChannel(NotificationChannel.SECURITY.id)
      return channel != null && channel.importance != NotificationManager.IMPORTANCE_NONE
    }
    return true
  }

  private fun buildNotificationBuilder(context: Context): Notification.Builder {
    // Tapping opens the lock screen, and removal broadcasts the cleared action so the bypass is
    // cleared. Both intents reuse BYPASS_NOTIFICATION_ID as request code without clashing, because
    // activity and broadcast PendingIntents are kept apart.
    val builder: Notification.Builder = Notification.Builder(context)
        .setColor(UiColor.RED.value())
        .setContentIntent(
          PendingIntent.getActivity(
            context,
            BYPASS_NOTIFICATION_ID,
            AppLockActivity.createLockedIntent(context),
            PendingIntentFlags.immutableFlag()
          )
        )
        .setDeleteIntent(
          PendingIntent.getBroadcast(
            context,
            BYPASS_NOTIFICATION_ID,
            AppLockTimedBypassStateReceiver.notificationClearedIntent(context),
            PendingIntentFlags.immutableFlag()
          )
        )
        .setPriority(Notification.PRIORITY_HIGH)
        .setCategory(Notification.CATEGORY_STATUS)
        .setOngoing(true)
        .setLocalOnly(false)
    // Channels exist only from Android O; earlier versions rely on the priority set above.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      builder.setChannelId(NotificationChannel.SECURITY.id)
    }
    return builder
  }

  private fun postNotification(context: Context, notification: Notification) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.notify(BYPASS_NOTIFICATION_ID, notification)
  }

  private fun scheduleEligibleAlarm(context: Context, triggerAt: Long, eligibleUntil: Long) {
    scheduleAlarm(context, triggerAt, createEligiblePendingIntent(context, eligibleUntil))
  }

  private fun scheduleExpiredAlarm(context: Context, triggerAt: Long) {
    scheduleAlarm(context, triggerAt, createExpiredPendingIntent(context))
  }

  private fun scheduleAlarm(context: Context, triggerAt: Long, intent: PendingIntent) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // RTC alarms use wall-clock time and do not wake the device.
    alarmManager.setWindow(AlarmManager.RTC, triggerAt, ALARM_WINDOW_MS, intent)
  }

  private fun createEligiblePendingIntent(context: Context, eligibleUntil: Long): PendingIntent {
    val intent: Intent = AppLockTimedBypassStateReceiver.eligibleIntent(context, eligibleUntil)
    // The eligible and expired intents share the request code but differ by action, so each alarm
    // has its own PendingIntent.
    return PendingIntent.getBroadcast(
      context,
      BYPASS_NOTIFICATION_ID,
      intent,
      PendingIntentFlags.immutableFlag()
    )
  }

  private fun createExpiredPendingIntent(context: Context): PendingIntent {
    val intent: Intent = AppLockTimedBypassStateReceiver.expiredIntent(context)
    return PendingIntent.getBroadcast(
      context,
      BYPASS_NOTIFICATION_ID,
      intent,
      PendingIntentFlags.immutableFlag()
    )
  }
}
