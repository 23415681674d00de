/*
 * Keeps a floating note editor running as a foreground service. An edge-handle overlay opens a
 * composer panel overlay, and a ComposerClient bound to that panel loads a requested note, the
 * pinned draft, the last-opened note or a new note. Launch requests arrive through onStartCommand,
 * the handle, or a "launch_nowpad" broadcast, and all of them go through handleLaunchIntent. The
 * composer's host callbacks pass work that needs an Activity to delegate activities, whose
 * outcomes return through the public result methods. The launcher and panel fields are assigned
 * only in onCreate, and the suspended flag and composer field are state shared by these paths.
 */
package com.selrovia.writenow.nowpad;

import notifications.NotificationSettings;

import app.util.AppVersion;
import app.util.PendingIntentFlags;
import app.util.TimeUtils;
import app.util.WriteNowIntents;

import app.overlay.ComposerPanel;
import app.overlay.EdgeHandle;

import app.overlay2.OverlayPermissionUtil;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import preferences.PrefsStore;

import app.composer.ComposerPresenter;
import app.composer.NoteIntents;

import com.selrovia.writenow.R;
import com.selrovia.writenow.app.notification.NotificationChannel;
import com.selrovia.writenow.composer.client.ComposerClientType;
import com.selrovia.writenow.nowpad.delegate.ActivityForResultDelegateActivity;
import com.selrovia.writenow.nowpad.delegate.BiometricPromptDelegateActivity;
import com.selrovia.writenow.nowpad.delegate.PermissionRequestDelegateActivity;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import app.model.Note;

import app.log.Logger;

import preferences.Preference;
import preferences.PreferenceKeys;

import auth.AuthPrompt;

import tasks.AsyncTask;
import tasks.ResultCallback;

public class NowPadService extends Service {
    private LocalBinder binder;
    private BroadcastReceiver launchReceiver;

    private ComposerPresenter composer;
    private EdgeHandle launcher;
    private ComposerPanel nowPadWindow;
    /**
     * The single outstanding auth callback. The first of deliverResult, cancelPendingCallback or
     * deliverPendingChoice consumes and clears it, and any later outcome is dropped.
     */
    private AuthPrompt.Callback pendingCallback;

    /**
     * Set by suspendNowPad and cleared only by resumeNowPad(true). While it is set, a launch request
     * calls resumeNowPad(true) instead of loading a note.
     */
    private boolean suspended;
    /**
     * The microphone state last applied successfully to the foreground notice by handleHostBack.
     */
    private boolean microphoneEnabled;

    /**
     * Host side of the composer. Requests that need an Activity are relayed to delegate
     * activities, and their results come back through this service's public methods.
     */
    private final ComposerPresenter.ComposerListener composerCallback = new ComposerPresenter.ComposerListener() {
        @Override
        public void onAuthenticationRequested(AuthPrompt.PromptInfo recoveryData, AuthPrompt.Callback callback) {
            // A new request overwrites any unanswered callback without notifying it.
            pendingCallback = callback;
            startActivity(BiometricPromptDelegateActivity.createIntent(NowPadService.this, recoveryData));
        }

        @Override
        public void onClosed() {
            nowPadWindow.close();
        }

        @Override
        public void onStartActivity(Intent intent, int requestCodeOffset) {
            startActivity(ActivityForResultDelegateActivity.createIntent(NowPadService.this, intent, requestCodeOffset));
        }

        @Override
        public void onColorSchemeChanged(UiColorScheme scheme) {
        }

        @Override
        public void onPermissionRequest(int requestCode, String[] permissions) {
            startActivity(PermissionRequestDelegateActivity.createIntent(NowPadService.this, requestCode, permissions));
        }

        public boolean handleHostBack(boolean withMicrophoneEnabled) {
            // Returns false without re-posting the notice when the microphone is requested and
            // already enabled. For example, two calls with true: the first re-posts the notice
            // with the microphone type and returns true, the second returns false.
            if (withMicrophoneEnabled && microphoneEnabled) {
                return false;
            }
            // The flag is updated only after startForeground succeeds, so a failure leaves the
            // recorded state as it was.
            if (!showForegroundNotice(withMicrophoneEnabled)) {
                return false;
            }
            microphoneEnabled = withMicrophoneEnabled;
            return true;
        }
    };

    private void launchDefault() {
        handleLaunchIntent(null);
    }

    /**
     * Overlay permission is checked again here because it can be revoked after onCreate. A
     * suspended panel is resumed rather than reloaded. A closed panel picks its content in
     * priority order: the intent's note id, the pinned draft, the last-opened note, then a new
     * note. If the panel is open but no composer exists, the request does nothing.
     */
    private void handleLaunchIntent(final Intent launchIntent) {
        if (nowPadWindow == null) {
            return;
        }
        if (!OverlayPermissionUtil.canDrawOverlays(this)) {
            showErrorAndStop();
            return;
        }

        if (isSuspended()) {
            resumeNowPad(true);
        } else {
            final String noteId = launchIntent == null ? null : launchIntent.getStringExtra("note_id");
            if (!nowPadWindow.isAttached()) {
                nowPadWindow.reopen();
                if (!TextUtils.isEmpty(noteId)) {
                    openNoteFromIntent(launchIntent);
                } else if (!tryOpenStoredDraft()) {
                    if (!tryOpenSavedNote()) {
                        openNewNote();
                    }
                }
            } else if (composer != null) {
                // Both outcomes continue, so a failed sync still opens the target. With no note
                // id, the already-open panel switches to a new note.
                composer.save(new ResultCallback<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        continueAfterSync();
                    }

                    @Override
                    public void onError(int failureCode) {
                        continueAfterSync();
                    }

                    private void continueAfterSync() {
                        if (TextUtils.isEmpty(noteId)) {
                            openNewNote();
                        } else {
                            openNoteFromIntent(launchIntent);
                        }
                    }
                });
            }
        }
    }

    private void openNoteFromIntent(Intent launchIntent) {
        String noteId = launchIntent == null ? null : launchIntent.getStringExtra("note_id");
        // A null intent gives a null note id and widget id 0, the same default used when
        // createNoteIntent omits the extra.
        int fromWidgetId = launchIntent == null ? 0 : launchIntent.getIntExtra("from_widget_id", 0);

        createComposer()
                .loadFromIntent(NoteIntents.editNoteBuilder(new Intent())
                        .setLoadNoteId(noteId)
                        .setWidgetId(fromWidgetId)
                        .getIntent());
    }

    private boolean tryOpenSavedNote() {
        // Presence is checked on lastNote, but the id is read from lastOpenedNote. An empty id
        // returns false so the caller falls back to a new note.
        if (PrefsStore.contains(getApplicationContext(), PreferenceKeys.lastNote)) {
            String lastNoteId = PrefsStore.getString(getApplicationContext(), PreferenceKeys.lastOpenedNote);
            if (TextUtils.isEmpty(lastNoteId)) {
                return false;
            }
            openSavedNote(lastNoteId);
            return true;
        }
        return false;
    }

    private boolean tryOpenStoredDraft() {
        // An empty or absent pinned id returns false, and the caller moves on to the saved-note
        // path.
        String draftNoteId = PrefsStore.getString(getApplicationContext(), PreferenceKeys.pinnedNote);
        if (TextUtils.isEmpty(draftNoteId)) {
            return false;
        }
        openStoredDraft(draftNoteId);
        return true;
    }

    private void openNewNote() {
        createComposer().createNewNote();
    }

    /**
     * Builds a silent, minimum-priority notice whose tap broadcasts the launch intent to the
     * receiver registered in onCreate. Returns whether startForeground succeeded.
     */
    private boolean showForegroundNotice(boolean withMicrophoneEnabled) {
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(getText(R.string.nowpad_service_title))
                .setContentText(getText(R.string.nowpad_service_text))
                .setContentIntent(PendingIntent.getBroadcast(
                        this,
                        0,
                        createLaunchIntent(),
                        PendingIntentFlags.immutableFlag()))
                .setSmallIcon(R.drawable.ic_nowpad_notice)
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setLocalOnly(true)
                .setWhen(0L)
                .setShowWhen(false)
                .setVibrate(null)
                .setSound(null);
        if (Build.VERSION.SDK_INT >= 26) {
            // Notification channels exist only from API 26, so the channel id is set only there.
            builder.setChannelId("hotspot");
        }
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                // The type mask starts at 0. API 34+ adds special use, and a microphone request
                // ORs in the microphone type. On API 30–33 a microphone request gives just the
                // microphone type.
                int serviceType = 0;
                // Android 14+ requires an explicit foreground service type
                if (Build.VERSION.SDK_INT >= 34) {
                    serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
                }
                if (withMicrophoneEnabled) {
                    serviceType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                }
                // Every call uses the same id 1001, so a repeated call replaces the one notice
                // instead of adding another.
                startForeground(1001, builder.build(), serviceType);
            } else {
                startForeground(1001, builder.build());
            }
            return true;
        } catch (RuntimeException ex) {
            Logger.warn("NowPadService", "Unable to update foreground service (withMicrophoneEnabled=" + withMicrophoneEnabled + "): ", ex);
            return false;
        }
    }

    private void showErrorAndStop() {
        Toast.makeText(getApplicationContext(), R.string.nowpad_launch_error_toast, Toast.LENGTH_LONG)
                .show();
        stopSelf();
    }

    private void openSavedNote(String noteId) {
        loadNoteAsync(noteId, PreferenceKeys.lastOpenedNote);
    }

    private void openStoredDraft(String noteId) {
        loadNoteAsync(noteId, PreferenceKeys.pinnedNote);
    }

    /**
     * The composer is created before the lookup, so the panel is bound at once. The repository
     * lookup runs in the supplied task, and its Optional result goes to onNoteLoaded together with
     * the preference to clear if the note is missing.
     */
    private void loadNoteAsync(final String noteId, final Preference.StringPreference removeKeyIfFail) {
        final ComposerPresenter client = createComposer();
        AsyncTask.supply(() -> {
                    Note entry = client.getNoteStore().getDatabase().directoryTable().findNote(noteId);
                    if (entry == null) {
                        return Optional.absent();
                    }
                    return Optional.of(entry.getAttachment());
                }).then(result -> onNoteLoaded(client, noteId, removeKeyIfFail, (Optional<?>) result))
                .execute();
    }

    private void createServiceChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationSettings.createChannel(getApplicationContext(), NotificationChannel.NOWPAD_SERVICE);
        }
    }

    /**
     * Used both by the notice's PendingIntent and by broadcast senders; its action is the one
     * onLaunchIntent accepts.
     */
    public static Intent createLaunchIntent() {
        return WriteNowIntents.createWriteNowIntent("launch_nowpad");
    }

    public static Intent createNoteIntent(String noteId, int fromWidget) {
        Intent intent = WriteNowIntents.createWriteNowIntent("launch_nowpad");
        intent.putExtra("note_id", noteId);
        // Widget id 0 means no widget, so the extra is left out and the reader's default of 0
        // applies.
        if (fromWidget != 0) {
            intent.putExtra("from_widget_id", fromWidget);
        }
        return intent;
    }

    public static IntentFilter serviceStoppedFilter() {
        return new IntentFilter("service_stopped");
    }

    /**
     * Each call builds a fresh client on the panel's composer view and title bar. It becomes the
     * composer that later sync, activity-result and permission callbacks reach.
     */
    private ComposerPresenter createComposer() {
        composer = new ComposerPresenter(
                this,
                ComposerClientType.NOWPAD,
                nowPadWindow.getComposerView(),
                nowPadWindow.getTitleBar(),
                composerCallback);
        return composer;
    }

    private void onNoteLoaded(ComposerPresenter client, String noteId, Preference.StringPreference removeIfFail, Optional<?> result) {
        if (result.isPresent()) {
            client.loadFromIntent(
                    NoteIntents.editNoteBuilder(new Intent())
                            .setLoadNoteId(noteId)
                            .getIntent());
        } else {
            // Clears the preference that pointed at the missing note, so the next launch does not
            // retry the same id, then falls back to a new note.
            if (removeIfFail != null) {
                PrefsStore.edit(getApplicationContext())
                        .remove(removeIfFail)
                        .apply();
            }
            client.createNewNote();
        }
    }

    public void onLaunchIntent(Intent launchIntent) {
        // Any other action is ignored, which includes intents from a START_STICKY restart or
        // unrelated senders.
        if ("launch_nowpad".equals(launchIntent.getAction())) {
            handleLaunchIntent(launchIntent);
        }
    }

    public void onActivityResult(int request, int result, Intent data) {
        // Results that arrive after the composer was cleared are dropped.
        if (composer != null) {
            composer.forwardActivityResult(request, result, data);
        }
    }

    public void deliverResult(int kind, CharSequence output) {
        // Hands the prompt's output to the waiting composer once, then clears it.
        if (pendingCallback != null) {
            pendingCallback.onError(kind, output);
            pendingCallback = null;
        }
    }

    public void cancelPendingCallback() {
        // Notifies the waiting composer of cancellation once; with nothing pending this does
        // nothing.
        if (pendingCallback != null) {
            pendingCallback.onCancel();
            pendingCallback = null;
        }
    }

    public void deliverPendingChoice(AuthPrompt.Choice maskChoice) {
        // Passes the user's choice to the waiting composer and clears it; a repeated call is
        // ignored.
        if (pendingCallback != null) {
            pendingCallback.onSuccess(maskChoice);
            pendingCallback = null;
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (composer != null) {
            composer.forwardPermissionResult(requestCode, permissions, grantResults);
        }
    }

    public void suspendNowPad() {
        // Suspends the composer, starts hiding the panel and removes the handle, then marks the
        // service suspended so the next launch reverses this.
        if (composer != null) {
            composer.pauseSession(true);
        }
        nowPadWindow.startHide();
        launcher.detach();
        suspended = true;
    }

    /**
     * Resumes the composer and reattaches the handle. With focus, the panel is shown and suspended
     * is cleared. Without focus, only the handle is shown and suspended stays set.
     */
    public void resumeNowPad(boolean focus) {
        if (composer != null) {
            composer.resumeSession();
        }
        launcher.attach();
        if (focus) {
            nowPadWindow.show();
            suspended = false;
        } else {
            launcher.showView();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // An early stop leaves the binder, launcher and panel null, which onDestroy and onUnbind
        // check for.
        if (!OverlayPermissionUtil.canDrawOverlays(this)) {
            showErrorAndStop();
            return;
        }

        binder = new LocalBinder();
        ContextThemeWrapper themeContext = new ContextThemeWrapper(this, R.style.AppTheme);

        launcher = new EdgeHandle(themeContext);
        // A handle tap launches with a null intent, so no note id is passed and the stored-note
        // fallbacks apply.
        launcher.setLauncherListener(() -> launchDefault());
        try {
            // Attaching the overlay window can fail with BadTokenException; the service then shows
            // the error toast and stops.
            launcher.attach();
        } catch (WindowManager.BadTokenException ex) {
            showErrorAndStop();
            return;
        }

        nowPadWindow = new ComposerPanel(themeContext);
        nowPadWindow.setCallback(new ComposerPanel.PanelCallback() {
            @Override
            public void onShow() {
                launcher.hideView();
            }

            @Override
            public void onClear() {
                // Closes the composer and then drops it, so the next launch builds a fresh client
                // and the handle becomes visible again.
                closeComposer();
                composer = null;
                launcher.showView();
            }

            @Override
            public void onBackPressed() {
                if (composer != null) {
                    // Gives a live composer the chance to refresh after a back press on the panel.
                    composer.resumeSession();
                }
            }
        });

        // The channel must exist before the notice is posted, so it is created first.
        if (AppVersion.isAtLeastOreo()) {
            createServiceChannel();
            showForegroundNotice(false);
        }

        launchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onLaunchIntent(intent);
            }
        };
        // The receiver is registered for the launch action with RECEIVER_NOT_EXPORTED, and
        // onDestroy unregisters it.
        ContextCompat.registerReceiver(
                this,
                launchReceiver,
                new IntentFilter("launch_nowpad"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // Records when the service last started, paired with debugLastDisabled in onDestroy.
        PrefsStore.edit(getApplicationContext())
                .putLong(PreferenceKeys.debugLastEnabled, TimeUtils.now())
                .apply();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Announces the stop with the action that serviceStoppedFilter matches, so listeners can
        // react.
        sendBroadcast(WriteNowIntents.createWriteNowIntent("service_stopped"));
        if (launcher != null) {
            launcher.detach();
        }
        if (nowPadWindow != null) {
            nowPadWindow.close();
        }
        if (launchReceiver != null) {
            unregisterReceiver(launchReceiver);
        }
        PrefsStore.edit(getApplicationContext())
                .putLong(PreferenceKeys.debugLastDisabled, TimeUtils.now())
                .apply();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY restarts can deliver a null intent, which is skipped here.
        if (intent != null) {
            onLaunchIntent(intent);
        }
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (launcher != null) {
            // The handle's pulse stops when the last client unbinds; the launcher may be null if
            // onCreate stopped early.
            launcher.stopPulse();
        }
        return super.onUnbind(intent);
    }

    public void closeComposer() {
        if (composer != null) {
            composer.pauseSession(false);
            composer.closeNote();
        }
    }

    public EdgeHandle requireLauncher() {
        // Throws NullPointerException if onCreate stopped before creating the handle.
        return Preconditions.checkNotNull(launcher);
    }

    public boolean canHandleRequest(int requestCode) {
        // Lets a delegate decide whether to route a request code here. It is false when no
        // composer exists or the composer does not claim that code.
        return composer != null && composer.isRequestPending(requestCode);
    }

    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Gives clients bound in the same process direct access to this service, so delegates can call
     * the public result methods.
     */
    public class LocalBinder extends Binder {
        public NowPadService getService() {
            return NowPadService.this;
        }
    }
}
