/*
 * Records a microphone clip into a session asset and then plays it back in place, as one panel in
 * the composer. A single integer state drives both phases, and clicks, back presses, focus, lock
 * and media callbacks all branch on it. Recording takes the session's recording lock and marks the
 * session as recording. It then creates an mp4 asset if needed, configures a MediaRecorder and
 * starts it in an asynchronous task; finishRecording stops it the same way and then switches to
 * playback. Playback prepares a MediaPlayer asynchronously, requests audio focus on play, holds
 * the playing lock and pushes the player position into the seek bar. Lock changes from other
 * elements pause this one or mark it unavailable, and closing stops whatever is active before
 * releasing the asset.
 */
package audio;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import animated.AnimatedView;

import asset.Asset;

import com.selrovia.writenow.R;
import com.selrovia.writenow.composer.model.Tool;
import com.selrovia.writenow.data.model.AssetType;
import com.selrovia.writenow.ui.banner.popover.PopoverBanner;
import com.selrovia.writenow.ui.banner.popover.PopoverBannerConfig;
import com.selrovia.writenow.ui.button.UiBorderlessIconButton;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListModalExtension;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.selrovia.writenow.ui.text.UiTextView;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import content.AudioContent;
import content.NoteContent;

import app.dialog.MessageDialog;

import app.graphics.ColorIconUtils;

import app.export.ExportController;

import app.util.Vibration;

import app.log.Logger;

import panel.ComposerPanel;

import permission.PermissionRequester;

import tasks.AsyncTask;
import tasks.ResultCallback;

import app.ui.helpers.RepeatingTimer;

import tool.ToolContent;

import viewutil.AnimatorHelper;
import app.ui.util.LayoutUtils;
import app.ui.util.ViewAccessibility;

import java.io.IOException;
import java.util.Locale;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Timed;

import java.util.concurrent.TimeUnit;

/**
 * Instances come only from create, and createView must run before any method that touches the view
 * fields or audioManager, since those are assigned there.
 */
public class AudioElement extends ComposerPanel {
    // region fields.
    private static final String[] PERMISSIONS = (Build.VERSION.SDK_INT >= 33) // TIRAMISU
            ? new String[] {Manifest.permission.RECORD_AUDIO}
            : new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    // Session lock names.
    private static final String LOCK_AUDIO_RECORDING = "audio_recording";
    /**
     * Only one element holds the playing lock at a time: play sets it and releasePlayback drops
     * it, and onLockChanged pauses any other element that was playing.
     */
    private static final String LOCK_AUDIO_PLAYING = "audio_playing";

    // State includes both recording & playback states.
    private static final int STATE_DEFAULT = 1;
    /**
     * Values 1 to 5 cover idle and recording, and 6 to 10 cover loading and playback.
     * showOptionsMenu compares against STATE_LOAD_PENDING, so a new recording state must stay
     * below 6 and a new playback state must be 6 or above. Pending means the lock is taken but the
     * recorder has not started yet.
     */
    private static final int STATE_RECORDING_PENDING = 2;
    /**
     * Set only in onRecorderStarted, after recorder.start has returned on the task.
     */
    private static final int STATE_RECORDING = 3;
    /**
     * Set by finishRecording while the recorder stops asynchronously; onClick has no case for it,
     * so taps are ignored until playback loads.
     */
    private static final int STATE_RECORDING_FINISHED = 4;
    /**
     * Entered when another element holds the recording lock; onLockReleased leaves it through
     * resetToIdle.
     */
    private static final int STATE_UNAVAILABLE = 5;
    /**
     * Set by startPlayback until the player is prepared; play shows a wait toast in this state.
     */
    private static final int STATE_LOAD_PENDING = 6;
    private static final int STATE_LOADED = 7;
    private static final int STATE_PLAYING = 8;
    /**
     * play accepts this state as well as STATE_LOADED, so a finished clip can be started again
     * with a tap.
     */
    private static final int STATE_PLAYBACK_FINISHED = 9;
    /**
     * Set after the UI has switched back while the player stops on a task; no click, back or lock
     * handler acts on it.
     */
    private static final int STATE_STOP_PENDING = 10;

    // Ids of the options menu entries.
    private static final int OPTION_STOP = 1;
    /**
     * These ids are matched only in onOptionSelected.
     */
    private static final int OPTION_DISCARD = 2;
    private static final int OPTION_SHARE = 3;

    private static final String TAG = "AudioElement";

    // The active audio file being recorded or played.
    private Asset audioFile;

    // Media player controls.
    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> onAudioFocusChange(focusChange);
    /**
     * Listeners are stored as fields so the same focus listener given to requestAudioFocus is
     * later given to abandonAudioFocus, and each media object gets one stable instance.
     */
    private final MediaRecorder.OnInfoListener infoListener = (mr, what, extra) -> onRecorderInfo(mr, what, extra);
    private final MediaRecorder.OnErrorListener recorderErrorListener = (mr, what, extra) -> onRecorderError(mr, what, extra);
    private final MediaPlayer.OnCompletionListener completionListener = mp -> onPlaybackCompleted(mp);
    private final MediaPlayer.OnErrorListener playerErrorListener = (mp, what, extra) -> onPlaybackError(mp, what, extra);
    /**
     * Non-null from startRecording until releaseRecorder; finishRecording does nothing while it is
     * null.
     */
    private MediaRecorder recorder;
    /**
     * Assigned inside the preparation task and nulled by stopPlayback and onLoadError; every user
     * checks it for null first.
     */
    private MediaPlayer player;
    private RelativeLayout playingLayout;
    private RelativeLayout touchArea;
    private ImageView iconView;
    private UiTextView statusText;
    private ImageView playIcon;
    private UiTextView durationText;
    private UiTextView elapsedText;
    private SeekBar seekBar;
    private AudioManager audioManager;

    // Set when a stop is requested while the recorder is still starting.
    private boolean stopRequested;

    // Used to track whether a recording session is active.
    private boolean recordingActive;

    // Recording time ticker and playback progress updates.
    private final RepeatingTimer ticker = new RepeatingTimer(100);
    /**
     * Non-null only while progress updates run; startProgressUpdates checks it so a second
     * subscription is never started.
     */
    private Disposable progressSubscription;

    /**
     * Blinks the composer's audio tool button; the icon's own blink animator is kept in the icon
     * view's tag instead.
     */
    private ObjectAnimator blinkAnimator;

    private View rootView;

    // The current state of this element.
    private int state;
    // endregion

    private AudioElement(Context context) {
        super(context);
        // The ticker reports elapsed time to onPlaybackPosition, which ignores every state except
        // recording.
        ticker.setListener(time -> onPlaybackPosition(time));
    }

    public static AudioElement create(Context context) {
        return new AudioElement(context);
    }

    /**
     * onClick has no case for STATE_UNAVAILABLE, so taps do nothing until the recording lock is
     * released.
     */
    private void showUnavailable() {
        showElapsed(0);

        // Half alpha greys the counter; resetToIdle fades it back to 1.
        AnimatorHelper.fade(elapsedText, 0.5f).build().start();
        statusText.setText(R.string.audio_element_status_unavailable);
        iconView.setAlpha(0.3f);
        iconView.setImageDrawable(
                ColorIconUtils.tint(context.getResources(), R.drawable.ic_mic_off_24dp, UiColor.RED));

        state = STATE_UNAVAILABLE;
    }

    /**
     * Safe to call repeatedly: the null check makes a second call a no-op.
     */
    private void disposeProgressSubscription() {
        if (progressSubscription == null) return;
        progressSubscription.dispose();
        progressSubscription = null;
    }

    @Override
    protected void onContentChanged(NoteContent content) {
        // The content must be an AudioContent, or the cast throws; a restored clip goes straight
        // to loading for playback.
        AudioContent audioContent = (AudioContent) content;
        audioFile = audioContent.getAsset();
        startPlayback();
    }

    @Override
    protected NoteContent createContent() {
        // Returns null when nothing has been recorded, so an empty element yields no content.
        return audioFile != null ? AudioContent.of(audioFile) : null;
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    protected void createView(ViewGroup parent) {
        // Passing parent with attachToRoot false gives the root its layout params, which
        // applyVerticalMargins later casts to MarginLayoutParams.
        rootView = LayoutInflater.from(context).inflate(R.layout.panel_element_audio, parent, false);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        iconView = rootView.findViewById(R.id.icon);
        statusText = rootView.findViewById(R.id.label);
        playIcon = rootView.findViewById(R.id.play_icon);
        playingLayout = rootView.findViewById(R.id.playing);
        durationText = rootView.findViewById(R.id.duration);
        elapsedText = rootView.findViewById(R.id.elapsed);
        elapsedText.setFocusable(false);
        elapsedText.setFocusableInTouchMode(false);

        touchArea = rootView.findViewById(R.id.touch_area);
        touchArea.setOnClickListener(view -> onClick(view));
        touchArea.setOnLongClickListener(view -> onLongClick(view));

        UiBorderlessIconButton deleteButton = rootView.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(view -> onDeleteClick(view));

        seekBar = rootView.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Remembers whether audio was playing when the drag began, so playback resumes only in
            // that case.
            private int lastState;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic progress from onPositionTick is skipped here, because that method
                // updates the text itself.
                if (fromUser) showElapsed(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastState = state;
                // pausePlayback acts only in STATE_PLAYING, which turns the state into LOADED for
                // the rest of the drag.
                pausePlayback();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekTo(seekBar.getProgress());
                if (lastState == STATE_PLAYING) play();
            }
        });

        // Measured heights are only known after the view is laid out.
        LayoutUtils.runAfterLayout(rootView, () -> applyVerticalMargins());

        // If another element is already recording, this one starts out unavailable instead of
        // idle.
        if (getSession().isLocked(LOCK_AUDIO_RECORDING)) {
            showUnavailable();
        } else {
            resetToIdle();
        }
    }

    @Override
    public void onClosed() {
        switch (state) {
            case STATE_RECORDING:
                // Passing true marks the element as closing, so onRecordingStopped does not switch
                // into playback.
                finishRecording(true);
                break;
            case STATE_RECORDING_PENDING:
                // The flag is read by startRecording or onRecorderStarted once the pending start
                // reaches them.
                stopRequested = true;
                break;
            case STATE_PLAYING:
            case STATE_LOADED:
            case STATE_PLAYBACK_FINISHED:
                stopPlaybackCompletely();
                break;
        }

        releaseAudioFile();
    }

    /**
     * Minutes are not padded and seconds are: 125000 ms gives 125 seconds, which becomes "2" and
     * "05" for the format string.
     */
    private void showDuration(long millis) {
        int totalSeconds = (int) (millis / 1000);
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60;

        String minutesLabel = String.valueOf(minutes);
        String secondsLabel = (seconds < 10 ? "0" : "") + seconds;
        durationText.setText(
                String.format(Locale.getDefault(), getString(R.string.audio_timestamp), minutesLabel, secondsLabel));
    }

    // Deletes the current audio asset, if any, and saves the session.
    private void releaseAudioFile() {
        // Deletes the asset from the session's asset store and saves the session; it does nothing
        // when no asset is held.
        if (audioFile == null) return;

        getSession().getAssets().delete(audioFile.getId());
        audioFile = null;
        getSession().save();
    }

    /**
     * Shows tenths with a trailing zero: 65432 ms gives 65 seconds, so minutes "01" and seconds
     * "05"; 432 ms gives 432/10=43, then /10=4, then *10=40, so "40".
     */
    private void showElapsed(long millis) {
        int totalSeconds = (int) (millis / 1000);
        int hundredths = (int) ((millis % 1000) / 10 / 10 * 10);
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60;

        String minutesText = (minutes < 10 ? "0" : "") + minutes;
        String secondsText = (seconds < 10 ? "0" : "") + seconds;
        String hundredthsText = (hundredths < 10 ? "0" : "") + hundredths;
        elapsedText.setText(String.format(Locale.getDefault(), getString(R.string.audio_timestamp_with_hundredths),
                minutesText, secondsText, hundredthsText));

        // Once the text view has a width, fix it so the layout doesn't shift as the digits change.
        if (elapsedText.getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT && elapsedText.getWidth() != 0) {
            // The width is fixed once and never reset, so it stays at the first measured width.
            elapsedText.getLayoutParams().width = elapsedText.getWidth();
        }
    }

    // Discards the current audio file and resets the element.
    private void discardAndReset() {
        releaseAudioFile();
        resetToIdle();
    }

    /**
     * Safe to call more than once: recordingActive ensures setRecording(false) runs only after
     * setRecording(true) succeeded.
     */
    private void releaseRecordingState() {
        if (recordingActive) {
            getSession().setRecording(false);
            recordingActive = false;
        }

        // Release the recording lock if this element still owns it.
        Integer lockId = getSession().getLockOwner(LOCK_AUDIO_RECORDING);
        // The null check must come first, because comparing the Integer with getElementId's int
        // unboxes it.
        if (lockId != null && lockId == getElementId()) {
            getSession().releaseLock(LOCK_AUDIO_RECORDING);
        }
    }

    /**
     * Returns null when the content panel shows anything other than a ToolContent.
     */
    private ToolContent getAudioTool() {
        AnimatedView content = getComposer().getPanels().getContentPanel().getCurrentContent();
        return content instanceof ToolContent ? (ToolContent) content : null;
    }

    private void startPlayback() {
        if (audioFile == null) return;

        // Set before the task starts, so a tap during loading reaches play's wait toast.
        state = STATE_LOAD_PENDING;

        // Hide the recorder UI and show the player.
        iconView.setVisibility(View.INVISIBLE);
        statusText.setVisibility(View.INVISIBLE);
        playingLayout.setVisibility(View.VISIBLE);
        touchArea.setContentDescription(ViewAccessibility.getStringOrEmpty(context, R.string.aria_element_audio_generic));
        ViewAccessibility.addAccessibilityActions(
                touchArea, R.string.aria_action_play_audio_clip, R.string.aria_state_audio_playing);

        // A false result means the file was missing and no new player was created; an exception
        // goes to onLoadError.
        runTask(AsyncTask.run(() -> prepareMediaPlayer())
                .onResult(success -> onPlayerPrepared(success))
                .onError(e -> onLoadError(e)));
    }

    private Boolean prepareMediaPlayer() throws IOException {
        if (!audioFile.getFile().exists()) return false;

        player = new MediaPlayer();
        player.setDataSource(audioFile.getFile().getPath());
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(playerErrorListener);
        // prepare blocks until the file is ready, which is why this runs inside the task.
        player.prepare();

        return true;
    }

    private void onPlayerPrepared(Boolean success) {
        // A missing file gives a duration of 0; checkNotNull throws if success is reported without
        // a player.
        int duration = success ? Preconditions.checkNotNull(player).getDuration() : 0;

        seekBar.setMax(duration);
        seekBar.setProgress(0);
        // The seek bar is enabled only when a player exists, so seeking an empty clip is blocked.
        seekBar.setEnabled(player != null);

        showDuration(duration);

        // LOADED is entered even for a missing file, and play then shows an error if player is
        // null.
        state = STATE_LOADED;
    }

    private void onLoadError(Throwable e) {
        Logger.error(TAG, "Unable to load audio", e);
        if (player != null) {
            player.release();
        }
        player = null;
        // With player null, a later tap reaches play, which reports the error.
        state = STATE_LOADED;
    }

    private void onPlaybackPosition(long position) {
        // The ticker only updates the elapsed time while recording.
        if (state != STATE_RECORDING) return;

        showElapsed(position);
    }

    private void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // pausePlayback also abandons focus and releases the playing lock through
            // releasePlayback.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pausePlayback();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking halves both channels; a later AUDIOFOCUS_GAIN restores full volume.
                if (player != null) player.setVolume(0.5f, 0.5f);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (player != null) player.setVolume(1f, 1f);
                break;
        }
    }

    /**
     * Only the size and duration limits are acted on; startRecording sets a size limit of
     * 104,857,600 bytes.
     */
    private void onRecorderInfo(MediaRecorder mr, int what, int extra) {
        int messageId;

        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                stopRecording();
                messageId = R.string.error_audio_recording_limit_reached;
                break;
            default:
                // Other info codes are ignored without showing a dialog.
                return;
        }

        showError(messageId);
    }

    private void onRecorderError(MediaRecorder mr, int what, int extra) {
        // Errors that arrive outside STATE_RECORDING are dropped, because finishRecording would
        // ignore them anyway.
        if (state != STATE_RECORDING) return;

        stopRecording();
    }

    private void onPlaybackCompleted(MediaPlayer mp) {
        // Assigned before releasePlayback runs, so the seek bar moves to the end.
        state = STATE_PLAYBACK_FINISHED;

        releasePlayback();
    }

    private boolean onPlaybackError(MediaPlayer mp, int what, int extra) {
        releasePlayback();
        mp.release();
        player = null;
        // Rebuilds the player from the same asset, going back through STATE_LOAD_PENDING.
        startPlayback();

        return true; // Returning true keeps the completion listener from running.
    }

    /**
     * States without a case, such as pending, finished, unavailable, loading and stop pending,
     * ignore the tap.
     */
    private void onClick(View view) {
        switch (state) {
            case STATE_RECORDING:
                stopRecording();
                break;
            case STATE_LOADED:
            case STATE_PLAYBACK_FINISHED:
                play();
                break;
            case STATE_PLAYING:
                pausePlayback();
                break;
            case STATE_DEFAULT:
                beginRecording();
                break;
        }
    }

    private boolean onLongClick(View view) {
        showOptionsMenu();
        // Returning true consumes the long press so no click follows it.
        return true;
    }

    private void onDeleteClick(View view) {
        confirmDiscard();
    }

    // Splits the composer's margin for the touch area's height between top and bottom.
    private void applyVerticalMargins() {
        int touchHeight = touchArea.getMeasuredHeight();
        int margin = getComposer().toMargin(touchHeight);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();

        // Set the top and bottom margin for the layout.
        params.topMargin = margin / 2;
        // The bottom takes the remainder so an odd margin is not lost: a margin of 7 gives top 3
        // and bottom 4.
        params.bottomMargin = margin - params.topMargin;

        rootView.setLayoutParams(params);
    }

    /**
     * Runs on the task; an IOException from prepare, or a runtime failure from start, is routed to
     * onStartError.
     */
    private Optional startRecorder() throws IOException {
        recorder.prepare();
        recorder.start();

        // The result carries no value; only completion matters to onRecorderStarted.
        return Optional.absent();
    }

    private void onRecorderStarted(Optional result) {
        // Set before the stop check because finishRecording returns early unless the state is
        // STATE_RECORDING.
        state = STATE_RECORDING;

        // A stop was requested while the recorder was starting.
        if (stopRequested) {
            finishRecording(true);
            return;
        }

        ticker.start();
        showRecordingUi();

        statusText.setText(R.string.audio_element_status_recording);
        ViewAccessibility.announceStringRes(statusText, R.string.aria_announce_audio_recording);

        // Haptic feedback confirms the recorder is actually running, not merely requested.
        Vibration.vibrateShort(context);
    }

    private void onStartError(Throwable e) {
        Logger.error(TAG, "Unable to start recorder: ", e);
        // abortRecording releases the recorder, state and lock, and then shows an error unless a
        // stop was requested.
        abortRecording();
    }

    /**
     * Wired as the discard button of confirmDiscard and closes the element.
     */
    private void onCancelDialog(MessageDialog dialog) {
        // We don't even attempt to save. Just close out the element.
        close();
    }

    /**
     * Wired as the stop button of showStopDialog; it deletes the asset and returns to idle so a
     * new clip can be recorded.
     */
    private void onDiscardConfirmed(MessageDialog dialog) {
        discardAndReset();
    }

    private void launchIntent(Intent intent) {
        getSession().startIntent(intent);
    }

    private void onOptionSelected(MessageDialog dialog, ListOption option, ListModalExtension list) {
        switch (option.getId()) {
            case OPTION_STOP:
                showStopDialog();
                break;
            case OPTION_DISCARD:
                confirmDiscard();
                break;
            case OPTION_SHARE:
                // Export needs an asset, so sharing does nothing when none is held.
                if (audioFile != null) {
                    ExportController exporter = ExportController.createWithExecutor(context,
                            getSession().getServices().getExecutor(), intent -> launchIntent(intent));
                    exporter.exportFromPicker(getSession().getHost(), audioFile);
                }
                break;
        }

        // The options dialog is dismissed after any choice, even one that opens another dialog.
        dialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        switch (state) {
            case STATE_DEFAULT:
                break;
            case STATE_RECORDING_PENDING:
                // Indicate that we'd like to stop, but defer to the next creation callback when it arrives.
                stopRequested = true;
                break;
            case STATE_RECORDING:
                stopRecording();
                // Stopping with back still keeps the clip, because stopRecording passes false and
                // onRecordingStopped then switches to playback.
                Toast.makeText(context, R.string.toast_audio_error, Toast.LENGTH_LONG).show();
                break;
            case STATE_PLAYING:
                pausePlayback();
                break;
        }
    }

    @Override
    public void onLockReleased(String name) {
        switch (name) {
            // If this element is in an unavailable state, re-enable it when the recording lock is
            // released.
            case LOCK_AUDIO_RECORDING:
                // Only an element shown as unavailable returns to idle; other states are left as
                // they are.
                if (state == STATE_UNAVAILABLE) {
                    resetToIdle();
                }
                break;
        }
    }

    private void onToolClick(View view) {
        // Tapping the blinking tool button while recording closes the tool panel.
        closeTool();
    }

    @Override
    public void onLockChanged(String name, int lockId) {
        // Ignore lock changes made by this element.
        if (lockId == getElementId()) return;

        switch (name) {
            case LOCK_AUDIO_PLAYING:
                // Another element started playing.
                if (state == STATE_PLAYING) pausePlayback();
                break;
            case LOCK_AUDIO_RECORDING:
                // An idle element turns unavailable when another element starts recording, and a
                // playing one pauses.
                if (state == STATE_DEFAULT) {
                    showUnavailable();
                } else if (state == STATE_PLAYING) {
                    pausePlayback();
                }
                break;
        }
    }

    /**
     * false shows a permission warning banner; true retries the action that needed it, recording
     * from idle or playing a loaded clip.
     */
    @Override
    public void onFocusChanged(boolean focused) {
        if (!focused) {
            showBanner(PopoverBannerConfig.builder()
                    .setStyle(PopoverBanner.Style.WARNING)
                    .setIconRes(Icon.banner(Icon.WARNING_OUTLINE))
                    .setTitle(getString(R.string.audio_permission_error_message))
                    .build());
            return;
        }

        switch (state) {
            case STATE_DEFAULT:
                beginRecording();
                break;
            case STATE_LOADED:
                play(); // Start playing once we've gotten the permission.
                break;
        }
    }

    @Override
    public void onFocusRequested() {
        // Moves focus to the touch area, which carries the accessibility labels.
        touchArea.requestFocus();
    }

    private void onPositionTick(Timed<Long> tick) {
        // The player may already have been released.
        if (player != null) {
            long position = player.getCurrentPosition();
            // The cast to int matches seekBar.setMax, which also received the int duration.
            seekBar.setProgress((int) position);
            seekBar.invalidate();

            showElapsed(position);
        }
    }

    /**
     * Runs on the task; the caller has already set STATE_STOP_PENDING and released focus and the
     * lock.
     */
    private Optional stopPlayback() {
        player.stop();
        player.release();
        player = null;
        return Optional.absent();
    }

    private Optional stopRecorder() {
        if (recorder != null) {
            try {
                // The finally block releases the recorder even when stop throws, and the exception
                // then reaches onRecordingFailed.
                recorder.stop();
            } finally {
                releaseRecorder();
            }
        }

        return Optional.absent();
    }

    /**
     * alive is the flag finishRecording received: false for a normal stop, true when the element
     * is closing.
     */
    private void onRecordingStopped(boolean alive, Optional result) {
        releaseRecordingState();

        ViewAccessibility.announceStringRes(statusText, R.string.aria_announce_stop_recording_audio);

        // Unless the element is closing, enter playback mode.
        if (!alive) {
            getSession().save(); // We're committed to keeping this recording.
            Vibration.vibrateShort(context);

            startPlayback();
        } else if (stopRequested) {
            // Otherwise, reset.
            releaseAudioFile();
            // Reached only when the element is closing and a stop had been requested, so the clip
            // is deleted.
            resetToIdle();
        }
    }

    /**
     * The asset is always deleted here; the error dialog and reset follow only for a normal stop.
     */
    private void onRecordingFailed(boolean alive, Throwable e) {
        Logger.error(TAG, "", e);

        releaseRecordingState();
        releaseAudioFile();

        if (!alive) {
            showError(R.string.error_recording_failed);
            resetToIdle();
        } else if (stopRequested) {
            resetToIdle();
        }
    }

    private void pausePlayback() {
        // A no-op unless playing, so focus and seek-bar callbacks can call it freely.
        if (state != STATE_PLAYING || player == null) return;

        player.pause();
        releasePlayback();

        state = STATE_LOADED;
    }

    private void play() {
        // Any state other than loaded or finished is ignored, and only the loading state gets a
        // toast.
        if (state != STATE_LOADED && state != STATE_PLAYBACK_FINISHED) {
            if (state == STATE_LOAD_PENDING) {
                // We're still loading the file, tell the user to wait.
                Toast.makeText(context, R.string.audio_element_toast_load_not_complete, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (audioFile == null || player == null) {
            showError(R.string.error_something_went_wrong);
            return;
        }

        // Playback starts only when focus is granted; otherwise a toast is shown and the state
        // stays as it was.
        int request = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        if (request != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Toast.makeText(context, R.string.toast_audio_focus_error, Toast.LENGTH_LONG).show();
            return;
        }

        player.start();
        startProgressUpdates();

        ImageView image = playIcon;
        image.setImageResource(R.drawable.ic_pause);

        // Taking the lock makes every other element pause through onLockChanged.
        getSession().setLock(LOCK_AUDIO_PLAYING, getElementId());
        state = STATE_PLAYING;
    }

    private void startRecording() {
        // This likely implies that a recording was requested but later cancelled.
        if (stopRequested) {
            releaseAudioFile();
            releaseRecordingState();
            resetToIdle();
            return;
        }

        if (audioFile == null) return;

        try {
            // MediaRecorder requires this order: source, then format, then encoder, then output
            // file, before prepare.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // 100 * 1024 * 1024 = 104,857,600 bytes; reaching it triggers onRecorderInfo.
            recorder.setMaxFileSize(100 * 1024 * 1024); // 100MB

            recorder.setOnInfoListener(infoListener);
            recorder.setOnErrorListener(recorderErrorListener);
            recorder.setOutputFile(audioFile.getFile().getPath());
        } catch (RuntimeException e) {
            Logger.error(TAG, "Unable to initialize recorder: ", e);
            // A configuration failure releases everything and returns to idle with an error.
            abortRecording();
            return;
        }

        // prepare and start run in the task; onRecorderStarted then checks whether a stop arrived
        // meanwhile.
        runTask(AsyncTask.run(() -> startRecorder())
                .onResult(result -> onRecorderStarted(result))
                .onError(e -> onStartError(e)));
    }

    // This could safely occur multiple times in a row.
    private void resetToIdle() {
        // Safe to call repeatedly; it restores the idle view and always ends in STATE_DEFAULT.
        showElapsed(0);

        // Return from "unavailable"
        AnimatorHelper.fade(elapsedText, 1).build().start();
        iconView.setImageDrawable(
                ColorIconUtils.tint(context.getResources(), R.drawable.ic_mic_black_24dp, UiColor.RED));
        iconView.setAlpha(0.3f);
        statusText.setText(R.string.audio_element_status_default);

        iconView.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);
        playingLayout.setVisibility(View.INVISIBLE);
        // Idle has no clip, so the seek bar is disabled and cleared.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        seekBar.invalidate();

        state = STATE_DEFAULT;
    }

    /**
     * When a stop was requested the asset is deleted quietly; otherwise it is kept and an error is
     * shown.
     */
    private void abortRecording() {
        releaseRecorder();
        releaseRecordingState();

        if (stopRequested) releaseAudioFile();

        resetToIdle();

        if (!stopRequested) showError(R.string.error_recording_failed);
    }

    private void releaseRecorder() {
        // The recorder is nulled in finally, even if release throws, so later null checks stay
        // accurate.
        if (recorder == null) return;
        try {
            recorder.release();
        } catch (RuntimeException e) {
            Logger.error(TAG, "Unable to release recorder: ", e);
        } finally {
            recorder = null;
        }
    }

    private void confirmDiscard() {
        // Just close the element (nothing to save).
        if (state == STATE_DEFAULT || state == STATE_UNAVAILABLE) {
            close();
            return;
        }

        MessageDialog dialog = createDialog();
        dialog.setTitle(R.string.dialog_audio_discard_title);

        // Uses a different message while a recording is in progress.
        if (state == STATE_RECORDING) {
            dialog.setMessage(getString(R.string.dialog_audio_discard_while_recording));
        } else {
            dialog.setMessage(getString(R.string.dialog_audio_discard_message));
        }

        // The discard button closes the element; cancel only dismisses the dialog.
        dialog.setPositiveButton(R.string.action_discard, dialog1 -> onCancelDialog(dialog1));
        dialog.setNegativeButton(R.string.action_cancel, null);

        dialog.show();
    }

    private void showStopDialog() {
        // Playback is stopped before the dialog opens, whichever button is chosen.
        stopPlaybackCompletely();

        MessageDialog dialog = createDialog();
        dialog.setTitle(R.string.dialog_audio_stop_title);
        dialog.setMessage(getString(R.string.dialog_audio_stop_message));

        dialog.setPositiveButton(R.string.action_stop, dialog1 -> onDiscardConfirmed(dialog1));
        dialog.setNegativeButton(R.string.action_cancel, null);

        dialog.show();
    }

    private void startProgressUpdates() {
        if (progressSubscription != null) return;

        // Created with a 100 millisecond interval; each tick reaches onPositionTick.
        progressSubscription = Observable.interval(100L, TimeUnit.MILLISECONDS)
                .timeInterval()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPositionTick);
    }

    /**
     * Shared by pause, completion, error and stop: it abandons focus, stops progress updates,
     * restores the play icon and drops the playing lock.
     */
    private void releasePlayback() {
        audioManager.abandonAudioFocus(focusListener);
        disposeProgressSubscription();

        playIcon.setImageResource(R.drawable.ic_play_arrow);

        // The seek bar jumps to the end only if the state is already STATE_PLAYBACK_FINISHED when
        // this runs.
        if (state == STATE_PLAYBACK_FINISHED) {
            seekBar.setProgress(seekBar.getMax());
        }

        // Released without checking the owner, unlike the recording lock.
        getSession().releaseLock(LOCK_AUDIO_PLAYING);
    }

    private void seekTo(int position) {
        if (player == null) return;
        player.seekTo(position);
    }

    private void showOptionsMenu() {
        // Recording states (1 to 5) get only Discard; loading and playback states also get Stop
        // and Export.
        ImmutableList<ListOption> options = (state < STATE_LOAD_PENDING)
                ? ImmutableList.of(ListOption.builder()
                        .setId(OPTION_DISCARD)
                        .setIcon(Icon.menu(Icon.TRASH_OUTLINE))
                        .setLabel(getString(R.string.option_discard))
                        .build())
                : ImmutableList.of(
                        ListOption.builder()
                                .setId(OPTION_STOP)
                                .setIcon(Icon.menu(Icon.CLOSE))
                                .setLabel(getString(R.string.option_stop))
                                .build(),
                        ListOption.builder()
                                .setId(OPTION_DISCARD)
                                .setIcon(Icon.menu(Icon.TRASH_OUTLINE))
                                .setLabel(getString(R.string.option_discard))
                                .build(),
                        ListOption.builder()
                                .setId(OPTION_SHARE)
                                .setIcon(Icon.menu(Icon.EXPORT))
                                .setLabel(getString(R.string.option_export))
                                .build());

        MessageDialog dialog = createDialog();
        dialog.setTitle(R.string.dialog_audio_options_title);
        dialog.addContent(
                ListModalExtension.create(options, (option, list) -> onOptionSelected(dialog, option, list)));
        dialog.show();
    }

    // Utility method that will "safely" show an error dialog and may fall back to a toast in the
    // unlikely case that the window is in a bad state.
    private void showError(int messageRes) {
        try {
            MessageDialog dialog = createDialog();
            dialog.setTitle(R.string.dialog_audio_error_title);
            dialog.setMessage(getString(messageRes));
            dialog.setPositiveButton(R.string.action_ok, null);
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            // A BadTokenException means the window cannot host a dialog, so the message falls back
            // to a toast.
            Toast.makeText(context, context.getString(R.string.error_audio_recording, getString(messageRes)), Toast.LENGTH_LONG).show();
        }
    }

    private void showRecordingUi() {
        // Blink the record icon.
        ObjectAnimator blinkingToolAnimator = startBlink(iconView);
        // Stored in the icon's tag so hideRecordingUi can cancel it.
        iconView.setTag(R.id.id_tag_view_saved_animator, blinkingToolAnimator);

        // Dim the audio tool button, make it close the tool and let it blink while recording.
        ToolContent tool = getAudioTool();
        if (tool != null) {
            View toolView = tool.getToolView(Tool.AUDIO.name());
            if (toolView instanceof UiBorderlessIconButton) {
                UiBorderlessIconButton audioButton = (UiBorderlessIconButton) toolView;
                audioButton.setAlpha(0.3f);
                audioButton.setImageTintList(
                        ColorStateList.valueOf(UiColor.get(context.getResources(), R.color.red_500)));
                // While recording, a tap on the tool button closes the tool instead of doing its
                // usual action.
                audioButton.setOnClickListener(view -> onToolClick(view));

                blinkAnimator = startBlink(audioButton);
            }
        }
    }

    private void beginRecording() {
        // Bail out if we're not in the default state OR the recording lock is already held.
        if (state != STATE_DEFAULT || getSession().isLocked(LOCK_AUDIO_RECORDING)) {
            showUnavailable();
            return;
        }

        if (PermissionRequester.needsPermissions(context, PERMISSIONS)) {
            // The state stays DEFAULT, so a later call can retry once permission is granted.
            getComposer().requestPermissions(this, PERMISSIONS);
            return;
        }

        // Take the recording lock before starting the recorder asynchronously.
        getSession().setLock(LOCK_AUDIO_RECORDING, getElementId());

        // From here on, a back press or close sets stopRequested instead of stopping directly.
        state = STATE_RECORDING_PENDING;
        statusText.setText(R.string.audio_element_status_recording_pending);
        // Clears any stop request left from an earlier attempt.
        stopRequested = false;

        if (!getSession().setRecording(true)) {
            // recordingActive is still false here, so abortRecording releases the lock without
            // calling setRecording(false).
            abortRecording();
            return;
        }

        recordingActive = true;

        if (audioFile == null) {
            // Creates an mp4 audio asset; recording starts in the success callback, and a failure
            // aborts.
            getSession().getAssets().create(AssetType.AUDIO, "mp4", new ResultCallback() {
                @Override
                public void onSuccess(Object asset) {
                    onAssetCreated((Asset) asset);
                }

                public void onAssetCreated(Asset asset) {
                    audioFile = asset;
                    startRecording();
                }

                @Override
                public void onError(int status) {
                    abortRecording();
                }
            });
        } else {
            startRecording();
        }
    }

    private void stopRecording() {
        // false keeps the clip and switches to playback once the recorder stops.
        finishRecording(false);
    }

    private static ObjectAnimator startBlink(View view) {
        // Alpha goes from 0.3 to 1 in 500 ms, then reverses forever after a 250 ms delay, giving a
        // one-second blink cycle.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0.3f, 1.0f);
        animator.setDuration(500);
        animator.setStartDelay(250);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.start();

        return animator;
    }

    private void finishRecording(boolean forever) {
        // Ignored unless recording with a live recorder, so repeated stop requests do nothing.
        if (state != STATE_RECORDING || recorder == null) return;

        state = STATE_RECORDING_FINISHED;
        // Stopping the ticker first freezes the elapsed display at the stop time.
        ticker.stop();

        hideRecordingUi();
        statusText.setText(R.string.audio_element_status_playback_pending);

        runTask(AsyncTask.run(() -> stopRecorder())
                .onResult(result -> onRecordingStopped(forever, result))
                .onError(e -> onRecordingFailed(forever, e)));
    }

    private void stopPlaybackCompletely() {
        // Without a player there is nothing to stop and the state is left unchanged.
        if (player == null) return;

        // Switch UI states before releasing the player in the background.
        releasePlayback();
        state = STATE_STOP_PENDING;

        // No result callback is set; the state stays STOP_PENDING until another path changes it.
        runTask(AsyncTask.run(() -> stopPlayback()).onError(e -> Logger.error(TAG, "", e)));
    }

    private void hideRecordingUi() {
        // The tag holds the animator saved by showRecordingUi.
        if (iconView.getTag(R.id.id_tag_view_saved_animator) != null) {
            ((Animator) iconView.getTag(R.id.id_tag_view_saved_animator)).cancel();
        }

        iconView.setVisibility(View.GONE);

        if (blinkAnimator != null) blinkAnimator.cancel();

        ToolContent tool = getAudioTool();
        // Hides the audio tool, which also drops the blinking tool button.
        if (tool != null) tool.hideTool(Tool.AUDIO.name());
    }
}
