/*
 * Lets the user browse, add and edit note reminders through the MessageDialog that the caller
 * supplies. showReminderChooser loads every stored reminder in an AsyncTask and pairs each one
 * with its note. It then lists them under an "add new" option in that same dialog. Choosing "add"
 * opens a folder picker, and choosing a reminder opens the edit dialog. Both paths hand a
 * ReminderHost to ReminderDialogs, which forwards saves, intents and removals to the
 * ReminderCallback. The Instance created after loading carries the list, the DisposableBag and the
 * callback through every later step.
 */
package com.selrovia.writenow.reminders

import android.content.Context
import android.content.Intent
import com.selrovia.writenow.R
import tasks.AsyncTask
import tasks.DisposableBag
import app.dialog.MessageDialog
import app.dialog.ProgressDialog
import app.manifest.ManifestDatabaseManager
import app.ui.dialog.FolderPickerItem
import app.util.TimeUtils
import app.model.Attachment as Note
import app.model.Note as DirectoryEntry
import com.selrovia.writenow.reminders.Reminder as ReminderParams
import com.selrovia.writenow.ui.icon.Icon
import com.selrovia.writenow.ui.modal.extension.ListModalExtension
import com.selrovia.writenow.ui.modal.extension.ListOption
import com.google.common.collect.ImmutableList
import com.google.firebase.crashlytics.FirebaseCrashlytics

object RemindersExplorer {

    /**
     * Holds a stored reminder together with its resolved note. Each list option carries one of
     * these as its tag.
     */
    private data class Reminder(val params: ReminderParams, val note: Note)

    private data class Instance(
            val reminders: List<Reminder>,
            val taskManager: DisposableBag,
            val callback: ReminderCallback)

    /**
     * The dialog property is read again at every step and reused for the list, the note picker and
     * the reminder dialogs. onPicked, onResult and onDismissed receive the calls that
     * ReminderDialogs makes on its host.
     */
    interface ReminderCallback {
        val dialog: MessageDialog

        fun onResult(intent: Intent)

        fun onPicked(params: ReminderParams)

        fun onDismissed()
    }

    @JvmStatic
    fun showReminderChooser(
            context: Context,
            manifestDatabaseManager: ManifestDatabaseManager,
            taskManager: DisposableBag,
            callback: ReminderCallback)
    {
        // The progress dialog is created up front but only shown through showProgressAfter. It
        // gets the overlay only when the callback's dialog uses one, so both dialogs match.
        val progressDialog: ProgressDialog = ProgressDialog.createWithMessage(
                context,
                R.string.loading)

        if (callback.dialog.isOverlayEnabled) {
            progressDialog.applyOverlay()
        }

        // On success the progress dialog is dismissed and the list is shown. On error the progress
        // dialog is dismissed and the exception is sent to Crashlytics, and no list or message
        // appears.
        AsyncTask.fromCallable {
                    queryReminders(context, manifestDatabaseManager)
                }
                .onSuccess {
                    onRemindersQueried(progressDialog, context, taskManager, callback, reminders = it)
                }
                .onError {
                    onLoadError(progressDialog, error = it)
                }
                .showProgressAfter(1000) {
                    showLoading(progressDialog)
                }
                .addTo(taskManager)
    }

    private fun queryReminders(
            context: Context,
            manifestDatabaseManager: ManifestDatabaseManager): ImmutableList<Reminder>
    {
        val reminders: Iterable<ReminderParams> = RemindersDatabase(context).table.all
        val resolved: ImmutableList.Builder<Reminder> = ImmutableList.builder()

        // A reminder whose note lookup returns null is dropped. For example, three stored
        // reminders where one note no longer resolves produce a list of two.
        for (reminder in reminders) {
            val note: Note? = manifestDatabaseManager.noteTable.getNote(reminder.noteId)
            if (note != null) {
                resolved.add(Reminder(reminder, note))
            }
        }

        return resolved.build()
    }

    private fun onRemindersQueried(
            progress: ProgressDialog,
            context: Context,
            taskManager: DisposableBag,
            callback: ReminderCallback,
            reminders: ImmutableList<Reminder>)
    {
        progress.dismiss()

        val instance = Instance(
                reminders,
                taskManager,
                callback)

        showReminderOptions(context, instance)
    }

    private fun onLoadError(progress: ProgressDialog, error: Throwable) {
        progress.dismiss()
        FirebaseCrashlytics.getInstance().recordException(error)
    }

    private fun showLoading(progress: ProgressDialog) {
        progress.show()
    }

    private fun showNoteSelector(context: Context, instance: Instance) {
        val modal: MessageDialog = instance.callback.dialog

        val selector: FolderPickerItem = FolderPickerItem.createAtRoot(
                modal,
                instance.taskManager)

        selector.setListener {
            onNoteSelected(context, modal, instance, it)
        }

        with (modal) {
            setTitle(context.getString(R.string.reminders_choose_note))
            addContent(selector)

            setNegativeButton(R.string.cancel, null)
            show()
        }
    }

    private fun onNoteSelected(
            context: Context,
            modal: MessageDialog,
            instance: Instance,
            entry: DirectoryEntry)
    {
        // The picker must deliver an entry that holds a note. An entry without one throws
        // IllegalStateException here.
        val note: Note = entry.getAttachment()
                ?: throw IllegalStateException("Required value was null.")

        // When called from the note picker, onCancel does nothing. Cancelling the new-reminder
        // dialog therefore does not return to the list, unlike the edit path in onOptionSelected.
        ReminderDialogs.showForNote(
                context,
                note,
                object: ReminderDialogs.ReminderHost {
                    override fun getDialog(): MessageDialog {
                        return instance.callback.dialog
                    }

                    override fun saveParams(params: ReminderParams) {
                        instance.callback.onPicked(params)
                    }

                    override fun startIntent(intent: Intent) {
                        instance.callback.onResult(intent)
                    }

                    override fun notifyRemoved() {
                        instance.callback.onDismissed()
                    }

                    override fun onCancel() {
                    }
                })

        modal.dismiss()
    }

    /**
     * Reminder options use noteId.hashCode() as their id, which can also be 1. For that reason
     * onOptionSelected also checks that the tag is null before treating a selection as "add".
     */
    private const val option_add: Int = 1

    private fun showReminderOptions(context: Context, instance: Instance) {
        val modal: MessageDialog = instance.callback.dialog

        with (modal) {
            setTitle(R.string.reminders_list_title)

            // With no reminders, the message is shown, but the "add new" option is still listed
            // below it.
            if (instance.reminders.isEmpty()) {
                setMessageResId(R.string.reminders_list_empty)
            }
        }

        val options: ImmutableList.Builder<ListOption> = ImmutableList.builder()
        // The add option is built first, so it always sits at the top of the list ahead of every
        // reminder.
        options.add(ListOption.builder()
                .id(option_add)
                .icon(Icon.menu(Icon.ADD_CIRCLE))
                .title(context.getString(R.string.reminders_add_new))
                .build())

        // Each reminder becomes one option. Its title is the note title, its subtitle is the
        // formatted delivery time, and its tag is the Reminder that onOptionSelected casts back.
        for (entry in instance.reminders) {
            options.add(ListOption.builder()
                    .id(entry.params.noteId.hashCode())
                    .icon(Icon.menu(Icon.BELL))
                    .title(entry.note.title)
                    .subtitle(TimeUtils.formatDateTime(entry.params.deliveryTime))
                    .setTag(entry)
                    .build())
        }

        val content: ListModalExtension =
                ListModalExtension.create(options.build()) { selected, dialog ->
                    onOptionSelected(context, instance, modal, selected, dialog)
                }

        modal.addContent(content)

        modal.setPositiveButton(R.string.done, null)
        modal.show()
    }

    private fun onOptionSelected(
            context: Context,
            instance: Instance,
            modal: MessageDialog,
            selected: ListOption,
            dialog: ListModalExtension)
    {
        // Both conditions must hold. A reminder whose noteId hashes to 1 has a tag, so it goes to
        // the edit branch instead of the note picker.
        if (selected.id == option_add && selected.tag == null) {
            showNoteSelector(context, instance)
        } else {
            // The cast relies on every option other than "add" having been built with a Reminder
            // tag in showReminderOptions.
            val entry = selected.tag as Reminder

            ReminderDialogs.editNote(
                    context,
                    entry.note,
                    entry.params,
                    object: ReminderDialogs.ReminderHost {
                        override fun getDialog(): MessageDialog {
                            return instance.callback.dialog
                        }

                        override fun saveParams(params: ReminderParams) {
                            instance.callback.onPicked(params)
                        }

                        override fun startIntent(intent: Intent) {
                            instance.callback.onResult(intent)
                        }

                        override fun notifyRemoved() {
                            instance.callback.onDismissed()
                        }

                        // Cancelling an edit reopens the list with the same Instance. The
                        // reminders shown are the ones loaded earlier, not a fresh query.
                        override fun onCancel() {
                            showReminderOptions(context, instance)
                        }
                    })
        }

        // The list dialog is dismissed after the selection has been handed to the picker or to
        // ReminderDialogs, in both branches.
        modal.dismiss()
    }
}
