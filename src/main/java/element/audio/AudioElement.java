/*
 * Records microphone audio into an asset file and then plays it back inside a note composer,
 * driven by one integer state field that moves through recorder states (ready, starting, started,
 * stopping, busy) and player states (loading, ready, playing, complete, erasing). Slow
 * MediaRecorder and MediaPlayer calls are queued through queueCommand as AsyncTask commands, and
 * their success and error callbacks advance the state. Claims on the core under the recording and
 * playing keys coordinate elements: while one element holds a claim, events at other positions
 * pause their playback or show the busy view. The views that most methods touch are assigned only
 * in attachTo, so it has to run before them; bindContent then loads an existing recording into the
 * player.
 */
package element.audio;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import asset.Asset;

import com.selrovia.writenow.R;
import com.selrovia.writenow.composer.model.Tool;
import com.selrovia.writenow.data.model.AssetType;
import com.selrovia.writenow.ui.banner.popover.PopoverBanner;
import com.selrovia.writenow.ui.banner.popover.PopoverBannerConfig;
import com.selrovia.writenow.ui.button.UiBorderlessIconButton;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.selrovia.writenow.ui.modal.extension.ListOptionsSection;
import com.selrovia.writenow.ui.text.UiTextView;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import app.content.AudioContent;
import app.content.NoteContent;

import app.dialog.ModalDialog;

import io.reactivex.rxjava3.disposables.Disposable;

import app.graphics.ColorIconUtils;

import app.element.BaseElement;

import app.export.ExportController;

import feedback.Feedback;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.permissions.PermissionUtils;

import app.ui.popover.PopoverView;

import tasks.AsyncTask;
import tasks.ResultCallback;

import app.telemetry.CrashLog;

import app.ui.util2.PeriodicTicker;

import io.reactivex.rxjava3.schedulers.Timed;

import app.toolbar.ToolbarView;

import app.ui.util.LayoutUtils;
import app.ui.util.ViewAccessibility;
import app.ui.util.ViewAnimator;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class AudioElement extends BaseElement {

    private static final String TAG = "AudioElement";

    /**
     * The values are ordered so that every player state is 6 or higher, which showContextMenu
     * relies on with its state >= STATE_LOADING test.
     */
    private static final int STATE_READY = 1;
    private static final int STATE_REC_STARTING = 2;
    private static final int STATE_REC_STARTED = 3;
    private static final int STATE_REC_STOPPING = 4;
    private static final int STATE_REC_ERROR = 5;
    private static final int STATE_LOADING = 6;
    private static final int STATE_PLAYER_READY = 7;
    private static final int STATE_PLAYING = 8;
    private static final int STATE_PLAYER_COMPLETE = 9;
    private static final int STATE_PLAYER_ERASING = 10;

    /**
     * Each key is used both as a core claim name and as a message or event key, so one string ties
     * claiming and notifying together.
     */
    private static final String EVENT_AUDIO_RECORDING = "audio_recording";
    private static final String EVENT_AUDIO_PLAYING = "audio_playing";

    /**
     * On API 33 and up only RECORD_AUDIO is requested; older releases also need
     * WRITE_EXTERNAL_STORAGE.
     */
    private static final String[] REQUIRED_PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ? new String[] { Manifest.permission.RECORD_AUDIO }
        : new String[] {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

    private AudioManager audioManager;
    private RelativeLayout playerContainer;
    private RelativeLayout contentContainer;
    private UiTextView playerTimeView;
    private UiTextView recorderInfoView;
    private ImageView recorderIndicator;
    private UiTextView recorderTimeView;
    private ImageView playPauseButton;
    private SeekBar seekBar;
    private ObjectAnimator buttonAnimator;
    private View rootView;
    /**
     * Holds one of the STATE_ constants; it starts at 0, which matches none of them, until
     * attachTo sets ready or busy.
     */
    private int state;
    /**
     * The file that is recorded into and played from; null means nothing is recorded yet, and
     * commitContent then returns null.
     */
    private Asset audioAsset;
    private MediaRecorder recorder;
    private MediaPlayer player;
    /**
     * Fires every 100 ms while recording; onTick passes its value to showRecorderTime, which reads
     * it as milliseconds.
     */
    private final PeriodicTicker tickTimer = new PeriodicTicker(100L);
    /**
     * Non-null only while the playback progress timer runs; start and stop test it for null, so a
     * second start does not add a second subscription.
     */
    private Disposable progressSubscription;

    public static AudioElement create(Context context) {
        return new AudioElement(context);
    }

    private AudioElement(Context context) {
        super(context);
        tickTimer.setTickListener(this::onTick);
    }

    @Override
    public void onDetach() {
        // Leaving the screen stops an active recording through the non-canceled path and pauses
        // playback; other states need nothing here.
        switch (state) {
            case STATE_REC_STARTED:
                stopRecording();
                Toast.makeText(context, R.string.element_audio_recorder_canceled,
                    Toast.LENGTH_LONG).show();
                break;
            case STATE_PLAYING:
                pausePlayback();
                break;
        }
    }

    @Override
    public void onMessage(String message) {
        // A recording message returns a busy element to ready, so it can record again.
        switch (message) {
            case EVENT_AUDIO_RECORDING:
                if (state == STATE_REC_ERROR) {
                    resetToReady();
                }
                break;
        }
    }

    @Override
    public void onEvent(String key, int position) {
        // Events raised at this element's own position are ignored, so an element never pauses
        // itself.
        if (position == getPosition()) return;
        switch (key) {
            case EVENT_AUDIO_PLAYING:
                if (state == STATE_PLAYING) {
                    pausePlayback();
                }
                break;
            case EVENT_AUDIO_RECORDING:
                // An idle element turns busy while another one records, and a playing element
                // pauses.
                if (state == STATE_READY) {
                    showRecorderBusy();
                } else if (state == STATE_PLAYING) {
                    pausePlayback();
                }
                break;
        }
    }

    @Override
    public void onFocusChanged(boolean inFocus) {
        // With focus, a ready element starts recording and a loaded player starts playing; losing
        // focus shows a warning popover.
        if (inFocus) {
            if (state == STATE_READY) {
                beginRecording();
            } else if (state == STATE_PLAYER_READY) {
                startPlayback();
            }
        } else {
            showPopover(PopoverBannerConfig.builder()
                .setStyle(PopoverBanner.Style.WARNING)
                .setIconRes(Icon.banner(Icon.WARNING_OUTLINE))
                .setTitle(getString(R.string.composer_permissions_not_granted))
                .build());
        }
    }

    @Override
    public void onInflate() {
        contentContainer.requestFocus();
    }

    @Override
    protected void bindContent(NoteContent noteContent) {
        // The cast assumes the content is AudioContent and throws ClassCastException for any other
        // type.
        audioAsset = ((AudioContent) noteContent).getAsset();
        loadPlayer();
    }

    @Override
    protected NoteContent commitContent() {
        return audioAsset != null ? AudioContent.fromAsset(audioAsset) : null;
    }

    @Override
    public View createView() {
        return rootView;
    }

    @Override
    protected void attachTo(ViewGroup container) {
        // Inflates the layout and looks up every view the other methods use; attachTo must run
        // before them.
        rootView = LayoutInflater.from(context)
            .inflate(R.layout.element_audio, container, false);

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        recorderIndicator = rootView.findViewById(R.id.element_audio_recorder_indicator);
        recorderInfoView = rootView.findViewById(R.id.element_audio_recorder_info);
        playPauseButton = rootView.findViewById(R.id.element_audio_player_play_pause);
        playerContainer = rootView.findViewById(R.id.element_audio_player_container);
        playerTimeView = rootView.findViewById(R.id.element_audio_player_time);
        recorderTimeView = rootView.findViewById(R.id.element_audio_time);
        // Disable focus for time widget
        recorderTimeView.setFocusable(false);
        recorderTimeView.setFocusableInTouchMode(false);

        contentContainer = rootView.findViewById(R.id.element_audio_content_container);
        contentContainer.setOnClickListener(this::onContentClick);
        contentContainer.setOnLongClickListener(this::onContentLongClick);

        UiBorderlessIconButton deleteRecButton = rootView.findViewById(R.id.element_audio_recorder_delete);
        deleteRecButton.setOnClickListener(this::onDeleteClick);

        seekBar = rootView.findViewById(R.id.element_audio_player_seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Remembered at touch start because pausePlayback changes the state to PLAYER_READY,
            // and release resumes only if playback was running before the drag.
            private int previousState;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags update the time text here; programmatic progress from
                // updatePlaybackProgress already sets it.
                if (fromUser) {
                    showRecorderTime(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                previousState = state;
                pausePlayback();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekPlayer(seekBar.getProgress());
                if (previousState == STATE_PLAYING) {
                    startPlayback();
                }
            }
        });

        // centerControls needs the container's measured height, so it waits until layout has run.
        LayoutUtils.runAfterLayout(rootView, this::centerControls);

        // When another element already holds the recording claim, this one starts busy instead of
        // ready.
        if (getCore().isClaimed(EVENT_AUDIO_RECORDING)) {
            showRecorderBusy();
        } else {
            resetToReady();
        }
    }

    @Override
    public void onAttached() {
        // Tears down whatever is active and then discards the asset.
        switch (state) {
            case STATE_REC_STARTING:
                Integer position = getCore().getClaimant(EVENT_AUDIO_RECORDING);
                // The claim is released only when this element is the claimant; null is checked
                // before unboxing.
                if (position != null && position == getPosition()) {
                    getCore().release(EVENT_AUDIO_RECORDING);
                }
                break;
            case STATE_REC_STARTED:
                stopRecordingWith(true);
                break;
            case STATE_PLAYING:
            case STATE_PLAYER_READY:
            case STATE_PLAYER_COMPLETE:
                erasePlayer();
                break;
        }
        discardAsset();
    }

    private void resetToReady() {
        // Puts the recorder view back to its idle look with a disabled seek bar at zero; the state
        // is set last.
        showRecorderTime(0);
        ViewAnimator.fadeTo(recorderTimeView, 1f).showOnStart().start();
        recorderInfoView.setText(R.string.element_audio_recorder_ready);
        recorderIndicator.setAlpha(0.3f);
        recorderIndicator.setImageDrawable(ColorIconUtils.tint(context.getResources(),
            2131230845, UiColor.RED));
        recorderIndicator.setVisibility(View.VISIBLE);
        recorderInfoView.setVisibility(View.VISIBLE);
        playerContainer.setVisibility(View.INVISIBLE);
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        seekBar.invalidate();
        state = STATE_READY;
    }

    private void showRecorderBusy() {
        showRecorderTime(0);
        // Dims the time text to half opacity; STATE_REC_ERROR is the state that onMessage and
        // confirmDelete treat as busy.
        ViewAnimator.fadeTo(recorderTimeView, 0.5f).showOnStart().start();
        recorderInfoView.setText(R.string.element_audio_recorder_busy);
        recorderIndicator.setAlpha(0.3f);
        recorderIndicator.setImageDrawable(ColorIconUtils.tint(context.getResources(),
            2131230844, UiColor.RED));
        state = STATE_REC_ERROR;
    }

    /**
     * Runs as a queued command. Returns false when the file is missing and leaves player null;
     * prepare() blocks until the file is ready.
     */
    private Boolean preparePlayer() throws IOException {
        if (!audioAsset.getFile().exists()) {
            return false;
        }
        player = new MediaPlayer();
        player.setDataSource(audioAsset.getFile().getPath());
        player.setOnCompletionListener(mOnCompletionListener);
        player.setOnErrorListener(mOnErrorListener);
        player.prepare();
        return true;
    }

    private void loadPlayer() {
        // Does nothing when there is no recording.
        if (audioAsset == null) return;

        // LOADING is set before the async prepare, so startPlayback shows a loading toast instead
        // of playing an unprepared player.
        state = STATE_LOADING;
        recorderIndicator.setVisibility(View.INVISIBLE);
        recorderInfoView.setVisibility(View.INVISIBLE);
        playerContainer.setVisibility(View.VISIBLE);

        contentContainer.setContentDescription(
            ViewAccessibility.getStringOrEmpty(context, R.string.label_audio_element));
        ViewAccessibility.addAccessibilityActions(contentContainer, R.string.label_play_pause,
            R.string.label_for_options);

        // onPlayerPrepared receives the Boolean from preparePlayer, and any thrown IOException
        // goes to onPlayerLoadFailed.
        queueCommand(AsyncTask
            .create(this::preparePlayer)
            .onSuccess(this::onPlayerPrepared)
            .onError(this::onPlayerLoadFailed));
    }

    private void erasePlayer() {
        // The UI is torn down on this thread at once, while stop and release run as a queued
        // command; ERASING keeps startPlayback from accepting taps.
        if (player == null) return;
        stopPlaybackState();
        state = STATE_PLAYER_ERASING;
        queueCommand(AsyncTask.create(this::stopPlayer).onError(AudioElement::logError));
    }

    private void onPlayerPrepared(boolean successful) {
        // A missing file gives duration 0 and a disabled seek bar, because player stayed null. The
        // state still becomes PLAYER_READY, so a later tap reaches startPlayback's file error.
        int duration = successful ? Preconditions.checkNotNull(player).getDuration() : 0;
        seekBar.setMax(duration);
        seekBar.setProgress(0);
        seekBar.setEnabled(player != null);
        showPlayerTime(duration);
        state = STATE_PLAYER_READY;
    }

    private void onPlayerLoadFailed(Throwable throwable) {
        // Like a missing file, a load failure ends in PLAYER_READY with a null player, so
        // startPlayback shows the file error.
        CrashLog.logWithThrowable(TAG, "Unable to load audio", throwable);
        if (player != null) {
            player.release();
        }
        player = null;
        state = STATE_PLAYER_READY;
    }

    private static void logError(Throwable throwable) {
        CrashLog.logWithThrowable(TAG, "", throwable);
    }

    private void onTick(long tick) {
        // Ticks outside an active recording are ignored.
        if (state != STATE_REC_STARTED) return;
        showRecorderTime(tick);
    }

    private void onAudioFocusChanged(int focusChange) {
        switch (focusChange) {
            // Both permanent and transient loss pause playback; a duckable loss halves the volume,
            // and a regained focus restores it to full.
            case AudioManager.AUDIOFOCUS_LOSS:
                pausePlayback();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pausePlayback();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player != null) {
                    player.setVolume(0.5f, 0.5f);
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (player != null) {
                    player.setVolume(1.0f, 1.0f);
                }
            default:
                break;
        }
    }

    /**
     * Reaching a limit ends the recording through the non-canceled path, which keeps the file and
     * loads it, and then an error dialog explains the limit.
     */
    private final MediaRecorder.OnInfoListener mRecorderInfoListener = (mr, what, extra) -> {
        // Maximum recording length (MAX_DURATION_REACHED) or
        // file size limit (MAX_FILESIZE_REACHED)
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
            what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            stopRecording();
            showError(R.string.element_audio_player_limit_error);
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener =
        this::onAudioFocusChanged;

    private final MediaRecorder.OnErrorListener mRecorderErrorListener = (mr, what, extra) -> {
        // Recorder errors are acted on only during an active recording; in other states the
        // recorder is not running.
        if (state == STATE_REC_STARTED) {
            stopRecording();
        }
    };

    /**
     * Completion is set before stopPlaybackState, so the seek bar moves to the end.
     */
    private final MediaPlayer.OnCompletionListener mOnCompletionListener = mp -> {
        state = STATE_PLAYER_COMPLETE;
        stopPlaybackState();
    };

    /**
     * On a player error the player is released and rebuilt from the file; returning true keeps
     * the completion listener from running.
     */
    private final MediaPlayer.OnErrorListener mOnErrorListener = (mp, what, extra) -> {
        stopPlaybackState();
        mp.release();
        player = null;
        // loadPlayer sets LOADING and prepares a fresh player from the same asset file.
        loadPlayer();
        return true;
    };

    private void onContentClick(View view) {
        // A tap starts or stops recording, or plays or pauses playback; transitional states such
        // as starting, stopping, loading, erasing and busy ignore the tap.
        switch (state) {
            case STATE_READY:
                beginRecording();
                break;
            case STATE_REC_STARTED:
                stopRecording();
                break;
            case STATE_PLAYER_READY:
            case STATE_PLAYER_COMPLETE:
                startPlayback();
                break;
            case STATE_PLAYING:
                pausePlayback();
                break;
        }
    }

    private boolean onContentLongClick(View view) {
        showContextMenu();
        // Returning true consumes the long press, so the click listener does not fire as well.
        return true;
    }

    private void onDeleteClick(View view) {
        confirmDelete();
    }

    private void centerControls() {
        int audioElementHeight = contentContainer.getMeasuredHeight();
        // paddingToLineGrid returns the total padding; the top margin gets half, rounded down, and
        // the bottom gets the rest. For a spec of 7 that is 3 on top and 4 below.
        int spec = getComposer().paddingToLineGrid(audioElementHeight);
        ViewGroup.MarginLayoutParams params =
            (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
        params.topMargin = spec / 2;
        params.bottomMargin = spec - params.topMargin;
        rootView.setLayoutParams(params);
    }

    /**
     * Runs as a queued command; the absent Optional is an empty result.
     */
    private Optional startRecorder() throws IOException {
        recorder.prepare();
        recorder.start();
        return Optional.absent();
    }

    private void onRecordingStarted(Optional outcome) {
        // The state becomes STARTED only after the recorder has started, so taps during startup
        // are ignored.
        tickTimer.start();
        attachToolAnimation();
        recorderInfoView.setText(R.string.element_audio_recorder_recording);
        ViewAccessibility.announceStringRes(recorderInfoView,
            R.string.label_recording_started);
        Feedback.perform(context);
        state = STATE_REC_STARTED;
    }

    private void onRecordingStartFailed(Throwable error) {
        // The failed recorder is released and dropped, so beginRecording builds a new one next
        // time. The recording claim is released so other elements can record.
        CrashLog.logWithThrowable(TAG, "Unable to start recorder: ", error);
        if (recorder != null) {
            recorder.release();
        }
        recorder = null;
        resetToReady();
        showError(R.string.element_audio_recorder_error);
        getCore().release(EVENT_AUDIO_RECORDING);
    }

    private void prepareRecording() {
        // The output path comes from the asset file; without an asset nothing is queued.
        if (audioAsset != null) {
            recorder.setOutputFile(audioAsset.getFile().getPath());
            queueCommand(AsyncTask.create(this::startRecorder)
                .onSuccess(this::onRecordingStarted)
                .onError(this::onRecordingStartFailed));
        }
    }

    /**
     * The finally block releases the recorder even when stop() throws, which MediaRecorder does
     * when no valid audio was captured; the exception then reaches onRecordingStopFailed.
     */
    private Optional stopRecorder() {
        if (recorder != null) {
            try {
                recorder.stop();
            } finally {
                recorder.release();
                recorder = null;
            }
        }
        return Optional.absent();
    }

    private void onRecordingStopped(boolean canceled, Optional outcome) {
        ViewAccessibility.announceStringRes(recorderInfoView, R.string.label_recording_stopped);
        // A canceled stop keeps the UI as it is. A normal stop reports the content change and
        // loads the new file into the player.
        if (!canceled) {
            getCore().notifyContentChanged();
            Feedback.perform(context);
            loadPlayer();
        }
    }

    private void onRecordingStopFailed(boolean canceled, Throwable error) {
        // A failed stop leaves no usable file, so the asset is removed; only a non-canceled stop
        // shows an error and returns to ready.
        CrashLog.logWithThrowable(TAG, "", error);
        discardAsset();
        if (!canceled) {
            showError(R.string.element_audio_recorder_error);
            resetToReady();
        }
    }

    /**
     * Runs as a queued command; erasePlayer checks that player is non-null before queueing it.
     */
    private Optional stopPlayer() {
        player.stop();
        player.release();
        player = null;
        return Optional.absent();
    }

    private void pausePlayback() {
        // Does nothing unless playback is running; going back to PLAYER_READY lets the next tap
        // resume from the paused position.
        if (state != STATE_PLAYING || player == null) return;
        player.pause();
        stopPlaybackState();
        state = STATE_PLAYER_READY;
    }

    private void updatePlaybackProgress(Timed<Long> tick) {
        if (player == null) return;
        // The position is in milliseconds, the same unit as the seek bar maximum set from
        // getDuration, and it also drives the time text.
        int pos = player.getCurrentPosition();
        seekBar.setProgress(pos);
        seekBar.invalidate();
        showRecorderTime(pos);
    }

    private void stopPlaybackState() {
        // Shared by pause, completion, error and erase: gives up audio focus, stops the progress
        // timer, resets the button icon and releases the playing claim.
        audioManager.abandonAudioFocus(focusListener);
        stopProgressTimer();
        playPauseButton.setImageResource(2131230843);
        // Only completion fills the bar; the completion listener sets COMPLETE before calling this
        // method.
        if (state == STATE_PLAYER_COMPLETE) {
            seekBar.setProgress(seekBar.getMax());
        }
        getCore().release(EVENT_AUDIO_PLAYING);
    }

    private void startPlayback() {
        // Playback starts only from READY or COMPLETE; LOADING gets a toast, and every other state
        // returns silently.
        if (state != STATE_PLAYER_READY && state != STATE_PLAYER_COMPLETE) {
            if (state == STATE_LOADING) {
                Toast.makeText(context, R.string.element_audio_player_loading,
                    Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (audioAsset == null || player == null) {
            showError(R.string.element_audio_player_file_error);
            return;
        }
        // The player starts only when focus is granted; the same listener later handles focus loss
        // and regain in onAudioFocusChanged.
        int focusRequest = audioManager.requestAudioFocus(focusListener,
            AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (focusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            player.start();
            startProgressTimer();
            playPauseButton.setImageResource(2131230842);
            // Claiming the playing key makes every other element's onEvent pause its own playback.
            getCore().claim(EVENT_AUDIO_PLAYING, getPosition());
            state = STATE_PLAYING;
        } else {
            // Tell the user that audio focus was not granted.
            Toast.makeText(context, R.string.element_audio_player_no_audio_focus,
                Toast.LENGTH_LONG).show();
        }
    }

    private void seekPlayer(int pos) {
        if (player == null) return;
        player.seekTo(pos);
    }

    private void showContextMenu() {
        final ImmutableList options;
        // Player states, 6 and up, offer erase, delete and export; recorder states offer only
        // delete. The ids match the switch in onContextMenuOption.
        if (state >= STATE_LOADING) {
            options = ImmutableList.of(
                ListOption.builder()
                    .setId(1)
                    .setIcon(Icon.menu(Icon.CLOSE))
                    .setTitle(getString(R.string.menu_erase_recording))
                    .build(),
                ListOption.builder()
                    .setId(2)
                    .setIcon(Icon.menu(Icon.TRASH_OUTLINE))
                    .setTitle(getString(R.string.menu_delete))
                    .build(),
                ListOption.builder()
                    .setId(3)
                    .setIcon(Icon.menu(Icon.EXPORT))
                    .setTitle(getString(R.string.menu_export))
                    .build()
            );
        } else {
            options = ImmutableList.of(
                ListOption.builder()
                    .setId(2)
                    .setIcon(Icon.menu(Icon.TRASH_OUTLINE))
                    .setTitle(getString(R.string.menu_delete))
                    .build()
            );
        }

        ModalDialog dialog = createDialog();
        dialog.setTitle(R.string.element_audio_context_menu_title);
        dialog.addContent(ListOptionsSection.create(options,
            (option, section) -> onContextMenuOption(dialog, option, section)));
        dialog.show();
    }

    private void showError(int messageId) {
        try {
            ModalDialog dialog = createDialog();
            dialog.setTitle(R.string.element_audio_error_title);
            dialog.setMessage(getString(messageId));
            dialog.setPositiveButton(R.string.button_ok, null);
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            Toast.makeText(context,
                context.getString(R.string.element_audio_error_toast, getString(messageId)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The player is released only once the user confirms, so choosing cancel keeps it working.
     */
    private void confirmErase() {
        ModalDialog dialog = createDialog();
        dialog.setTitle(R.string.element_audio_erase_title);
        dialog.setMessage(getString(R.string.element_audio_player_erase));
        dialog.setPositiveButton(R.string.button_erase, this::onEraseConfirmed);
        dialog.setNegativeButton(R.string.button_cancel, null);
        dialog.show();
    }

    private void confirmDelete() {
        // A ready or busy element holds no recording, so it is removed without asking.
        if (state == STATE_READY || state == STATE_REC_ERROR) {
            removeSelf();
            return;
        }

        ModalDialog dialog = createDialog();
        dialog.setTitle(R.string.element_audio_delete_title);
        // An active recording gets its own warning text; every other state uses the player text.
        if (state == STATE_REC_STARTED) {
            dialog.setMessage(getString(R.string.element_audio_recorder_delete));
        } else {
            dialog.setMessage(getString(R.string.element_audio_player_delete));
        }
        dialog.setPositiveButton(R.string.button_delete, this::onDeleteConfirmed);
        dialog.setNegativeButton(R.string.button_cancel, null);
        dialog.show();
    }

    private void onDeleteConfirmed(ModalDialog dialog) {
        removeSelf();
    }

    private void onEraseConfirmed(ModalDialog dialog) {
        // The player is erased first, then the asset is removed and the view returns to
        // recording-ready.
        erasePlayer();
        discardAssetAndReset();
    }

    private void onExportIntent(Intent intent) {
        getCore().startActivity(intent);
    }

    private void onContextMenuOption(ModalDialog dialog, ListOption option,
            ListOptionsSection section) {
        // Option ids: 1 erase, 2 delete, 3 export
        switch (option.getId()) {
            case 1:
                confirmErase();
                break;
            case 2:
                confirmDelete();
                break;
            case 3:
                if (audioAsset != null) {
                    ExportController.create(context,
                        this::onExportIntent).exportFromPicker(getCore().getDialogFactory(), audioAsset);
                }
                break;
        }
        // The dialog is dismissed after any option, including an unknown id.
        dialog.dismiss();
    }

    private void beginRecording() {
        // A non-ready state or a claim held elsewhere turns this element busy instead of
        // recording.
        if (state != STATE_READY || getCore().isClaimed(EVENT_AUDIO_RECORDING)) {
            showRecorderBusy();
            return;
        }

        // With permissions missing, the request is made and the method returns with the state
        // still READY and no claim taken, so a later tap can try again.
        if (PermissionUtils.needsPermission(context, REQUIRED_PERMISSIONS)) {
            getComposer().requestPermissions(this, REQUIRED_PERMISSIONS);
            return;
        }

        // The claim and the STARTING state are set before any async work, so other elements see
        // this one as recording right away.
        getCore().claim(EVENT_AUDIO_RECORDING, getPosition());
        state = STATE_REC_STARTING;
        recorderInfoView.setText(R.string.element_audio_recorder_starting);

        // The recorder is built and configured only once and is reused until a stop or failure
        // releases it.
        if (recorder == null) {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // The limit is 100 MiB, or 104,857,600 bytes; reaching it triggers
            // mRecorderInfoListener.
            recorder.setMaxFileSize(100 * 1024 * 1024);
            recorder.setOnInfoListener(mRecorderInfoListener);
            recorder.setOnErrorListener(mRecorderErrorListener);
        }

        // The first recording asks the session host for a new mp4 audio asset; later recordings
        // reuse the existing asset's file.
        if (audioAsset == null) {
            getCore().getSessionHost().attachAsset(AssetType.AUDIO,
                "mp4",
                new ResultCallback() {
                    @Override
                    public void onSuccess(Object obj) {
                        onCreated((Asset) obj);
                    }

                    @Override
                    public void onError(int errorCode) {
                        // Undoes the claim taken above and shows an error, because no file exists
                        // to record into.
                        resetToReady();
                        showError(R.string.element_audio_recorder_error);
                        getCore().release(EVENT_AUDIO_RECORDING);
                    }

                    public void onCreated(Asset asset) {
                        audioAsset = asset;
                        prepareRecording();
                    }
                });
        } else {
            prepareRecording();
        }
    }

    private void stopRecording() {
        stopRecordingWith(false);
    }

    private void onRecorderButtonClick(View view) {
        scrollIntoView();
    }

    /**
     * The recorder indicator and the toolbar audio button both blink while recording, and tapping
     * that button scrolls the element into view.
     */
    private void attachToolAnimation() {
        ObjectAnimator animator = startBlink(recorderIndicator);
        // The animator is stored as a view tag so detachToolAnimation can cancel it without a
        // field.
        recorderIndicator.setTag(R.id.tag_animator, animator);

        ToolbarView toolbar = getToolbarView();
        if (toolbar != null) {
            View recorderButton = toolbar.findItemView(Tool.AUDIO.name());
            if (recorderButton instanceof UiBorderlessIconButton) {
                UiBorderlessIconButton button = (UiBorderlessIconButton) recorderButton;

                button.setAlpha(0.3f);
                button.setImageTintList(
                    ColorStateList.valueOf(UiColor.get(context.getResources(),
                        R.color.audio_recorder_tint)));
                button.setOnClickListener(this::onRecorderButtonClick);

                buttonAnimator = startBlink(button);
            }
        }
    }

    private void detachToolAnimation() {
        // Cancels both blinks, hides the indicator and enables the toolbar audio item again.
        if (recorderIndicator.getTag(R.id.tag_animator) != null) {
            Animator animator =
                (Animator) recorderIndicator.getTag(R.id.tag_animator);
            animator.cancel();
        }
        recorderIndicator.setVisibility(View.GONE);

        if (buttonAnimator != null) {
            buttonAnimator.cancel();
        }

        ToolbarView toolbar = getToolbarView();
        if (toolbar != null) {
            toolbar.enableItem(Tool.AUDIO.name());
        }
    }

    private void stopRecordingWith(boolean canceled) {
        // Returns unless a recording is active. STOPPING and the claim release come before the
        // async stop, so a repeated call returns early and other elements can record at once.
        if (state != STATE_REC_STARTED || recorder == null) return;
        state = STATE_REC_STOPPING;
        getCore().release(EVENT_AUDIO_RECORDING);
        tickTimer.stop();
        detachToolAnimation();
        recorderInfoView.setText(R.string.element_audio_recorder_stopping);
        queueCommand(AsyncTask.create(this::stopRecorder)
            .onSuccess(r -> this.onRecordingStopped(canceled, r))
            .onError(e -> this.onRecordingStopFailed(canceled, e)));
    }

    private void startProgressTimer() {
        if (progressSubscription != null) return;
        // interval emits on RxJava's computation scheduler by default; observeOn moves each update
        // to the main thread, where the views and the player are touched.
        progressSubscription = Observable
            .interval(100L, TimeUnit.MILLISECONDS)
            .timeInterval()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::updatePlaybackProgress);
    }

    private void stopProgressTimer() {
        if (progressSubscription == null) return;
        progressSubscription.dispose();
        progressSubscription = null;
    }

    private void discardAsset() {
        // Removes the asset from the session host by id, clears the field and reports the content
        // change; with no asset it does nothing.
        if (audioAsset != null) {
            getCore().getSessionHost().removeAsset(audioAsset.getId());
            audioAsset = null;
            getCore().notifyContentChanged();
        }
    }

    private void discardAssetAndReset() {
        discardAsset();
        resetToReady();
    }

    private void showRecorderTime(long time) {
        // For 75,430 ms: minutes 1, seconds 75 % 60 = 15, and the third part is 430 / 10 / 10 = 4,
        // times 10 = 40, shown as 01, 15 and 40. The third part always ends in zero.
        int minutes = (int) (time / DateUtils.MINUTE_IN_MILLIS);
        int seconds = (int) ((time / DateUtils.SECOND_IN_MILLIS) % 60);
        int hundredths = (int) ((time % DateUtils.SECOND_IN_MILLIS / 10 / 10) * 10);

        String minutesStr = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
        String secondsStr = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
        String hundredthsStr = hundredths < 10 ? "0" + hundredths : String.valueOf(hundredths);

        recorderTimeView.setText(String.format(Locale.getDefault(),
            getString(R.string.element_audio_recorder_time_format), minutesStr, secondsStr,
            hundredthsStr));

        // Pins the width once it has been measured under WRAP_CONTENT, so changing digits do not
        // resize the view; after that the width is no longer WRAP_CONTENT, so this runs only once.
        if (recorderTimeView.getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT &&
            recorderTimeView.getWidth() != 0) {
            recorderTimeView.getLayoutParams().width = recorderTimeView.getWidth();
        }
    }

    private void showPlayerTime(long time) {
        // Minutes are not zero-padded while seconds are; 125,000 ms gives 2 and 05.
        int minutes = (int) (time / DateUtils.MINUTE_IN_MILLIS);
        int seconds = (int) ((time / DateUtils.SECOND_IN_MILLIS) % 60);

        String minutesStr = String.valueOf(minutes);
        String secondsStr = seconds < 10 ? "0" + seconds : String.valueOf(seconds);

        playerTimeView.setText(
            String.format(Locale.getDefault(), getString(R.string.element_audio_player_time_format),
                minutesStr, secondsStr));
    }

    private ToolbarView getToolbarView() {
        // Returns null when the toolbar is showing some other popover content.
        PopoverView view = getCore().getToolbar().getCurrentContent();
        return view instanceof ToolbarView ? (ToolbarView) view : null;
    }

    private static ObjectAnimator startBlink(View view) {
        // Fades alpha from 0.3 to 1 over 500 ms after a 250 ms delay, reversing forever until the
        // animator is canceled.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0.3f, 1.0f);
        animator.setDuration(500);
        animator.setStartDelay(250);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.start();
        return animator;
    }
}
