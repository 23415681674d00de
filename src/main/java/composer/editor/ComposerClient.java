/*
 * Runs one note-editing session: it opens a note by id or file/URI, imports shared content, or
 * creates a blank note in a folder, and then pushes the result into the ComposerController view
 * and the TitleBar. All disk and database work runs as AsyncTask jobs on the DisposableBag, and
 * the results return to handlers such as completeNoteLoad and onNoteCreated, which choose the
 * modal, dialog or banner to show. Per-note state lives in noteSession, a DataStore that is
 * replaced on every load, together with flags such as dirty, loaded, locked, closed and suspended
 * that gate saving and build the overflow menu. Opening another note while one has unsaved changes
 * (state 4) first saves it and then repeats the open. An AlarmTimer watches file-backed
 * notes, so an outside write shows a banner and then reloads the note.
 */
package composer.editor;

import alarm.AlarmTimer;

import lang.VoidValue;

import app.util.CountdownTimer;
import app.util.TimeUtils;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import attachment.Asset;
import attachment.Attachment;

import auth.AuthPrompt;

import calendar.CalendarReminders;

import com.selrovia.writenow.app.home.HomeActivity;
import com.selrovia.writenow.app.notification.NotificationChannel;
import com.selrovia.writenow.composer.client.ComposerClientType;
import com.selrovia.writenow.composer.core.ComposerController;
import com.selrovia.writenow.composer.core.ComposerView;
import com.selrovia.writenow.composer.util.NewNoteTitleCreator;
import com.selrovia.writenow.data.AssetManager;
import com.selrovia.writenow.data.DataStore;
import com.selrovia.writenow.data.FileOrUri;
import com.selrovia.writenow.data.encryption.EncryptionKey;
import com.selrovia.writenow.data.encryption.EncryptionKey2;
import com.selrovia.writenow.data.encryption.EncryptionParams;
import com.selrovia.writenow.data.encryption.EncryptionSupport;
import com.selrovia.writenow.data.encryption.recovery.EncryptionKeyRecoveryManager;
import com.selrovia.writenow.data.model.AssetType;
import com.selrovia.writenow.data.model.note.NoteColor;
import com.selrovia.writenow.data.notification.NotificationHelper;
import com.selrovia.writenow.data.notification.PinnedNoteNotifications;
import com.selrovia.writenow.reminders.Reminder;
import com.selrovia.writenow.reminders.ReminderDialogs;
import com.selrovia.writenow.reminders.ReminderUpsell;
import com.selrovia.writenow.reminders.RemindersDatabase;
import com.selrovia.writenow.ui.banner.popover.PopoverBanner;
import com.selrovia.writenow.ui.banner.popover.PopoverBannerConfig;
import com.selrovia.writenow.ui.banner.popover.PopoverBannerQueue;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListModalExtension;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.selrovia.writenow.ui.modal.surface.SurfaceModalParams;
import com.selrovia.writenow.ui.titlebar.OverflowPopup;
import com.selrovia.writenow.ui.titlebar.TitleBar;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import color.ColorFeaturePrompt;
import color.ColorSchemeMapper;
import color.ColorUpsell;
import color.NoteColorPicker;

import app.telemetry.AnalyticsEvents;
import app.log.Logger;

import app.config.FeatureFlags;

import host.ComposerActivityHost;
import host.ComposerTaskHost;

import shortcut.NoteShortcutHelper;

import java.io.Serializable;
import java.util.List;

import library.DirectoryEntry;
import library.NoteInfo;

import app.encryption.prompt.PasscodePrompt;
import app.encryption.prompt.RecoveryPrompt;

import note.AudioContent;
import note.ChecklistContent;
import note.NoteContent;
import note.NoteEditor;
import note.NoteLock;

import notify.NotificationSettings;

import nowpad.NowpadSwitcher;

import permission.PermissionRequester;

import preferences.PreferenceKeys;

import preferences.PrefsStore;

import storage.StorageAccess;

import theme.ColorSchemeHolder;

import dialog.ActivityHost;
import app.dialog.DialogHelper;
import dialog.FolderPickerDialog;
import app.dialog.MessageDialog;

import browser.LibraryBrowser;

import app.ui.helpers.NoteInfoDialog;
import app.ui.helpers.PasswordDialogs;

import tasks.AsyncTask;
import tasks.DisposableBag;
import tasks.ResultCallback;

import app.export.ExportController;
import app.export.UriHelper;

/**
 * Controls the note composer: loading, creating and saving notes, encryption prompts and the title bar actions.
 */
public class ComposerClient implements ComposerTaskHost, ComposerActivityHost {

    /**
     * Callbacks supplied by the embedding screen. The constructor calls applyColorSchemeTo before
     * any check on this host, so a null host fails at once.
     */
    public interface ComposerHost {
        void onEncryptionRequest(AuthPrompt.RecoveryKeyData encryptionKey, AuthPrompt.RecoveryKeyMeta meta);
        void onBackRequested();
        void startIntent(Intent intent, int code);
        void applyColorSchemeTo(UiColorScheme schemer);
        void requestHostPermissions(int permission, String[] values);
        boolean handleHostBack(boolean handle);
    }

    /**
     * Called after a load or create succeeds and before the client consumes pendingAttachments,
     * widgetId or pendingNote, so the callback is where callers set those values for the note that
     * just opened.
     */
    public interface ComposerReadyListener {

        void onReady(ComposerClient client);

    }

    /**
     * The same array is used both to test whether a request is needed and to make the request.
     */
    private static final String[] POST_NOTIFICATION_PERMISSIONS = new String[] {
            Manifest.permission.POST_NOTIFICATIONS
    };

    /**
     * Holds the application context of the Context passed to the constructor, not that Context
     * itself.
     */
    private final Context context;
    private final ComposerClientType clientType;
    /**
     * The editor view controller. This client passes itself as its task host and its activity
     * host, and passes clientCallbacks for content and asset events.
     */
    private final ComposerController composer;
    private final TitleBar titleBar;
    private final ComposerHost host;
    /**
     * Banners shown with an id can later be dismissed by that id: 1 is the file being modified, 2
     * the file deleted, 3 the note archived, 4 an external file, and 5 a saved reminder.
     */
    private final PopoverBannerQueue bannerController;
    /**
     * Replaced by resetNoteSession at the start of every load or create, inside the background
     * task. Code that captures a note must read it again after a reload.
     */
    private DataStore noteSession;
    /**
     * Every set() call reaches applyColorScheme through the listener added in the constructor,
     * which restyles both the host and the title bar.
     */
    private final ColorSchemeHolder colorSchemeHolder = new ColorSchemeHolder();
    /**
     * Queried only inside AsyncTask jobs, to find the reminder for the current note id.
     */
    private final RemindersDatabase notificationStore;
    /**
     * Every async job in this class is submitted here. onSaved shuts it down after a closing save
     * finishes.
     */
    private final DisposableBag executor;

    private AlarmTimer alarmTimer;

    /**
     * Set by onNoteChanged whenever the title, content, color, folder or encryption settings
     * change. performSave writes only when this is set, and onSaved clears it only when the save
     * succeeded.
     */
    private boolean dirty;
    /**
     * Computed by onNotificationPermissionResult as "not archived, or new", and set to false for
     * notes outside the library. When true, the menu offers archive (11) rather than restore (12),
     * onArchiveConfirmed goes ahead, and a nowpad note id is remembered on release.
     */
    private boolean notificationsBlocked;
    /**
     * True while an encrypted or locked note waits for a password or recovery key. It cuts the
     * overflow menu down to the nowpad items.
     */
    private boolean locked;
    private boolean suspended;
    /**
     * Once set, results of a load or create that finish later call closeNote instead of showing
     * the note. Only resetState clears it.
     */
    private boolean closed;
    /**
     * Prevents overlapping saves. It is set before the save task is submitted and cleared at the
     * end of onSaved.
     */
    private boolean saving;
    /**
     * Set when the watched file finishes an outside write. It makes resume() reload the note, so a
     * suspended client catches up once it is shown again.
     */
    private boolean widgetLaunched;
    /**
     * save() does nothing until this is set, so a note that never finished loading is never
     * written.
     */
    private boolean loaded;
    /**
     * Zero means the client was not launched from a widget. Any other value adds the widget
     * settings item (16) to the menu.
     */
    private int widgetId;

    /**
     * Both prompts are created on first use and reused on retries. resetState nulls them so the
     * next note gets new ones.
     */
    private PasscodePrompt passwordSession;
    private RecoveryPrompt encryptionSession;

    /**
     * Attachments to import once the note is ready. They are set from ready callbacks, imported by
     * onNoteLoaded or onNoteCreated, and cleared by resetState.
     */
    private Attachment[] pendingAttachments;

    /**
     * Written inside the background load or create task and read on the UI thread when the result
     * is handled.
     */
    private ComposerReadyListener loadListener;

    /**
     * Content for a new empty note, such as a checklist or an audio block. onNoteCreated inserts
     * it once and then clears it.
     */
    private NoteContent pendingNote;

    /**
     * The order of steps matters: host must be assigned before applyColorScheme, noteSession must
     * exist before anything reads it, the banner queue needs the composer's view, and the final
     * showModal(null) disables the title bar until the first load or create calls endLoading.
     */
    public ComposerClient(Context context, ComposerClientType clientType, ComposerView view,
                          TitleBar titleBar, ComposerHost host) {
        // checkNotNull throws on a null context before getApplicationContext is called.
        this.context = Preconditions.checkNotNull(context).getApplicationContext();
        this.clientType = clientType;
        this.composer = new ComposerController(
                clientType,
                Preconditions.checkNotNull(view),
                this,
                clientCallbacks,
                this,
                colorSchemeHolder
        );
        this.titleBar = Preconditions.checkNotNull(titleBar);
        this.host = host;
        applyColorScheme();
        // After this listener is added, every later scheme change, such as a note color or an
        // intent extra, restyles the host and the title bar.
        colorSchemeHolder.addListener(this::applyColorScheme);
        resetNoteSession();
        notificationStore = new RemindersDatabase(this.context);
        executor = new DisposableBag();
        bannerController = new PopoverBannerQueue(composer.getView().getBannerContainer());
        setUpTitleBar();
        setUpTimer();
        // Passing null params still disables both title-bar buttons and title editing, which keeps
        // the user out until loading ends.
        showModal(null);
    }

    /**
     * The overflow menu is given as a supplier, so its items come from the flags at the moment it
     * is built, not at setup time.
     */
    private void setUpTitleBar() {
        titleBar.setTitleEditable(true);
        titleBar.setTitleInputType(8192);
        titleBar.setTitleHint(2131886392);
        titleBar.setActionButton(0, 0, null);
        titleBar.setOverflowMenu(2131165792, this::buildOverflowMenu, createOverflowListener());
        titleBar.setInputListener(new TitleBar.InputListener() {
            @Override
            public void onTitleChanged(String title) {
                // Every title edit goes through onNoteChanged and marks the note dirty, so it is
                // saved on close.
                onNoteChanged();
            }

            @Override
            public void onDone() {
                // Pressing done on the title keyboard moves focus into the note body.
                composer.focusContent();
            }
        });
        if (clientType == ComposerClientType.NOWPAD) {
            titleBar.showNowpadStyle();
        }
    }

    private void setUpTimer() {
        // 1034 = modify (2) | close after write (8) | delete self (1024)
        alarmTimer = new AlarmTimer(1034);
        // The timer only reports the event bits in its mask, and this listener routes each one to
        // onFileEvent.
        alarmTimer.setListener(actionListener);
    }

    /**
     * The previous session is closed unless its state is 1, then a fresh DataStore takes its
     * place. Callers run this on the background task, before load or create.
     */
    private void resetNoteSession() {
        DataStore previous = noteSession;
        if (previous != null && previous.getState() != 1) {
            noteSession.close();
        }
        noteSession = new DataStore(context);
    }

    public DataStore getNoteSessionForEditor() {
        return noteSession;
    }

    /**
     * The note source is chosen in priority order: a note id, then a note URI, then an asset URI
     * to import, then a generic import intent, and otherwise a new note in the parent folder (0
     * when the extra is missing). Only opened or created notes get the callback that applies the
     * widget id and pending content. Imports get none.
     */
    public void loadFromIntent(Intent intent) {
        long parentId = intent.getLongExtra("parent_folder_id", 0L);
        ComposerReadyListener callback = client -> applyLoadIntent(intent, client);
        if (intent.hasExtra("load_note_id")) {
            loadNoteId(intent.getStringExtra("load_note_id"), callback);
        } else if (intent.hasExtra("load_note_uri")) {
            loadNoteWithCallback(FileOrUri.fromUri((Uri) intent.getParcelableExtra("load_note_uri")), callback);
        } else if (intent.hasExtra("import_asset_uri")) {
            Uri uri = (Uri) intent.getParcelableExtra("import_asset_uri");
            if (UriHelper.canImport(context, uri)) {
                importUri(uri, parentId);
            } else {
                // When the asset URI cannot be imported, a permission banner is shown and a blank
                // note is created in its place.
                revokePermission();
                openFolderNote(parentId, callback);
            }
        } else if (UriHelper.isImportIntent(context, intent)) {
            importIntent(intent, parentId);
        } else {
            openFolderNote(intent.getLongExtra("parent_folder_id", 0L), callback);
        }
        // The color is applied at once. onNoteLoaded and onNoteCreated later set the scheme again
        // from the note's own color.
        if (intent.hasExtra("note_color")) {
            String color = intent.getStringExtra("note_color");
            if (color != null) {
                colorSchemeHolder.set(ColorSchemeMapper.fromNoteColor(NoteColor.fromName(color)));
            }
        }
    }

    /**
     * Runs once the note is ready. A missing widget extra gives 0, meaning no widget, and a
     * missing pending-content extra gives null.
     */
    private void applyLoadIntent(Intent intent, ComposerClient client) {
        client.setWidgetId(intent.getIntExtra("from_widget_id", 0));
        client.setPendingNote(readPendingNote(intent));
    }

    public void openNoteByUri(FileOrUri uri) {
        loadNoteInternal(null, uri, null);
    }

    public void loadNoteWithCallback(FileOrUri uri, ComposerReadyListener callback) {
        loadNoteInternal(null, uri, callback);
    }

    public void openNoteById(String id) {
        loadNoteInternal(id, null, null);
    }

    public void loadNoteId(String id, ComposerReadyListener callback) {
        loadNoteInternal(id, null, callback);
    }

    /**
     * Shared by all four open methods. With neither an id nor a URI it reports result 5, and while
     * the session is busy the call is dropped without any feedback.
     */
    private void loadNoteInternal(String noteId, FileOrUri noteUri, ComposerReadyListener callback) {
        if (noteId == null && noteUri == null) {
            completeNoteLoad(5);
            return;
        }
        if (noteSession.isBusy()) {
            return;
        }
        // beginLoading runs before the save-first branch, so the title bar stays disabled during
        // that save. Both of its callbacks call endLoading.
        beginLoading();
        // A different note is open with changes pending: save it first, then load again
        if (noteSession.getState() == 4 && !FileOrUri.same(noteUri, noteSession.getUri())) {
            save(false, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    endLoading();
                    loadNoteInternal(noteId, noteUri, callback);
                }

                @Override
                public void onError(int error) {
                    endLoading();
                }
            });
            return;
        }
        // Per-note flags, banners and editor content are cleared on the UI thread before the
        // background load replaces noteSession.
        resetState();
        AsyncTask.create(() -> loadNote(callback, noteId, noteUri))
                .onSuccess(this::completeNoteLoad)
                .onError(this::onLoadError)
                .submit(executor);
    }

    /**
     * Runs on the executor. The integer it returns is the status code that completeNoteLoad
     * branches on.
     */
    private Integer loadNote(ComposerReadyListener listener, String noteId, FileOrUri noteUri) {
        loadListener = listener;
        resetNoteSession();
        if (noteId != null) {
            return noteSession.load(noteId);
        }
        return noteSession.load(noteUri);
    }

    /**
     * The extra holds a Class object and is compared by identity. Any other class, or a missing
     * extra, gives null.
     */
    public NoteContent readPendingNote(Intent intent) {
        if (intent.hasExtra("new_note_pending_content")) {
            Serializable type = intent.getSerializableExtra("new_note_pending_content");
            if (ChecklistContent.class == type) {
                return ChecklistContent.create();
            }
            if (AudioContent.class == type) {
                return AudioContent.create(null);
            }
        }
        return null;
    }

    /**
     * A return of true means the pin flow stops here. On TIRAMISU or newer without the permission,
     * the system request goes out and onPermissionResult retries pinning on grant. On N or newer
     * with the pinned-notes channel off, a banner points to the settings instead.
     */
    private boolean requestPermissionsIfNeeded() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.TIRAMISU &&
                PermissionRequester.needsRequest(context,
                        POST_NOTIFICATION_PERMISSIONS)) {
            composer.requestPermissions(this::onPermissionResult, POST_NOTIFICATION_PERMISSIONS);
            return true;
        }
        if (sdk >= Build.VERSION_CODES.N &&
                !NotificationSettings.isChannelEnabled(context, NotificationChannel.PINNED_NOTES)) {
            showNotificationsDisabledBanner();
            return true;
        }
        return false;
    }

    /**
     * Undoes beginLoading and showModal. The pending spinner timer is cancelled first, so a
     * slow-load modal cannot appear after the load has ended.
     */
    public void endLoading() {
        cancelPendingTimer();
        composer.hideModal();
        titleBar.setRightButtonEnabled(true);
        titleBar.setLeftButtonEnabled(true);
        titleBar.setTitleEditable(true);
    }

    /**
     * The view is blocked at once, but the spinner is delayed. If a load finishes in 300 ms,
     * endLoading cancels the timer before it fires and no spinner appears. A load of 2 s shows the
     * spinner after 1 s.
     */
    public void beginLoading() {
        showModal(null);
        // Only show the loading modal when loading takes longer than a second
        CountdownTimer timer = CountdownTimer.create(this::showLoadingModal);
        timer.startWithDelay(1000L);
        // The timer is stored as a view tag so that cancelPendingTimer can find it from showModal
        // and endLoading without a field.
        composer.getView().setTag(2131296911, timer);
    }

    public void showLoadingModal() {
        showModal(
                SurfaceModalParams.builder()
                        .loading(true)
                        .build()
        );
    }

    /**
     * Any pending delayed spinner is cancelled first, so it cannot later replace the modal shown
     * here.
     */
    public void showModal(SurfaceModalParams params) {
        cancelPendingTimer();
        composer.showModal(params);
        titleBar.setRightButtonEnabled(false);
        titleBar.setLeftButtonEnabled(false);
        titleBar.setTitleEditable(false);
    }

    /**
     * The instanceof check also covers the case where the tag was never set.
     */
    private void cancelPendingTimer() {
        if (composer.getView().getTag(2131296911) instanceof CountdownTimer) {
            ((CountdownTimer) composer.getView().getTag(2131296911)).cancel();
        }
    }

    /**
     * A load that throws is reported as status -1, which completeNoteLoad handles in its default
     * branch.
     */
    private void onLoadError(Throwable t) {
        Logger.error("ComposerClient", "Error post loading note: ", t);
        completeNoteLoad(-1);
    }

    /**
     * Every load outcome ends here, including results from decrypt-reload. If the client was
     * closed while loading, the result is thrown away and closeNote runs instead.
     */
    private void completeNoteLoad(int result) {
        if (closed) {
            closeNote();
            return;
        }
        switch (result) {
            case 1:
                onNoteLoaded();
                return;
            case 2:
                onNoteEncrypted();
                return;
            case 3:
                // For status 3 the spinner stays up with a message and the file is watched. The
                // file-saved event then calls reloadCurrentNote, which tries the load again.
                showModal(SurfaceModalParams.builder().loading(true).message(context.getString(2131886288)).build());
                watchNoteFile();
                return;
            case 5:
                showModal(SurfaceModalParams.builder().icon(Icon.titleBar(Icon.UNAVAILABLE))
                        .message(context.getString(2131886287)).buttonText(2131886163)
                        .buttonListener(this::onErrorButtonClick).build());
                showLoadError(2131886293);
                return;
            case 6:
                showModal(SurfaceModalParams.builder().icon(Icon.titleBar(Icon.UNAVAILABLE))
                        .message(context.getString(2131886285)).buttonText(2131886188)
                        .buttonListener(retryClickListener).build());
                showLoadError(2131886291);
                return;
            case 9:
                showModal(SurfaceModalParams.builder().icon(Icon.titleBar(Icon.UNAVAILABLE))
                        .message(context.getString(2131886284)).buttonText(2131886188)
                        .buttonListener(retryClickListener).build());
                showLoadError(2131886290);
                return;
            default:
                showModal(SurfaceModalParams.builder().icon(Icon.titleBar(Icon.UNAVAILABLE))
                        .message(context.getString(2131886286)).build());
                showLoadError(2131886292);
        }
    }

    /**
     * Status 1 path, and it also runs again after a successful unlock. checkNotNull throws if the
     * session reports success without a note. The ready listener runs first, so attachments or a
     * widget id it sets are used further down.
     */
    private void onNoteLoaded() {
        NoteEditor note = Preconditions.checkNotNull(noteSession.getNote());
        ComposerReadyListener listener = loadListener;
        if (listener != null) {
            listener.onReady(this);
        }
        // Only file-backed notes are watched, so outside edits to that file raise banners and
        // reloads.
        if (noteSession.getUri() != null && noteSession.getUri().isFile()) {
            watchNoteFile();
        }
        titleBar.setTitle(note.getTitle());
        NoteLock lock = noteSession.getLock();
        // A locked note stops here without content or a color scheme. passwordListener calls this
        // method again once the password is accepted.
        if (lock != null) {
            onNoteLocked(lock);
            return;
        }
        colorSchemeHolder.set(ColorSchemeMapper.fromNoteColor(note.getColor()));
        composer.setContent(note.getContent());
        updateTitleBarAction();
        // The warning dialog cannot be cancelled, and its confirming button discards the note and
        // closes it.
        if (note.hasLoadWarning()) {
            showNoteWarningDialog();
        }
        // dirty is cleared after the content is set, so any change callbacks raised while the
        // editor filled do not leave the note marked changed.
        loaded = true;
        dirty = false;
        locked = false;
        endLoading();
        checkArchived();
        showExternalFileBanner();
        // Attachments are imported on the executor, and the spinner appears only if that takes
        // longer than 1 s.
        if (pendingAttachments != null) {
            AsyncTask.create(this::loadPendingAttachments)
                    .onSuccess(this::onPendingAttachmentsLoaded)
                    .onSlow(1000L, this::showLoadingModal)
                    .submit(executor);
        }
        EncryptionKey2 key = noteSession.getEncryptionKey();
        // When a key still needs a recovery backup, a message is shown, and dismissing it opens
        // the encryption settings through toggleEncryption.
        if (key != null && key.needsRecoveryBackup()) {
            showRecoverySetupDialog();
        }
    }

    /**
     * Status 2 path. The key's title bytes are decoded with the platform default charset, and an
     * empty title leaves the title bar unchanged. With passwords set up the recovery prompt opens.
     * Otherwise the setup dialog opens over a modal that marks the note unavailable.
     */
    private void onNoteEncrypted() {
        locked = true;
        EncryptionKey key = noteSession.getEncryptionKey();
        if (key != null) {
            String title = new String(key.getTitleBytes());
            if (!title.isEmpty()) {
                titleBar.setTitle(title);
            }
        }
        if (PasswordDialogs.isSetUp()) {
            showRecoveryPrompt();
            return;
        }
        PasswordDialogs.showSetup(recoveryHost);
        showModal(SurfaceModalParams.builder().icon(Icon.titleBar(Icon.UNAVAILABLE))
                .message(context.getString(2131886286)).build());
    }

    /**
     * When the password prompt is not allowed directly, a non-cancelable confirmation is shown
     * first. Confirming opens the prompt, and cancelling closes the note.
     */
    private void onNoteLocked(NoteLock lock) {
        locked = true;
        if (EncryptionSupport.isPasswordPromptAllowed()) {
            showPasswordPrompt(lock.getHint());
            return;
        }
        showModal(SurfaceModalParams.builder().build());
        DialogHelper.showConfirmation(composer.createDialog(), 2131886364, 2131886363, 2131886164,
                dialog -> onUnlockConfirmed(lock, dialog), 2131886161, this::onUnlockCancelled)
                .setCancelable(false);
    }

    private void onUnlockConfirmed(NoteLock lock, MessageDialog dialog) {
        showPasswordPrompt(lock.getHint());
    }

    private void onUnlockCancelled(MessageDialog dialog) {
        closeNote();
    }

    /**
     * The prompt is created once with the hint of the first lock and reused afterwards, until
     * resetState clears it.
     */
    private void showPasswordPrompt(String hint) {
        if (passwordSession == null) {
            passwordSession = PasscodePrompt.create(passwordListener, hint);
        }
        passwordSession.show();
    }

    private void showRecoveryPrompt() {
        if (encryptionSession == null) {
            encryptionSession = RecoveryPrompt.create(context, encryptionListener);
        }
        encryptionSession.show();
    }

    private void showRecoverySetupDialog() {
        DialogHelper.showMessage(composer.createDialog(), 2131886349, 2131886348, 2131886176, null)
                .setOnDismissListener(this::onRecoveryDialogDismissed);
    }

    private void onRecoveryDialogDismissed(DialogInterface dialog) {
        toggleEncryption();
    }

    /**
     * This dialog cannot be dismissed without a choice, and its confirming button leads to
     * discardAndClose.
     */
    private void showNoteWarningDialog() {
        DialogHelper.showConfirmation(composer.createDialog(), 2131886296, 2131886289, 2131886163,
                this::onWarningConfirmed, 2131886164, null).setCancelable(false);
    }

    private void onWarningConfirmed(MessageDialog dialog) {
        discardAndClose();
    }

    /**
     * Used when opening an existing note: attachments are appended to the content and the note is
     * marked dirty. An empty import leaves the note clean.
     */
    private void onPendingAttachmentsLoaded(List list) {
        endLoading();
        if (!list.isEmpty()) {
            composer.insertContent(list);
            composer.focusContent();
            dirty = true;
        }
    }

    /**
     * Runs on the executor when an existing note loads. It does the same work as
     * importPendingAttachments.
     */
    private List loadPendingAttachments() {
        return noteSession.importAttachments(pendingAttachments);
    }

    /**
     * Runs on the executor when a note is created.
     */
    private List importPendingAttachments() {
        return noteSession.importAttachments(pendingAttachments);
    }

    /**
     * Used for a new note: the imported list replaces the content instead of being appended. dirty
     * was already set by onNoteCreated.
     */
    private void onPendingAttachmentsImported(List list) {
        if (!list.isEmpty()) {
            composer.setContent(list);
        }
        endLoading();
    }

    /**
     * Non-file URIs and library notes without a URI are not watched.
     */
    private void watchNoteFile() {
        FileOrUri uri = noteSession.getUri();
        if (uri != null && uri.isFile()) {
            alarmTimer.watch(uri.getPath());
        }
    }

    /**
     * The event values match the bits of the timer mask set in setUpTimer. Any other event is
     * ignored.
     */
    private void onFileEvent(int event, String path) {
        if (event == 2) {
            onFileModifying();
        } else if (event == 8) {
            onFileSaved();
        } else if (event == 1024) {
            onFileDeleted();
        }
    }

    /**
     * Uses id 1 so that onFileSaved can remove it. It cannot be dismissed while the outside write
     * is in progress.
     */
    private void onFileModifying() {
        showBanner(PopoverBannerConfig.builder().id(1).style(PopoverBanner.Style.WARNING)
                .icon(Icon.banner(Icon.WARNING_OUTLINE)).title(context.getString(2131886283)).dismissible(false)
                .build());
    }

    /**
     * widgetLaunched is set before the reload check, so a suspended client still reloads later
     * from resume().
     */
    private void onFileSaved() {
        bannerController.dismiss(1);
        widgetLaunched = true;
        if (!isSuspended()) {
            reloadCurrentNote();
        }
    }

    /**
     * Uses id 2 and stays for 10 s. Tapping it calls saveNote, which writes the editor contents
     * again.
     */
    private void onFileDeleted() {
        showBanner(PopoverBannerConfig.builder().id(2).style(PopoverBanner.Style.INFO).icon(Icon.banner(Icon.INFO))
                .title(context.getString(2131886282)).message(context.getString(2131886281)).duration(10000L)
                .onClick(this::onDeletedBannerClick).build());
    }

    private void onDeletedBannerClick(View view) {
        dirty = true;
        saveNote();
    }

    /**
     * Library notes reload by id and other notes by their URI. With no note and no URI, nothing
     * happens.
     */
    private void reloadCurrentNote() {
        if (noteSession.isLibraryNote()) {
            NoteEditor note = noteSession.getNote();
            if (note != null) {
                openNoteById(note.getId());
            }
        } else if (noteSession.getUri() != null) {
            openNoteByUri(noteSession.getUri());
        }
    }

    /**
     * Library notes get no banner. External files get banner id 4, a warning when read-only and
     * information otherwise. Both open the move flow, and onFolderSelected dismisses id 4 after a
     * move.
     */
    private void showExternalFileBanner() {
        if (!noteSession.isLibraryNote()) {
            if (!noteSession.isWritable()) {
                showBanner(PopoverBannerConfig.builder().id(4).style(PopoverBanner.Style.WARNING)
                        .icon(Icon.banner(Icon.WARNING_OUTLINE)).title(context.getString(2131886379))
                        .message(context.getString(2131886378)).duration(-1L)
                        .onClick(this::onReadOnlyBannerClick).build());
                return;
            }
            showBanner(PopoverBannerConfig.builder().id(4).style(PopoverBanner.Style.INFO)
                    .icon(Icon.banner(Icon.INFO)).title(context.getString(2131886377))
                    .message(context.getString(2131886376)).duration(-1L)
                    .onClick(this::onExternalFileBannerClick).build());
        }
    }

    private void onReadOnlyBannerClick(View view) {
        moveNote();
    }

    private void onExternalFileBannerClick(View view) {
        moveNote();
    }

    /**
     * Notes outside the library skip the query and have notificationsBlocked set to false. Library
     * notes ask the session whether they are archived.
     */
    private void checkArchived() {
        if (!noteSession.isLibraryNote()) {
            notificationsBlocked = false;
            return;
        }
        AsyncTask.create(this::queryArchived)
                .onSuccess(this::onNotificationPermissionResult)
                .submit(executor);
    }

    private Boolean queryArchived() {
        return noteSession.isArchived();
    }

    /**
     * A note that is not archived gives true, as does a new note. An archived note that is not new
     * gives false and shows banner id 3 for 7 s, and tapping that banner runs restoreNote.
     */
    private void onNotificationPermissionResult(Boolean archived) {
        notificationsBlocked = !archived || noteSession.isNew();
        if (archived) {
            showBanner(PopoverBannerConfig.builder().id(3).style(PopoverBanner.Style.WARNING)
                    .icon(Icon.banner(Icon.WARNING_OUTLINE)).title(context.getString(2131886373))
                    .message(context.getString(2131886372)).dismissible(true).duration(7000L)
                    .onClick(this::onBannerRetry).build());
        }
    }

    private void onBannerRetry(View view) {
        restoreNote();
    }

    private void onErrorButtonClick(View view) {
        discardAndClose();
    }

    private void showLoadError(int message) {
        showErrorDialog(message, null);
    }

    private void showErrorDialog(int message, MessageDialog.OnButtonClickListener listener) {
        MessageDialog dialog = composer.createDialog();
        dialog.setTitle(2131886295);
        dialog.setMessage(message);
        dialog.setPositiveButton(2131886176, listener);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * A NOWPAD client creates in its stored folder id. Every other client creates in folder 0.
     */
    public void newNote() {
        openFolderNote(clientType == ComposerClientType.NOWPAD
                ? PrefsStore.getLong(context, PreferenceKeys.defaultFolder) : 0L, null);
    }

    /**
     * Like loadNoteInternal, it does nothing while the session is busy. Any note with unsaved
     * changes (state 4) is saved first, and on success the call repeats itself.
     */
    public void openFolderNote(long parentId, ComposerReadyListener callback) {
        if (noteSession.isBusy()) {
            return;
        }
        // A note is open with changes pending: save it first, then create the new one
        if (noteSession.getState() == 4) {
            save(false, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    endLoading();
                    openFolderNote(parentId, callback);
                }

                @Override
                public void onError(int error) {
                    endLoading();
                }
            });
            return;
        }
        // resetState runs before beginLoading here, so its title-bar resets are not undone by the
        // modal.
        resetState();
        beginLoading();
        AsyncTask.create(() -> createNewNote(callback, parentId))
                .onSuccess(this::onNoteCreated)
                .onError(this::onCreateNoteError)
                .submit(executor);
    }

    /**
     * Runs on the executor. If the folder does not exist, for example a deleted folder id 42, the
     * note goes to folder 0.
     */
    private Boolean createNewNote(ComposerReadyListener listener, long parentId) {
        loadListener = listener;
        resetNoteSession();
        DataStore session = noteSession;
        session.setFolderId(!session.getLibrary().getFolders().exists(parentId) ? 0L : parentId);
        return noteSession.create();
    }

    private void onCreateNoteError(Throwable t) {
        Logger.error("ComposerClient", "Unable to create new note", t);
        onNoteCreated(false);
    }

    /**
     * Handles both success and failure of a create. As with loads, a client closed meanwhile only
     * calls closeNote.
     */
    private void onNoteCreated(boolean success) {
        if (closed) {
            closeNote();
            return;
        }
        NoteEditor note = noteSession.getNote();
        if (note != null) {
            colorSchemeHolder.set(ColorSchemeMapper.fromNoteColor(note.getColor()));
        }
        if (success) {
            ComposerReadyListener listener = loadListener;
            if (listener != null) {
                listener.onReady(this);
            }
            // With attachments waiting, the imported blocks become the content. Otherwise the
            // editor starts empty with a generated title, plus any pending checklist or audio
            // block, activated.
            Attachment[] attachments = this.pendingAttachments;
            if (attachments != null && attachments.length > 0) {
                AsyncTask.create(this::importPendingAttachments)
                        .onSuccess(this::onPendingAttachmentsImported)
                        .onSlow(1000L, this::showLoadingModal)
                        .submit(executor);
            } else {
                titleBar.setTitle(NewNoteTitleCreator.create(context));
                composer.initEmptyNote();
                NoteContent content = pendingNote;
                if (content != null) {
                    composer.insertContent(ImmutableList.of(content));
                    composer.activateLastBlock();
                    pendingNote = null;
                }
            }
            loaded = true;
            // A new note starts dirty, so closing always goes through performSave. performSave
            // releases it without saving if its content is still empty.
            dirty = true;
            watchNoteFile();
            endLoading();
            composer.onLoadComplete();
            checkArchived();
            showColorFeaturePrompt();
            return;
        }
        // On failure an unavailable modal stays up. Dismissing the error dialog sends the host
        // back.
        showModal(SurfaceModalParams.builder().icon(Icon.titleBar(Icon.UNAVAILABLE))
                .message(context.getString(2131886286)).build());
        showErrorDialog(2131886294, this::onCreateErrorDismissed);
    }

    private void onCreateErrorDismissed(MessageDialog dialog) {
        host.onBackRequested();
    }

    /**
     * The prompt is shown only to ACTIVITY clients when ColorFeaturePrompt decides it should be,
     * and it runs after the new note is set up.
     */
    private void showColorFeaturePrompt() {
        if (clientType == ComposerClientType.ACTIVITY && ColorFeaturePrompt.shouldShow(context)) {
            ColorFeaturePrompt.show(getActivityHost().getActivity(), this::onColorPromptAccepted,
                    this::onColorPromptIntent);
        }
    }

    /**
     * Accepting the prompt opens the same color flow as menu item 5.
     */
    private VoidValue onColorPromptAccepted() {
        pickNoteColor();
        return VoidValue.VALUE;
    }

    /**
     * The launched activity's result is ignored.
     */
    private VoidValue onColorPromptIntent(Intent intent) {
        composer.startActivityForResult(intent, (resultCode, data) -> {});
        return VoidValue.VALUE;
    }

    /**
     * Clears all per-note flags, pending inputs and UI before a load or create. noteSession is not
     * touched here. The background task replaces it afterwards.
     */
    private void resetState() {
        loadListener = null;
        dirty = false;
        locked = false;
        widgetLaunched = false;
        closed = false;
        notificationsBlocked = false;
        loaded = false;
        suspended = false;
        pendingAttachments = null;
        pendingNote = null;
        widgetId = 0;
        titleBar.setTitle("");
        titleBar.setActionButton(0, 0, null);
        bannerController.clear();
        composer.reset();
        encryptionSession = null;
        passwordSession = null;
    }

    /**
     * Import results arrive at the listener from createImportListener. beginLoading keeps the view
     * blocked meanwhile.
     */
    private void importIntent(Intent intent, long parentId) {
        beginLoading();
        UriHelper.importFromIntent(context, Preconditions.checkNotNull(intent), executor,
                createImportListener(parentId));
    }

    private void importUri(Uri uri, long parentId) {
        beginLoading();
        UriHelper.importFromUri(context, Preconditions.checkNotNull(uri), executor, createImportListener(parentId));
    }

    /**
     * A failed import shows a toast and closes the client. A successful one asks where to put the
     * imported attachment.
     */
    private UriHelper.ImportListener createImportListener(long parentId) {
        return new UriHelper.ImportListener() {
            @Override
            public void onImportFailed() {
                Toast.makeText(context, 2131886358, 1).show();
                closeNote();
            }

            @Override
            public void onImported(String title, Attachment attachment) {
                showInsertDialog(title, parentId, new Attachment[]{attachment});
            }
        };
    }

    /**
     * Option 1 creates a new note with the import's title and attachment, applied through the
     * ready callback. Option 2 picks an existing note. The only button closes the client, and the
     * dialog cannot be cancelled otherwise.
     */
    private void showInsertDialog(String title, long parentId, Attachment... attachments) {
        MessageDialog dialog = composer.createDialog();
        dialog.setTitle(2131886362);
        dialog.setExtension(ListModalExtension.create(ImmutableList.of(
                ListOption.builder().id(1).icon(Icon.menu(Icon.ADD_CIRCLE)).title(context.getString(2131886361))
                        .subtitle(context.getString(2131886360)).build(),
                ListOption.builder().id(2).icon(Icon.menu(Icon.NOTE_OUTLINE)).title(context.getString(2131886357))
                        .subtitle(context.getString(2131886356)).build()),
                (option, extension) -> onInsertOptionSelected(parentId, title, attachments, dialog, option,
                        extension)));
        dialog.setPositiveButton(2131886161, this::onInsertCancelled);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void onInsertOptionSelected(long parentId, String title, Attachment[] attachments, MessageDialog dialog,
                                        ListOption option, ListModalExtension extension) {
        int id = option.getId();
        if (id == 1) {
            openFolderNote(parentId, client -> {
                client.setTitle(title);
                client.setAttachments(attachments);
            });
        } else if (id == 2) {
            showNotePicker(dialog, attachments);
        }
        dialog.dismiss();
    }

    private void onInsertCancelled(MessageDialog dialog) {
        closeNote();
    }

    /**
     * Browses library notes. Choosing one opens it with the attachments appended, and cancelling
     * goes back to the previous dialog.
     */
    private void showNotePicker(MessageDialog previousDialog, Attachment... attachments) {
        MessageDialog dialog = composer.createDialog();
        LibraryBrowser browser = LibraryBrowser.forNotes(dialog, executor);
        browser.setOnEntrySelectedListener(entry -> onNotePickedForInsert(attachments, dialog, entry));
        dialog.setTitle(2131886362);
        dialog.setExtension(browser);
        dialog.setNegativeButton(2131886161, clicked -> previousDialog.show());
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The entry name is used as the note id to load.
     */
    private void onNotePickedForInsert(Attachment[] attachments, MessageDialog dialog, DirectoryEntry entry) {
        loadNoteId(entry.getName(), client -> client.setAttachments(attachments));
        dialog.dismiss();
    }

    /**
     * With the flag on, the picker shows the current color and applies the choice. With it off, an
     * upsell is shown whose intent is launched with its result ignored. checkNotNull throws if no
     * note is open.
     */
    private void pickNoteColor() {
        if (FeatureFlags.isNoteColorEnabled()) {
            AnalyticsEvents.logScreen(context, "note-color-picker");
            NoteEditor note = Preconditions.checkNotNull(noteSession.getNote());
            NoteColorPicker.create(composer.getActivityHost(),
                    color -> applyNoteColor(note, color)
            ).show(note.getColor());
            return;
        }
        ColorUpsell.show(getActivityHost().getActivity(), this::launchAttachmentPicker);
    }

    /**
     * Changes the note, restyles the UI, marks the note dirty so the color is saved, and logs the
     * color label.
     */
    private void applyNoteColor(NoteEditor note, NoteColor noteColor) {
        note.setColor(noteColor);
        colorSchemeHolder.set(ColorSchemeMapper.fromNoteColor(noteColor));
        onNoteChanged();
        AnalyticsEvents.logNoteColorSet(context, context.getString(noteColor.getLabelRes()));
    }

    private void launchAttachmentPicker(Intent intent) {
        composer.startActivityForResult(intent, (resultCode, data) -> {});
    }

    /**
     * Shows the info dialog for the open note. Without a note nothing happens.
     */
    private void exportNote() {
        NoteEditor note = noteSession.getNote();
        if (note != null) {
            NoteInfoDialog.show(context, executor, composer.createDialog(), note);
        }
    }

    /**
     * With reminders enabled, the reminder is looked up off the UI thread and then edited if found
     * or created otherwise. With reminders disabled, an upsell is shown.
     */
    private void openReminders() {
        if (FeatureFlags.isRemindersEnabled()) {
            NoteEditor note = noteSession.getNote();
            if (note != null) {
                AsyncTask.create(() -> findReminder(note))
                        .onSuccess(result -> openReminder(note, result))
                        .submit(executor);
            }
            return;
        }
        ReminderUpsell.show(composer.createDialog(), this::launchPickerIntent);
    }

    private Optional<Reminder> findReminder(NoteEditor note) {
        return Optional.fromNullable(notificationStore.reminderDao().findByNoteId(note.getId()));
    }

    private void openReminder(NoteEditor note, Optional<Reminder> reminder) {
        if (reminder.isPresent()) {
            ReminderDialogs.showEdit(context, reminder.get(), reminderListener);
            return;
        }
        ReminderDialogs.showCreate(context, note.getId(), reminderListener);
    }

    private void launchPickerIntent(Intent intent) {
        composer.startActivityForResult(intent, (resultCode, data) -> {});
    }

    public void setWidgetId(int id) {
        widgetId = id;
    }

    public void setPendingNote(NoteContent pendingNote) {
        this.pendingNote = pendingNote;
    }

    /**
     * If requestPermissionsIfNeeded takes over, nothing else happens. A new note only marks the
     * pin as pending. A saved note has its library info looked up, then its notification and a
     * success banner are shown. The message set on the builder is replaced in each branch.
     */
    private void pinNotification() {
        if (!requestPermissionsIfNeeded()) {
            PopoverBannerConfig.Builder banner = PopoverBannerConfig.builder()
                    .style(PopoverBanner.Style.SUCCESS).icon(Icon.banner(Icon.PIN))
                    .title(context.getString(2131886383))
                    .message(context.getString(2131886384));
            NoteEditor note = noteSession.getNote();
            if (note != null) {
                if (noteSession.isNew()) {
                    noteSession.setPinPending(true);
                    banner.message(context.getString(2131886384));
                    showBanner(banner.build());
                    return;
                }
                banner.message(context.getString(2131886385));
                AsyncTask.create(() -> findNoteInfo(note))
                        .onSuccess(result -> onPinNoteInfoLoaded(banner, result))
                        .submit(executor);
            }
        }
    }

    /**
     * Runs on the executor. A note id that is not in the library gives absent, and then no pin is
     * shown.
     */
    private Optional<NoteInfo> findNoteInfo(NoteEditor note) {
        NoteInfo info = noteSession.getLibrary().getNotes().findInfo(note.getId());
        if (info != null) {
            return Optional.of(info);
        }
        return Optional.absent();
    }

    private void onPinNoteInfoLoaded(PopoverBannerConfig.Builder banner, Optional<NoteInfo> info) {
        if (info.isPresent()) {
            PinnedNoteNotifications.show(context, info.get());
            showBanner(banner.build());
        }
    }

    /**
     * A new note only clears the pending flag. A saved note's notification is cancelled by id.
     * Without a note it returns before the banner.
     */
    private void unpinNotification() {
        if (noteSession.isNew()) {
            noteSession.setPinPending(false);
        } else {
            NoteEditor note = noteSession.getNote();
            if (note == null) {
                return;
            }
            PinnedNoteNotifications.cancel(context, note.getId());
        }
        showBanner(
                PopoverBannerConfig
                        .builder()
                        .style(PopoverBanner.Style.INFO)
                        .icon(Icon.banner(Icon.PIN))
                        .title(context.getString(2131886394))
                        .build()
        );
    }

    /**
     * When every permission is granted, pinning is tried again, and it checks the channel again. A
     * denial shows the banner that links to settings.
     */
    private void onPermissionResult(int requestCode, String[] permissions, int[] results) {
        if (PermissionRequester.allGranted(results)) {
            pinNotification();
            return;
        }
        showNotificationsDisabledBanner();
    }

    /**
     * Stays for 7 s. Tapping it opens the system notification settings.
     */
    private void showNotificationsDisabledBanner() {
        showBanner(PopoverBannerConfig.builder().style(PopoverBanner.Style.WARNING)
                .icon(Icon.banner(Icon.WARNING_OUTLINE)).title(context.getString(2131886381))
                .message(context.getString(2131886382)).duration(7000L)
                .onClick(this::openNotificationSettings).build());
    }

    private void openNotificationSettings(View view) {
        NotificationSettings.openSettings(context);
    }

    /**
     * Only one pinned note id is stored in preferences, so pinning this note replaces any earlier
     * one.
     */
    private void setAsPinnedNote() {
        NoteEditor note = noteSession.getNote();
        if (note != null) {
            PrefsStore.edit(context).putString(PreferenceKeys.pinnedNote, note.getId()).apply();
            showBanner(PopoverBannerConfig.builder().style(PopoverBanner.Style.SUCCESS)
                    .icon(Icon.banner(Icon.PIN)).title(context.getString(2131886386))
                    .message(context.getString(2131886387)).build());
        }
    }

    /**
     * The stored id is cleared whichever note is open.
     */
    private void clearPinnedNote() {
        PrefsStore
                .edit(context)
                .putString(PreferenceKeys.pinnedNote, null)
                .apply();
        showBanner(
                PopoverBannerConfig
                        .builder()
                        .style(PopoverBanner.Style.INFO)
                        .icon(Icon.banner(Icon.PIN))
                        .title(context.getString(2131886395))
                        .build()
        );
    }

    /**
     * True when the note's notification is showing or its pin is pending. It decides between the
     * unpin item (8) and the pin item (7).
     */
    private boolean hasActiveReminder() {
        NoteEditor note = noteSession.getNote();
        return note != null && (NotificationHelper.isShowing(context, note.getId()) || noteSession.isPinPending());
    }

    /**
     * Compares against the stored pinned id to choose between the unset item (10) and the set item
     * (9).
     */
    private boolean isPinnedNote() {
        NoteEditor note = noteSession.getNote();
        return note != null && note.getId().equals(PrefsStore.getString(context, PreferenceKeys.pinnedNote));
    }

    /**
     * The note id is read on the UI thread and passed to the background query. It is null when no
     * note is open.
     */
    private void loadLabels() {
        NoteEditor note = noteSession.getNote();
        String noteId = note != null ? note.getId() : null;
        AsyncTask.create(() -> loadRecentNotes(noteId))
                .onSuccess(this::showRecentNotes)
                .submit(executor);
    }

    private List loadRecentNotes(String noteId) {
        return noteSession.getLibrary().getRecentNotes(noteId);
    }

    /**
     * With no recent notes, an information banner shows for 3 s in place of the dialog.
     */
    private void showRecentNotes(List entries) {
        if (entries.isEmpty()) {
            showBanner(PopoverBannerConfig.builder().title(context.getString(2131886371))
                    .icon(Icon.banner(Icon.INFO)).style(PopoverBanner.Style.INFO).duration(3000L).build());
            return;
        }
        showNoteSwitcher(entries);
    }

    /**
     * Entries without NoteInfo are skipped. Each option carries its NoteInfo as data, and a final
     * option with id 3 leads to the home screen.
     */
    private void showNoteSwitcher(List<DirectoryEntry> entries) {
        ImmutableList.Builder<ListOption> options = ImmutableList.builder();
        for (DirectoryEntry entry : entries) {
            NoteInfo info = entry.getNoteInfo();
            if (info != null) {
                options.add(ListOption.builder().data(info).title(info.getTitle()).subtitle(info.getPreview()).build());
            }
        }
        options.add(ListOption.builder().id(3).title(context.getString(2131886389)).build());
        MessageDialog dialog = composer.createDialog();
        dialog.setTitle(2131886388);
        dialog.setExtension(ListModalExtension.create(options.build(),
                (option, extension) -> onRecentNoteSelected(dialog, option, extension)));
        dialog.setPositiveButton(2131886161, null);
        dialog.show();
    }

    /**
     * Id 3 opens home and finishes, which saves and goes back. Choosing the open note does
     * nothing. Any other note opens by id, and an unsaved current note is saved first.
     */
    private void onRecentNoteSelected(MessageDialog dialog, ListOption option, ListModalExtension extension) {
        if (option.getId() == 3) {
            context.startActivity(HomeActivity.createIntent(context));
            finish();
        } else {
            NoteInfo info = (NoteInfo) option.getData();
            NoteEditor note = noteSession.getNote();
            if (info != null && (note == null || !info.getId().equals(note.getId()))) {
                openNoteById(info.getId());
            }
        }
        dialog.dismiss();
    }

    /**
     * Opens encryption management when passwords are set up, or setup when they are not.
     */
    private void toggleEncryption() {
        if (PasswordDialogs.isSetUp()) {
            PasswordDialogs.showManage(recoveryHost);
            return;
        }
        PasswordDialogs.showSetup(recoveryHost);
    }

    /**
     * A user key shows the lock button at once. Otherwise the reminder lookup runs off the UI
     * thread and sets the bell button or clears the slot. Without a note the slot is cleared.
     */
    private void updateTitleBarAction() {
        if (noteSession.getEncryptionParams().hasUserKey()) {
            titleBar.setActionButton(Icon.titleBar(Icon.LOCK), 2131886911, this::onLockClick);
            return;
        }
        NoteEditor note = noteSession.getNote();
        if (note != null) {
            AsyncTask.create(() -> findReminderForTitleBar(note))
                    .onSuccess(this::onReminderLoaded)
                    .submit(executor);
            return;
        }
        titleBar.setActionButton(0, 0, null);
    }

    private Optional<Reminder> findReminderForTitleBar(NoteEditor note) {
        return Optional.fromNullable(notificationStore.reminderDao().findByNoteId(note.getId()));
    }

    private void onReminderLoaded(Optional<Reminder> reminder) {
        if (reminder.isPresent()) {
            titleBar.setActionButton(Icon.menu(Icon.BELL), 2131886925, this::onReminderClick);
            return;
        }
        titleBar.setActionButton(0, 0, null);
    }

    private void onLockClick(View view) {
        toggleEncryption();
    }

    private void onReminderClick(View view) {
        openReminders();
    }

    /**
     * Checks the key against the session, off the UI thread.
     */
    private void verifyRecoveryKey(String key) {
        AsyncTask.create(() -> checkRecoveryKey(key))
                .onSuccess(this::onRecoveryKeyResult)
                .submit(executor);
    }

    /**
     * Applies the key without checking it. setRecoveryKey always reports true, so this path always
     * reloads.
     */
    private void useRecoveryKey(String key) {
        AsyncTask.create(() -> setRecoveryKey(key))
                .onSuccess(this::onRecoveryKeyResult)
                .submit(executor);
    }

    private Boolean checkRecoveryKey(String key) {
        return noteSession.checkRecoveryKey(key);
    }

    private Boolean setRecoveryKey(String key) {
        noteSession.setRecoveryKey(key);
        return Boolean.TRUE;
    }

    /**
     * On success the key is stored with the recovery manager, the prompt is closed, and the
     * session reloads with the new key, with the result passing through completeNoteLoad again. On
     * failure the prompt is shown again.
     */
    private void onRecoveryKeyResult(boolean success) {
        if (success) {
            EncryptionKey2 key = noteSession.getEncryptionKey();
            if (key != null) {
                EncryptionKeyRecoveryManager.save(context, key);
            }
            RecoveryPrompt prompt = encryptionSession;
            if (prompt != null) {
                prompt.dismiss();
            }
            beginLoading();
            AsyncTask.create(this::reloadDecrypted)
                    .onSuccess(this::onNoteReloaded)
                    .submit(executor);
            return;
        }
        showRecoveryPrompt();
    }

    private Integer reloadDecrypted() {
        return noteSession.reload();
    }

    /**
     * endLoading runs first so that completeNoteLoad can show its own modal.
     */
    private void onNoteReloaded(Integer result) {
        endLoading();
        completeNoteLoad(result);
    }

    /**
     * The archive state is checked off the UI thread to choose which folder picker to show.
     */
    private void moveNote() {
        AsyncTask.create(this::queryArchivedForMove)
                .onSuccess(this::onMoveRequested)
                .submit(executor);
    }

    private Boolean queryArchivedForMove() {
        return noteSession.isArchived();
    }

    /**
     * An archived note gets the library folder browser, which moves it at once. Any other note
     * gets FolderPickerDialog starting at its current folder.
     */
    private void onMoveRequested(Boolean archived) {
        if (archived) {
            showFolderPicker();
            return;
        }
        MessageDialog dialog = FolderPickerDialog.create(composer.createDialog(), executor,
                noteSession.getFolderId(), this::onFolderSelected);
        dialog.setTitle(2131886390);
        dialog.show();
    }

    /**
     * The change only goes into the session and is marked dirty, so it is written on the next
     * save. Folder 0 is shown by its stored default name, falling back to a string resource.
     */
    private void onFolderSelected(DirectoryEntry entry) {
        noteSession.changeFolder(entry.getId());
        bannerController.dismiss(4);
        onNoteChanged();
        String name;
        if (entry.getId() == 0L) {
            name = PrefsStore.getString(context, PreferenceKeys.rootName, context.getString(2131886419));
        } else {
            name = entry.getName();
        }
        showBanner(PopoverBannerConfig.builder().title(context.getString(2131886391)).message(name)
                .icon(Icon.banner(Icon.SUCCESS)).style(PopoverBanner.Style.SUCCESS).build());
    }

    /**
     * The browser starts at folder 0, and its positive button moves the note to the selected
     * folder.
     */
    private void showFolderPicker() {
        MessageDialog dialog = composer.createDialog();
        LibraryBrowser browser = LibraryBrowser.forFolders(dialog, executor, 0L);
        dialog.setTitle(context.getString(2131886665));
        dialog.setExtension(browser);
        dialog.setPositiveButton(2131886162, clicked -> onFolderPicked(browser, clicked));
        dialog.setNegativeButton(2131886161, null);
        dialog.show();
    }

    private void onFolderPicked(LibraryBrowser browser, MessageDialog dialog) {
        moveToFolder(browser.getSelection().getFolder().getId());
    }

    /**
     * Passes -1. If that move fails, onMoved opens the folder picker instead of showing a warning.
     */
    private void restoreNote() {
        moveToFolder(-1L);
    }

    /**
     * The archived banner (id 3) is dismissed before the move, whatever the result.
     */
    private void moveToFolder(long folderId) {
        bannerController.dismiss(3);
        AsyncTask.create(() -> runMove(folderId))
                .onSuccess(result -> onMoved(folderId, result))
                .submit(executor);
    }

    private Boolean runMove(long folderId) {
        return noteSession.moveToFolder(folderId);
    }

    /**
     * On success, checkArchived runs again to refresh the banner state and notificationsBlocked.
     */
    private void onMoved(long folderId, Boolean moved) {
        if (moved) {
            showBanner(PopoverBannerConfig.builder().style(PopoverBanner.Style.SUCCESS)
                    .icon(Icon.banner(Icon.SUCCESS)).title(context.getString(2131886375)).build());
            checkArchived();
            return;
        }
        if (folderId == -1L) {
            showFolderPicker();
            return;
        }
        showBanner(PopoverBannerConfig.builder().style(PopoverBanner.Style.WARNING)
                .icon(Icon.banner(Icon.WARNING_OUTLINE)).title(context.getString(2131886374))
                .message(context.getString(2131886659)).build());
    }

    private void confirmArchive() {
        DialogHelper.showConfirmation(composer.createDialog(), 2131886301, 2131886298, 2131886166,
                this::onArchiveConfirmed, 2131886161, null);
    }

    /**
     * Archiving goes ahead only while notificationsBlocked is true, meaning the note is not
     * archived or is new. Otherwise only the failure toast is shown.
     */
    private void onArchiveConfirmed(MessageDialog dialog) {
        if (notificationsBlocked) {
            archiveNote();
            return;
        }
        Toast.makeText(context, 2131886297, 1).show();
    }

    /**
     * The editor is paused first. The isNew value is read on the UI thread before the archive task
     * runs.
     */
    private void archiveNote() {
        suspend(false);
        boolean wasNew = noteSession.isNew();
        AsyncTask.create(this::runArchive)
                .onSuccess(result -> onArchived(wasNew, result))
                .submit(executor);
    }

    private Boolean runArchive() {
        return noteSession.archive();
    }

    /**
     * A failure shows a toast, and a success on a note that was not new shows a confirmation. The
     * host goes back in every case.
     */
    private void onArchived(boolean wasNew, Boolean archived) {
        if (!archived) {
            Toast.makeText(context, 2131886297, 1).show();
        } else if (!wasNew) {
            Toast.makeText(context, 2131886300, 1).show();
        }
        host.onBackRequested();
    }

    private void confirmDelete() {
        DialogHelper.showConfirmation(composer.createDialog(), 2131886305, 2131886304, 2131886168,
                this::onDeleteConfirmed, 2131886161, null);
    }

    private void onDeleteConfirmed(MessageDialog dialog) {
        deleteNote();
    }

    /**
     * Pauses the editor, releases the session unless its state is 5, then closes. The release runs
     * on the executor, so closeNote does not wait for it.
     */
    private void deleteNote() {
        suspend(false);
        if (noteSession.getState() != 5) {
            releaseNoteAsync();
        }
        closeNote();
    }

    /**
     * Releases the session without saving, then navigates back at once.
     */
    private void discardAndClose() {
        releaseNoteAsync();
        host.onBackRequested();
    }

    private void releaseNoteAsync() {
        AsyncTask.create(this::releaseNote)
                .submit(executor);
    }

    /**
     * Runs on the executor. The nowpad note id is remembered before the session closes, while the
     * note is still readable.
     */
    private Optional<Object> releaseNote() {
        rememberNowpadNote();
        noteSession.close();
        return Optional.absent();
    }

    /**
     * Only NOWPAD clients store the id, and only while notificationsBlocked is true.
     */
    private void rememberNowpadNote() {
        if (clientType == ComposerClientType.NOWPAD) {
            NoteEditor note = noteSession.getNote();
            if (note != null && notificationsBlocked) {
                PrefsStore.edit(context).putString(PreferenceKeys.lastOpenedNote, note.getId()).apply();
            }
        }
    }

    /**
     * Share flow for menu item 14. Unsaved changes first raise a choice: save and then share
     * through RefreshCallback, or share the current content as it is. A clean note is shared
     * directly.
     */
    private void confirmShare() {
        if (dirty) {
            DialogHelper.showConfirmation(composer.createDialog(), 2131886355, 2131886354, 2131886181,
                    this::onSaveBeforeShare, 2131886183, this::onShareWithoutSaving);
            return;
        }
        shareNote();
    }

    private void onSaveBeforeShare(MessageDialog dialog) {
        // A non-closing save, so the executor stays usable for the export. If the save is skipped
        // or fails, nothing is shared.
        save(false, new RefreshCallback(this));
    }

    private void onShareWithoutSaving(MessageDialog dialog) {
        shareNote();
    }

    /**
     * Package-private so RefreshCallback can call it after a save.
     */
    void shareNote() {
        ExportController.createWithExecutor(context, executor, composer::startActivity)
                .show(composer.getActivityHost(), getNoteSessionForEditor(), composer.getExportSource());
    }

    /**
     * Shows a banner only. The caller goes on to create a blank note.
     */
    private void revokePermission() {
        showBanner(PopoverBannerConfig.builder().style(PopoverBanner.Style.WARNING)
                .icon(Icon.banner(Icon.WARNING_OUTLINE)).title(context.getString(2131886359))
                .message(context.getString(2131886358)).build());
    }

    /**
     * Uses the widget id stored from the launch intent. The menu item appears only when that id is
     * non-zero.
     */
    private void showWidgetSettings() {
        NoteShortcutHelper.create(context, this, this).show(widgetId);
    }

    /**
     * A null or empty title is replaced by the current time in the "MMM d, h:mm a" pattern: month
     * abbreviation, day, 12-hour time and AM/PM.
     */
    public void setTitle(String title) {
        titleBar.setTitle(TextUtils.isEmpty(title) ?
                        TimeUtils.formatWithPattern("MMM d, h:mm a", TimeUtils.now()) :
                        title
        );
    }

    /**
     * Only stores the attachments. onNoteLoaded or onNoteCreated imports them, so this must be
     * called from a ready callback or before the load result arrives.
     */
    public void setAttachments(Attachment... attachments) {
        pendingAttachments = attachments;
    }

    public boolean hasFeature(int feature) {
        return composer.supportsFeature(feature);
    }

    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Suspends at most once. With saveFirst, saveNote runs and composer.pause is skipped, because
     * save's own suspend(false) returns at once when suspended is already set.
     */
    public void suspend(boolean saveFirst) {
        if (!isSuspended()) {
            suspended = true;
            if (saveFirst) {
                saveNote();
                return;
            }
            composer.pause();
        }
    }

    /**
     * If an outside write finished while suspended, the note reloads before the editor resumes.
     */
    public void resume() {
        if (isSuspended()) {
            suspended = false;
            if (widgetLaunched) {
                reloadCurrentNote();
            }
            composer.resume();
        }
    }

    private void saveNote() {
        save(false, null);
    }

    public void saveForClose(ResultCallback<Void> callback) {
        save(true, callback);
    }

    /**
     * Skipped while a save is running, while the session is busy, or before a note has loaded.
     * When skipped, the callback is never invoked. submitSerial queues the save on the executor.
     */
    private void save(boolean closing, ResultCallback<Void> callback) {
        if (!saving && !noteSession.isBusy() && loaded) {
            boolean resumeAfter = !closing && !isSuspended();
            suspend(false);
            saving = true;
            AsyncTask.create(() -> performSave(closing))
                    .onSuccess(result -> {
                        if (resumeAfter) {
                            resume();
                        }
                        onSaved(closing, callback, result);
                    })
                    .submitSerial(executor);
        }
    }

    /**
     * Runs on the executor. A new note with empty content is not written (it is released when
     * closing) and still reports success. A clean note is not written either. An empty title is
     * saved as the hint string.
     */
    private Boolean performSave(boolean closing) {
        List content = composer.getContent();
        if (content.isEmpty() && noteSession.isNew()) {
            if (closing) {
                releaseNoteAsync();
            }
            return Boolean.TRUE;
        }
        if (dirty) {
            NoteEditor note = Preconditions.checkNotNull(noteSession.getNote());
            note.setTitle(titleBar.getTitle().isEmpty() ? context.getString(2131886392) : titleBar.getTitle());
            note.setContent(content);
            // Keep our own write from being reported as an external change
            alarmTimer.ignoreNext(8);
            // Muting modify events during the write stops the warning banner from appearing for
            // the client's own save. They are unmuted and the timer is reset after the save
            // returns.
            alarmTimer.mute(2);
            boolean saved = noteSession.save();
            // The session is released only after a successful save. A failed closing save leaves
            // the session open.
            if (saved && closing) {
                releaseNoteAsync();
            }
            alarmTimer.unmute(2);
            alarmTimer.reset();
            return saved;
        }
        if (closing) {
            releaseNoteAsync();
        }
        return Boolean.TRUE;
    }

    /**
     * dirty follows the save result. A closing save shuts down the executor even if it failed. A
     * failure shows a short toast and calls onError(0) on the callback. The saving flag is cleared
     * last.
     */
    private void onSaved(boolean closing, ResultCallback<Void> callback, Boolean saved) {
        dirty = !saved;
        if (closing) {
            executor.shutdown();
        }
        if (!saved) {
            Toast.makeText(context, 2131886393, 0).show();
        }
        if (callback != null) {
            if (saved) {
                callback.onSuccess(null);
            } else {
                callback.onError(0);
            }
        }
        saving = false;
    }

    /**
     * Runs at most once per note, because resetState clears closed. It dismisses banners and the
     * recovery prompt. In session state 2 it does not stop the file watch, reset the editor or
     * navigate back.
     */
    public void closeNote() {
        if (!closed) {
            bannerController.clear();
            closed = true;
            RecoveryPrompt prompt = encryptionSession;
            if (prompt != null) {
                prompt.dismiss();
            }
            if (noteSession.getState() != 2) {
                alarmTimer.stop();
                composer.reset();
                host.onBackRequested();
            }
        }
    }

    /**
     * The activity result, destroy and permission callbacks below go straight to the composer. Pin
     * permission results reach onPermissionResult through it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        composer.onActivityResult(requestCode, resultCode, data);
    }

    public void onDestroy() {
        composer.onDestroy();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        composer.onRequestPermissionsResult(requestCode, permissions, results);
    }

    /**
     * The task host and activity host members share this client's executor and the composer's
     * activity host with ComposerController.
     */
    @Override
    public void runTask(AsyncTask task) {
        executor.add(task);
    }

    @Override
    public ActivityHost getActivityHost() {
        return composer.getActivityHost();
    }

    @Override
    public DisposableBag getTaskQueue() {
        return executor;
    }

    /**
     * Marks the note dirty. In debug builds with the preference on, a short banner appears on the
     * first change after loading.
     */
    @Override
    public void onNoteChanged() {
        boolean wasDirty = dirty;
        dirty = true;
        if (FeatureFlags.isEnabled() && PrefsStore.getBoolean(context, PreferenceKeys.internalChangesDetected)
                && loaded && !wasDirty) {
            showBanner(PopoverBannerConfig.builder().style(PopoverBanner.Style.INFO).icon(Icon.banner(Icon.INFO))
                    .title("Changes detected, will save on close").duration(2000L).build());
        }
    }

    /**
     * The closing save is queued and the host goes back at once, without waiting for the save
     * result.
     */
    @Override
    public void finish() {
        saveForClose(null);
        host.onBackRequested();
    }

    @Override
    public void startIntent(Intent intent, int code) {
        host.startIntent(intent, code);
    }

    @Override
    public void requestHostPermissions(int op, String[] permissions) {
        host.requestHostPermissions(op, permissions);
    }

    @Override
    public void showBanner(PopoverBannerConfig config) {
        bannerController.show(config);
    }

    @Override
    public boolean handleHostBack(boolean handle) {
        return host.handleHostBack(handle);
    }

    /**
     * Runs on the executor. A null import result is turned into absent, which the caller reports
     * as onError(0).
     */
    private Optional<Asset> importAssetTask(AssetType type, String path) {
        return Optional.fromNullable(noteSession.getAssets().importAsset(type, path));
    }

    private Optional<Object> deleteAssetTask(String id) {
        noteSession.getAssets().deleteAsset(id);
        return Optional.absent();
    }

    /**
     * Connects editor events to the session: content changes mark the note dirty, and asset
     * imports and deletes run on the executor. A null import callback is allowed and is simply not
     * called.
     */
    private final ComposerController.ComposerHost clientCallbacks = new ComposerController.ComposerHost() {
        @Override
        public void onContentChanged() {
            onNoteChanged();
        }

        @Override
        public void importAsset(AssetType type, String path, ResultCallback<Asset> callback) {
            AsyncTask.create(() -> importAssetTask(type, path))
                    .onSuccess(result -> {
                        if (callback != null) {
                            if (result.isPresent()) {
                                callback.onSuccess(result.get());
                                return;
                            }
                            callback.onError(0);
                        }
                    })
                    .submit(executor);
        }

        @Override
        public void deleteAsset(String id) {
            AsyncTask.create(() -> deleteAssetTask(id))
                    .submit(executor);
        }

        @Override
        public AssetManager getAssets() {
            return noteSession.getAssets();
        }
    };

    private final AlarmTimer.Listener actionListener =
            (event, path) -> onFileEvent(event, path);

    /**
     * Host for the recovery prompt. getEncryptionKey throws if the session has no key. Entered
     * keys go through useRecoveryKey or verifyRecoveryKey, and authentication requests are
     * forwarded to the host.
     */
    private final RecoveryPrompt.Host encryptionListener = new RecoveryPrompt.Host() {
        @Override
        public MessageDialog getDialog() {
            return composer.createDialog();
        }

        @Override
        public void runTask(AsyncTask work) {
            executor.add(work);
        }

        @Override
        public void showModal(SurfaceModalParams params) {
            ComposerClient.this.showModal(params);
        }

        @Override
        public EncryptionKey2 getEncryptionKey() {
            return Preconditions.checkNotNull(noteSession.getEncryptionKey());
        }

        @Override
        public void showBanner(PopoverBannerConfig config) {
            ComposerClient.this.showBanner(config);
        }

        @Override
        public void applyKey(String key) {
            useRecoveryKey(key);
        }

        @Override
        public void verifyKey(String key) {
            verifyRecoveryKey(key);
        }

        @Override
        public void authenticate(AuthPrompt.RecoveryKeyData meta, AuthPrompt.RecoveryKeyMeta data) {
            host.onEncryptionRequest(meta, data);
        }
    };

    /**
     * A correct password runs onNoteLoaded again and marks the note dirty, so the unlocked note is
     * written on the next save. A wrong password shows an error message and leaves the prompt to
     * the user.
     */
    private final PasscodePrompt.Host passwordListener = new PasscodePrompt.Host() {
        @Override
        public void onPasswordEntered(String password) {
            if (noteSession.unlock(password)) {
                onNoteLoaded();
                onNoteChanged();
                return;
            }
            DialogHelper.showMessage(composer.createDialog(), 2131886366, 2131886365, 2131886176, null);
        }

        @Override
        public void showModal(SurfaceModalParams params) {
            ComposerClient.this.showModal(params);
        }

        @Override
        public Context getContext() {
            return context;
        }
    };

    /**
     * NOWPAD clients pass true to ensureAccess and, when it succeeds, discard and close. Other
     * clients only call ensureAccess.
     */
    private final View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean canUnlock = clientType == ComposerClientType.NOWPAD;
            if (StorageAccess.ensureAccess(context, canUnlock)) {
                if (canUnlock) {
                    discardAndClose();
                }
            }
        }
    };

    /**
     * Every change refreshes the title-bar action. Each of the four handled events also marks the
     * note dirty, so the new settings are saved, and shows a matching banner. Other events only
     * refresh.
     */
    private final EncryptionParams.Listener encryptionParamsListener = new EncryptionParams.Listener() {
        @Override
        public void onChanged(EncryptionParams encryptionParams, EncryptionParams.Event event) {
            String keyName = context.getString(PasswordDialogs.getKeyNameRes(encryptionParams));
            updateTitleBarAction();
            switch (event) {
                case HINT_SET:
                    onNoteChanged();
                    showBanner(
                            PopoverBannerConfig
                                    .builder()
                                    .title(context.getString(2131886318))
                                    .icon(Icon.banner(Icon.SUCCESS))
                                    .style(PopoverBanner.Style.SUCCESS)
                                    .build()
                    );
                    break;
                case BACKUP_REQUESTED_SET:
                    onNoteChanged();
                    showBanner(
                            PopoverBannerConfig
                                    .builder()
                                    .title(context.getString(encryptionParams.isBackupRequested() ?
                                            2131886309 :
                                            2131886308))
                                    .icon(Icon.banner(Icon.INFO))
                                    .style(PopoverBanner.Style.INFO)
                                    .build()
                    );
                    break;
                case USER_KEY_AND_HINT_CLEARED:
                    onNoteChanged();
                    showBanner(
                            PopoverBannerConfig
                                    .builder()
                                    .title(context.getString(2131886351))
                                    .message(context.getString(2131886350, keyName))
                                    .icon(Icon.banner(Icon.LOCK_OFF))
                                    .style(PopoverBanner.Style.INFO)
                                    .build()
                    );
                    break;
                case USER_KEY_SET:
                    onNoteChanged();
                    showBanner(
                            PopoverBannerConfig
                                    .builder()
                                    .title(context.getString(2131886353, keyName))
                                    .message(context.getString(2131886352))
                                    .icon(Icon.banner(Icon.LOCK))
                                    .style(PopoverBanner.Style.SUCCESS)
                                    .onClick(this::onRetry)
                                    .build()
                    );
                    break;
                default:
                    break;
            }
        }

        // Tapping the key-set banner opens encryption management again.
        private void onRetry(View view) {
            toggleEncryption();
        }
    };

    /**
     * getEncryptionParams attaches encryptionParamsListener on every call, so changes made in the
     * password dialogs reach the dirty flag, the banners and the title bar.
     */
    private final PasswordDialogs.Host recoveryHost = new PasswordDialogs.Host() {
        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public MessageDialog getDialog() {
            return composer.createDialog();
        }

        @Override
        public EncryptionParams getEncryptionParams() {
            noteSession.getEncryptionParams().setListener(encryptionParamsListener);
            return noteSession.getEncryptionParams();
        }
    };

    /**
     * Every reminder outcome refreshes the title-bar bell. A saved reminder shows banner id 5 with
     * its formatted time, and tapping that banner reopens the reminder dialog.
     */
    private final ReminderDialogs.ReminderHost reminderListener = new ReminderDialogs.ReminderHost() {
        @Override
        public void onCancel() {
            updateTitleBarAction();
        }

        @Override
        public void onReminderSaved(Reminder reminder) {
            updateTitleBarAction();
            bannerController.show(
                    PopoverBannerConfig
                            .builder()
                            .id(5)
                            .icon(Icon.menu(Icon.BELL))
                            .style(PopoverBanner.Style.SUCCESS)
                            .title(context.getString(2131887166))
                            .message(TimeUtils.formatDateTime(reminder.getTime()))
                            .onClick(this::onUndoClick)
                            .build()
            );
        }

        @Override
        public MessageDialog getDialog() {
            return composer.createDialog();
        }

        @Override
        public void onReminderCleared() {
            updateTitleBarAction();
            bannerController.show(
                    PopoverBannerConfig
                            .builder()
                            .icon(Icon.menu(Icon.UNAVAILABLE))
                            .style(PopoverBanner.Style.WARNING)
                            .title(context.getString(2131887165))
                            .build()
            );
        }

        @Override
        public void startIntent(Intent intent) {
            composer.startActivity(intent);
        }

        private void onUndoClick(View view) {
            openReminders();
        }
    };

    /**
     * The color comes from the scheme's top color. It runs in the constructor and on every scheme
     * change.
     */
    private void applyColorScheme() {
        host.applyColorSchemeTo(colorSchemeHolder.get());
        titleBar.setBackgroundColor(colorSchemeHolder.get().getTopColor().value());
    }

    private OverflowPopup.Listener createOverflowListener() {
        return this::onTitleBarAction;
    }

    /**
     * Example: a library note that is not a nowpad note, is unlocked and clean, has no widget, and
     * has the color and reminder flags off with no calendar gives items 3, 4, 7 or 8, 9 or 10, 11
     * or 12, 14 and 15. The NOWPAD items come first and survive a lock.
     */
    private List<OverflowPopup.Item> buildOverflowMenu() {
        ImmutableList.Builder<OverflowPopup.Item> items = ImmutableList.builder();
        if (clientType == ComposerClientType.NOWPAD) {
            if (!NowpadSwitcher.isSupported(context)
                    || PrefsStore.getBoolean(context, PreferenceKeys.allowRecentNotesInNowpad)) {
                items.add(OverflowPopup.item(1, 2131886924));
            }
            if (!noteSession.isNew()) {
                items.add(OverflowPopup.item(2, 2131886916));
            }
        }
        // A locked note only offers the note switching actions
        if (locked) {
            return items.build();
        }
        items.add(OverflowPopup.item(3, 2131886937), OverflowPopup.item(4, 2131886911));
        if (FeatureFlags.isNoteColorEnabled()) {
            items.add(OverflowPopup.item(5, 2131886899));
        }
        if (noteSession.isLibraryNote()) {
            if (FeatureFlags.isRemindersEnabled() || CalendarReminders.isAvailable()) {
                items.add(OverflowPopup.item(6, 2131886925));
            }
            items.add(hasActiveReminder()
                            ? OverflowPopup.item(8, 2131886945)
                            : OverflowPopup.item(7, 2131886920),
                    isPinnedNote() ? OverflowPopup.item(10, 2131886946)
                            : OverflowPopup.item(9, 2131886921),
                    notificationsBlocked ? OverflowPopup.item(11, 2131886903)
                            : OverflowPopup.item(12, 2131886935));
        }
        // Item 13 is offered only for saved notes with unsaved changes.
        if (dirty && !noteSession.isNew()) {
            items.add(OverflowPopup.item(13, 2131886908));
        }
        if (widgetId != 0) {
            items.add(OverflowPopup.item(16, 2131886949));
        }
        items.add(OverflowPopup.item(14, 2131886913), OverflowPopup.item(15, 2131886905));
        return items.build();
    }

    /**
     * The action ids match buildOverflowMenu: 14 runs the share flow and 15 shows the note info
     * dialog. Unknown ids are ignored.
     */
    private void onTitleBarAction(int action) {
        switch (action) {
            case 1:
                loadLabels();
                break;
            case 2:
                newNote();
                break;
            case 3:
                moveNote();
                break;
            case 4:
                toggleEncryption();
                break;
            case 5:
                pickNoteColor();
                break;
            case 6:
                openReminders();
                break;
            case 7:
                pinNotification();
                break;
            case 8:
                unpinNotification();
                break;
            case 9:
                setAsPinnedNote();
                break;
            case 10:
                clearPinnedNote();
                break;
            case 11:
                confirmArchive();
                break;
            case 12:
                restoreNote();
                break;
            case 13:
                confirmDelete();
                break;
            case 14:
                confirmShare();
                break;
            case 15:
                exportNote();
                break;
            case 16:
                showWidgetSettings();
                break;
            default:
                break;
        }
    }

}
