/*
 * Runs a three-step setup wizard that links an account and then picks or creates a Drive backup
 * folder. The activity closes at once without entitlement; otherwise it moves INTRO, LINK_ACCOUNT,
 * FINISH through switchTo, and each step refills the same header, text and button views. Sign-in
 * goes through AccountManager.authorize, which either returns a credential directly or a
 * PendingIntent that runs through signInLauncher; both paths end in linkCredential, which saves
 * the credential, resolves the account and hands it to BackupFolderMenu.fetchBackupFolders.
 * Success shows FINISH with the folder name, every failure restores the sign-in button, and all
 * async work is bound to disposables.
 */
package com.selrovia.writenow.cloud.backup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import android.accounts.Account;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selrovia.writenow.R;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.common.base.Optional;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import tasks.AsyncTask;
import tasks.DisposableBag;
import tasks.ResultCallback;
import app.auth.AccountManager;
import app.dialog.DialogHelper;
import app.dialog.ProgressDialog;
import app.ui.util.DimensionUtils;
import app.drive.DriveClient;
import app.config.FeatureFlags;
import app.telemetry.AnalyticsEvents;
import app.log.Logger;
import backup.BackupQuota;
import app.ui.ContentSwitchActivity;

public class BackupSetupWizardActivity extends ContentSwitchActivity {

    /**
     * Holds every async task started here, including those BackupFolderMenu starts with it, so
     * onDestroy can dispose them together.
     */
    private final DisposableBag disposables = new DisposableBag();
    /**
     * Registered as a field initializer because a result launcher must be registered before the
     * activity starts; each result is routed to onSignInResult.
     */
    private final ActivityResultLauncher<IntentSenderRequest> signInLauncher = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            result -> onSignInResult(result)
    );

    /**
     * Created on the first showProgressDialog call and reused after that, so every show and
     * dismiss in the linking flow acts on the same dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * FINISH is the only step that reads the data passed with it; it expects the chosen folder's
     * name.
     */
    enum Step {
        INTRO,
        LINK_ACCOUNT,
        FINISH
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The entitlement check runs before anything else; the early return keeps the screen from
        // being logged or any step from being shown.
        if (!FeatureFlags.isCloudBackupEntitled()) {
            AnalyticsEvents.recordException("Cloud backup wizard attempted to open without entitlement");
            finish();
            return;
        }

        AnalyticsEvents.logScreen(getApplicationContext(), "cloud-backup-wizard");
        switchTo(Step.INTRO);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes the tasks tracked in disposables once the activity is torn down.
        disposables.dispose();
    }

    @Override
    public void onSwapped(Object step, Object data) {
        // The step is cast to Step, so anything handed in here must be a Step value, or a
        // ClassCastException is thrown.
        showStep((Step) step, data);
    }

    public void showStep(Step step, Object data) {
        switch (step) {
            case INTRO:
                showIntroStep();
                break;
            case LINK_ACCOUNT:
                showLinkAccountStep();
                break;
            case FINISH:
                showFinishStep(data);
                break;
        }
    }

    private void showFinishStep(Object data) {
        showViews(headerImage, titleView, subtitleView, messageView, primaryButton, secondaryButton);
        headerImage.setImageResource(R.drawable.illo_finish_line);
        titleView.setText(R.string.backup_setup_finish_title_2);
        subtitleView.setText(R.string.backup_setup_finish_subtitle);
        // data is formatted into the finish message; when reached from linkAccount it is the
        // enrolled folder's name.
        messageView.setText(getString(R.string.backup_setup_finish_message, data));
        primaryButton.setText(R.string.button_finish_caps);
        primaryButton.setOnClickListener(v -> onFinishClicked(v));
    }

    private void showIntroStep() {
        showViews(headerImage, titleView, subtitleView, messageView, primaryButton, secondaryButton);

        headerImage.setImageResource(R.drawable.illo_cloud_backup_2);
        // The intro and link steps each set their own header width, 250dp here and 300dp for the
        // link step.
        headerImage.getLayoutParams().width = DimensionUtils.dpToPx(250);

        titleView.setText(R.string.backup_setup_intro_title_2);
        subtitleView.setText(R.string.backup_setup_intro_subtitle_2);
        messageView.setText(R.string.backup_setup_intro_message_2);

        primaryButton.setText(R.string.backup_setup_link_button_2);
        primaryButton.setOnClickListener(v -> onLinkClicked(v));

        secondaryButton.setText(R.string.button_close_caps);
        secondaryButton.setOnClickListener(v -> onIntroCloseClicked(v));
    }

    private void onIntroCloseClicked(View v) {
        finish();
    }

    private void onLinkClicked(View v) {
        // This only changes the screen; sign-in starts when the link step's primary button is
        // pressed.
        switchTo(Step.LINK_ACCOUNT);
    }

    private void showLinkAccountStep() {
        showViews(headerImage, titleView, subtitleView, messageView, primaryButton, secondaryButton);

        headerImage.setImageResource(R.drawable.illo_linking);
        headerImage.getLayoutParams().width = DimensionUtils.dpToPx(300);

        titleView.setText(R.string.backup_setup_link_title);
        subtitleView.setText(R.string.backup_setup_link_subtitle);
        messageView.setText(R.string.backup_setup_link_message);

        primaryButton.setText(R.string.backup_setup_sign_in_2);
        primaryButton.setOnClickListener(v -> onSignInClicked(v));

        secondaryButton.setText(R.string.button_close_caps);
        secondaryButton.setOnClickListener(v -> onLinkCloseClicked(v));
    }

    private void onSignInClicked(View v) {
        startGoogleSignIn();
    }

    private void onLinkCloseClicked(View v) {
        finish();
    }

    private void onFinishClicked(View v) {
        finish();
    }

    /**
     * Shows the progress dialog, runs resolveAccount through AsyncTask, then continues in
     * onAccountResolved, or in onAccountLinkFailed if it throws; the task is bound to disposables.
     */
    private void linkCredential(AuthorizationResult credential) {
        showProgressDialog();
        AsyncTask
                .supply(() -> resolveAccount(credential))
                .then(account -> onAccountResolved(account))
                .onError(err -> onAccountLinkFailed(err))
                .bindTo(disposables);
    }

    /**
     * Thrown errors are logged and also sent to Crashlytics, unlike the empty-account case in
     * onAccountResolved, which only logs a warning.
     */
    private void onAccountLinkFailed(Throwable err) {
        dismissProgressDialog();
        resetLinkButton();
        Logger.error("BackupSetupWizard", "Failed to mark account authorized", err);
        FirebaseCrashlytics.getInstance().recordException(err);
        DialogHelper.showDialogWithCallback(this, R.string.drive_connection_failed_title, R.string.drive_connection_failed_msg,
                R.string.button_ok_caps, null);
    }

    private void onAccountResolved(Optional<Account> account) {
        // Dismissed before linkAccount because fetchBackupFolders shows its own progress dialog.
        dismissProgressDialog();
        // An absent account means the credential was saved but no linked account could be read
        // back; this is handled as a failure without an exception.
        if (account.isPresent()) {
            linkAccount(account.get());
        } else {
            resetLinkButton();
            Logger.warn("BackupSetupWizard", "Failed to resolve linked account after authorization");
            DialogHelper.showDialogWithCallback(this, R.string.drive_connection_failed_title, R.string.drive_connection_failed_msg,
                    R.string.button_ok_caps, null);
        }
    }

    /**
     * Reached only after the resolution intent returned RESULT_OK with data; the progress dialog
     * covers AccountManager.handleResult.
     */
    private void handleSignInResult(Intent resultData) {
        showProgressDialog();
        AccountManager.handleResult(this, resultData, new AccountManager.IntentResultCallback() {
            @Override
            public void onCredential(AuthorizationResult credential) {
                // Dismissed first because linkCredential shows the same reused dialog again.
                dismissProgressDialog();
                linkCredential(credential);
            }

            @Override
            public void onFailure(Exception e) {
                // resetLinkButton also dismisses the progress dialog shown above.
                resetLinkButton();
                Logger.error("BackupSetupWizard", "Google authorization result handling failed", e);
                FirebaseCrashlytics.getInstance().recordException(e);
                DialogHelper.showDialogWithCallback(BackupSetupWizardActivity.this,
                        R.string.drive_connection_failed_title, R.string.drive_connection_failed_msg,
                        R.string.button_ok_caps, null);
            }
        });
    }

    /**
     * The credential must be saved before getLinkedAccount is read; a null account becomes an
     * absent Optional.
     */
    private Optional<Account> resolveAccount(AuthorizationResult cred) {
        AccountManager.saveCredential(getApplicationContext(), cred);
        return Optional.fromNullable(AccountManager.getLinkedAccount(getApplicationContext()));
    }

    private void linkAccount(Account acc) {
        DriveClient drive = DriveClient.create(this, acc);
        // currentId is null, so no row in the folder picker starts selected.
        BackupFolderMenu.fetchBackupFolders(this, null, new BackupManager(drive), disposables, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                // fetchBackupFolders delivers a BackupEvent on success, either a freshly enrolled
                // folder or a chosen existing one, so the cast holds.
                onBackupEnrolled((BackupQuota) data);
            }

            public void onBackupEnrolled(BackupQuota event) {
                AnalyticsEvents.logCloudBackupSetUp(getApplicationContext(), "google_drive");
                switchToWithData(Step.FINISH, event.getSource().getName());
            }

            @Override
            public void onError(int errCode) {
                // Runs for every error, including cancellation with code 1, so the user can press
                // sign-in again; only other codes show a dialog.
                resetLinkButton();
                // 1 means the user canceled, which needs no error popup
                if (errCode != 1) {
                    Logger.warn("BackupSetupWizard", "Drive setup failed with error code: " + errCode);
                    DialogHelper.showDialogWithCallback(BackupSetupWizardActivity.this,
                            R.string.popup_error_title, R.string.popup_drive_error, R.string.button_ok_caps, null);
                }
            }
        });
    }

    private void startGoogleSignIn() {
        // The button is disabled so a second authorization can't start; every failure path ends in
        // resetLinkButton, which enables it again.
        primaryButton.setText(R.string.backup_setup_authorizing);
        primaryButton.setEnabled(false);
        AccountManager.authorize(this, new AccountManager.AuthCallback() {
            @Override
            public void onFailure(Exception e) {
                resetLinkButton();
                Logger.error("BackupSetupWizard", "Google authorization failed", e);
                FirebaseCrashlytics.getInstance().recordException(e);
                DialogHelper.showDialogWithCallback(BackupSetupWizardActivity.this,
                        R.string.drive_connection_failed_title, R.string.drive_connection_failed_msg,
                        R.string.button_ok_caps, null);
            }

            @Override
            public void onCredential(AuthorizationResult cred) {
                // The credential came back without any UI, so linking starts directly.
                linkCredential(cred);
            }

            @Override
            public void onResolution(PendingIntent pendingIntent) {
                // User interaction is needed here; its outcome returns through signInLauncher to
                // onSignInResult.
                signInLauncher.launch(new IntentSenderRequest.Builder(pendingIntent.getIntentSender()).build());
            }
        });
    }

    private void onSignInResult(ActivityResult result) {
        // Both RESULT_OK and non-null data are needed; a cancelled or empty result only restores
        // the button, with no dialog.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            handleSignInResult(result.getData());
        } else {
            resetLinkButton();
        }
    }

    /**
     * Also dismisses the progress dialog, so no failure path leaves a spinner on screen.
     */
    private void resetLinkButton() {
        dismissProgressDialog();
        primaryButton.setText(R.string.backup_setup_sign_in_2);
        primaryButton.setEnabled(true);
    }

    private void dismissProgressDialog() {
        // The null check covers failures that happen before any progress dialog was created, such
        // as authorize failing.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.createWithMessage(this, R.string.popup_loading);
        }
        progressDialog.show();
    }
}
