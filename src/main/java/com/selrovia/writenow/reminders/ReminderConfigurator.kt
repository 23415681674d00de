/*
 * Shows the reminder setup dialog for a note and saves, reschedules or cancels the reminder. Four
 * public entry points build an Instance and pass it to showConfigurator, which lists date, time,
 * notification options and, when applicable, the note and a cancel item. Every screen reuses the
 * one dialog from the callback: the date, time and notification screens edit Instance.params in
 * place, then reopen the configurator from their dismiss or cancel listener. Done schedules
 * through ReminderScheduler on a background task, then hands the params back to the callback and
 * may ask about notification and exact-alarm settings.
 */
package com.selrovia.writenow.reminders

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Build
import com.selrovia.writenow.R
import com.selrovia.writenow.app.composer.ComposerActivity
import com.selrovia.writenow.app.notification.NotificationChannel
import com.selrovia.writenow.ui.icon.Icon
import com.selrovia.writenow.ui.modal.extension.ListOption
import com.selrovia.writenow.ui.modal.extension.ListOptionsSection
import com.google.common.collect.ImmutableList
import app.config.FeatureFlags
import app.util.TimeUtils
import app.dialog.DialogHelper
import app.dialog.ModalDialog
import app.model.Attachment
import notifications.NotificationSettings
import app.ui.picker.DatePickerItem
import app.ui.picker.TimePickerExtension
import preferences.PreferenceKeys
import preferences.PrefsStore
import tasks.AsyncTask
import app.telemetry.AnalyticsEvents
import java.util.Calendar
import java.util.Date

object ReminderConfigurator {
    /**
     * The host supplies the single shared dialog and receives the outcome: setParams after a save,
     * onFinished after a cancellation finishes, onCancel when the user backs out, and
     * startActivityIntent for settings screens.
     */
    interface ConfiguratorCallback {
        val dialog: ModalDialog
        fun setParams(params: ReminderParams)
        fun startActivityIntent(intent: Intent)
        fun onFinished()
        fun onCancel()
    }

    /**
     * params is the working value that the picker screens change; oldParams is what saveReminder
     * compares against; isNew picks the message, disables the note item and hides the cancel item.
     */
    private data class Instance(
        val note: Attachment?,
        val params: ReminderParams,
        val oldParams: ReminderParams?,
        val isNew: Boolean,
        val callback: ConfiguratorCallback
    )

    @JvmStatic
    fun showEditReminder(
        context: Context,
        note: Attachment,
        initialParams: ReminderParams,
        callback: ConfiguratorCallback
    ) {
        /**
         * oldParams keeps initialParams itself while params gets initialParams.copy(), so
         * saveReminder compares the edited params with what the caller passed in.
         */
        val instance = Instance(note, initialParams.copy(), initialParams, false, callback)
        showConfigurator(context, instance)
    }

    @JvmStatic
    fun showNewReminder(
        context: Context,
        initialParams: ReminderParams,
        callback: ConfiguratorCallback
    ) {
        val instance = Instance(null, initialParams.copy(), initialParams, false, callback)
        showConfigurator(context, instance)
    }

    @JvmStatic
    fun showReminderForNoteId(
        context: Context,
        noteId: String,
        callback: ConfiguratorCallback
    ) {
        // Unlike the edit entry points, both note-id entry points start from fresh params and fill
        // the notification options from the stored defaults.
        val params = ReminderParams.create(noteId)
        loadDefaultNotificationOptions(context, params.options)
        val instance = Instance(null, params, null, true, callback)
        showConfigurator(context, instance)
    }

    @JvmStatic
    fun showReminderForNote(
        context: Context,
        note: Attachment,
        callback: ConfiguratorCallback
    ) {
        val params = ReminderParams.create(note.noteId)
        loadDefaultNotificationOptions(context, params.options)
        val instance = Instance(note, params, null, true, callback)
        showConfigurator(context, instance)
    }

    private fun showConfigurator(context: Context, instance: Instance) {
        val dialog = instance.callback.dialog
        dialog.setTitle(R.string.reminder_configurator_title)
        dialog.setMessage(
            if (instance.isNew) R.string.reminder_configurator_new_message else R.string.reminder_configurator_existing_message
        )
        // A delivery time that is equal to or earlier than now shows date and time in the warning
        // style. For example, a reminder set for 08:00 that is opened again at 09:00 is
        // highlighted.
        val style = if (instance.params.deliveryTime > TimeUtils.now()) {
            ListOption.DescriptionStyle.NORMAL
        } else {
            ListOption.DescriptionStyle.WARNING
        }
        val optDate = ListOption.builder()
            .itemId(1)
            .icon(Icon.menu(Icon.CALENDAR))
            .title(context.getString(R.string.reminder_configurator_option_date))
            .description(TimeUtils.formatDate(instance.params.deliveryTime))
            .descriptionStyle(style)
            .build()
        val optTime = ListOption.builder()
            .itemId(2)
            .icon(Icon.menu(Icon.CLOCK))
            .title(context.getString(R.string.reminder_configurator_option_time))
            .description(TimeUtils.formatTime(instance.params.deliveryTime))
            .descriptionStyle(style)
            .build()
        val optNotifications = ListOption.builder()
            .itemId(3)
            .icon(Icon.menu(Icon.BELL))
            .title(context.getString(R.string.reminder_configurator_option_notification_options))
            .description(describeNotificationOptions(context, instance.params.options))
            .build()
        val optionBuilder = ImmutableList.builder<ListOption>()
        optionBuilder.add(optDate, optTime, optNotifications)
        // The note item appears only when an Attachment was given. For a new reminder it is shown
        // disabled, as a label for the selected note.
        if (instance.note != null) {
            optionBuilder.add(ListOption.builder()
                .itemId(5)
                .icon(Icon.menu(Icon.NOTE_OUTLINE))
                .title(
                    if (instance.isNew) {
                        context.getString(R.string.reminder_configurator_option_selected_note)
                    } else {
                        context.getString(R.string.reminder_configurator_option_open)
                    }
                )
                .description(instance.note.title)
                .enabled(!instance.isNew)
                .build())
        }
        if (!instance.isNew) {
            optionBuilder.add(ListOption.builder()
                .itemId(4)
                .icon(Icon.menu(Icon.UNAVAILABLE))
                .title(context.getString(R.string.reminder_configurator_option_cancel))
                .build())
        }
        // Item ids are 1 date, 2 time, 3 notification options, 4 cancel reminder and 5 open note;
        // the when below relies on these numbers.
        val options = optionBuilder.build()
        // Each handler reconfigures the shared dialog for its own screen before the configurator
        // dismisses it.
        val section = ListOptionsSection.create(options) { item, _ ->
            when (item.itemId) {
                1 -> showDatePicker(context, instance)
                2 -> showTimePicker(context, instance)
                3 -> showNotificationOptions(context, instance)
                4 -> cancelReminder(context, instance)
                5 -> openComposer(context, instance)
            }
            dialog.dismiss()
        }
        dialog.addContent(section)
        // Both back-out paths, cancel from outside and the Cancel button, report onCancel. Neither
        // saves the edited params.
        dialog.setOnCancelListener { instance.callback.onCancel() }
        dialog.setNegativeButton(R.string.button_cancel) {
            instance.callback.onCancel()
            it.dismiss()
        }
        dialog.setPositiveButton(R.string.button_done) {
            // Done only saves a time in the future. Otherwise it paints date and time as warnings
            // and refreshes the section without dismissing.
            if (instance.params.deliveryTime > TimeUtils.now()) {
                saveReminder(context, instance)
                it.dismiss()
            } else {
                val styleWarning = ListOption.DescriptionStyle.WARNING
                optDate.descriptionStyle = styleWarning
                optTime.descriptionStyle = styleWarning
                section.refresh()
                // Keep the dialog open.
            }
        }
        // Clicks do not dismiss the dialog by themselves, which is why each button handler calls
        // dismiss itself and the past-time branch can keep the dialog open.
        dialog.setDismissOnClick(false)
        dialog.show()
        // This is logged every time the configurator is shown, including each return from a picker
        // screen.
        AnalyticsEvents.logPlusFeatureAccessed(context, "reminders-configurator")
    }

    private fun showDatePicker(context: Context, instance: Instance) {
        val dialog = instance.callback.dialog
        dialog.setTitle(R.string.reminder_configurator_option_date)
        val dateExtension = DatePickerItem.create(instance.params.deliveryTime)
        dialog.addContent(dateExtension)
        // Closing this screen, through Set or Cancel, reopens the configurator with the possibly
        // updated params.
        dialog.setOnDismissListener { showConfigurator(context, instance) }
        dialog.setNegativeButton(R.string.button_cancel, null)
        dialog.setPositiveButton(R.string.reminder_configurator_button_set) {
            // Take the picked day but keep the previously chosen time of day.
            val oldCalendar = Calendar.getInstance()
            oldCalendar.time = Date(instance.params.deliveryTime)
            val newCalendar = Calendar.getInstance()
            newCalendar.time = Date(dateExtension.timeInMillis)
            // Only hour and minute come from the old time; seconds and milliseconds come from the
            // picker's value. For example, an old time of 14:30 and a newly picked day give 14:30
            // on that new day.
            newCalendar.set(Calendar.HOUR_OF_DAY, oldCalendar.get(Calendar.HOUR_OF_DAY))
            newCalendar.set(Calendar.MINUTE, oldCalendar.get(Calendar.MINUTE))
            instance.params.deliveryTime = newCalendar.timeInMillis
        }
        dialog.show()
    }

    private fun showTimePicker(context: Context, instance: Instance) {
        val dialog = instance.callback.dialog
        dialog.setTitle(R.string.reminder_configurator_option_time)
        val timeExtension = TimePickerExtension.create(instance.params.deliveryTime)
        dialog.addContent(timeExtension)
        // As with the date picker, any dismissal goes back to the configurator.
        dialog.setOnDismissListener { showConfigurator(context, instance) }
        dialog.setNegativeButton(R.string.button_cancel, null)
        dialog.setPositiveButton(R.string.reminder_configurator_button_set) {
            // Picked value is (hour of day, minute).
            val pickedTime = timeExtension.picked
            val calendar = Calendar.getInstance()
            calendar.time = Date(instance.params.deliveryTime)
            // The day, seconds and milliseconds of the old time are kept. For example, a pick of
            // (9, 5) moves the same day's reminder to 09:05.
            calendar.set(Calendar.HOUR_OF_DAY, pickedTime.first)
            calendar.set(Calendar.MINUTE, pickedTime.second)
            instance.params.deliveryTime = calendar.timeInMillis
        }
        dialog.show()
    }

    private fun saveReminder(context: Context, instance: Instance) {
        // An edit that isSameAs the original returns here, without scheduling and without calling
        // setParams.
        if (instance.params.isSameAs(instance.oldParams)) return
        // Scheduling runs off the calling thread; the callback and the follow-up checks run only
        // in onResult, after addReminder completes.
        AsyncTask.fromCallable {
            val scheduler = ReminderScheduler(context)
            scheduler.addReminder(instance.params)
        }.onResult {
            // Only reminders created through the note-id entry points count as set, since only
            // those have isNew true.
            if (instance.isNew) AnalyticsEvents.logReminderSet(context)
            instance.callback.setParams(instance.params)
            // Both checks configure the same shared dialog. When both conditions hold, the alarm
            // permission prompt is configured after the notification warning.
            warnNotificationsDisabled(context, instance)
            ensureAlarmPermission(context, instance)
        }.start()
    }

    private fun cancelReminder(context: Context, instance: Instance) {
        // The reminder is cancelled by note id alone; the rest of params is not used here.
        AsyncTask.fromCallable {
            val scheduler = ReminderScheduler(context)
            scheduler.cancelNoteReminder(instance.params.noteId)
        }.onResult {
            instance.callback.onFinished()
        }.start()
    }

    private fun openComposer(context: Context, it: Instance) {
        // This starts the composer directly through context, not through
        // callback.startActivityIntent.
        context.startActivity(
            ComposerActivity.newLoadBuilder(context).setLoadNoteId(it.params.noteId).intent
        )
    }

    /**
     * Builds the text under the notification item. With both flags on, the result is the two
     * titles joined by a comma and a space. With none on, it is the none description.
     */
    private fun describeNotificationOptions(context: Context, options: ReminderParams.NotificationOptions): String {
        val optionSelected = arrayListOf<String>()
        if (options.stickyEnabled) {
            optionSelected.add(context.getString(
                R.string.reminder_configurator_notification_options_sticky_title
            ))
        }
        if (options.highPriorityEnabled) {
            optionSelected.add(context.getString(
                R.string.reminder_configurator_notification_options_high_priority_title
            ))
        }
        return if (optionSelected.isEmpty()) {
            context.getString(R.string.reminder_configurator_notification_options_none_description)
        } else {
            optionSelected.joinToString(", ")
        }
    }

    private fun loadDefaultNotificationOptions(
        context: Context,
        options: ReminderParams.NotificationOptions
    ) {
        // Missing preferences fall back to whatever PrefsStore.getBoolean returns when a key is
        // absent.
        options.stickyEnabled = PrefsStore.getBoolean(context, PreferenceKeys.defaultSticky)
        options.highPriorityEnabled = PrefsStore.getBoolean(context, PreferenceKeys.highPriority)
    }

    private fun showNotificationOptions(context: Context, it: Instance) {
        val dialog = it.callback.dialog

        dialog.setTitle(R.string.reminder_configurator_option_notification_options)
        val optSticky = ListOption.builder()
            .itemId(10)
            .title(context.getString(R.string.reminder_configurator_notification_options_sticky_title))
            .description(context.getString(R.string.reminder_configurator_notification_options_sticky_description))
            .checked(it.params.options.stickyEnabled)
            .build()
        val optHighPriority = ListOption.builder()
            .itemId(11)
            .title(context.getString(R.string.reminder_configurator_notification_options_high_priority_title))
            .description(context.getString(R.string.reminder_configurator_notification_options_high_priority_description))
            .checked(it.params.options.highPriorityEnabled)
            .build()
        val options = ImmutableList.builder<ListOption>()
        options.add(optSticky)
        if (FeatureFlags.isFeatureZetaEnabled()) {
            options.add(optHighPriority)
        }
        // A tap flips only the local option's check state; params stay unchanged until the dialog
        // is cancelled.
        val section = ListOptionsSection.create(options.build()) { item, section ->
            when (item.itemId) {
                10 -> optSticky.toggleChecked()
                11 -> optHighPriority.toggleChecked()
            }
            section.refresh()
        }
        dialog.addContent(section)
        // This listener is the only place the toggles are written into params, and it then returns
        // to the configurator.
        dialog.setOnCancelListener { _ ->
            it.params.options.stickyEnabled = optSticky.isToggled
            it.params.options.highPriorityEnabled = optHighPriority.isToggled
            showConfigurator(context, it)
        }
        dialog.setPositiveButton(R.string.button_done) {
            // Here it is the button's own dialog argument, not the Instance parameter. Cancelling
            // it is what leads to the cancel listener above.
            it.cancel()
        }
        dialog.show()
    }

    private fun ensureAlarmPermission(context: Context, it: Instance) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The exact-alarm check only applies from API level S onward; on older versions nothing is
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!alarmManager.canScheduleExactAlarms()) {
                // The prompt's button opens the system exact-alarm settings through the callback,
                // so the host decides how the intent is started.
                DialogHelper.configureDialogWithListener(
                    it.callback.dialog,
                    R.string.reminder_alarm_permission_needed_notification_title,
                    R.string.reminder_alarm_permission_needed_dialog_message,
                    R.string.button_got_it,
                ) { _ ->
                    it.callback.startActivityIntent(
                        ReminderScheduler.exactAlarmSettingsIntent(context)
                    )
                }
            }
        }
    }

    private fun warnNotificationsDisabled(context: Context, it: Instance) {
        // Notification channels exist only from API level O, but this check already runs from N
        // and relies on NotificationSettings.isChannelEnabled for those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!NotificationSettings.isChannelEnabled(context, NotificationChannel.REMINDERS)) {
                DialogHelper.configureDialogWithListener(
                    it.callback.dialog,
                    R.string.reminder_notifications_disabled_title,
                    R.string.reminder_notifications_disabled_message,
                    R.string.button_got_it,
                ) { _ ->
                    it.callback.startActivityIntent(NotificationSettings.getAppNotificationSettingsIntent(context))
                }
            }
        }
    }
}
