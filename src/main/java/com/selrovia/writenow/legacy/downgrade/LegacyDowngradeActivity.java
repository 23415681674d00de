package com.selrovia.writenow.legacy.downgrade;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.dialog.ProgressDialog;

import app.ui.dialog.OptionListPanel;
import app.ui.dialog.TextInputPanel;
import app.util.KeyboardUtil;

import com.selrovia.writenow.R;
import com.selrovia.writenow.data.AppStoragePaths;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import download.Downloader;

import app.util.AppVersion;
import app.util.CountdownTimer;
import app.util.Installation;

import app.ui.ContentSwitchActivity;

import tasks.DisposableBag;
import tasks.AsyncTask;

import java.io.File;


import app.support.FeedbackSender;
import app.support.AppUpdater;

import app.config.RemoteConfig;

import preferences.PreferenceKeys;
import preferences.PrefsStore;

import tasks.Emitter;

import app.graphics.ColorIconUtils;

public class LegacyDowngradeActivity extends ContentSwitchActivity {
    private enum Flag {
        DOWNLOADING,
        ERROR,
        COMPLETE,
    }

    enum Step {
        INTRO,
        DISABLE_AUTO_UPDATES,
        REQUEST_INSTALL_PERMISSION,
        FINAL_CONFIRMATION,
        DOWNLOAD_DOWNGRADE,
        INSTALL_DOWNGRADE,
    }

    private final DisposableBag disposables = new DisposableBag();

    private String downloadUrl;
    private String reason;
    private int downloadProgress;
    private File downloadedFile; // Set this after a successful download
    private boolean waitingForInstallPermission;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start on the first step
        switchTo(Step.INTRO);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.dispose();
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check if the user has arrived back from the permission settings screen
        if (getCurrentData() == Step.REQUEST_INSTALL_PERMISSION) {
            recheckInstallPermission();
        }
    }

    /**
     * Runs when a step has been reached: shows the views for the step and then runs its
     * entry code.
     */
    @Override
    public void onSwapped(Object data, Object extra) {
        Step step = (Step) data;
        switch (step) {
            case INTRO:
                showIntroStep();
                break;
            case DISABLE_AUTO_UPDATES:
                showDisableUpdatesStep();
                break;
            case REQUEST_INSTALL_PERMISSION:
                showPermissionStep();
                break;
            case FINAL_CONFIRMATION:
                showFinalConfirmStep();
                break;
            case DOWNLOAD_DOWNGRADE:
                showDownloadStep();
                break;
            case INSTALL_DOWNGRADE:
                showInstallStep();
                break;
        }

        // Run entry code for whichever step was entered
        handleStepEntry(step, extra);
    }

    /**
     * Called when a step is entered. The display for this step has already been shown (see
     * showXyzStep() methods).  This should execute any side effects for the given step.
     */
    private void handleStepEntry(Step step, Object extra) {
        // Start the download as soon as the download step is shown
        if (step == Step.DOWNLOAD_DOWNGRADE) {
            startDownload();
        }
    }

    /**
     * Starts a downloader to download the package at the legacy app url.  Progress is shown in
     * the info text, errors are presented via dialog, and the flow continues to the installation
     * step when the download has completed.
     */
    private void startDownload() {
        // If there isn't a download url for some reason, display an error dialog
        if (TextUtils.isEmpty(downloadUrl)) {
            showErrorDialog();
            return;
        }
        AsyncTask.<Flag>fromEmitter(this::downloadPackage)
                .onResult(this::handleDownloadFlag)
                .onError(this::reportDownloadError)
                .addTo(disposables);
    }

    /**
     * Kicks off the actual download request using the {@code downloadUrl} obtained from
     * the eligibility request.
     */
    private void downloadPackage(Emitter emitter) throws Exception {
        Downloader.download(getApplicationContext(), downloadUrl, new Downloader.DownloadListener() {
            @Override
            public void onProgress(int progress) {
                downloadProgress = progress;
                emitter.onNext(Flag.DOWNLOADING);
            }

            @Override
            public void onComplete(File file) {
                downloadedFile = file;
                emitter.onNext(Flag.COMPLETE);
                emitter.onComplete();
            }

            @Override
            public void onError(Exception e) {
                emitter.onNext(Flag.ERROR);
                emitter.onComplete();
            }
        });
    }

    private void handleDownloadFlag(Flag f) {
        switch (f) {
            case COMPLETE:
                // Proceed to installation step
                switchTo(Step.INSTALL_DOWNGRADE);
                break;
            case DOWNLOADING:
                // Update the progress text
                messageView.setText(downloadProgress + "%");
                break;
            case ERROR:
                showDownloadErrorDialog();
                break;
        }
    }

    private void reportDownloadError(Throwable downloadError) {
        FirebaseCrashlytics.getInstance().recordException(downloadError);
        showDownloadErrorDialog();
    }

    /**
     * Uses Volley to send a request to check whether this installation is eligible to downgrade.
     */
    private void checkEligibility() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessageResId(R.string.legacy_downgrade_eligibility_check);
        dialog.show();

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        RequestQueue queue = requestQueue;
        Uri uri = Uri.parse(RemoteConfig.getString("legacy_downgrade_check_endpoint"))
                .buildUpon()
                .appendQueryParameter("clientVersion", String.valueOf(AppVersion.getVersionCode(getApplicationContext())))
                .appendQueryParameter("installationId", Installation.getInstallationId(getApplicationContext()))
                .build();
        StringRequest request = new StringRequest(Request.Method.GET, uri.toString(),
                response -> onEligibilityResponse(dialog, response),
                error -> onEligibilityError(dialog, error));

        queue.add(request);
    }

    /**
     * Called when an "eligibility" response is received. If the user is eligible, the response
     * will contain a download url. If the user is not eligible, the string "not_eligible" will
     * be present. If the user is eligible, this continues to the disable auto updates step,
     * otherwise it shows a "not eligible" alert dialog.
     */
    private void onEligibilityResponse(ProgressDialog loadingDialog, String response) {
        loadingDialog.dismiss();
        // The response is either "not_eligible" or the download url
        if ("not_eligible".equals(response)) {
            showNotEligibleDialog();
        } else {
            // Keep the download url for the download step and store it together with the reason
            downloadUrl = response;
            PrefsStore.edit(getApplicationContext()).putString(PreferenceKeys.legacyDowngradeReason, reason)
                    .putString(PreferenceKeys.legacyDowngradeUrl, downloadUrl).apply();
            switchTo(Step.DISABLE_AUTO_UPDATES);
        }
    }

    private void onEligibilityError(ProgressDialog loadingDialog, VolleyError error) {
        loadingDialog.dismiss();
        FirebaseCrashlytics.getInstance().recordException(error);
        showErrorDialog();
    }

    //region Callbacks

    private boolean needsInstallPermission() {
        // When the device runs O+, it is necessary to check if the user has given
        // install permissions. This requires an extra step of leaving the app to
        // be granted this permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Re-checks the install permission (after the user has visited the "app settings" screen) and
     * then takes a step: if the permission has not been granted, the button is enabled again so
     * the user can make another attempt. Otherwise, if permission has been granted, the user
     * proceeds to the final confirmation step.
     */
    private void recheckInstallPermission() {
        if (!waitingForInstallPermission) {
            return;
        }
        // Should only ever be called when the permission screen step is active
        waitingForInstallPermission = false;

        // Check the permission again after a short delay
        CountdownTimer.create(1000L, this::refreshPermissionState).start();
    }

    private void refreshPermissionState() {
        if (needsInstallPermission()) {
            // Permission still not granted, so re-enable the button so another attempt
            // can be made.
            primaryButton.setEnabled(true);
            messageView.setText(R.string.legacy_downgrade_request_install_permission_info);
        } else {
            // Installation permission has been granted, so continue to the final
            // confirmation step.
            switchTo(Step.FINAL_CONFIRMATION);
        }
    }

    /**
     * Checks the selection on the {@code reasonList}, and continues the flow if a reason
     * was selected. If not, nothing happens.
     */
    private void onReasonSelected(OptionListPanel reasonList, MessageDialog reasonDialog, MessageDialog dialogInterface) {
        ListOption selected = reasonList.getSelectedOption();
        if (selected != null) {
            switch (selected.getId()) {
                case 1:
                    reason = "DATA_INACCESSIBLE";
                    checkEligibility();
                    break;
                case 2:
                    reason = "MISSING_DATA";
                    checkEligibility();
                    break;
                case 3:
                    reason = "APP_INSTABILITY";
                    checkEligibility();
                    break;
                case 4:
                    reason = "INSTRUCTED";
                    checkEligibility();
                    break;
                case 5:
                    // Dislikes the new UI -> open the feedback dialog
                    showDislikeDialog();
                    break;
                case 6:
                    // Other reason selected
                    showOtherReasonDialog();
                    break;
            }
            reasonDialog.dismiss();
        }
    }

    private static void dismissDialog(MessageDialog reasonDialog, MessageDialog dialogInterface) {
        reasonDialog.dismiss();
    }

    private void onDisableUpdatesClick(View view) {
        AppUpdater.openPlayStoreListing(getApplicationContext(), true);
        // Continue flow - when API >= O, this switches to the permission step to see if the
        // user has permission to install APKs. If that permission has already been granted,
        // or when the API level is < O, this skips straight to the final confirmation step.
        if (needsInstallPermission()) {
            switchTo(Step.REQUEST_INSTALL_PERMISSION);
        } else {
            switchTo(Step.FINAL_CONFIRMATION);
        }
    }

    private void onDisableUpdatesCancel(View view) {
        // User does not want to disable auto updates -> exit the flow
        finish();
    }

    private void onDownloadCancel(View view) {
        // User has elected to cancel the downgrade, so close the activity
        finish();
    }

    private void onFinalConfirmContinue(View view) {
        // User has agreed to downgrade, so start the download
        switchTo(Step.DOWNLOAD_DOWNGRADE);
    }

    private void onFinalConfirmCancel(View view) {
        // User has elected to not downgrade after all
        finish();
    }

    private void onInstallClick(View view) {
        // User elected to begin the installation
        installDownloadedPackage();
    }

    private void onInstallCancel(View view) {
        // User has elected to cancel the downgrade, so close the activity
        finish();
    }

    private void onDowngradeNowClick(View view) {
        // User wishes to downgrade
        showReasonDialog();
    }

    private void onContactSupportClick(View view) {
        // Display the dialog to send a support message
        showContactDialog();
    }

    private void onIntroCancel(View view) {
        finish();
    }

    private void onGrantPermissionClick(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // User wishes to navigate to settings where they can grant install permissions
            // to this app. Disable the button on this screen while waiting for the user
            // to return.
            primaryButton.setEnabled(false);
            messageView.setText(R.string.legacy_downgrade_request_install_permission_waiting_info);

            // Send the user to the "Install unknown apps" settings screen, where they can
            // grant installation permission to this app. They can then return here and
            // continue the process.
            waitingForInstallPermission = true;
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:com.selrovia.writenow")));
        } else {
            // Below O no install permission is needed, so continue to the final
            // confirmation step.
            switchTo(Step.FINAL_CONFIRMATION);
        }
    }

    private void onPermissionCancel(View view) {
        // User elects to stop the installation
        finish();
    }

    private void onFeedbackSend(String feedback, String email) {
        FeedbackSender.sendFeedbackWithDialog(this, email, feedback, "Legacy Downgrade", new FeedbackSender.SendResultCallback() {
            @Override
            public void onFailure() {
                finish();
            }

            @Override
            public void onSuccess() {
                finish();
            }
        });
    }

    private void onShareFeedback(MessageDialog dialog) {
        FeedbackSender.showGeneralFeedbackForm(this);
    }

    private void onDislikeClose(MessageDialog dislikeDialog) {
        finish();
    }

    private void onRetryDownload(MessageDialog dialogInterface) {
        startDownload();
    }

    private void onDownloadErrorClose(MessageDialog dialogInterface) {
        finish();
    }

    private void onErrorOk(MessageDialog dialogInterface) {
        finish();
    }

    private void onOtherReasonEntered(TextInputPanel inputDialog, MessageDialog reasonDialog, MessageDialog dialogInterface) {
        String reasonText = inputDialog.getInputText();
        if (TextUtils.isEmpty(reasonText)) {
            TextInputPanel.setTrailingDrawable(inputDialog, ColorIconUtils.tint(getResources(),
                            Icon.inputField(Icon.WARNING), UiColor.RED));
        } else {
            reason = reasonText;
            checkEligibility();
            reasonDialog.dismiss();
        }
    }

    private static void cancelOtherReason(MessageDialog reasonDialog, MessageDialog dialogInterface) {
        reasonDialog.dismiss();
    }

    //endregion

    //region Actions

    private void installDownloadedPackage() {
        // Verify there is a download file
        Preconditions.checkNotNull(downloadedFile);

        // send intent to installer
        Intent i = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        i.setDataAndType(AppStoragePaths.getShareUri(this, downloadedFile),"application/vnd.android.package-archive");
        // grant destination app permission to read from this content
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(i);
    }

    //endregion

    //region UI

    private void showReasonDialog() {
        final OptionListPanel reasonList = OptionListPanel.create(ImmutableList.of(
                ListOption.builder().setId(1).setTitle(getString(R.string.legacy_downgrade_reason_data_inaccessible)).setChecked(false).build(),
                ListOption.builder().setId(2).setTitle(getString(R.string.legacy_downgrade_reason_missing_data)).setChecked(false).build(),
                ListOption.builder().setId(3).setTitle(getString(R.string.legacy_downgrade_reason_app_instability)).setChecked(false).build(),
                ListOption.builder().setId(4).setTitle(getString(R.string.legacy_downgrade_reason_instructed)).setChecked(false).build(),
                ListOption.builder().setId(5).setTitle(getString(R.string.legacy_downgrade_reason_dislike_new_ui)).setChecked(false).build(),
                ListOption.builder().setId(6).setTitle(getString(R.string.legacy_downgrade_reason_other)).build()
        ));

        MessageDialog reasonDialog = new MessageDialog(this);
        reasonDialog.setTitle(R.string.legacy_downgrade_reason_title);
        reasonDialog.setMessageResId(R.string.legacy_downgrade_reason_message);
        reasonDialog.addContent(reasonList);
        reasonDialog.setDismissOnButton(false);
        reasonDialog.setPositiveButton(R.string.button_continue, (dialog) -> onReasonSelected(reasonList, reasonDialog, dialog));
        reasonDialog.setNegativeButton(R.string.button_cancel, (dialog) -> dismissDialog(reasonDialog, dialog));
        reasonDialog.show();
    }

    private void showDisableUpdatesStep() {
        // Show and configure views for this step
        showViews(headerImage, titleView, subtitleView, messageView, primaryButton, secondaryButton);
        primaryButton.setEnabled(true);
        headerImage.setImageResource(R.drawable.graphic_downgrade_disable_auto_updates);
        titleView.setText(R.string.legacy_downgrade_disable_auto_updates_header);
        subtitleView.setText(R.string.legacy_downgrade_disable_auto_updates_description);
        messageView.setText(R.string.legacy_downgrade_disable_auto_updates_info);
        primaryButton.setText(R.string.legacy_downgrade_button_open_google_play);
        primaryButton.setOnClickListener(this::onDisableUpdatesClick);
        secondaryButton.setText(R.string.button_cancel);
        secondaryButton.setOnClickListener(this::onDisableUpdatesCancel);
    }

    private void showDownloadStep() {
        // Show and configure views for this step
        showViews(headerImage, titleView, subtitleView, messageView, secondaryButton);
        headerImage.setImageResource(R.drawable.graphic_downgrade);
        titleView.setText(R.string.legacy_downgrade_download_downgrade_header);
        subtitleView.setText(R.string.legacy_downgrade_download_downgrade_description);
        messageView.setText("0%");
        secondaryButton.setText(R.string.button_cancel);
        secondaryButton.setOnClickListener(this::onDownloadCancel);
    }

    private void showFinalConfirmStep() {
        // Show and configure views for this step
        showViews(headerImage, titleView, subtitleView, messageView, primaryButton, secondaryButton);
        headerImage.setImageResource(R.drawable.graphic_downgrade);
        titleView.setText(R.string.legacy_downgrade_final_confirmation_header);
        subtitleView.setText(R.string.legacy_downgrade_final_confirmation_description);
        messageView.setText(R.string.legacy_downgrade_final_confirmation_info);
        primaryButton.setText(R.string.button_continue);
        primaryButton.setOnClickListener(this::onFinalConfirmContinue);
        secondaryButton.setText(R.string.button_cancel);
        secondaryButton.setOnClickListener(this::onFinalConfirmCancel);
    }

    private void showInstallStep() {
        // Show and configure views for this step
        showViews(headerImage, titleView, subtitleView, messageView, primaryButton, secondaryButton);
        headerImage.setImageResource(R.drawable.graphic_downgrade);
        titleView.setText(R.string.legacy_downgrade_install_downgrade_header);
        subtitleView.setText(R.string.legacy_downgrade_install_downgrade_description);
        messageView.setText(R.string.legacy_downgrade_final_confirmation_info);
        primaryButton.setText(R.string.legacy_downgrade_button_install);
        primaryButton.setOnClickListener(this::onInstallClick);
        secondaryButton.setText(R.string.button_cancel);
        secondaryButton.setOnClickListener(this::onInstallCancel);
    }

    private void showIntroStep() {
        // Show and configure views for this step
        showViews(headerImage, titleView, subtitleView, messageView,
                primaryButton, secondaryButton, tertiaryButton);
        headerImage.setImageResource(R.drawable.graphic_downgrade);
        titleView.setText(R.string.legacy_downgrade_intro_header);
        subtitleView.setText(R.string.legacy_downgrade_intro_description);
        messageView.setText(R.string.legacy_downgrade_intro_info);
        primaryButton.setText(R.string.legacy_downgrade_button_downgrade_now);
        primaryButton.setOnClickListener(this::onDowngradeNowClick);
        secondaryButton.setText(R.string.legacy_downgrade_button_contact_support);
        secondaryButton.setOnClickListener(this::onContactSupportClick);
        tertiaryButton.setText(R.string.button_cancel);
        tertiaryButton.setOnClickListener(this::onIntroCancel);
    }

    private void showPermissionStep() {
        // Show and configure views for this step
        showViews(headerImage, titleView, subtitleView, messageView,
                primaryButton, secondaryButton);
        primaryButton.setEnabled(true);
        headerImage.setImageResource(R.drawable.graphic_downgrade_grant_install_permission);
        titleView.setText(R.string.legacy_downgrade_request_install_permission_header);
        subtitleView.setText(R.string.legacy_downgrade_request_install_permission_description);
        messageView.setText(R.string.legacy_downgrade_request_install_permission_info);
        primaryButton.setText(R.string.legacy_downgrade_button_grant_permission);
        primaryButton.setOnClickListener(this::onGrantPermissionClick);
        secondaryButton.setText(R.string.button_cancel);
        secondaryButton.setOnClickListener(this::onPermissionCancel);
    }

    private void showContactDialog() {
        FeedbackSender.showFeedbackForm(this,
                R.string.legacy_downgrade_contact_title,
                R.string.legacy_downgrade_contact_message,
                R.string.legacy_downgrade_contact_comments_hint,
                R.string.button_send,
                null,
                true,
                (email, message) -> onFeedbackSend(message, email));
    }

    private void showDislikeDialog() {
        DialogHelper.showDialogWithListeners(this,
                R.string.legacy_downgrade_reason_dislike_new_ui_title,
                R.string.legacy_downgrade_reason_dislike_new_ui_message,
                R.string.legacy_downgrade_button_share_feedback, this::onShareFeedback,
                R.string.button_close, this::onDislikeClose);
    }

    private void showNotEligibleDialog() {
        DialogHelper.showDialogWithListeners(this, R.string.legacy_downgrade_eligibility_not_eligible_title,
                R.string.legacy_downgrade_eligibility_not_eligible_message, R.string.button_ok,
                null, 0, null);
    }

    private void showDownloadErrorDialog() {
        DialogHelper.showDialogWithListeners(this, R.string.legacy_downgrade_download_downgrade_error_title,
                R.string.legacy_downgrade_download_downgrade_error_message, R.string.button_try_again,
                this::onRetryDownload, R.string.button_close, this::onDownloadErrorClose)
                .setCancelable(false);
    }

    private void showErrorDialog() {
        DialogHelper.showDialogWithListeners(this, R.string.legacy_downgrade_error_title,
                R.string.legacy_downgrade_error_message, R.string.button_ok,
                this::onErrorOk, 0, null)
                .setCancelable(false);
    }

    private void showOtherReasonDialog() {
        final TextInputPanel otherReasonView = TextInputPanel.create(null,
                getString(R.string.legacy_downgrade_reason_other_input_hint),
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        final MessageDialog reasonDialog = new MessageDialog(this);
        reasonDialog.setTitle(R.string.legacy_downgrade_reason_title);
        reasonDialog.setMessageResId(R.string.legacy_downgrade_reason_message);
        reasonDialog.addContent(otherReasonView);
        reasonDialog.setDismissOnButton(false);
        reasonDialog.setPositiveButton(R.string.button_continue, (dialog) -> onOtherReasonEntered(otherReasonView, reasonDialog, dialog));
        reasonDialog.setNegativeButton(R.string.button_cancel, (dialog) -> cancelOtherReason(reasonDialog, dialog));
        reasonDialog.show();
        otherReasonView.getInputView().requestFocus();
        KeyboardUtil.showKeyboard(otherReasonView.getInputView());
    }

    //endregion
}
