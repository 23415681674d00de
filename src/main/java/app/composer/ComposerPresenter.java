/*
 * Drives one open note in the composer: it ties the editor core, the title bar and a
 * NoteDataManager together and reacts to menu picks, banners, dialogs and file events. Every load
 * or create goes through loadNoteInternal or createNoteTask. Each saves an open note first, then
 * calls resetState and runs the store work as an AsyncTask on commandQueue. Its result reaches
 * handleLoadStatus or onNewNoteCreated, which show the content and call resetEditState. The shared
 * flags (dirty, loaded, saving, paused, awaitingUnlock, deletable and others) belong to the
 * current note and are cleared by resetState, so they must only be set after it runs. Saves are
 * bracketed by pauseSession and resumeSession, and the source file is watched through the tracer
 * so that the presenter's own writes can be told apart from outside changes.
 */
package app.composer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.FileObserver;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import asset.Asset;
import asset.Attachment;
import host.Bindings;
import host.ComposerEvents;
import app.ui.picker.FolderPickerView;
import app.content.AudioContent;
import app.content.ChecklistContent;
import app.content.LegacyEncryptedContent;
import app.content.Note;
import app.content.NoteContent;
import app.dialog.DialogHelper;
import auth.AuthPrompt;
import dialog.DialogHost;
import app.dialog.FolderChooserDialog;
import app.dialog.MessageDialog;
import app.dialog.ModalDialog;
import app.support.AppUpdater;
import notifications.NotificationSettings;
import app.ui.util2.DetailsDialog;
import app.ui.util2.EncryptionDialogs;
import perf.PerfTracer;
import app.permissions.PermissionUtils;
import picker.ActivityLauncher;
import picker.ActivityPicker;
import picker.ColorPicker;
import picker.ColorSchemes;
import app.config.FeatureFlags;
import preferences.PreferenceKeys;
import app.torvitor.PlusEntitlementManager;
import preferences.PrefsStore;
import tasks.AsyncTask;
import tasks.DisposableBag;
import tasks.ResultCallback;
import app.telemetry.AnalyticsEvents;
import app.telemetry.CrashLog;
import theme.ThemeState;
import app.util.CountdownTimer;
import app.util.TimeUtils;
import app.export.ExportController;
import app.export.UriHelper;
import unlock.DecryptController;
import unlock.UnlockController;
import app.widget.ComposerWidgetConfig;

import com.selrovia.writenow.R;
import com.selrovia.writenow.app.home.HomeActivity;
import com.selrovia.writenow.app.notification.NotificationChannel;
import com.selrovia.writenow.composer.client.ComposerClientType;
import com.selrovia.writenow.composer.core.ComposerCore;
import com.selrovia.writenow.composer.core.ComposerView;
import com.selrovia.writenow.composer.util.NewNoteTitleCreator;
import com.selrovia.writenow.data.AssetManager;
import com.selrovia.writenow.data.NoteDataManager;
import com.selrovia.writenow.data.StorageLocation;
import com.selrovia.writenow.data.encryption.EncryptionParams;
import app.legacy.LegacyCrypto;
import com.selrovia.writenow.data.encryption.LockedEncryptionParams;
import com.selrovia.writenow.data.encryption.recovery.EncryptionKeyRecoveryManager;
import com.selrovia.writenow.data.model.AssetType;
import com.selrovia.writenow.data.model.note.NoteColor;
import com.selrovia.writenow.data.notification.PinnedNoteNotifications;
import com.selrovia.writenow.data.notification.NotificationPrefs;
import com.selrovia.writenow.reminders.Reminder;
import com.selrovia.writenow.reminders.ReminderDialogs;
import com.selrovia.writenow.reminders.RemindersDatabase;
import com.selrovia.writenow.reminders.ReminderUpsell;
import com.selrovia.writenow.ui.banner.popover.PopoverBanner;
import com.selrovia.writenow.ui.banner.popover.PopoverBannerQueue;
import com.selrovia.writenow.ui.banner.popover.PopoverBannerConfig;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.selrovia.writenow.ui.modal.extension.ListOptionsSection;
import com.selrovia.writenow.ui.modal.surface.SurfaceModalParams;
import com.selrovia.writenow.ui.titlebar.OverflowPopup;
import com.selrovia.writenow.ui.titlebar.TitleBar;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.List;

import kotlin.Unit;

/**
 * Both interfaces are served by the overridden methods near the end. The constructor hands this
 * object to ComposerCore twice, once for each role. The host activity feeds activity results, back
 * presses and permission results in through the forward methods.
 */
public class ComposerPresenter implements Bindings, ComposerEvents {
    /**
     * Log tag given to CrashLog when creating or loading a note throws.
     */
    private static final String TAG = "ComposerClient";
    /**
     * Runtime permission for posting notifications. permissionRequested only asks for it on API 33
     * (TIRAMISU) and later.
     */
    private static final String[] NOTIFICATION_PERMISSIONS = {"android.permission.POST_NOTIFICATIONS"};

    /**
     * Called with this presenter once a load or create succeeds. It runs before pending
     * attachments or the pending draft are read, so a callback can still set them, as
     * applyWidgetIntent and applyImportTo do.
     */
    public interface LoadCallback {
        void onLoaded(ComposerPresenter client);
    }

    /**
     * Hooks into the hosting screen for work the presenter cannot do itself: authentication
     * prompts, closing, starting activities, permission requests and colour scheme changes.
     */
    public interface ComposerListener {
        void onAuthenticationRequested(AuthPrompt.PromptInfo entry, AuthPrompt.Callback receiver);
        void onClosed();
        void onStartActivity(Intent intent, int requestCode);
        void onPermissionRequest(int requestCode, String[] permissions);
        void onColorSchemeChanged(UiColorScheme schemes);
    }

    /**
     * Holds the application context of the context passed in, not the context itself.
     */
    private final Context context;
    private final ComposerClientType clientType;
    private final ComposerCore core;
    /**
     * Shared with the core. Its listener re-runs applyTheme whenever the colour scheme changes.
     */
    private final ThemeState theme = new ThemeState();

    private final TitleBar titleBar;
    private final ComposerListener listener;

    /**
     * Replaced by recreateNoteStore on every load and create, so code must not keep a reference to
     * it across a load.
     */
    private NoteDataManager noteStore;
    /**
     * Holds every AsyncTask the presenter starts. It is also handed to dialogs, pickers and the
     * export controller, and onSaveFinished calls finish() on it after a closing save.
     */
    private final DisposableBag commandQueue;
    /**
     * Banner ids let later code replace or cancel a banner: 1 sync warning, 2 deleted file, 3 note
     * in trash, 4 external or read-only source, 5 reminder set.
     */
    private final PopoverBannerQueue banners;
    /**
     * Watches the note's source file for the three events in onFileEvent. recordSource starts it
     * and closeNote stops it.
     */
    private PerfTracer tracer;
    private final RemindersDatabase remindersDatabase;
    /**
     * Created lazily by startUnlock and reused for repeated attempts. resetState drops it so the
     * next note gets a new one.
     */
    private UnlockController unlockController;

    /**
     * Set inside loadNoteId or createNoteInFolder, after resetState has cleared it. Read by
     * completeNoteLoad or onNewNoteCreated.
     */
    private LoadCallback loadCallback;
    /**
     * True while there are edits that saveIfDirty would write. onDataChanged sets it, a successful
     * save or a load clears it, and new notes start with it set.
     */
    private boolean dirty;
    /**
     * True from handleEncryptedNote or loadLegacyEncrypted until completeNoteLoad finishes a
     * normal load. buildMenuItems checks it.
     */
    private boolean awaitingUnlock;
    /**
     * Set by onFileClosed so that a reload deferred while paused still happens in resumeSession.
     * resetState clears it when that reload starts.
     */
    private boolean reloadPending;
    /**
     * Once set, closeNote does nothing more, and pending load or create results call closeNote
     * instead of showing content.
     */
    private boolean closed;
    /**
     * Starts false after resetState and stays false for notes outside the directory table. Only
     * refreshTrashState's answer can set it.
     */
    private boolean deletable;
    private boolean loaded;
    /**
     * Blocks overlapping saves in trySave. onSaveFinished clears it only after all result
     * handling.
     */
    private boolean saving;
    /**
     * Read through isSuspended. Set by pauseSession, cleared by resumeSession and resetState.
     */
    private boolean paused;
    /**
     * Attachments waiting to become content items once the note is ready. A new note gets them in
     * place of its contents; an existing note gets them appended.
     */
    private Attachment[] pendingAttachments;
    /**
     * Single empty content block, such as a checklist or audio block, added to a new note that has
     * no attachments. It is cleared once used.
     */
    private NoteContent pendingDraft;
    /**
     * Zero when the note was not opened from a widget. Any other value adds the widget options
     * menu item.
     */
    private int widgetId;

    /**
     * Created lazily by startLegacyDecrypt and dropped by resetState.
     */
    private DecryptController decryptController;

    /**
     * The view is blocked with an empty modal right away, and only resetEditState after a load or
     * create unblocks it. listener is not null-checked, but applyTheme calls it at once, so it
     * must be given.
     */
    public ComposerPresenter(Context context, ComposerClientType clientType, ComposerView composerView, TitleBar titleBar,
                             ComposerListener listener) {
        this.context = Preconditions.checkNotNull(context).getApplicationContext();
        this.clientType = clientType;
        // Field initializers such as composerCallbacks have already run at this point, so the core
        // receives live host objects.
        this.core = new ComposerCore(clientType, Preconditions.checkNotNull(composerView), this,
                composerCallbacks, this, theme);
        this.titleBar = Preconditions.checkNotNull(titleBar);
        this.listener = listener;
        applyTheme();

        // Each later colour scheme change re-applies the host colours and the title bar
        // background.
        theme.addListener(() -> applyTheme());
        // The first store is still UNINITIALIZED, so recreateNoteStore closes nothing here.
        recreateNoteStore();

        remindersDatabase = new RemindersDatabase(this.context);
        commandQueue = new DisposableBag();
        // Must come after core is built, because the banner container belongs to the core's view.
        banners = new PopoverBannerQueue(this.core.getComposerView().getBannerContainer());

        setupTitleBar();
        initTracer();
        showBlockingModal(null);
    }

    private void setupTitleBar() {
        titleBar.setTitleEditable(true);
        titleBar.setTitleInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        titleBar.setTitleHint(R.string.composer_title_hint);

        // Zero icon, zero text and no listener leave the left slot empty. updateTitleBarButtons
        // fills it after a load.
        titleBar.setLeftButton(0, 0, null);

        // The item list is a supplier, so buildMenuItems runs on every open and reflects the
        // current flags and store state.
        titleBar.setOverflowMenu(R.dimen.menu_width_composer, () -> buildMenuItems(), createTitleMenuListener());

        titleBar.setInputListener(new TitleBar.InputListener() {
            @Override
            public void onSubmit() {
                // Submitting the title moves the cursor into the editor.
                core.focusEditor();
            }

            @Override
            public void onTitleChanged(String title) {
                // Every keystroke in the title marks the note dirty, so title-only edits are saved
                // as well.
                ComposerPresenter.this.onDataChanged();
            }
        });

        if (clientType == ComposerClientType.NOWPAD) {
            titleBar.setupInputMenu();
        }
    }

    /**
     * Closes the old store unless it never left UNINITIALIZED, then builds a fresh one. loadNoteId
     * and createNoteInFolder call it on every load or create, which is why later code re-reads
     * noteStore.
     */
    private void recreateNoteStore() {
        NoteDataManager previous = noteStore;
        if (previous != null && previous.getState() != NoteDataManager.UNINITIALIZED) {
            noteStore.close();
        }
        noteStore = new NoteDataManager(context);
    }

    /**
     * 1034 = 2 | 8 | 1024, the three events onFileEvent handles.
     */
    private void initTracer() {
        // Event mask of the codes handled in onFileEvent: 2, 8 and 1024.
        tracer = new PerfTracer(FileObserver.MODIFY | FileObserver.CLOSE_WRITE | FileObserver.DELETE_SELF);
        // All file events from the tracer go to onFileEvent.
        tracer.setListener(tracerListener);
    }

    /**
     * The item ids here must match the cases in onMenuItem. While awaitingUnlock is set (the note is
     * still encrypted or being decrypted), only the Nowpad navigation items are offered.
     */
    private List buildMenuItems() {
        ImmutableList.Builder items = ImmutableList.builder();

        if (clientType == ComposerClientType.NOWPAD) {
            items.add(OverflowPopup.createItem(1, R.string.menu_recent_notes));
            // New note is offered only while the store does not report the current note as
            // unsaved.
            if (!noteStore.isUnsaved()) {
                items.add(OverflowPopup.createItem(2, R.string.menu_new_note));
            }
        }

        if (awaitingUnlock) {
            return items.build();
        }

        items.add(
                OverflowPopup.createItem(3, R.string.menu_save_to),
                OverflowPopup.createItem(4, R.string.menu_encryption)
        );

        if (FeatureFlags.isNoteColorEnabled()) {
            items.add(OverflowPopup.createItem(5, R.string.menu_color));
        }

        // Items 6 to 12 need a note in the directory table. Notes opened from an outside file get
        // none of them.
        if (noteStore.isInDirectoryTable()) {
            // Reminders appear when either the feature flag or the Plus entitlement allows them.
            if (FeatureFlags.isRemindersEnabled() || PlusEntitlementManager.isPlusActive()) {
                items.add(OverflowPopup.createItem(6, R.string.menu_reminder));
            }

            // Exactly one of pin and unpin is offered. hasNotificationPin also counts a pin that
            // is waiting for the first save.
            if (hasNotificationPin()) {
                items.add(OverflowPopup.createItem(8, R.string.menu_unpin_from_notifications));
            } else {
                items.add(OverflowPopup.createItem(7, R.string.menu_pin_to_notifications));
            }

            if (isPinnedToNowpad()) {
                items.add(OverflowPopup.createItem(10, R.string.menu_unpin_from_nowpad));
            } else {
                items.add(OverflowPopup.createItem(9, R.string.menu_pin_to_nowpad));
            }

            // deletable holds the inverse of the in-trash state (see onTrashStateChanged). So true
            // gives delete and false gives restore.
            if (deletable) {
                items.add(OverflowPopup.createItem(11, R.string.menu_delete));
            } else {
                items.add(OverflowPopup.createItem(12, R.string.menu_restore_from_trash));
            }
        }

        // Discard needs both edits and a note the store does not report as unsaved. For example,
        // dirty true and isUnsaved false add item 13.
        if (dirty && !noteStore.isUnsaved()) {
            items.add(OverflowPopup.createItem(13, R.string.menu_discard_changes));
        }

        // Only notes opened from a widget, with a non-zero widgetId, get widget options.
        if (widgetId != 0) {
            items.add(OverflowPopup.createItem(16, R.string.menu_widget));
        }

        // Export and details are offered for every unlocked note.
        items.add(
                OverflowPopup.createItem(14, R.string.menu_export),
                OverflowPopup.createItem(15, R.string.menu_details)
        );

        return items.build();
    }

    private OverflowPopup.OnItemSelectedListener createTitleMenuListener() {
        return itemId -> {
            onMenuItem(itemId);
        };
    }

    /**
     * Tells the host about the scheme first, then paints the title bar with the scheme's top
     * colour.
     */
    private void applyTheme() {
        listener.onColorSchemeChanged(theme.getColorScheme());
        titleBar.setBackgroundColor(theme.getColorScheme().getTopColor().value());
    }

    /**
     * Ids come from buildMenuItems. An id with no case falls through to the empty default and does
     * nothing.
     */
    private void onMenuItem(int itemId) {
        switch (itemId) {
            case 1 -> {
                showRecentNotesMenu();
            }
            case 2 -> {
                createNewNote();
            }
            case 3 -> {
                checkSaveTarget();
            }
            case 4 -> {
                openEncryptionSettings();
            }
            case 5 -> {
                openColorPicker();
            }
            case 6 -> {
                openReminderDialog();
            }
            case 7 -> {
                pinToNotifications();
            }
            case 8 -> {
                unpinFromNotifications();
            }
            case 9 -> {
                pinToNowpad();
            }
            case 10 -> {
                unpinFromNowpad();
            }
            case 11 -> {
                confirmDelete();
            }
            case 12 -> {
                restoreFromTrash();
            }
            case 13 -> {
                confirmDiscard();
            }
            case 14 -> {
                exportOrWarn();
            }
            case 15 -> {
                openDetails();
            }
            case 16 -> {
                showWidgetOptions();
            }
            default -> {
            }
        }
    }

    /**
     * The trash state is looked up by a queued task, and the save-to flow branches on the answer
     * in onSaveTargetChecked.
     */
    private void checkSaveTarget() {
        AsyncTask.call(() -> getTrashedState())
                .then(given -> onSaveTargetChecked(given))
                .run(commandQueue);
    }

    /**
     * A trashed note gets the restore-to-folder picker instead of the save-to chooser.
     */
    private void onSaveTargetChecked(Boolean trashed) {
        if (trashed) {
            showTrashRestore();
        } else {
            // The chooser starts at the note's current parent, and the chosen folder goes to
            // onSaveToChosen.
            ModalDialog dialog = FolderChooserDialog.showFolderChooser(core.createDialog(), commandQueue,
                    noteStore.getParentId(), this::onSaveToChosen);
            dialog.setTitle(R.string.composer_save_to);
            dialog.show();
        }
    }

    /**
     * checkNotNull throws if the store holds no note. A note id missing from the directory table
     * counts as not trashed.
     */
    private Boolean getTrashedState() {
        app.model.Note entry = noteStore.getDatabase().directoryTable()
                .findNote(Preconditions.checkNotNull(noteStore.getNote()).getNoteId());
        return entry != null && entry.isTrashed();
    }

    private void openEncryptionSettings() {
        if (EncryptionDialogs.isBackupSupported()) {
            EncryptionDialogs.showEncryptionOptions(encryptionSetupListener);
        } else {
            EncryptionDialogs.showNotSupportedDialog(encryptionSetupListener);
        }
    }

    /**
     * Re-attached to the params each time encryptionSetupListener hands them out. Every event
     * refreshes the title bar, so the lock button follows the key state. The four listed events
     * also mark the note dirty so the change is saved, and each shows its banner. Any other event
     * only refreshes the title bar.
     */
    private final EncryptionParams.EventListener encryptionListener = new EncryptionParams.EventListener() {
        @Override
        public void onEvent(EncryptionParams params, EncryptionParams.Event event) {
            // The label is worked out once, before the switch, and used by two of the banners.
            String type = context.getString(EncryptionDialogs.getTypeLabel(params));

            updateTitleBarButtons();

            switch (event) {
                case USER_KEY_SET -> {
                    onDataChanged();
                    showBanner(PopoverBannerConfig.builder()
                            .setTitle(context.getString(R.string.composer_encryption_user_key_set_title, type))
                            .setMessage(context.getString(R.string.composer_encryption_user_key_set_subtitle))
                            .setIconRes(Icon.banner(Icon.LOCK))
                            .setStyle(PopoverBanner.Style.SUCCESS)
                            .setClickListener(view -> onBannerAction(view))
                            .build());
                }
                case USER_KEY_AND_HINT_CLEARED -> {
                    onDataChanged();
                    showBanner(PopoverBannerConfig.builder()
                            .setTitle(context.getString(R.string.composer_encryption_user_key_cleared_title))
                            .setMessage(context.getString(R.string.composer_encryption_user_key_cleared_subtitle, type))
                            .setIconRes(Icon.banner(Icon.LOCK_OFF))
                            .setStyle(PopoverBanner.Style.INFO)
                            .build());
                }
                case HINT_SET -> {
                    onDataChanged();
                    showBanner(PopoverBannerConfig.builder()
                            .setTitle(context.getString(R.string.composer_encryption_hint_set))
                            .setIconRes(Icon.banner(Icon.SUCCESS))
                            .setStyle(PopoverBanner.Style.SUCCESS)
                            .build());
                }
                case BACKUP_REQUESTED_SET -> {
                    onDataChanged();
                    showBanner(PopoverBannerConfig.builder()
                            .setTitle(context.getString(params.isBackupRequested() ? R.string.composer_encryption_backup_requested_enabled : R.string.composer_encryption_backup_requested_disabled))
                            .setIconRes(Icon.banner(Icon.INFO))
                            .setStyle(PopoverBanner.Style.INFO)
                            .build());
                }
                default -> {
                }
            }
        }

        private void onBannerAction(View view) {
            openEncryptionSettings();
        }
    };

    private final EncryptionDialogs.EncryptionDialogHost encryptionSetupListener = new EncryptionDialogs.EncryptionDialogHost() {
        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public ModalDialog getDialog() {
            return core.createDialog();
        }

        @Override
        public EncryptionParams getEncryptionParams() {
            // The listener is set again on every request because each load replaces noteStore and
            // its params.
            noteStore.getEncryptionParams().setListener(encryptionListener);
            return noteStore.getEncryptionParams();
        }
    };

    /**
     * Receives reminder dialog outcomes. Each outcome refreshes the left title bar button, which
     * shows a calendar icon only while a reminder exists.
     */
    private final ReminderDialogs.ReminderHost reminderListener = new ReminderDialogs.ReminderHost() {
        @Override
        public MessageDialog getDialog() {
            return core.getDialogFactory().createMessageDialog();
        }

        @Override
        public void saveParams(Reminder reminder) {
            updateTitleBarButtons();
            // Id 5 lets a later reminder banner replace this one. Tapping it reopens the reminder
            // dialog.
            banners.show(PopoverBannerConfig.builder()
                    .setBannerId(5)
                    .setIconRes(Icon.menu(Icon.CALENDAR))
                    .setStyle(PopoverBanner.Style.SUCCESS)
                    .setTitle(context.getString(R.string.reminder_banner_set_title))
                    .setMessage(TimeUtils.formatDateTime(reminder.getDeliveryTime()))
                    .setClickListener(view -> onReminderBannerAction(view))
                    .build());
        }

        @Override
        public void notifyRemoved() {
            updateTitleBarButtons();
            banners.show(PopoverBannerConfig.builder()
                    .setIconRes(Icon.menu(Icon.UNAVAILABLE))
                    .setStyle(PopoverBanner.Style.WARNING)
                    .setTitle(context.getString(R.string.reminder_banner_canceled_title))
                    .build());
        }

        @Override
        public void startIntent(Intent intent) {
            core.startActivity(intent);
        }

        @Override
        public void onCancel() {
            // Only refresh the title bar
            updateTitleBarButtons();
        }

        private void onReminderBannerAction(View view) {
            openReminderDialog();
        }
    };

    /**
     * Stores the note id under pinnedNote, which isPinnedToNowpad compares against. With no note
     * loaded nothing is stored.
     */
    private void pinToNowpad() {
        Note note = noteStore.getNote();
        if (note == null) {
            return;
        }

        PrefsStore.edit(context)
                .putString(PreferenceKeys.pinnedNote, note.getNoteId())
                .apply();

        showBanner(PopoverBannerConfig.builder()
                .setStyle(PopoverBanner.Style.SUCCESS)
                .setIconRes(Icon.banner(Icon.PIN))
                .setTitle(context.getString(R.string.composer_pinned_to_nowpad))
                .setMessage(context.getString(R.string.composer_pinned_to_nowpad_subtitle))
                .build());
    }

    private void unpinFromNowpad() {
        // Writing null clears the pin no matter which note was pinned.
        PrefsStore.edit(context)
                .putString(PreferenceKeys.pinnedNote, null)
                .apply();

        showBanner(PopoverBannerConfig.builder()
                .setStyle(PopoverBanner.Style.INFO)
                .setIconRes(Icon.banner(Icon.PIN))
                .setTitle(context.getString(R.string.composer_unpinned_from_nowpad))
                .build());
    }

    /**
     * Runs the permission and channel checks first. When they return true, either a permission
     * request is in flight and its result re-enters this method, or the channel banner is already
     * showing.
     */
    private void pinToNotifications() {
        if (permissionRequested()) {
            return;
        }

        // The deferred subtitle is only a default. Each branch below sets the message it needs.
        final PopoverBannerConfig.Builder builder = PopoverBannerConfig.builder()
                .setStyle(PopoverBanner.Style.SUCCESS)
                .setIconRes(Icon.banner(Icon.PIN))
                .setTitle(context.getString(R.string.composer_pinned_to_notifications))
                .setMessage(context.getString(R.string.composer_pinned_to_notifications_deferred_subtitle));

        final Note note = noteStore.getNote();
        if (note == null) {
            return;
        }

        // A note the store reports as unsaved cannot be found in the note table yet, so only the
        // notifyOnSave flag is set and the pin takes effect on save.
        if (noteStore.isUnsaved()) {
            noteStore.setNotifyOnSave(true);
            builder.setMessage(context.getString(R.string.composer_pinned_to_notifications_deferred_subtitle));
            showBanner(builder.build());
        } else {
            builder.setMessage(context.getString(R.string.composer_pinned_to_notifications_subtitle));

            // The note row is looked up by a queued task. The notification and banner appear only
            // when the row exists.
            AsyncTask.call(() -> findNoteEntry(note))
                    .then(given -> onPinResult(builder, given))
                    .run(commandQueue);
        }
    }

    /**
     * Clears the same pending flag that pinToNotifications sets, or dismisses the live
     * notification for a saved note.
     */
    private void unpinFromNotifications() {
        if (noteStore.isUnsaved()) {
            noteStore.setNotifyOnSave(false);
        } else {
            Note note = noteStore.getNote();
            if (note == null) {
                return;
            }
            PinnedNoteNotifications.dismiss(context, note.getNoteId());
        }

        showBanner(PopoverBannerConfig.builder()
                .setStyle(PopoverBanner.Style.INFO)
                .setIconRes(Icon.banner(Icon.PIN))
                .setTitle(context.getString(R.string.composer_unpinned_from_notifications))
                .build());
    }

    /**
     * Returns true when pinning must stop for now. On API 33 and later it first checks the runtime
     * permission, then on API 24 and later the pinned-notes channel. For example, on API 34 with
     * the permission granted but the channel turned off, the second branch shows the banner and
     * returns true.
     */
    private boolean permissionRequested() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.TIRAMISU
                && PermissionUtils.needsPermission(context, NOTIFICATION_PERMISSIONS)) {
            core.request((requestCode, permissions, results)
                    -> onNotificationPermissionResult(requestCode, permissions, results), NOTIFICATION_PERMISSIONS);
            return true;
        }
        if (sdk >= Build.VERSION_CODES.N
                && !NotificationSettings.isChannelEnabled(context, NotificationChannel.PINNED_NOTES)) {
            showNotificationChannelBanner();
            return true;
        }
        return false;
    }

    private void onNotificationPermissionResult(int requestCode, String[] permissions, int[] results) {
        // A grant retries the whole pin, which checks the channel again. A denial shows the same
        // settings banner as a disabled channel.
        if (PermissionUtils.allGranted(results)) {
            pinToNotifications();
        } else {
            showNotificationChannelBanner();
        }
    }

    /**
     * An absent row ends the flow quietly, with no notification and no banner.
     */
    private void onPinResult(PopoverBannerConfig.Builder builder, Optional entry) {
        if (entry.isPresent()) {
            PinnedNoteNotifications.showNote(context, (app.model.Attachment) entry.get());
            showBanner(builder.build());
        }
    }

    private Optional findNoteEntry(Note note) {
        app.model.Attachment entry = noteStore.getDatabase().noteTable().getNote(note.getNoteId());
        return entry != null ? Optional.of(entry) : Optional.absent();
    }

    private boolean isPinnedToNowpad() {
        Note note = noteStore.getNote();
        return note != null && note.getNoteId().equals(PrefsStore.getString(context, PreferenceKeys.pinnedNote));
    }

    /**
     * Counts both a stored notification pin and one waiting for the first save.
     */
    private boolean hasNotificationPin() {
        Note notificationNote = this.noteStore.getNote();
        return notificationNote != null &&
                (NotificationPrefs.containsNote(this.context, notificationNote.getNoteId())
                        || this.noteStore.isNotifyOnSave());
    }

    /**
     * With note colours enabled, the picker starts on the note's current colour, and checkNotNull
     * requires a loaded note. Otherwise the activity picker is shown instead.
     */
    private void openColorPicker() {
        if (FeatureFlags.isNoteColorEnabled()) {
            AnalyticsEvents.logPlusFeatureAccessed(context, "note-color-picker");
            Note note = Preconditions.checkNotNull(noteStore.getNote());
            ColorPicker.show(core.getDialogHost(),
                    color -> applyNoteColor(note, color))
                    .setSelectedColor(note.getColor());
        } else {
            ActivityPicker.show(getDialogHost().getHost(), this::handleIntentResult);
        }
    }

    /**
     * Changing the theme scheme triggers applyTheme through the theme listener. onDataChanged
     * makes the new colour part of the next save.
     */
    private void applyNoteColor(Note note, NoteColor color) {
        note.setColor(color);
        theme.setColorScheme(ColorSchemes.forColor(color));
        onDataChanged();
        AnalyticsEvents.logNoteColorSet(context, context.getString(color.getLabelRes()));
    }

    private void handleIntentResult(Intent intent) {
        core.startActivityForResult(intent, ComposerPresenter::ignoreIntentResult);
    }

    private static void ignoreIntentResult(int requestCode, Intent data) {

    }

    /**
     * With reminders enabled, an existing reminder opens for editing and otherwise a new one is
     * started for the note id. With reminders disabled, the upsell dialog appears instead.
     */
    private void openReminderDialog() {
        if (FeatureFlags.isRemindersEnabled()) {
            Note note = noteStore.getNote();
            if (note == null) {
                return;
            }

            AsyncTask.call(() -> findReminder(note))
                    .then(given -> openReminder(note, given))
                    .run(commandQueue);
        } else {
            ReminderUpsell.showInDialog(core.getDialogFactory().createMessageDialog(), this::handleReminderPick);
        }
    }

    private Optional findReminder(Note note) {
        return Optional.fromNullable(remindersDatabase.getTable().findByNoteId(note.getNoteId()));
    }

    private void openReminder(Note note, Optional reminder) {
        if (reminder.isPresent()) {
            ReminderDialogs.editReminder(context, (Reminder) reminder.get(), reminderListener);
        } else {
            ReminderDialogs.showForNoteId(context, note.getNoteId(), reminderListener);
        }
    }

    private void handleReminderPick(Intent intent) {
        core.startActivityForResult(intent, ComposerPresenter::ignoreReminderResult);
    }

    /**
     * Picks the left title bar button in priority order: the lock when a user key is set,
     * otherwise the calendar when a reminder exists (found by a queued lookup), otherwise an empty
     * slot.
     */
    private void updateTitleBarButtons() {
        if (noteStore.getEncryptionParams().hasUserKey()) {
            titleBar.setLeftButton(Icon.titleBar(Icon.LOCK), R.string.menu_encryption, view -> onEncryptionClicked(view));
        } else {
            Note note = noteStore.getNote();
            if (note != null) {
                AsyncTask.call(() -> findTitleBarReminder(note))
                        .then(given -> onReminderStateLoaded(given))
                        .run(commandQueue);
            } else {
                titleBar.setLeftButton(0, 0, null);
            }
        }
    }

    private void onEncryptionClicked(View view) {
        openEncryptionSettings();
    }

    private void onReminderStateLoaded(Optional reminder) {
        if (reminder.isPresent()) {
            titleBar.setLeftButton(Icon.menu(Icon.CALENDAR), R.string.menu_reminder, view -> onReminderClicked(view));
        } else {
            titleBar.setLeftButton(0, 0, null);
        }
    }

    /**
     * Same lookup as findReminder: it returns the note's reminder, if it has one.
     */
    private Optional findTitleBarReminder(Note note) {
        return Optional.fromNullable(remindersDatabase.getTable().findByNoteId(note.getNoteId()));
    }

    private void onReminderClicked(View view) {
        openReminderDialog();
    }

    /**
     * Does nothing when no note is loaded.
     */
    private void openDetails() {
        Note note = noteStore.getNote();
        if (note != null) {
            DetailsDialog.showEntryDetails(context, commandQueue, core.createDialog(), note);
        }
    }

    private void showWidgetOptions() {
        // Passes this presenter for both of the factory's presenter arguments.
        ComposerWidgetConfig.FACTORY.create(context, this, this).showOptions(widgetId);
    }

    /**
     * Stays for 7 seconds. A tap opens the system settings for notification channels.
     */
    private void showNotificationChannelBanner() {
        showBanner(PopoverBannerConfig.builder()
                .setStyle(PopoverBanner.Style.WARNING)
                .setIconRes(Icon.banner(Icon.WARNING_OUTLINE))
                .setTitle(context.getString(R.string.composer_pin_notification_channel_disabled))
                .setMessage(context.getString(R.string.composer_pin_notification_channel_disabled_subtitle))
                .setDuration(7000L)
                .setClickListener(view -> onNotificationChannelClicked(view))
                .build());
    }

    private void onNotificationChannelClicked(View view) {
        NotificationSettings.openChannelSettings(context);
    }

    private void confirmDelete() {
        DialogHelper.showConfirm(core.createDialog(),
                R.string.composer_delete_title,
                R.string.composer_delete_message,
                R.string.button_delete,
                dialog -> onDeleteConfirmed(dialog),
                R.string.button_cancel,
                null);
    }

    /**
     * Runs the delete only when deletable is true, which (see onTrashStateChanged) means the note is
     * not in the trash or is new. Otherwise it shows the delete error toast.
     */
    private void onDeleteConfirmed(ModalDialog dialog) {
        // deletable is checked again here because it can change while the confirm dialog is open,
        // for example when refreshTrashState answers.
        if (deletable) {
            deleteNote();
        } else {
            Toast.makeText(context, R.string.composer_delete_error, Toast.LENGTH_LONG).show();
        }
    }

    private void confirmDiscard() {
        DialogHelper.showConfirm(core.createDialog(),
                R.string.composer_discard_changes_title,
                R.string.composer_discard_changes_message,
                R.string.button_discard,
                dialog -> onDiscardConfirmed(dialog),
                R.string.button_cancel,
                null);
    }

    private void onDiscardConfirmed(ModalDialog dialog) {
        discardAndLeave();
    }

    // Events reported by the tracer: 2 = modified, 8 = closed after writing, 1024 = deleted.
    private void onFileEvent(int event, String result) {
        switch (event) {
            // Each case matches a bit in the mask from initTracer. Any other code is ignored.
            case FileObserver.MODIFY -> {
                showSyncWarning();
            }
            case FileObserver.CLOSE_WRITE -> {
                onFileClosed();
            }
            case FileObserver.DELETE_SELF -> {
                showMissingFileBanner();
            }
            default -> {
            }
        }
    }

    /**
     * The file was rewritten outside the app, so the note is reloaded. If the composer is paused,
     * reloadPending stays true and resumeSession reloads it later.
     */
    private void onFileClosed() {
        // A finished outside write replaces the sync warning (banner id 1) that MODIFY showed.
        banners.cancelById(1);
        reloadPending = true;
        if (!isSuspended()) {
            loadFromCurrentLocation();
        }
    }

    /**
     * Cannot be dismissed. It stays until onFileClosed cancels id 1 or the banners are cleared.
     */
    private void showSyncWarning() {
        showBanner(PopoverBannerConfig.builder()
                .setBannerId(1)
                .setStyle(PopoverBanner.Style.WARNING)
                .setIconRes(Icon.banner(Icon.WARNING_OUTLINE))
                .setTitle(context.getString(R.string.composer_banner_sync_warning))
                .setDismissible(false)
                .build());
    }

    /**
     * Shown for 10 seconds. A tap re-saves the note, which writes the file again.
     */
    private void showMissingFileBanner() {
        showBanner(PopoverBannerConfig.builder()
                .setBannerId(2)
                .setStyle(PopoverBanner.Style.INFO)
                .setIconRes(Icon.banner(Icon.INFO))
                .setTitle(context.getString(R.string.composer_banner_file_deleted_title))
                .setMessage(context.getString(R.string.composer_banner_file_deleted_subtitle))
                .setDuration(10_000L)
                .setClickListener(view -> onRestoreFileClicked(view))
                .build());
    }

    private void onRestoreFileClicked(View view) {
        // Forces dirty so that saveIfDirty writes even when nothing was edited since the file
        // vanished.
        dirty = true;
        saveInBackground();
    }

    /**
     * With unsaved edits, the user chooses between saving first and exporting the current draft
     * text as it is.
     */
    private void exportOrWarn() {
        if (dirty) {
            DialogHelper.showConfirm(core.createDialog(),
                    R.string.composer_export_save_warning_title,
                    R.string.composer_export_save_warning_message,
                    R.string.button_save,
                    dialog -> onSaveThenExport(dialog),
                    R.string.button_skip,
                    dialog -> onSkipExport(dialog));
        } else {
            startExport();
        }
    }

    private void onSaveThenExport(ModalDialog dialog) {
        // SaveThenExportCallback starts the export only after a successful save.
        trySave(false, new SaveThenExportCallback(this));
    }

    private void onSkipExport(ModalDialog dialog) {
        startExport();
    }

    private void startExport() {
        ExportController.createWithExecutor(context, this.commandQueue, this.core::startActivity)
                .showSessionOptions(this.core.getDialogHost(), getNoteStore(), this.core.getDraftText());
    }

    /**
     * Package-level entry point that lets SaveThenExportCallback reach the private startExport.
     */
    static void startExportFrom(ComposerPresenter client) {
        client.startExport();
    }

    /**
     * Does nothing while a save is running, while the store is loading, or before a note has
     * loaded. In that case the callback is never called. closeAfter true makes saveIfDirty close
     * the store and onSaveFinished finish commandQueue.
     */
    private void trySave(boolean closeAfter, ResultCallback callback) {
        if (saving || noteStore.isLoading() || !loaded) {
            return;
        }

        // Worked out before pauseSession sets paused. For example, closeAfter false while not
        // paused gives resume true, so the session resumes after the save; a closing save stays
        // paused.
        boolean resume = !closeAfter && !isSuspended();
        // Passing false pauses the core without starting another save.
        pauseSession(false);

        saving = true;
        // submitSerial queues this save behind earlier serial work rather than running it
        // alongside.
        AsyncTask.call(() -> saveIfDirty(closeAfter))
                .then(given -> {
                    onSaveFinished(closeAfter, callback, given);
                    if (resume) {
                        resumeSession();
                    }
                })
                .submitSerial(commandQueue);
    }

    /**
     * Three paths. An empty note the store reports as unsaved writes nothing and counts as
     * success. A dirty note copies title and contents and saves. A clean note writes nothing. In
     * each path the store is closed through persistNote when noteClosed is set, and for the dirty
     * path only after a successful save.
     */
    private Boolean saveIfDirty(boolean noteClosed) {
        List entries = this.core.getElements();
        if (entries.isEmpty() && noteStore.isUnsaved()) {
            if (noteClosed) {
                persistNote();
            }
            return Boolean.TRUE;
        }

        if (this.dirty) {
            Note note = Preconditions.checkNotNull(this.noteStore.getNote());
            // An empty title is saved as the hint text, not left blank.
            note.setTitle(this.titleBar.getTitle().isEmpty() ?
                    this.context.getString(R.string.composer_title_hint) :
                    this.titleBar.getTitle());
            note.setContents(entries);

            // The presenter's own write would otherwise come back as CLOSE_WRITE, which reloads
            // the note, and as MODIFY, which shows the sync warning. So the next close-write is
            // skipped and MODIFY is paused until the write is done.
            this.tracer.skipEvent(FileObserver.CLOSE_WRITE);
            this.tracer.pauseEvent(FileObserver.MODIFY);
            boolean saved = this.noteStore.save();

            if (saved && noteClosed) {
                persistNote();
            }

            // MODIFY resumes and the tracer is flushed only after the save call returns, whatever
            // its result.
            this.tracer.resumeEvent(FileObserver.MODIFY);
            this.tracer.flush();
            return saved;
        }

        if (noteClosed) {
            persistNote();
        }

        return Boolean.TRUE;
    }

    /**
     * Deletes the note. trash is captured before the delete, because the
     * store's new-note state may change once the delete runs.
     */
    private void deleteNote() {
        // Pausing without a save stops the core before the store is trashed and closed.
        pauseSession(false);

        boolean trash = noteStore.isUnsaved();
        AsyncTask.call(() -> trashNote())
                .then(given -> onDeleteResult(trash, given))
                .run(commandQueue);
    }

    private Boolean trashNote() {
        return noteStore.trashAndClose();
    }

    /**
     * The close runs as a queued task, so it is ordered after tasks already on commandQueue.
     */
    private void persistNote() {
        AsyncTask.call(() -> presenterPersist())
                .run(commandQueue);
    }

    /**
     * Runs on the worker thread, or before a switch to another note: the Nowpad "last note" id is
     * updated before the store is closed.
     */
    private Optional presenterPersist() {
        updateNowpadPin();
        noteStore.close();
        return Optional.absent();
    }

    /**
     * Only the Nowpad client keeps a last-opened note, so other clients return at once.
     */
    private void updateNowpadPin() {
        if (clientType != ComposerClientType.NOWPAD) {
            return;
        }

        Note note = noteStore.getNote();
        // Only records notes with deletable set, which (see onTrashStateChanged) covers notes not in
        // the trash and new notes.
        if (note == null || !deletable) {
            return;
        }

        PrefsStore.edit(context)
                .putString(PreferenceKeys.lastOpenedNote, note.getNoteId())
                .apply();
    }

    /**
     * Pauses without saving, so the edits are dropped. The store is closed unless it is in the
     * middle of writing its file, then the composer closes.
     */
    private void discardAndLeave() {
        pauseSession(false);
        if (noteStore.getState() != NoteDataManager.SAVING_FILE) {
            persistNote();
        }
        closeNote();
    }

    /**
     * A failure shows the error toast. A success shows the success toast only when the captured
     * flag is false. The host is told to close in every case.
     */
    private void onDeleteResult(boolean trashed, Boolean result) {
        if (!result) {
            Toast.makeText(context, R.string.composer_delete_error, Toast.LENGTH_LONG).show();
        } else if (!trashed) {
            Toast.makeText(context, R.string.composer_delete_success, Toast.LENGTH_LONG).show();
        }
        listener.onClosed();
    }

    /**
     * dirty becomes the inverse of the result, so a failed save keeps the edits pending. For
     * example, a false result leaves dirty true, shows the toast and calls onError(0). A closing
     * save finishes commandQueue whether or not it worked, and saving is cleared last, after the
     * callback.
     */
    private void onSaveFinished(boolean closeAfterSave, ResultCallback callback, Boolean result) {
        dirty = !result;

        if (closeAfterSave) {
            commandQueue.finish();
        }

        if (!result) {
            Toast.makeText(context, R.string.composer_unable_to_save, Toast.LENGTH_SHORT).show();
        }

        if (callback != null) {
            if (result) {
                callback.onSuccess(null);
            } else {
                callback.onError(0);
            }
        }

        saving = false;
    }

    private void onDecryptedLoadResult(Integer status) {
        resetEditState();
        handleLoadStatus(status);
    }

    private Integer decryptAndLoad() {
        return noteStore.decryptAndLoad();
    }

    /**
     * On success it tells the recovery manager about the unlocked key, closes the unlock dialog,
     * blocks with the load timer and decrypts through a queued task. On failure it shows the
     * unlock dialog again.
     */
    private void onUnlockResult(boolean unlocked) {
        if (unlocked) {
            LockedEncryptionParams params = noteStore.getEncryptionKey();
            if (params != null) {
                EncryptionKeyRecoveryManager.onKeyUnlocked(context, params);
            }
            UnlockController controller = unlockController;
            if (controller != null) {
                controller.dismiss();
            }
            startLoadTimer();
            AsyncTask.call(() -> decryptAndLoad())
                    .then(given -> onDecryptedLoadResult(given))
                    .run(commandQueue);
        } else {
            startUnlock();
        }
    }

    /**
     * Example: trashed true with a note the store does not report as unsaved gives deletable false
     * and shows the trash warning (id 3) with a restore tap. trashed false gives deletable true
     * and no banner.
     */
    private void onTrashStateChanged(Boolean trashed) {
        this.deletable = !trashed || noteStore.isUnsaved();
        if (trashed) {
            showBanner(PopoverBannerConfig.builder()
                    .setBannerId(3)
                    .setStyle(PopoverBanner.Style.WARNING)
                    .setIconRes(Icon.banner(Icon.WARNING_OUTLINE))
                    .setTitle(context.getString(R.string.composer_note_in_trash_warning_title))
                    .setMessage(context.getString(R.string.composer_note_in_trash_warning_subtitle))
                    .setDismissible(true)
                    .setDuration(7000L)
                    .setClickListener(view -> onRestoreFromTrash(view))
                    .build());
        }
    }

    private void refreshTrashState() {
        // Notes outside the directory table cannot be trashed, so the flag is set without a
        // lookup.
        if (!noteStore.isInDirectoryTable()) {
            deletable = false;
            return;
        }

        AsyncTask.call(() -> isInTrash())
                .then(given -> onTrashStateChanged(given))
                .run(commandQueue);
    }

    /**
     * Same lookup as getTrashedState.
     */
    private Boolean isInTrash() {
        app.model.Note entry = noteStore.getDatabase().directoryTable()
                .findNote(Preconditions.checkNotNull(noteStore.getNote()).getNoteId());
        return entry != null && entry.isTrashed();
    }

    private void onRestoreFromTrash(View view) {
        restoreFromTrash();
    }

    private void restoreFromTrash() {
        // -1 marks the first restore attempt. If it fails, onRestoreResult falls back to the
        // folder picker instead of showing the failure banner.
        restoreNote(-1L);
    }

    private void restoreNote(long parentId) {
        // The trash warning (id 3) is dropped before the move is attempted.
        banners.cancelById(3);
        AsyncTask.call(() -> restoreTrashed(parentId))
                .then(given -> onRestoreResult(parentId, given))
                .run(commandQueue);
    }

    private void onRestoreResult(long parentId, Boolean result) {
        if (result) {
            showBanner(PopoverBannerConfig.builder()
                    .setStyle(PopoverBanner.Style.SUCCESS)
                    .setIconRes(Icon.banner(Icon.SUCCESS))
                    .setTitle(context.getString(R.string.composer_note_restore_success_title))
                    .build());
            // Reloads the trash state so that deletable and the delete or restore menu item follow
            // the move.
            refreshTrashState();
        } else {
            if (parentId == -1L) {
                showTrashRestore();
            } else {
                showBanner(PopoverBannerConfig.builder()
                        .setStyle(PopoverBanner.Style.WARNING)
                        .setIconRes(Icon.banner(Icon.WARNING_OUTLINE))
                        .setTitle(context.getString(R.string.composer_note_restore_failed_title))
                        .setMessage(context.getString(R.string.home_trash_restore_failed_subtitle))
                        .build());
            }
        }
    }

    private Boolean restoreTrashed(long moveToParentId) {
        return noteStore.moveToFolder(moveToParentId);
    }

    private void showTrashRestore() {
        ModalDialog dialog = core.createDialog();
        // The picker starts at folder id 0. The chosen folder's id is passed to restoreNote, and
        // if that move fails the failure banner is shown rather than this picker.
        FolderPickerView folderPicker = FolderPickerView.createWithSelection(dialog, commandQueue, 0L);
        dialog.setTitle(context.getString(R.string.home_trash_restore_title));
        dialog.addContent(folderPicker);
        dialog.setPositiveButton(R.string.button_choose, modal -> onTrashRestoreChoose(folderPicker, modal));
        dialog.setNegativeButton(R.string.button_cancel, null);
        dialog.show();
    }

    private void onTrashRestoreChoose(FolderPickerView folderPicker, ModalDialog modal) {
        restoreNote(folderPicker.getModel().getCurrentEntity().getId());
    }

    private void onSaveToChosen(app.model.Note entry) {
        // Sets the new parent, drops the external-source banner (id 4) and marks the note dirty so
        // the move is written on the next save.
        noteStore.setParentId(entry.getId());
        banners.cancelById(4);
        onDataChanged();

        String label;
        // Folder id 0 is shown under the root name from preferences, falling back to the default
        // root name string.
        if (entry.getId() == 0L) {
            label = PrefsStore.getString(context, PreferenceKeys.rootName,
                    context.getString(R.string.default_root_name));
        } else {
            label = entry.getLabel();
        }

        showBanner(PopoverBannerConfig.builder()
                .setTitle(context.getString(R.string.composer_save_to_confirm))
                .setMessage(label)
                .setIconRes(Icon.banner(Icon.SUCCESS))
                .setStyle(PopoverBanner.Style.SUCCESS)
                .build());
    }

    private void handleLoadStatus(int status) {
        // A close that happened during the load wins over any status.
        if (closed) {
            closeNote();
        } else {
            switch (status) {
                case NoteDataManager.OK -> {
                    completeNoteLoad();
                }
                case NoteDataManager.UNLOCK -> {
                    handleEncryptedNote();
                }
                // This status shows a progress modal and starts watching the source file, with no
                // data error dialog.
                case 3 -> {
                    showBlockingModal(SurfaceModalParams.builder()
                            .setProgressVisible(true)
                            .setMessage(context.getString(R.string.composer_blocking_modal_finishing))
                            .build());
                    recordSource();
                }
                case NoteDataManager.NOT_FOUND -> {
                    showBlockingModal(SurfaceModalParams.builder()
                            .setIconRes(Icon.titleBar(Icon.UNAVAILABLE))
                            .setMessage(context.getString(R.string.composer_blocking_modal_file_not_found))
                            .setPrimaryTextRes(R.string.button_close)
                            .setPrimaryListener(view -> onCloseClicked(view))
                            .build());
                    showDataError(R.string.composer_data_error_load_not_found_message);
                }
                case 6 -> {
                    showBlockingModal(SurfaceModalParams.builder()
                            .setIconRes(Icon.titleBar(Icon.UNAVAILABLE))
                            .setMessage(context.getString(R.string.composer_blocking_modal_corrupt))
                            .setPrimaryTextRes(R.string.button_update_app)
                            .setPrimaryListener(updateAppClickListener)
                            .build());
                    showDataError(R.string.composer_data_error_load_corrupt_message);
                }
                case 9 -> {
                    showBlockingModal(SurfaceModalParams.builder()
                            .setIconRes(Icon.titleBar(Icon.UNAVAILABLE))
                            .setMessage(context.getString(R.string.composer_blocking_modal_client_version))
                            .setPrimaryTextRes(R.string.button_update_app)
                            .setPrimaryListener(updateAppClickListener)
                            .build());
                    showDataError(R.string.composer_data_error_load_client_version_message);
                }
                // Every status not listed, including -1 from onLoadError, ends in the general
                // error modal and dialog.
                default -> {
                    showBlockingModal(SurfaceModalParams.builder()
                            .setIconRes(Icon.titleBar(Icon.UNAVAILABLE))
                            .setMessage(context.getString(R.string.composer_blocking_modal_error))
                            .build());
                    showDataError(R.string.composer_data_error_load_general_message);
                }
            }
        }
    }

    private void onCloseClicked(View view) {
        closeEditor();
    }

    /**
     * Queues the store close and then tells the host at once, without waiting for the close to
     * run.
     */
    private void closeEditor() {
        persistNote();
        listener.onClosed();
    }

    /**
     * Only the Nowpad client closes the editor, and only after the store listing opened.
     */
    private final View.OnClickListener updateAppClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean nowpad;
            if (ComposerPresenter.this.clientType == ComposerClientType.NOWPAD) {
                nowpad = true;
            } else {
                nowpad = false;
            }

            boolean success = AppUpdater.openPlayStoreListing(
                    ComposerPresenter.this.context,
                    nowpad);

            if (success && nowpad) {
                closeEditor();
            }
        }
    };

    /**
     * The note is still encrypted: awaitingUnlock restricts the menu until it is unlocked. The stored
     * title is shown so the user can see which note it is.
     */
    private void handleEncryptedNote() {
        awaitingUnlock = true;

        LockedEncryptionParams params = noteStore.getEncryptionKey();

        if (params != null) {
            String title = new String(params.getTitle());
            if (!title.isEmpty()) {
                titleBar.setTitle(title);
            }
        }

        // Without backup support no unlock is tried. The editor stays behind the error modal.
        if (EncryptionDialogs.isBackupSupported()) {
            startUnlock();
        } else {
            EncryptionDialogs.showNotSupportedDialog(encryptionSetupListener);
            showBlockingModal(SurfaceModalParams.builder()
                    .setIconRes(Icon.titleBar(Icon.UNAVAILABLE))
                    .setMessage(context.getString(R.string.composer_blocking_modal_error))
                    .build());
        }
    }

    /**
     * Reuses the existing controller so repeated failed attempts do not build a new one.
     */
    private void startUnlock() {
        if (unlockController == null) {
            unlockController = UnlockController.create(context, unlockListener);
        }
        unlockController.show();
    }

    /**
     * Bridges the unlock flow to this presenter: its tasks join commandQueue, and authentication
     * prompts go to the host. getEncryption throws if the store holds no encryption key.
     */
    private final UnlockController.UnlockListener unlockListener = new UnlockController.UnlockListener() {
        @Override
        public void addTask(AsyncTask task) {
            commandQueue.add(task);
        }

        @Override
        public ModalDialog getDialog() {
            return core.createDialog();
        }

        @Override
        public void showBlockingModal(SurfaceModalParams params) {
            ComposerPresenter.this.showBlockingModal(params);
        }

        @Override
        public void onRecoveryKeyEntered(String title) {
            submitRecoveryKey(title);
        }

        @Override
        public void onPasswordEntered(String title) {
            submitPassword(title);
        }

        @Override
        public LockedEncryptionParams getEncryption() {
            return Preconditions.checkNotNull(noteStore.getEncryptionKey());
        }

        @Override
        public void launch(AuthPrompt.PromptInfo entry, AuthPrompt.Callback receiver) {
            listener.onAuthenticationRequested(entry, receiver);
        }

        @Override
        public void showBanner(PopoverBannerConfig spec) {
            ComposerPresenter.this.showBanner(spec);
        }
    };

    /**
     * Always reports true, so onUnlockResult goes straight to decryptAndLoad, and the load status
     * decides whether the key worked.
     */
    private Boolean applyRecoveryKey(String key) {
        noteStore.setKeyPassword(key);
        return Boolean.TRUE;
    }

    private void submitRecoveryKey(String key) {
        AsyncTask.call(() -> applyRecoveryKey(key))
                .then(unlocked -> onUnlockResult(unlocked))
                .run(commandQueue);
    }

    private void showRecentNotesMenu() {
        Note currentNote = noteStore.getNote();
        // The current note is excluded from the list. With no note loaded the id is null.
        String noteId = currentNote != null ? currentNote.getNoteId() : null;
        AsyncTask.call(() -> findRecentNotes(noteId))
                .then(given -> showRecentNotes(given))
                .run(commandQueue);
    }

    private List findRecentNotes(String notIncludingId) {
        return noteStore.getDatabase()
                .listNotesExcept(notIncludingId);
    }

    private void showRecentNotes(List notes) {
        // An empty list shows a 3-second info banner instead of a dialog.
        if (notes.isEmpty()) {
            showBanner(PopoverBannerConfig.builder()
                    .setTitle(context.getString(R.string.composer_no_recent_notes))
                    .setIconRes(Icon.banner(Icon.INFO))
                    .setStyle(PopoverBanner.Style.INFO)
                    .setDuration(3000L)
                    .build());
        } else {
            showNoteChooser(notes);
        }
    }

    private void showNoteChooser(List notes) {
        ImmutableList.Builder builder = ImmutableList.builder();

        // Rows without an attachment are skipped. Each listed row keeps its attachment as the tag,
        // and the view-all row with id 3 has no tag.
        for (app.model.Note note : (List<app.model.Note>) notes) {
            app.model.Attachment entry = note.getAttachment();
            if (entry != null) {
                builder.add(ListOption.builder()
                        .setTag(entry)
                        .setTitle(entry.getTitle())
                        .setDescription(entry.getPreview())
                        .build());
            }
        }

        builder.add(ListOption.builder()
                .setId(3)
                .setTitle(context.getString(R.string.composer_recent_notes_view_all))
                .build());

        ModalDialog dialog = core.createDialog();
        dialog.setTitle(R.string.composer_recent_notes_title);
        dialog.addContent(ListOptionsSection.create(builder.build(),
                (listOption, listOptionsSection) -> onRecentNoteSelected(dialog, listOption, listOptionsSection)));
        dialog.setPositiveButton(R.string.button_cancel, null);
        dialog.show();
    }

    private void onRecentNoteSelected(ModalDialog dialog, ListOption item, ListOptionsSection container) {
        switch (item.getId()) {
            // View all opens the home screen and closes the composer, which also saves it.
            case 3 -> {
                context.startActivity(HomeActivity.createIntent(context));
                closeComposer();
            }
            default -> {
                app.model.Attachment entry = (app.model.Attachment) item.getTag();
                Note currentNote = noteStore.getNote();

                // Picking the note that is already open only dismisses the dialog.
                if (entry != null &&
                        (currentNote == null || !entry.getNoteId().equals(currentNote.getNoteId()))) {
                    openNoteById(entry.getNoteId());
                }
            }
        }

        dialog.dismiss();
    }

    /**
     * Undoes showBlockingModal: cancels the load timer, hides the modal and re-enables the title
     * bar.
     */
    public void resetEditState() {
        cancelTimer();
        core.hideModal();
        titleBar.setRightButtonEnabled(true);
        titleBar.setLeftButtonEnabled(true);
        titleBar.setTitleEditable(true);
    }

    public void showBlockingModal(SurfaceModalParams params) {
        cancelTimer();
        core.showModal(params);
        titleBar.setRightButtonEnabled(false);
        titleBar.setLeftButtonEnabled(false);
        titleBar.setTitleEditable(false);
    }

    private void cancelTimer() {
        // The timer is kept as a view tag by startLoadTimer, and this finds it there.
        if (core.getComposerView().getTag(R.id.tag_timer) instanceof CountdownTimer) {
            ((CountdownTimer) core.getComposerView().getTag(R.id.tag_timer)).cancel();
        }
    }

    private void submitPassword(String password) {
        AsyncTask.call(() -> unlockWithPassword(password))
                .then(allowed -> onUnlockResult(allowed))
                .run(commandQueue);
    }

    private Boolean unlockWithPassword(String password) {
        // The boolean from the store is handed to onUnlockResult, which retries the prompt on
        // false.
        return noteStore.unlock(password);
    }

    private void showDataError(int messageId) {
        showDataErrorDialog(messageId, null);
    }

    /**
     * Progress-only modal, shown by the load timer after its delay or by showProgressAfter when a
     * task runs past one second.
     */
    public void showTimeoutModal() {
        showBlockingModal(SurfaceModalParams.builder()
                .setProgressVisible(true)
                .build());
    }

    /**
     * Runs the load callback first, so values it sets, such as attachments or widget id, are seen
     * below. A legacy block hands off to loadLegacyEncrypted before loaded is set, and
     * decryptListener runs this method again after migrating.
     */
    private void completeNoteLoad() {
        Note note = Preconditions.checkNotNull(noteStore.getNote());

        LoadCallback callback = loadCallback;
        if (callback != null) {
            callback.onLoaded(this);
        }

        if (noteStore.getSource() != null && noteStore.getSource().hasFile()) {
            recordSource();
        }

        titleBar.setTitle(note.getTitle());

        LegacyEncryptedContent encrypted = noteStore.getLegacyBlock();
        if (encrypted != null) {
            loadLegacyEncrypted(encrypted);
        } else {
            // The note's own colour replaces any colour taken from the intent.
            theme.setColorScheme(ColorSchemes.forColor(note.getColor()));
            core.setElements(note.getContents());
            updateTitleBarButtons();

            if (note.isLegacy()) {
                showDataWarning();
            }

            loaded = true;
            dirty = false;
            awaitingUnlock = false;
            resetEditState();

            refreshTrashState();
            showNoteStateBanners();

            // These attachments are added after the existing content. The progress modal appears
            // if the task takes longer than one second.
            if (pendingAttachments != null) {
                AsyncTask.call(() -> getAttachmentUris())
                        .then(uris -> onAttachmentsLoaded(uris))
                        .showProgressAfter(1000L, this::showTimeoutModal)
                        .run(commandQueue);
            }

            LockedEncryptionParams params = noteStore.getEncryptionKey();
            // A verified key triggers the password update prompt, and dismissing it opens the
            // encryption settings.
            if (params != null && params.isVerified()) {
                showPasswordUpdatePrompt();
            }
        }
    }

    private void showPasswordUpdatePrompt() {
        DialogHelper.showAlert(core.createDialog(),
                R.string.composer_encryption_update_password_request_title,
                R.string.composer_encryption_update_password_request_message,
                R.string.button_ok,
                null)
                .setOnDismissListener(this::onPasswordDialogDismissed);
    }

    private void onPasswordDialogDismissed(DialogInterface dialog) {
        openEncryptionSettings();
    }

    private void showNoteStateBanners() {
        // Only notes opened from outside the directory table get a banner. Both variants use id 4
        // so onSaveToChosen can remove them, a duration of -1, and a tap that opens the save-to
        // flow.
        if (!noteStore.isInDirectoryTable()) {
            if (!noteStore.canWriteSource()) {
                showBanner(PopoverBannerConfig.builder()
                        .setBannerId(4)
                        .setStyle(PopoverBanner.Style.WARNING)
                        .setIconRes(Icon.banner(Icon.WARNING_OUTLINE))
                        .setTitle(context.getString(R.string.composer_open_read_only_title))
                        .setMessage(context.getString(R.string.composer_open_read_only_subtitle))
                        .setDuration(-1L)
                        .setClickListener(view -> onReadOnlyBannerClicked(view))
                        .build());
            } else {
                showBanner(PopoverBannerConfig.builder()
                        .setBannerId(4)
                        .setStyle(PopoverBanner.Style.INFO)
                        .setIconRes(Icon.banner(Icon.INFO))
                        .setTitle(context.getString(R.string.composer_open_external_source_title))
                        .setMessage(context.getString(R.string.composer_open_external_source_subtitle))
                        .setDuration(-1L)
                        .setClickListener(view -> onExternalSourceBannerClicked(view))
                        .build());
            }
        }
    }

    private void onReadOnlyBannerClicked(View view) {
        checkSaveTarget();
    }

    private void onExternalSourceBannerClicked(View view) {
        checkSaveTarget();
    }

    /**
     * While awaitingUnlock is set, the menu stays limited. If legacy crypto is not supported, the
     * user is blocked until they decide to continue or close.
     */
    private void loadLegacyEncrypted(LegacyEncryptedContent content) {
        awaitingUnlock = true;

        if (LegacyCrypto.isSupported()) {
            startLegacyDecrypt(content.getPasswordHash());
        } else {
            // An empty modal blocks the editor while the confirm dialog, which cannot be
            // cancelled, is open.
            showBlockingModal(SurfaceModalParams.builder()
                    .build());

            DialogHelper.showConfirm(core.createDialog(),
                    R.string.composer_legacy_decryption_encryption_not_supported_title,
                    R.string.composer_legacy_decryption_encryption_not_supported_message,
                    R.string.button_continue,
                    dialog -> onLegacyDecryptConfirm(content, dialog),
                    R.string.button_cancel,
                    dialog -> onLegacyDecryptCanceled(dialog))
                    .setCancelable(false);
        }
    }

    private void onLegacyDecryptCanceled(ModalDialog dialog) {
        closeNote();
    }

    private void onLegacyDecryptConfirm(LegacyEncryptedContent content, ModalDialog dialog) {
        startLegacyDecrypt(content.getPasswordHash());
    }

    /**
     * The controller keeps the first password hash it was given. resetState clears it before the next
     * load.
     */
    private void startLegacyDecrypt(String passwordHash) {
        if (decryptController == null) {
            decryptController = DecryptController.create(decryptListener, passwordHash);
        }
        decryptController.show();
    }

    /**
     * On a successful migration the load is finished again and the note is marked dirty so the
     * migrated content is saved. A wrong password shows an alert and leaves the decrypt dialog
     * flow in charge.
     */
    private final DecryptController.DecryptListener decryptListener = new DecryptController.DecryptListener() {
        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public void onPasswordEntered(String password) {
            if (noteStore.migrateLegacyContent(password)) {
                completeNoteLoad();
                onDataChanged();
            } else {
                DialogHelper.showAlert(core.createDialog(),
                        R.string.composer_legacy_decryption_error_title,
                        R.string.composer_legacy_decryption_error_message,
                        R.string.button_ok,
                        null);
            }
        }

        @Override
        public void showBlockingModal(SurfaceModalParams params) {
            ComposerPresenter.this.showBlockingModal(params);
        }
    };

    private void showDataWarning() {
        // Close ends the editor, and Continue only dismisses. The dialog cannot be cancelled, so
        // one of the two must be chosen.
        DialogHelper.showConfirm(core.createDialog(),
                R.string.composer_data_warning_title,
                R.string.composer_data_backwards_incompatible_warning,
                R.string.button_close,
                dialog -> onCloseConfirmed(dialog),
                R.string.button_continue,
                null)
                .setCancelable(false);
    }

    private void onCloseConfirmed(ModalDialog dialog) {
        closeEditor();
    }

    /**
     * Here listener is the button listener parameter, which hides the ComposerListener field.
     */
    private void showDataErrorDialog(int messageId, ModalDialog.ButtonListener listener) {
        ModalDialog dialog = core.createDialog();
        dialog.setTitle(R.string.composer_data_error_title);
        dialog.setMessage(messageId);
        dialog.setPositiveButton(R.string.button_ok, listener);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void onNewNoteCancel(ModalDialog dialog) {
        listener.onClosed();
    }

    @Override
    public void showBanner(PopoverBannerConfig spec) {
        banners.show(spec);
    }

    /**
     * Routes every tracer callback to onFileEvent.
     */
    private final PerfTracer.Listener tracerListener = (event, result) -> {
        onFileEvent(event, result);
    };

    /**
     * Gives the core access to assets through the current store's AssetManager. Removals and
     * placeholders run as queued tasks.
     */
    private final ComposerCore.ComposerHost composerCallbacks = new ComposerCore.ComposerHost() {
        @Override
        public AssetManager getRepository() {
            return noteStore.getAssetsManager();
        }

        @Override
        public void removeAsset(final String assetName) {
            AsyncTask.call(() -> removeAssetResult(assetName))
                    .run(commandQueue);
        }

        @Override
        public void attachAsset(final AssetType type, final String label, final ResultCallback callback) {
            AsyncTask.call(() -> createPlaceholderResult(type, label))
                    .then(given -> deliverAssetResult(callback, given))
                    .run(commandQueue);
        }

        // An absent placeholder is reported as onError(0). A null callback drops the result.
        private static void deliverAssetResult(ResultCallback callback, Optional result) {
            if (callback != null) {
                if (result.isPresent()) {
                    callback.onSuccess((Asset) result.get());
                } else {
                    callback.onError(0);
                }
            }
        }

        private Optional removeAssetResult(String assetName) {
            noteStore.getAssetsManager().deleteAsset(assetName);
            return Optional.absent();
        }

        private Optional createPlaceholderResult(AssetType type, String label) {
            return Optional.fromNullable(noteStore.getAssetsManager().createPlaceholder(type, label));
        }

        @Override
        public void onContentChanged() {
            onDataChanged();
        }
    };

    /**
     * The host activity must forward these so the core can match its own request codes.
     */
    public void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        core.onActivityResult(requestCode, resultCode, data);
    }

    public void forwardBackPressed() {
        core.onBackPressed();
    }

    public void forwardPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        core.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public NoteDataManager getNoteStore() {
        return noteStore;
    }

    /**
     * A null or empty title becomes the current time in the pattern "MMM d, h:mm a", which gives
     * month, day, hour and minute.
     */
    public void setDefaultTitle(String noteTitle) {
        titleBar.setTitle(TextUtils.isEmpty(noteTitle) ?
                TimeUtils.formatWithPattern("MMM d, h:mm a", TimeUtils.now()) :
                noteTitle);
    }

    public void setAttachments(Attachment... assets) {
        pendingAttachments = assets;
    }

    public void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }

    /**
     * The extra holds a content class. Only the checklist and audio classes give a draft, and
     * anything else, or no extra, gives null.
     */
    public NoteContent getPendingDraft(Intent intent) {
        if (intent.hasExtra("new_note_pending_content")) {
            Serializable type = intent.getSerializableExtra("new_note_pending_content");
            if (ChecklistContent.class == type) {
                return ChecklistContent.empty();
            }
            if (AudioContent.class == type) {
                return AudioContent.fromAsset(null);
            }
        }
        return null;
    }

    /**
     * Only has an effect after pauseSession. A reload that was deferred while paused runs here.
     */
    public void resumeSession() {
        if (isSuspended()) {
            paused = false;

            // Any reload deferred by onFileClosed runs before the core resumes.
            if (reloadPending) {
                loadFromCurrentLocation();
            }

            core.resumeSession();
        }
    }

    public boolean isSuspended() {
        return paused;
    }

    public void setPendingDraft(NoteContent draft) {
        pendingDraft = draft;
    }

    /**
     * Only the first call while running has any effect. With saveContents true, trySave calls
     * pauseSession(false), which is a no-op because paused is already set, and its resume flag is
     * false, so the session stays paused after the save.
     */
    public void pauseSession(boolean saveContents) {
        if (!isSuspended()) {
            paused = true;

            if (saveContents) {
                saveInBackground();
            } else {
                core.onPause();
            }
        }
    }

    public void saveInBackground() {
        // Keeps the store open and resumes the session afterwards if it was running.
        trySave(false, null);
    }

    public void save(ResultCallback callback) {
        // Closes the store after saving and finishes commandQueue, whatever the save result.
        trySave(true, callback);
    }

    /**
     * Extras are tried in order: note id, note uri, import asset uri, importable intent, then a
     * new note. Only the load and new-note paths apply the widget id and draft through the
     * callback. The successful import paths go through showImportChooser instead.
     */
    public void loadFromIntent(Intent intent) {
        long parentFolderId = intent.getLongExtra("parent_folder_id", 0L);
        LoadCallback callback = client -> applyWidgetIntent(intent, client);

        if (intent.hasExtra("load_note_id")) {
            openNoteByIdWith(intent.getStringExtra("load_note_id"), callback);
        } else if (intent.hasExtra("load_note_uri")) {
            openNoteFromLocation(StorageLocation.ofUri(intent.getParcelableExtra("load_note_uri")), callback);
        } else if (intent.hasExtra("import_asset_uri")) {
            Uri asset = intent.getParcelableExtra("import_asset_uri");
            if (UriHelper.canImportUri(context, asset)) {
                importAssetFromUri(asset, parentFolderId);
            } else {
                // An asset that cannot be imported still opens a new, empty note, which then
                // shows the warning.
                createNoteTask(parentFolderId, client -> {
                    callback.onLoaded(client);
                    client.showImportFailed();
                });
            }
        } else if (UriHelper.canImportIntent(context, intent)) {
            importFromIntent(intent, parentFolderId);
        } else {
            createNoteTask(intent.getLongExtra("parent_folder_id", 0L), callback);
        }

        // The colour is applied to the theme straight away. A loaded note's own colour replaces it
        // in completeNoteLoad.
        if (intent.hasExtra("note_color")) {
            String value = intent.getStringExtra("note_color");
            if (value != null) {
                theme.setColorScheme(ColorSchemes.forColor(NoteColor.fromName(value)));
            }
        }
    }

    private void showImportFailed() {
        showBanner(PopoverBannerConfig.builder()
                .setStyle(PopoverBanner.Style.WARNING)
                .setIconRes(Icon.banner(Icon.WARNING_OUTLINE))
                .setTitle(context.getString(R.string.composer_import_failed_title))
                .setMessage(context.getString(R.string.composer_import_failed_subtitle))
                .build());
    }

    /**
     * Used as the load callback for a new note made from an import. It runs after resetState, so
     * these values survive until onNewNoteCreated reads them.
     */
    private static void applyImportTo(String title, Attachment[] attachments, ComposerPresenter client) {
        client.setDefaultTitle(title);
        client.setAttachments(attachments);
    }

    public void openNoteFromLocation(StorageLocation location, LoadCallback callback) {
        loadNoteInternal(null, location, callback);
    }

    public void openNote(StorageLocation location) {
        loadNoteInternal(null, location, null);
    }

    public void createNewNote() {
        // The Nowpad client creates notes in its default folder preference. Other clients use
        // folder 0.
        createNoteTask(clientType == ComposerClientType.NOWPAD
                ? PrefsStore.getLong(context, PreferenceKeys.defaultFolder) : 0L, null);
    }

    /**
     * Dropped while the store is loading. With a note open it first saves, closes that store and
     * calls itself again, and a failed save keeps the current note. Otherwise it resets state,
     * blocks with the load timer and creates the note in a queued task.
     */
    public void createNoteTask(long parentId, LoadCallback callback) {
        if (noteStore.isLoading()) {
            return;
        }

        if (noteStore.getState() == NoteDataManager.OPEN) {
            trySave(false, new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    onSaved((Void) result);
                }

                @Override
                public void onError(int errorCode) {
                    resetEditState();
                }

                public void onSaved(Void v) {
                    resetEditState();
                    // Called directly here, not queued, so the old store is closed before the
                    // retry builds a new one.
                    presenterPersist();
                    createNoteTask(parentId, callback);
                }
            });
        } else {
            resetState();
            startLoadTimer();
            AsyncTask.call(() -> createNoteInFolder(callback, parentId))
                    .then(given -> onNewNoteCreated(given))
                    .onError(error -> onNewNoteError(error))
                    .run(commandQueue);
        }
    }

    private Boolean createNoteInFolder(LoadCallback callback, long parentId) {
        loadCallback = callback;
        recreateNoteStore();

        // A parent folder that no longer exists falls back to the root. For example, a missing
        // folder 42 becomes 0.
        if (!noteStore.getDatabase().directoryTable()
                .folderExists(parentId)) {
            parentId = 0L;
        }

        noteStore.setParentId(parentId);
        return noteStore.createNewNote();
    }

    /**
     * Any exception is logged and then handled as a failed creation.
     */
    private void onNewNoteError(Throwable error) {
        CrashLog.logWithThrowable(TAG, "Unable to create new note", error);
        onNewNoteCreated(false);
    }

    private void onNewNoteCreated(boolean result) {
        if (closed) {
            closeNote();
        } else {
            // A failure blocks the editor, and the error dialog's OK button closes the composer.
            if (!result) {
                showBlockingModal(SurfaceModalParams.builder()
                        .setIconRes(Icon.titleBar(Icon.UNAVAILABLE))
                        .setMessage(context.getString(R.string.composer_blocking_modal_error))
                        .build());
                showDataErrorDialog(R.string.composer_data_error_new_note_message,
                        dialog -> onNewNoteCancel(dialog));
                return;
            }

            LoadCallback callback = loadCallback;
            if (callback != null) {
                callback.onLoaded(this);
            }

            Attachment[] attachments = pendingAttachments;
            // Imported attachments replace the new note's contents, and the generated title and
            // pending draft are not used.
            if (attachments != null && attachments.length > 0) {
                AsyncTask.call(() -> importPendingAttachments())
                        .then(given -> onAttachmentsAdded(given))
                        .showProgressAfter(1000L, this::showTimeoutModal)
                        .run(commandQueue);
            } else {
                titleBar.setTitle(NewNoteTitleCreator.createTitle(context));
                core.showEmptyState();
                NoteContent draft = pendingDraft;
                if (draft != null) {
                    core.addElements(ImmutableList.of(draft));
                    core.clearSelection();
                    pendingDraft = null;
                }
            }

            // A new note starts dirty, so closing it goes through saveIfDirty, which writes
            // nothing when it stays empty and is still reported as unsaved.
            loaded = true;
            dirty = true;

            recordSource();
            resetEditState();
            core.focusEditor();
            refreshTrashState();
            startActivityPicker();
        }
    }

    /**
     * Only the ACTIVITY client, and only when ActivityLauncher says so, shows the picker after a
     * new note is created.
     */
    private void startActivityPicker() {
        if (clientType == ComposerClientType.ACTIVITY && ActivityLauncher.shouldShow(context)) {
            ActivityLauncher.show(
                    getDialogHost().getHost(),
                    ComposerPresenter.this::openColorPickerAction,
                    ComposerPresenter.this::handleNewIntent);
        }
    }

    /**
     * Returns Unit because the launcher takes Kotlin function types.
     */
    private Unit openColorPickerAction() {
        openColorPicker();
        return Unit.INSTANCE;
    }

    private Unit handleNewIntent(Intent intent) {
        core.startActivityForResult(intent, ComposerPresenter::ignoreNewIntentResult);
        return Unit.INSTANCE;
    }

    private static void ignoreNewIntentResult(int requestCode, Intent data) {

    }

    /**
     * Blocks the editor at once and switches to the progress modal after one second unless
     * resetEditState or showBlockingModal cancels the timer first.
     */
    public void startLoadTimer() {
        showBlockingModal(null);
        CountdownTimer timer = CountdownTimer.create(this::showTimeoutModal);
        timer.startWithDelay(1000L);
        core.getComposerView().setTag(R.id.tag_timer, timer);
    }

    public void openNoteById(String noteId) {
        loadNoteInternal(noteId, null, null);
    }

    public void openNoteByIdWith(String noteId, LoadCallback callback) {
        loadNoteInternal(noteId, null, callback);
    }

    /**
     * Notes in the directory table reload by id. Outside files reload from their stored source.
     * With neither, nothing happens.
     */
    private void loadFromCurrentLocation() {
        if (noteStore.isInDirectoryTable()) {
            Note note = noteStore.getNote();
            if (note != null) {
                openNoteById(note.getNoteId());
            }
        } else if (noteStore.getSource() != null) {
            openNote(noteStore.getSource());
        }
    }

    /**
     * With no id and no location it goes straight to the not-found status. A load already running
     * drops the request. An open note at another location is saved and closed first, and the
     * request then runs again. Reloading the same source skips that save.
     */
    private void loadNoteInternal(String noteId, StorageLocation location, LoadCallback callback) {
        if (noteId == null && location == null) {
            handleLoadStatus(NoteDataManager.NOT_FOUND);
            return;
        }

        if (noteStore.isLoading()) {
            return;
        }

        startLoadTimer();

        if (noteStore.getState() == NoteDataManager.OPEN && !StorageLocation.isSame(location, noteStore.getSource())) {
            trySave(false, new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    onSaved((Void) result);
                }

                @Override
                public void onError(int errorCode) {
                    resetEditState();
                }

                public void onSaved(Void v) {
                    resetEditState();
                    presenterPersist();
                    loadNoteInternal(noteId, location, callback);
                }
            });
        } else {
            resetState();

            AsyncTask.call(() -> loadNoteId(callback, noteId, location))
                    .then(given -> handleLoadStatus(given))
                    .onError(error -> onLoadError(error))
                    .run(commandQueue);
        }
    }

    /**
     * Clears every per-note flag and all pending input before a load or create. widgetId and
     * loadCallback are set again afterwards by the load callback or loadNoteId.
     */
    private void resetState() {
        loadCallback = null;
        dirty = false;
        awaitingUnlock = false;
        reloadPending = false;
        closed = false;
        deletable = false;
        loaded = false;
        paused = false;
        pendingAttachments = null;
        pendingDraft = null;
        widgetId = 0;
        titleBar.setTitle("");
        titleBar.setLeftButton(0, 0, null);
        banners.clearAll();
        core.clearAll();
        unlockController = null;
        decryptController = null;
    }

    /**
     * Runs on a worker thread and gives back the status code that handleLoadStatus expects.
     */
    private Integer loadNoteId(LoadCallback callback, String noteId, StorageLocation location) {
        // Stored here, after resetState has cleared the previous callback.
        loadCallback = callback;
        recreateNoteStore();

        if (noteId != null) {
            return noteStore.loadByName(noteId);
        } else {
            return noteStore.loadFromSource(location);
        }
    }

    private void onLoadError(Throwable error) {
        CrashLog.logWithThrowable(TAG, "Error post loading note: ", error);
        // -1 matches no listed status, so the general error is shown.
        handleLoadStatus(-1);
    }

    private static void ignoreReminderResult(int requestCode, Intent data) {

    }

    private void importFromIntent(Intent intent, long parentId) {
        startLoadTimer();
        UriHelper.importIntent(context, Preconditions.checkNotNull(intent), commandQueue, createImportCallback(parentId));
    }

    private void importAssetFromUri(Uri uri, long parentId) {
        startLoadTimer();
        UriHelper.importUri(context, Preconditions.checkNotNull(uri), commandQueue, createImportCallback(parentId));
    }

    /**
     * A loaded import leads to the new-or-existing note chooser. An unavailable one shows a toast
     * and closes the composer.
     */
    private UriHelper.ImportCallback createImportCallback(long parentId) {
        return new UriHelper.ImportCallback() {
            @Override
            public void onLoaded(String title, Attachment asset) {
                showImportChooser(title, parentId, new Attachment[]{asset});
            }

            @Override
            public void onUnavailable() {
                Toast.makeText(context, R.string.composer_import_failed_subtitle, Toast.LENGTH_LONG).show();
                closeNote();
            }
        };
    }

    /**
     * Option 1 makes a new note from the import and option 2 picks an existing note. Cancel closes
     * the composer, and the dialog cannot be dismissed any other way.
     */
    private void showImportChooser(String title, long parentId, Attachment... attachments) {
        final ModalDialog dialog = core.createDialog();

        ImmutableList options = ImmutableList.of(
                ListOption.builder()
                        .setId(1)
                        .setIcon(Icon.menu(Icon.ADD_CIRCLE))
                        .setTitle(context.getString(R.string.composer_import_new_note_title))
                        .setDescription(context.getString(R.string.composer_import_new_note_description))
                        .build(),
                ListOption.builder()
                        .setId(2)
                        .setIcon(Icon.menu(Icon.NOTE_OUTLINE))
                        .setTitle(context.getString(R.string.composer_import_existing_note_title))
                        .setDescription(context.getString(R.string.composer_import_existing_note_description))
                        .build());

        dialog.setTitle(R.string.composer_import_title);
        dialog.addContent(ListOptionsSection.create(
                options,
                (option, section) -> onImportOptionSelected(parentId, title, attachments, dialog, option, section)));
        dialog.setPositiveButton(R.string.button_cancel, modal -> onCancelNote(modal));
        dialog.setCancelable(false);
        dialog.show();
    }

    private void onCancelNote(ModalDialog dialog) {
        closeNote();
    }

    private void onImportOptionSelected(long parentId, String fileTitle, Attachment[] attachments, ModalDialog dialog, ListOption option, ListOptionsSection group) {
        switch (option.getId()) {
            case 1 -> createNoteTask(parentId, target
                    -> applyImportTo(fileTitle, attachments, target));
            case 2 -> showImportDialog(dialog, attachments);
            default -> {
            }
        }

        // The chooser is dismissed after either choice. For option 2, cancelling the folder dialog
        // shows this chooser again through showModalCallback.
        dialog.dismiss();
    }

    private void showImportDialog(ModalDialog modal, Attachment... entries) {
        final ModalDialog dialog = core.createDialog();

        final FolderPickerView folderPicker = FolderPickerView.create(dialog, commandQueue);
        folderPicker.setItemListener(note -> importIntoNote(entries, dialog, note));
        dialog.setTitle(R.string.composer_import_title);
        dialog.addContent(folderPicker);
        dialog.setNegativeButton(R.string.button_cancel, given -> showModalCallback(modal, given));
        dialog.setCancelable(false);
        dialog.show();
    }

    private static void showModalCallback(ModalDialog modal, ModalDialog listener) {
        modal.show();
    }

    private void importIntoNote(Attachment[] entries, ModalDialog dialog, app.model.Note note) {
        // The chosen note opens with a callback that sets the attachments, and completeNoteLoad
        // then appends them to its content.
        openNoteByIdWith(note.getAttachment().getNoteId(), target -> setAttachmentsFrom(entries, target));
        dialog.dismiss();
    }

    private static void setAttachmentsFrom(Attachment[] entries, ComposerPresenter client) {
        client.setAttachments(entries);
    }

    public boolean isRequestPending(int requestCode) {
        return core.isRequestPending(requestCode);
    }

    /**
     * Only the first call does anything. While the store is still INITIALIZING, only the banners,
     * the flag and the unlock dialog are handled, and the tracer, core and host are left alone.
     */
    public void closeNote() {
        if (!closed) {
            banners.clearAll();
            closed = true;

            UnlockController controller = unlockController;
            if (controller != null) {
                controller.dismiss();
            }

            if (noteStore.getState() != NoteDataManager.INITIALIZING) {
                tracer.stop();
                core.clearAll();
                listener.onClosed();
            }
        }
    }

    /**
     * Used for an existing note. onAttachmentsLoaded appends these items.
     */
    private List getAttachmentUris() {
        return noteStore.createContentItems(pendingAttachments);
    }

    /**
     * Used for a new note. onAttachmentsAdded makes these items the whole content.
     */
    private List importPendingAttachments() {
        return noteStore.createContentItems(pendingAttachments);
    }

    private void onAttachmentsLoaded(List assets) {
        resetEditState();

        // An empty result leaves the note clean. Added items focus the editor and mark the note
        // dirty.
        if (!assets.isEmpty()) {
            core.addElements(assets);
            core.focusEditor();
            dirty = true;
        }
    }

    private void onAttachmentsAdded(List assets) {
        if (!assets.isEmpty()) {
            core.setElements(assets);
        }

        resetEditState();
    }

    /**
     * Only sources backed by a real file can be watched. Other locations start no tracer.
     */
    private void recordSource() {
        StorageLocation location = noteStore.getSource();
        if (location != null && location.hasFile()) {
            tracer.start(location.getFile().getPath());
        }
    }

    /**
     * Runs as the load callback after resetState, so the widget id and draft it sets are kept.
     */
    private void applyWidgetIntent(Intent intent, ComposerPresenter client) {
        client.setWidgetId(intent.getIntExtra("from_widget_id", 0));
        client.setPendingDraft(getPendingDraft(intent));
    }

    /**
     * Always marks the note dirty. The debug banner needs the feature flag, the preference and a
     * loaded note, and shows only on the first change after the note was clean.
     */
    @Override
    public void onDataChanged() {
        boolean wasDirty = dirty;
        dirty = true;

        if (FeatureFlags.isEnabled() && PrefsStore.getBoolean(context, PreferenceKeys.internalChangesDetected)) {
            if (loaded && !wasDirty) {
                showBanner(PopoverBannerConfig.builder()
                        .setStyle(PopoverBanner.Style.INFO)
                        .setIconRes(Icon.banner(Icon.INFO))
                        .setTitle("Changes detected, will save on close")
                        .setDuration(2_000L)
                        .build());
            }
        }
    }

    @Override
    public void onPermissionsResult(int requestCode, String[] permissions) {
        listener.onPermissionRequest(requestCode, permissions);
    }

    @Override
    public void startIntentForResult(Intent intent, int requestCode) {
        listener.onStartActivity(intent, requestCode);
    }

    @Override
    public void closeComposer() {
        save(null);
        listener.onClosed();
    }

    @Override
    public void addTask(final AsyncTask task) {
        commandQueue.add(task);
    }

    @Override
    public DialogHost getDialogHost() {
        return core.getDialogHost();
    }

    @Override
    public DisposableBag getTaskQueue() {
        return commandQueue;
    }
}
