/*
 * Builds the reminder editor as a chain of modal dialogs, each taken fresh from
 * ReminderHost.getDialog(), around one mutable Reminder held in a ReminderRequest. The public
 * entry points build the request and open the main list dialog. Choosing a row dismisses that
 * dialog and opens a date, time or options sub-dialog, whose dismiss or cancel listener reopens
 * the main dialog, so every edit lands in request.params before it is redrawn. OK persists the
 * reminder off the main thread only when it changed, then reports it to the host and may show
 * permission warnings.
 */
package com.selrovia.writenow.reminders

import app.model.Attachment
import app.telemetry.AnalyticsEvents
import notifications.NotificationSettings
import app.config.FeatureFlags
import preferences.PrefsStore
import tasks.AsyncTask
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Build
import app.dialog.DialogHelper
import app.dialog.MessageDialog
import app.ui.dialog.CalendarItem
import app.ui.dialog.TimePickerItem
import app.util.TimeUtils
import preferences.PreferenceKeys
import com.selrovia.writenow.R
import com.selrovia.writenow.app.composer.ComposerActivity
import com.selrovia.writenow.app.notification.NotificationChannel
import com.selrovia.writenow.ui.icon.Icon
import com.selrovia.writenow.ui.modal.extension.ListModalExtension
import com.selrovia.writenow.ui.modal.extension.ListOption
import com.google.common.collect.ImmutableList
import java.util.Calendar
import java.util.Date

object ReminderDialogs {

    /**
     * Caller-side hooks: supplies every dialog instance, launches settings intents, and receives
     * the saved Reminder, cancellation and removal events.
     */
    interface ReminderHost {
        fun getDialog(): MessageDialog
        fun startIntent(intent: Intent)
        fun saveParams(params: Reminder)
        fun onCancel()
        fun notifyRemoved()
    }

    private fun openAlarmSettings(request: ReminderRequest, context: Context, dialog: MessageDialog) {
        request.callback.startIntent(RemindersManager.exactAlarmSettingsIntent(context))
    }

    private fun openNotificationSettings(
        request: ReminderRequest,
        context: Context,
        dialog: MessageDialog
    ) {
        request.callback.startIntent(NotificationSettings.getAppNotificationSettingsIntent(context))
    }

    /**
     * Only on API 24 and above; when the REMINDERS channel is disabled it reuses a host dialog to
     * offer the app's notification settings.
     */
    private fun warnIfNotificationsDisabled(context: Context, request: ReminderRequest) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!NotificationSettings.isChannelEnabled(context, NotificationChannel.REMINDERS)) {
                val dialog = request.callback.getDialog()
                DialogHelper.configureDialogWithCallback(
                    dialog,
                    R.string.reminder_notifications_disabled_title,
                    R.string.reminder_notifications_disabled_message,
                    R.string.action_open_settings
                ) { d -> openNotificationSettings(request, context, d) }
            }
        }
    }

    /**
     * Rebuilt from scratch on every return from a sub-dialog, so descriptions and warning styles
     * always reflect the current request.params.
     */
    private fun showReminderDialog(context: Context, request: ReminderRequest) {
        val d = request.callback.getDialog()
        d.setTitle(R.string.reminder_dialog_title)
        d.setMessageResId(
            if (request.isNew) R.string.reminder_dialog_message_new else R.string.reminder_dialog_message
        )

        // A delivery time equal to now counts as past and gets the WARNING style, matching the
        // strict check in handleSaveClicked.
        val descriptionStyle = if (request.params.deliveryTime > TimeUtils.now()) {
            ListOption.DescriptionStyle.NORMAL
        } else {
            ListOption.DescriptionStyle.WARNING
        }

        // The ids given to these rows are the keys that handleOptionSelected switches on, so they
        // must stay in step with it.
        val dateOption = ListOption.builder()
            .id(1)
            .icon(Icon.menu(Icon.CALENDAR))
            .title(context.getString(R.string.reminder_dialog_option_date))
            .subtitle(TimeUtils.formatDate(request.params.deliveryTime))
            .style(descriptionStyle)
            .build()

        val timeOption = ListOption.builder()
            .id(2)
            .icon(Icon.menu(Icon.CLOCK))
            .title(context.getString(R.string.receiver_dialog_option_time))
            .subtitle(TimeUtils.formatTime(request.params.deliveryTime))
            .style(descriptionStyle)
            .build()

        var notificationOption = ListOption.builder()
            .id(3)
            .icon(Icon.menu(Icon.BELL))
            .title(context.getString(R.string.reminder_dialog_option_options))
            .subtitle(describeOptions(context, request.params.options))
            .build()

        // Row order is date, time, options, then the optional note row (id 5) and the delete row
        // (id 4).
        val options = ImmutableList.builder<ListOption>()
            .add(dateOption, timeOption, notificationOption)
        // Add "Open note" option
        if (request.note != null) {
            options.add(
                ListOption.builder()
                    .id(5)
                    .icon(Icon.menu(Icon.NOTE_OUTLINE))
                    .title(context.getString(if (request.isNew) R.string.reminder_dialog_option_create_note else R.string.reminder_dialog_option_open_note))
                    .subtitle(request.note.title)
                    .setEnabled(!request.isNew)
                    .build()
            )
        }

        // Deleting is offered only for existing reminders; new ones have nothing stored to remove.
        if (request.isNew.not()) {
            options.add(
                ListOption.builder()
                    .id(4)
                    .icon(Icon.menu(Icon.UNAVAILABLE))
                    .title(context.getString(R.string.reminder_dialog_option_delete))
                    .build()
            )
        }

        val option = ListModalExtension.create(options.build()) { option, listExtension ->
            handleOptionSelected(
                context,
                request,
                d,
                option,
                listExtension
            )
        }
        d.addContent(option)

        // Back-press cancel and the Cancel button both report onCancel to the host; the button
        // also dismisses the dialog.
        d.setOnCancelListener { handleDialogCanceled(request, it) }
        d.setNegativeButton(R.string.dialog_cancel) { dlg ->
            handleDialogCanceled(
                request,
                dlg
            )
            dlg.dismiss()
        }
        d.setPositiveButton(R.string.dialog_ok) {
            handleSaveClicked(
                request,
                context,
                dateOption,
                timeOption,
                option,
                it
            )
        }
        d.setAddPaddingToContents(false)
        d.setDismissOnButton(false)
        d.show()

        AnalyticsEvents.logEvent(context, "reminders-configurator")
    }

    /**
     * Opens the matching sub-dialog and then dismisses the main one; an unknown id still dismisses
     * it without opening anything.
     */
    private fun handleOptionSelected(
        context: Context,
        request: ReminderRequest,
        d: MessageDialog,
        option: ListOption,
        listExtension: ListModalExtension
    ) {
        when (option.getId()) {
            1 -> showDatePicker(context, request)
            2 -> showTimePicker(context, request)
            3 -> showNotificationOptions(context, request)
            4 -> deleteReminder(context, request)
            5 -> openComposer(context, request)
        }
        d.dismiss()
    }

    private fun handleDialogCanceled(
        request: ReminderRequest,
        ignored: Any
    ) {
        request.callback.onCancel()
    }

    /**
     * When the time is in the future it saves and dismisses; otherwise it flips the date and time
     * rows to WARNING and refreshes the list without dismissing, so the user can pick again.
     */
    private fun handleSaveClicked(
        request: ReminderRequest,
        context: Context,
        dateOption: ListOption,
        timeOption: ListOption,
        option: ListModalExtension,
        d: MessageDialog
    ) {
        if (request.params.deliveryTime > TimeUtils.now()) {
            saveReminder(context, request)
            d.dismiss()
        } else {
            val descriptionStyle = ListOption.DescriptionStyle.WARNING
            dateOption.descriptionStyle = descriptionStyle
            timeOption.descriptionStyle = descriptionStyle
            option.refreshList()
        }
    }

    /**
     * Apply and Cancel both end in dismissal, and the dismiss listener reopens the main dialog
     * either way; only Apply changes params first.
     */
    private fun showDatePicker(context: Context, request: ReminderRequest) {
        val dialog = request.callback.getDialog()
        dialog.setTitle(R.string.reminder_dialog_option_date)
        val calendarItem = CalendarItem.create(request.params.deliveryTime)
        dialog.addContent(calendarItem)
        dialog.setOnDismissListener {
            showReminderDialog(context, request)
        }
        dialog.setNegativeButton(R.string.dialog_cancel, null)
        dialog.setPositiveButton(R.string.dialog_apply) {
            applyDate(request, calendarItem, it)
        }
        dialog.show()
    }

    /**
     * Takes the day from the calendar but keeps the hour and minute of the old delivery time;
     * seconds and milliseconds come from calendarItem.timeMillis. Example: old time 14:30 on one
     * day and a different day picked gives 14:30 on the picked day.
     */
    private fun applyDate(
        request: ReminderRequest,
        calendarItem: CalendarItem,
        d: MessageDialog
    ) {
        val oldParams: Calendar = Calendar.getInstance()
        oldParams.time = Date(request.params.deliveryTime)

        request.params.deliveryTime = Calendar.getInstance().let { newParams ->
            newParams.time = Date(calendarItem.timeMillis)
            newParams.set(Calendar.HOUR_OF_DAY, oldParams.get(Calendar.HOUR_OF_DAY))
            newParams.set(Calendar.MINUTE, oldParams.get(Calendar.MINUTE))
            newParams.timeInMillis
        }
    }

    /**
     * Edits an existing reminder: params is a copy so changes stay private until saved, and the
     * original is kept as oldParams for the unchanged check in saveReminder.
     */
    @JvmStatic
    fun editNote(
        context: Context,
        note: Attachment,
        params: Reminder,
        callback: ReminderHost
    ) {
        ReminderRequest(
            note = note,
            params = params.copy(),
            oldParams = params,
            isNew = false,
            callback = callback
        ).also { request -> showReminderDialog(context, request) }
    }

    /**
     * Same copy and original pairing as editNote but with no note, so the note row is omitted from
     * the main dialog.
     */
    @JvmStatic
    fun editReminder(
        context: Context,
        params: Reminder,
        callback: ReminderHost
    ) {
        ReminderRequest(
            note = null,
            params = params.copy(),
            oldParams = params,
            isNew = false,
            callback = callback
        ).also { request -> showReminderDialog(context, request) }
    }

    /**
     * Starts a new reminder for the note: a fresh Reminder seeded from the stored defaults, with
     * no oldParams to compare against.
     */
    @JvmStatic
    fun showForNote(
        context: Context,
        note: Attachment,
        callback: ReminderHost
    ) {
        val params = Reminder.FACTORY.create(note.noteId)
        setDefaultOptions(context, params.options)
        ReminderRequest(
            note = note,
            params = params,
            oldParams = null,
            isNew = true,
            callback = callback
        ).also { request -> showReminderDialog(context, request) }
    }

    /**
     * Like showForNote but has only an id, so the main dialog shows no note row.
     */
    @JvmStatic
    fun showForNoteId(
        context: Context,
        noteId: String,
        callback: ReminderHost
    ) {
        val params = Reminder.FACTORY.create(noteId)
        setDefaultOptions(context, params.options)
        ReminderRequest(
            note = null,
            params = params,
            oldParams = null,
            isNew = true,
            callback = callback
        ).also { request -> showReminderDialog(context, request) }
    }

    private fun openComposer(context: Context, request: ReminderRequest) {
        context.startActivity(
            ComposerActivity.newLoadBuilder(context)
                .setLoadNoteId(request.params.noteId)
                .intent
        )
    }

    /**
     * The check rows hold their own state while the dialog is open; params are updated only in the
     * cancel listener, which copies both flags and reopens the main dialog.
     */
    private fun showNotificationOptions(context: Context, request: ReminderRequest) {
        val d = request.callback.getDialog()
        d.setTitle(R.string.reminder_dialog_option_options)
        val stickyOption = ListOption.builder()
            .id(10)
            .title(context.getString(R.string.reminder_dialog_option_options_sticky))
            .subtitle(context.getString(R.string.reminder_dialog_option_options_sticky_descr))
            .selected(request.params.options.isStickyEnabled)
            .build()
        val highPriorityOption = ListOption.builder()
            .id(11)
            .title(context.getString(R.string.reminder_dialog_option_options_high_priority))
            .subtitle(context.getString(R.string.reminder_dialog_option_options_high_priority_descr))
            .selected(request.params.options.isHighPriorityEnabled)
            .build()
        // The high-priority row is listed only when the feature flag is on, but it is always
        // built, so its unchanged checked value is still copied back on cancel.
        val listBuilder = ImmutableList.builder<ListOption>()
            .add(stickyOption)
            .also { builder ->
                if (FeatureFlags.isFeatureZetaEnabled()) {
                    builder.add(highPriorityOption)
                }
            }
        val option = ListModalExtension.create(listBuilder.build()) { option, listExtension ->
            when (option.getId()) {
                10 -> stickyOption.toggleChecked()
                11 -> highPriorityOption.toggleChecked()
            }
            listExtension.refreshList()
        }
        d.addContent(option)
        d.setOnCancelListener {
            request.params.options.isStickyEnabled = stickyOption.isChecked
            request.params.options.isHighPriorityEnabled = highPriorityOption.isChecked
            showReminderDialog(context, request)
        }
        // OK routes through cancel so the same cancel listener writes the flags back; back-press
        // does the same, so there is no discard path.
        d.setPositiveButton(R.string.dialog_ok) {
            it.cancel()
        }
        d.show()
    }

    private fun showTimePicker(context: Context, request: ReminderRequest) {
        val dialog = request.callback.getDialog()
        dialog.setTitle(R.string.receiver_dialog_option_time)
        val timePickerItem = TimePickerItem.create(request.params.deliveryTime)
        dialog.addContent(timePickerItem)
        dialog.setOnDismissListener {
            showReminderDialog(context, request)
        }
        dialog.setNegativeButton(R.string.dialog_cancel, null)
        dialog.setPositiveButton(R.string.dialog_apply) {
            applyTime(request, timePickerItem, it)
        }
        dialog.show()
    }

    /**
     * Keeps the date, seconds and milliseconds of the current delivery time and replaces only the
     * hour and minute. Example: a selectedTime of (9, 5) turns 14:30:20 on a given day into
     * 09:05:20 on that day.
     */
    private fun applyTime(
        request: ReminderRequest,
        timePickerItem: TimePickerItem,
        d: MessageDialog
    ) {
        request.params.apply {
            deliveryTime = Calendar.getInstance().let { calendar ->
                // Pair of (hour of day, minute)
                val time = timePickerItem.selectedTime
                calendar.time = Date(request.params.deliveryTime)
                calendar[Calendar.HOUR_OF_DAY] = time.first
                calendar[Calendar.MINUTE] = time.second
                calendar.timeInMillis
            }
        }
    }

    /**
     * Does nothing when isSameAs reports the params unchanged from oldParams. Otherwise the
     * callable persists them off the main thread, and the then block logs creation for new
     * reminders, hands params to the host and runs both permission checks.
     */
    private fun saveReminder(context: Context, request: ReminderRequest) {
        if (!request.params.isSame(request.oldParams)) {
            AsyncTask.fromCallable { persistReminder(context, request) }
                .then { saved ->
                    if (request.isNew) {
                        AnalyticsEvents.logReminderSet(context)
                    }
                    // The host receives the params even though the Boolean returned by
                    // persistReminder is not checked here.
                    request.callback.saveParams(request.params)
                    warnIfNotificationsDisabled(context, request)
                    checkExactAlarmPermission(context, request)
                }
                .execute()
        }
    }

    private fun persistReminder(context: Context, request: ReminderRequest): Boolean {
        return RemindersManager(context).saveReminder(request.params)
    }

    /**
     * Removes by note id in the background and tells the host once the removal call has returned.
     */
    private fun deleteReminder(context: Context, request: ReminderRequest) {
        AsyncTask.fromCallable { RemindersManager(context).removeNote(request.params.noteId) }
            .then { request.callback.notifyRemoved() }
            .execute()
    }

    /**
     * Lists the enabled option titles joined with ", ", or the "none" string when neither flag is
     * set; for example, both flags on gives the sticky title, a comma, then the high-priority
     * title.
     */
    private fun describeOptions(context: Context, options: Reminder.Options): String {
        val items = mutableListOf<String>()
        if (options.isStickyEnabled) {
            items.add(context.getString(R.string.reminder_dialog_option_options_sticky))
        }
        if (options.isHighPriorityEnabled) {
            items.add(context.getString(R.string.reminder_dialog_option_options_high_priority))
        }
        return if (items.isEmpty()) {
            context.getString(R.string.reminder_dialog_days_none)
        } else {
            items.asSequence().joinToString(", ")
        }
    }

    /**
     * Seeds a new reminder's sticky and high-priority flags from the stored preferences before the
     * first dialog shows them.
     */
    private fun setDefaultOptions(context: Context, options: Reminder.Options) {
        options.isStickyEnabled = PrefsStore.getBoolean(context, PreferenceKeys.defaultSticky)
        options.isHighPriorityEnabled = PrefsStore.getBoolean(context, PreferenceKeys.highPriority)
    }

    /**
     * Applies only on API 31 and above, where exact alarms may be disallowed; if they are, it
     * offers the app's alarm settings in a host dialog.
     */
    private fun checkExactAlarmPermission(context: Context, request: ReminderRequest) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!alarmManager.canScheduleExactAlarms()) {
                DialogHelper.configureDialogWithCallback(
                    request.callback.getDialog(),
                    R.string.alarm_notifications_disabled_title,
                    R.string.alarm_notifications_disabled_message,
                    R.string.action_open_settings
                ) { d -> openAlarmSettings(request, context, d) }
            }
        }
    }

    /**
     * State shared by every dialog in one editing session: params is mutated in place by the
     * pickers, oldParams is null for new reminders, and isNew decides which rows appear and
     * whether creation is logged.
     */
    private data class ReminderRequest(
        val note: Attachment?,
        val params: Reminder,
        val oldParams: Reminder?,
        val isNew: Boolean,
        val callback: ReminderHost
    ) {
        /**
         * The printed form is labelled "Instance" rather than the class name.
         */
        override fun toString(): String =
            "Instance(note=$note, params=$params, oldParams=$oldParams, isNew=$isNew, callback=$callback)"
    }
}
