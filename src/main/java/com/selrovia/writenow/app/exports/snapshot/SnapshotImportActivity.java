/*
 * Walks the user through importing a snapshot file given as the intent's data URI. The snapshot's
 * metadata is read in an AsyncTask first, and the screen switches to the INTRO step only when it
 * loads and is recent enough. At INTRO the user picks merge or restore and must type back a random
 * six-digit code. Confirming switches to IMPORTING with the chosen mode (1 merge, 2 restore),
 * which starts the background import, and success or failure then lands on FINISHED. restoreMode
 * is written during the import and read when the result is shown.
 */
package com.selrovia.writenow.app.exports.snapshot;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;

import androidx.activity.OnBackPressedCallback;

import app.ui.ContentSwitchActivity;

import com.selrovia.writenow.R;
import com.selrovia.writenow.data.snapshot.SnapshotReader;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListModalExtension;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import app.graphics.ColorIconUtils;

import java.io.IOException;
import java.io.InputStream;

import app.ui.dialog.TextInputPanel;

import app.snapshot.SnapshotMetadata;

import tasks.AsyncTask;

import app.util.CountdownTimer;
import app.util.Installation;
import app.util.RandomStrings;
import app.util.TimeUtils;

public class SnapshotImportActivity extends ContentSwitchActivity {

    /**
     * Keys for the content switcher. onSwapped casts each key back to Step and passes its data on:
     * an Integer mode for IMPORTING and a Boolean result for FINISHED.
     */
    enum Step {
        INTRO,
        IMPORTING,
        FINISHED
    }

    private Uri snapshotUri;

    private SnapshotMetadata snapshotInfo;

    /**
     * Set from the should_delete_after extra in onCreate. When true, the source file is deleted
     * once a successfully opened snapshot has been processed, whether or not the merge or restore
     * succeeded.
     */
    private boolean shouldDeleteAfter;

    /**
     * Written by importSnapshot inside the import task (false for merge, true for restore) and
     * read by showResult to pick the success text and button.
     */
    private boolean restoreMode;

    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // Only exit if not currently importing and not finished.
            if (getCurrentData() != Step.IMPORTING && getCurrentData() != Step.FINISHED) {
                setEnabled(false);
                SnapshotImportActivity.this.getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        snapshotUri = intent.getData();
        // A missing URI skips loading entirely and leaves snapshotInfo null; dismissing the dialog
        // finishes the activity.
        if (snapshotUri == null) {
            showInvalidFileDialog();
        } else {
            shouldDeleteAfter = intent.getBooleanExtra("should_delete_after", false);
            loadSnapshot();
        }

        // Registered in both branches, so it is in place while the invalid-file dialog is showing
        // too.
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    public void onSwapped(Object key, Object data) {
        Step step = (Step) key;
        showStep(step, data);
    }

    public void showStep(Step step, Object data) {
        Preconditions.checkNotNull(snapshotUri);
        Preconditions.checkNotNull(snapshotInfo);
        switch (step) {
            case INTRO:
                showIntroState();
                break;
            case IMPORTING:
                showImportingState();
                // data is the mode chosen in the confirm dialog, 1 for merge or 2 for restore.
                startImport((Integer) data);
                break;
            case FINISHED:
                showResult((Boolean) data);
                break;
        }
    }

    private void showInvalidFileDialog() {
        DialogHelper.showDialogWithCallback(this,
                2131887403,
                2131887402,
                2131886163,
                this::onErrorDismissed)
                .setCancelable(false);
    }

    private void onErrorDismissed(MessageDialog d) {
        finish();
    }

    private void showIntroState() {
        showViews(headerImage, titleView, subtitleView, primaryButton, secondaryButton,
                tertiaryButton);
        headerImage.setImageResource(2131230928);

        titleView.setText(getString(2131887401,
                TimeUtils.formatDateTime(snapshotInfo.getCreated())));
        subtitleView.setText(2131887385);
        primaryButton.setText(2131887391);
        primaryButton.setOnClickListener(this::onImportOptionsClick);
        secondaryButton.setText(2131887386);
        secondaryButton.setOnClickListener(this::onInfoClick);
        tertiaryButton.setText(2131886163);
        tertiaryButton.setOnClickListener(this::onCloseClick);
    }

    private void onImportOptionsClick(View v) {
        showImportOptionsDialog();
    }

    private void onInfoClick(View v) {
        showInfoDialog();
    }

    private void onCloseClick(View v) {
        finish();
    }

    private void showInfoDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(2131887390);
        // The HTML message receives the creation time; the installation alias, or a fallback
        // string when the alias is empty; the installation id; and one of two strings, chosen by
        // whether the snapshot's installation id equals this installation's id.
        dialog.setMessage(Html.fromHtml(
                getString(2131887389,
                        TimeUtils.formatDateTime(snapshotInfo.getCreated()),
                        TextUtils.isEmpty(snapshotInfo.getInstallationAlias()) ?
                                getString(2131887040) :
                                snapshotInfo.getInstallationAlias(),
                        snapshotInfo.getInstallationId(),
                        getString(Installation.getInstallationId(getApplicationContext())
                                        .equals(snapshotInfo.getInstallationId())
                                ? 2131887387
                                : 2131887388))));
        dialog.setPositiveButton(2131886161,
                null);
        dialog.show();
    }

    private void showImportOptionsDialog() {
        MessageDialog dialog = new MessageDialog(this);

        // Option ids 1 and 2 are what onOptionSelected switches on, and they become the mode
        // passed through to importSnapshot.
        ImmutableList<ListOption> options = ImmutableList.of(
                ListOption.builder()
                        .setId(1)
                        .setIcon(Icon.menu(Icon.MERGE))
                        .setTitle(getString(2131887395))
                        .setDescription(getString(2131887394))
                        .build(),
                ListOption.builder()
                        .setId(2)
                        .setIcon(Icon.menu(Icon.RESTORE))
                        .setTitle(getString(2131887399))
                        .setDescription(getString(2131887398))
                        .build()
                );
        dialog.setTitle(2131887400);
        dialog.setMessage(Html.fromHtml(
                getString(2131887396)));
        dialog.setNegativeButton(2131886161, null);
        dialog.addContent(ListModalExtension
                .create(options, (option, extension) -> onOptionSelected(dialog, option, extension)));
        dialog.show();
    }

    private void onOptionSelected(MessageDialog dialog, ListOption option,
            ListModalExtension extension) {
        switch (option.getId()) {
            case 1:
                startMerge();
                break;
            case 2:
                startRestore();
                break;
        }
        // The options dialog closes after any selection, including an id that neither case
        // matches.
        dialog.dismiss();
    }

    private void startMerge() {
        showConfirmDialog(1,
                2131887395,
                2131887393);
    }

    private void startRestore() {
        showConfirmDialog(2,
                2131887399,
                2131887397);
    }

    private void showConfirmDialog(int mode, int title, int message) {
        // A fresh six-digit numeric code, for example 482913, is put into the message and must be
        // typed back exactly before the import may start.
        String confirmCode = RandomStrings.numericString(6);
        TextInputPanel textInput = TextInputPanel.create("",
                getString(2131887392), InputType.TYPE_CLASS_NUMBER);
        textInput.setInputEnabled(false);

        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(title);
        dialog.setMessage(Html.fromHtml(
                getString(message, confirmCode)));
        // Keeps the dialog open on a button press so a wrong code can be corrected; the positive
        // handler dismisses it itself on a match.
        dialog.setDismissOnButton(false);
        dialog.setPositiveButton(title,
                d -> onConfirmTextEntered(confirmCode, textInput, mode, dialog, d));
        dialog.setNegativeButton(2131886161, MessageDialog::dismiss);
        dialog.addContent(textInput);
        dialog.show();

        TextInputPanel.watchText(textInput);
    }

    private void onConfirmTextEntered(String confirmCode, TextInputPanel textInput,
            int mode, MessageDialog masterDialog, MessageDialog subDialog) {
        // An exact string match is required. For the code 482913, typing 48291 selects the entered
        // text and shows a red warning icon instead of continuing.
        if (confirmCode.equals(textInput.getInputText())) {
            // Switching first starts the import through onSwapped and showStep, and only then is
            // the confirm dialog closed.
            switchToWithData(Step.IMPORTING, mode);
            masterDialog.dismiss();
        } else {
            textInput.getInputView().selectAll();
            TextInputPanel.setTrailingDrawable(textInput,
                    ColorIconUtils.tint(getResources(),
                            Icon.inputField(Icon.WARNING),
                            UiColor.RED));
        }
    }

    private void showImportingState() {
        showViews(headerImage, titleView, subtitleView, messageView);
        headerImage.setImageResource(2131230928);

        titleView.setText(2131887384);
        subtitleView.setText(2131887383);

        // Insert a fake progress percentage for eye-candy :)
        ValueAnimator anim = ValueAnimator.ofInt(0, 99)
                .setDuration(10 * 1000);
        // The value counts from 0 to 99 over 10 seconds, about ten points per second, so it never
        // reaches 100 by itself; onImportComplete writes 100% only on success.
        anim.addUpdateListener(this::updateProgressText);
        anim.start();
        // Stored on messageView under a tag so cancelProgressAnimation can stop it from either the
        // error path or the completion path.
        messageView.setTag(R.id.fake_progress, anim);
    }

    private void updateProgressText(ValueAnimator anim) {
        messageView.setText(anim.getAnimatedValue() + "%");
    }

    /**
     * restoreMode decides the success wording and whether the button schedules a timestamp sync or
     * finishes the activity.
     */
    private void showResult(boolean result) {
        showViews(headerImage, titleView, subtitleView, primaryButton);

        if (result) {
            headerImage.setImageResource(2131230924);

            titleView.setText(2131887381);
            if (restoreMode) {
                subtitleView.setText(2131887382);
                primaryButton.setText(2131887404);
                primaryButton.setOnClickListener(this::onOpenBackupClick);
            } else {
                subtitleView.setText(2131887380);
                primaryButton.setText(2131886170);
                primaryButton.setOnClickListener(this::onDoneClick);
            }

        } else {
            // Resource 0 clears the header image on failure.
            headerImage.setImageResource(0);

            titleView.setText(2131887379);
            subtitleView.setText(2131887378);
            primaryButton.setText(2131887404);
            primaryButton.setOnClickListener(this::onOpenBackupFromResultClick);
        }
    }

    /**
     * Schedules an installation timestamp sync; unlike onDoneClick, it does not call finish.
     */
    private void onOpenBackupClick(View v) {
        Installation.scheduleTimestampSync(getApplicationContext());
    }

    private void onDoneClick(View v) {
        finish();
    }

    private void onOpenBackupFromResultClick(View v) {
        Installation.scheduleTimestampSync(getApplicationContext());
        finish();
    }

    private void loadSnapshot() {
        AsyncTask.create(this::readSnapshotInfo)
                .onSuccess(this::onSnapshotLoaded)
                .start();
    }

    /**
     * Passed to AsyncTask.create; its result goes to onSnapshotLoaded, which proceeds only when a
     * value is present.
     */
    private Optional<SnapshotMetadata> readSnapshotInfo() {
        return Optional.fromNullable(SnapshotMetadata.fromUri(getApplicationContext(), snapshotUri));
    }

    private void onSnapshotLoaded(Optional<SnapshotMetadata> result) {
        if (result.isPresent()) {
            snapshotInfo = result.get();
            // Snapshots reporting a client version below 18 are refused. For example, version 17
            // shows a dialog whose dismissal finishes the activity, and INTRO is never shown.
            if (snapshotInfo.getClientVersion() < 18) {
                DialogHelper.showDialogWithCallback(this,
                        2131887406,
                        2131887405,
                        2131886163,
                        this::onVersionDialogDismissed)
                        .setCancelable(false);
            } else {
                switchTo(Step.INTRO);
            }
        } else {
            // We couldn't load the snapshot.
            showInvalidFileDialog();
        }
    }

    private void onVersionDialogDismissed(MessageDialog d) {
        finish();
    }

    /**
     * The failure path skips the three-second delay of scheduleFinish and goes straight to
     * FINISHED with false; the exception is also recorded with Crashlytics.
     */
    private void onImportError(Throwable e) {
        cancelProgressAnimation();
        switchToWithData(Step.FINISHED, false);
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    private void cancelProgressAnimation() {
        Object o = messageView.getTag(R.id.fake_progress);
        if (o instanceof Animator) {
            ((Animator)o).cancel();
        }
    }

    /**
     * A successful task still waits 3000 ms before the result is shown, so the importing screen
     * stays up for three seconds after the work ends.
     */
    private void scheduleFinish(Boolean result) {
        CountdownTimer
                .create(3000, () -> onImportComplete(result))
                .start();
    }

    private void onImportComplete(Boolean result) {
        cancelProgressAnimation();
        // Only a true result jumps the text to 100%; a false one leaves it at the value where the
        // animation was cancelled.
        if (result) {
            messageView.setText("100%");
        }
        switchToWithData(Step.FINISHED, result);
    }

    /**
     * Both outcomes end in FINISHED: returned values go through scheduleFinish, and thrown
     * exceptions such as an IOException go through onImportError.
     */
    private void startImport(int mode) {
        AsyncTask.create(() -> importSnapshot(mode))
                .onSuccess(this::scheduleFinish)
                .onError(this::onImportError)
                .start();
    }

    private Boolean importSnapshot(int mode) throws IOException {
        // An IOException from opening or closing the stream propagates to the task and reaches
        // onImportError.
        InputStream is = getApplicationContext()
                .getContentResolver().openInputStream(snapshotUri);
        if (is != null) {
            SnapshotReader reader = SnapshotReader.create(getApplicationContext());
            boolean result = false;
            try {
                // A snapshot that fails to open returns false before restoreMode is set, so the
                // failure screen is shown without calling either mergeIntoAppStorage or commit.
                if (reader.open(is) != SnapshotReader.Result.SUCCESS) {
                    return false;
                }

                // Mode 1 calls mergeIntoAppStorage and mode 2 calls commit; any other value leaves
                // result false.
                if (mode == 1) {
                    restoreMode = false;
                    result = reader.mergeIntoAppStorage();
                } else if (mode == 2) {
                    restoreMode = true;
                    result = reader.commit();
                }
            } finally {
                reader.release();
                is.close();
            }

            // Deletion happens only after the reader has opened and been released, regardless of
            // result.
            if (shouldDeleteAfter) {
                getContentResolver().delete(snapshotUri, null, null);
            }
            return result;
        } else {
            return false;
        }
    }

    /* ---------------------------------------------------------------------------------------------
        Static helpers
        ---------------------------------------------------------------------------------------------
     */

    public static Intent createIntent(Context context, Uri snapshotUri) {
        // Defaults to keeping the source file after the import.
        return createIntentWithDelete(context, snapshotUri, false);
    }

    public static Intent createIntentWithDelete(Context context, Uri snapshotUri, boolean shouldDelete) {
        Intent intent = new Intent(context, SnapshotImportActivity.class);
        // The read-URI grant lets this activity open the content through its content resolver, and
        // the extra is read back in onCreate.
        intent.setDataAndType(snapshotUri, "application/vnd.selrovia.writenow.snapshot");
        intent.putExtra("should_delete_after", shouldDelete);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
