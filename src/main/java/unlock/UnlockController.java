/*
 * Runs the unlock prompt for the host's locked encryption parameters. show() fetches recovery
 * eligibility asynchronously, then builds a modal with a PIN or password field whose extra buttons
 * depend on eligibility and on the state of any matching recovery record. A submitted entry goes
 * to the host and sets a flag, so the next show() gives invalid-input feedback instead of
 * rebuilding the modal. Requesting, cancelling and retrieving a recovery go through
 * EncryptionKeyRecoveryManager, and authentication prompts are passed to the host's launch.
 * dismiss() closes the manager's key store and cancels any countdown.
 */
package unlock;

import app.graphics.ColorIconUtils;
import app.util.TimeUtils;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;

import com.selrovia.writenow.R;
import com.selrovia.writenow.data.encryption.EncryptionParamsBase;
import com.selrovia.writenow.data.encryption.LockedEncryptionParams;
import com.selrovia.writenow.data.encryption.recovery.EncryptionKeyRecoveryManager;
import com.selrovia.writenow.data.encryption.recovery.EncryptionKeyRecoveryManager.Eligibility;
import com.selrovia.writenow.data.encryption.recovery.EncryptionKeyRecoveryManager.RecoveryCallback;
import com.selrovia.writenow.data.encryption.recovery.EncryptionKeyRecoveryManager.State;
import com.selrovia.writenow.data.encryption.recovery.RecoveryInfo;
import com.selrovia.writenow.ui.banner.popover.PopoverBanner;
import com.selrovia.writenow.ui.banner.popover.PopoverBannerConfig;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.surface.SurfaceModalParams;
import com.selrovia.writenow.ui.modal.surface.SurfaceModalParams.PromptStyle;
import com.google.common.base.Preconditions;

import app.dialog.DialogHelper;
import app.dialog.ModalDialog;

import app.ui.dialog.TextInputPanel;

import auth.AuthPrompt;


import tasks.AsyncTask;

public class UnlockController {

    public interface UnlockListener {
        LockedEncryptionParams getEncryption();
        ModalDialog getDialog();
        void showBlockingModal(SurfaceModalParams params);
        void showBanner(PopoverBannerConfig config);
        void addTask(AsyncTask task);
        void onPasswordEntered(String password);
        void onRecoveryKeyEntered(String key);
        void launch(AuthPrompt.PromptInfo promptInfo, AuthPrompt.Callback callback);
    }

    private final Context appContext;
    private final UnlockListener host;
    private final EncryptionKeyRecoveryManager recoveryManager;

    /**
     * Replaced on every buildRecoveryModal and null until the first one, which is why
     * onSubmitClick and showInvalidInput check it.
     */
    private TextInputPanel inputField;
    /**
     * At most one timer runs at a time. onFinish sets this back to null, while dismiss only
     * cancels the timer.
     */
    private CountDownTimer lockoutTimer;
    /**
     * Counts submissions that reached the host and is never reset here; from the second one on,
     * failures show the hint banner.
     */
    private int attemptCount;
    /**
     * Set by submitPassword and cleared at the end of show(). While set, repeated submissions and
     * recovery dialogs are ignored.
     */
    private boolean submitted;

    private UnlockController(Context appContext, UnlockListener host) {
        this.appContext = appContext;
        this.host = host;
        this.recoveryManager = EncryptionKeyRecoveryManager.newInstance(appContext);
    }

    /**
     * This is the positive-button action of the eligibility dialog, and the manager's result
     * arrives in RecoveryRequestCallback.
     */
    private void requestRecovery(ModalDialog dialog) {
        recoveryManager.startRecovery(host.getEncryption(), new RecoveryRequestCallback(this));
    }

    private Eligibility checkEligibility() {
        return recoveryManager.checkEligibility(host.getEncryption());
    }

    /**
     * Progress-only modal, used if the eligibility check in show() has not answered within 500 ms.
     */
    private void showBareModal() {
        host.showBlockingModal(
            SurfaceModalParams.builder()
                .setProgressVisible(true)
                .build()
        );
    }

    private void onSubmitClick(View view) {
        if (inputField != null) {
            submitPassword(inputField.getInputText());
        }
    }

    private void onRecoveryConfirmClick(Eligibility eligibility, View view) {
        showEligibilityDialog(eligibility);
    }

    private void onCancelRecoveryClick(View view) {
        promptCancelRecovery();
    }

    private void onRetrieveKeyClick(View view) {
        retrieveRecoveryKey();
    }

    private void onCancelPendingClick(View view) {
        promptCancelRecovery();
    }

    private void startCountdown(RecoveryInfo record) {
        // The guard keeps repeated rebuilds from stacking timers. The duration is activeUntil
        // minus now, checked once a minute.
        if (lockoutTimer == null) {
            // Refreshes on the first tick and again once the active period has passed.
            lockoutTimer = new CountDownTimer(record.getActiveUntil() - TimeUtils.now(), 60_000) {
                // Only the first onTick calls show(); later ticks do nothing.
                private boolean ticked;
                @Override public void onTick(long millisUntilFinished) {
                    if (!ticked) show();
                    ticked = true;
                }
                @Override public void onFinish() {
                    show();
                    // Clearing the field lets a later buildRecoveryModal start a fresh timer.
                    lockoutTimer = null;
                }
            };
            lockoutTimer.start();
        }
    }

    private void buildRecoveryModal(Eligibility eligibility) {
        // A new panel is made on every build, so any earlier panel and its listeners are no longer
        // referenced here.
        inputField = TextInputPanel.createPassword(
            getPromptText(appContext, host.getEncryption())
        );

        SurfaceModalParams.Builder paramsBuilder = SurfaceModalParams.builder()
            .setIconRes(Icon.modal(Icon.LOCK_OUTLINE))
            .addExtension(inputField)
            .setPrimaryTextRes(R.string.dialog_btn_submit)
            .setPrimaryListener(this::onSubmitClick);

        switch (eligibility) {
            case RECOVERY_IN_PROGRESS:
                // In-progress eligibility is expected to have a matching record; if it does not,
                // checkNotNull throws NullPointerException.
                RecoveryInfo record = Preconditions.checkNotNull(recoveryManager.findMatchingRecord(host.getEncryption()));
                // PENDING shows the time until activeFrom and offers only cancel. For example,
                // activeFrom two hours ahead formats 7,200,000 ms.
                if (record.getState() == State.PENDING) {
                    paramsBuilder
                        .setPromptStyle(PromptStyle.WARNING)
                        .setMessage(appContext.getString(
                            R.string.key_recovery_locked_message,
                            TimeUtils.formatDuration(appContext.getResources(), record.getActiveFrom() - TimeUtils.now())
                        ))
                        .setSecondaryTextRes(R.string.key_recovery_cancel)
                        .setSecondaryListener(this::onCancelRecoveryClick);
                } else if (record.getState() == State.ACTIVE) {
                    // ACTIVE shows the time left until activeUntil, with retrieve-key as the
                    // secondary button and cancel as the tertiary one. Any other state gets only
                    // the field and submit.
                    paramsBuilder
                        .setPromptStyle(PromptStyle.WARNING)
                        .setMessage(appContext.getString(
                            R.string.key_recovery_lockout_message,
                            TimeUtils.formatDuration(appContext.getResources(), record.getActiveUntil() - TimeUtils.now())
                        ))
                        .setSecondaryTextRes(R.string.dialog_btn_retrieve_key)
                        .setSecondaryListener(this::onRetrieveKeyClick)
                        .setTertiaryTextRes(R.string.key_recovery_cancel)
                        .setTertiaryListener(this::onCancelPendingClick);
                }
                // Runs for every in-progress record, whatever its state.
                startCountdown(record);
                break;

            case RECOVERY_ELIGIBLE:
            // Both cases get the forgot-password button; the eligibility is passed along so that
            // the dialog picks the matching explanation.
            case OTHER_RECOVERY_PENDING:
                paramsBuilder
                    .setSecondaryTextRes(R.string.dialog_btn_forgot_password)
                    .setSecondaryListener(view -> onRecoveryConfirmClick(eligibility, view));
                break;

            case NOT_RECOVERABLE:
                break;
        }

        // The text watcher and submit action are attached after the modal is shown, to the same
        // panel.
        host.showBlockingModal(paramsBuilder.build());

        inputField.getInputView().setGravity(Gravity.CENTER_HORIZONTAL);
        inputField.getInputView().addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void afterTextChanged(Editable s) {
                TextInputPanel.setTrailingDrawable(inputField, null);
            }
        });

        // The keyboard route passes the panel's result string, while the button route reads
        // inputField.getInputText().
        TextInputPanel.setSubmitAction(inputField, this::submitPassword);
    }

    /**
     * Only the first submission after each show() reaches the host and is counted; later ones are
     * dropped until show() clears the flag.
     */
    private void submitPassword(String result) {
        if (!submitted) {
            attemptCount++;
            submitted = true;
            host.onPasswordEntered(result);
        }
    }

    public static UnlockController create(Context appContext, UnlockListener host) {
        return new UnlockController(Preconditions.checkNotNull(appContext), Preconditions.checkNotNull(host));
    }

    /**
     * PIN keys get the PIN prompt, and every other key type gets the password prompt.
     */
    public static String getPromptText(Context context, EncryptionParamsBase key) {
        int res;
        switch (key.getKeyType()) {
            case PIN:
                res = R.string.dialog_input_message_pin;
                break;

            default:
                res = R.string.dialog_input_message_password;
        }
        return context.getString(res);
    }

    private void showInvalidInput() {
            if (inputField != null) {
            // Selecting all the text lets the next typing replace the rejected entry.
            inputField.getInputView().selectAll();
            TextInputPanel.setTrailingDrawable(inputField, ColorIconUtils.tint(
                appContext.getResources(),
                Icon.inputField(Icon.WARNING),
                UiColor.RED
            ));
            // With attemptCount 1 no banner appears; with 2 or more, each failure shows the hint,
            // but only if the key has one.
            if (attemptCount >= 2) {
                if (host.getEncryption().hasHint()) {
                    PopoverBannerConfig bannerConfig = PopoverBannerConfig.builder()
                        .setBannerId(43564)
                        .setStyle(PopoverBanner.Style.INFO)
                        .setIconRes(Icon.banner(Icon.INFO))
                        .setTitle(appContext.getString(R.string.banner_title_pin_hint))
                        .setMessage(new String(host.getEncryption().getHint()))
                        .setDuration(5_000)
                        .build();
                    host.showBanner(bannerConfig);
                }
            }
        }
    }

    private void promptCancelRecovery() {
        // "Yes" runs cancelRecovery and "No" has no action. Nothing happens while a submission is
        // pending.
        if (!submitted) {
            DialogHelper.configureDialogFull(
                host.getDialog(),
                R.string.key_recovery_cancel,
                R.string.dialog_create_message_cancel_recovery,
                R.string.dialog_btn_yes,
                this::cancelRecovery,
                R.string.dialog_btn_no,
                null
            );
        }
    }

    /**
     * Explains the recovery options for the given eligibility. Only RECOVERY_ELIGIBLE offers a
     * request button; the other cases are informational dialogs with a single button.
     */
    private void showEligibilityDialog(Eligibility eligibility) {
        if (!submitted) {
            switch (eligibility) {
                case RECOVERY_ELIGIBLE: {
                    ModalDialog dialog = host.getDialog();
                    dialog.setTitle(R.string.dialog_create_title_recovery);
                    dialog.setMessage(
                        Html.fromHtml(appContext.getString(
                            R.string.dialog_create_message_recovery,
                            TimeUtils.formatDuration(appContext.getResources(), 43200000L)
                        ))
                    );
                    // The request button leads to requestRecovery.
                    dialog.setPositiveButton(R.string.dialog_btn_request, this::requestRecovery);
                    dialog.setNegativeButton(R.string.dialog_btn_cancel, null);
                    dialog.show();
                    break;
                }
                case OTHER_RECOVERY_PENDING: {
                    DialogHelper.configureDialogWithCallback(
                        host.getDialog(),
                        R.string.dialog_create_title_recovery,
                        R.string.dialog_create_message_recovery_error_active,
                        R.string.dialog_btn_close,
                        null
                    );
                    break;
                }
                case NOT_RECOVERABLE: {
                    DialogHelper.configureDialogWithCallback(
                        host.getDialog(),
                        R.string.dialog_create_title_recovery,
                        R.string.key_recovery_not_enabled,
                        R.string.dialog_btn_okay,
                        null
                    );
                    break;
                }
            }
        }
    }

    private void retrieveRecoveryKey() {
        // The manager drives key retrieval; any authentication it needs is shown by the host
        // through launch.
        if (!submitted) {
            recoveryManager.requestRecovery(host.getEncryption(), new RecoveryCallback() {
                @Override
                public void prompt(AuthPrompt.PromptInfo promptInfo, AuthPrompt.Callback callback) {
                    host.launch(promptInfo, callback);
                }

                @Override
                public void onRecovered(String recoveredKey) {
                    // A null key is treated as a failure, with code 0.
                    if (recoveredKey != null) {
                        host.onRecoveryKeyEntered(recoveredKey);
                    } else {
                        onFailure(0);
                    }
                }

                @Override
                public void onFailure(int error) {
                    PopoverBannerConfig banner = PopoverBannerConfig.builder()
                        .setBannerId(43565)
                        .setStyle(PopoverBanner.Style.WARNING)
                        .setIconRes(Icon.banner(Icon.WARNING_OUTLINE))
                        .setTitle(appContext.getString(R.string.banner_title_key_recovery_failed))
                        .setMessage(appContext.getString(R.string.banner_msg_key_recovery_failed))
                        .build();
                    host.showBanner(banner);
                    // After the banner, show() rebuilds the modal so that the recovery buttons
                    // reflect the current record.
                    show();
                }
            });
        }
    }

    private void cancelRecovery(ModalDialog dialog) {
        // The record is removed only if it matches these parameters; the later show() re-checks
        // eligibility, so the cancel and retrieve buttons disappear.
        EncryptionKeyRecoveryManager.clearRecoveryIfMatches(appContext, host.getEncryption());
        host.showBanner(PopoverBannerConfig.builder()
            .setBannerId(43565)
            .setStyle(PopoverBanner.Style.INFO)
            .setIconRes(Icon.banner(Icon.INFO))
            .setTitle(appContext.getString(R.string.banner_title_key_recovery_cancelled))
            .build());
        show();
    }

    /**
     * Call this when the prompt goes away; the key store is closed and a running countdown stops
     * calling show().
     */
    public void dismiss() {
        recoveryManager.closeKeyStore();
        if (lockoutTimer != null) {
            lockoutTimer.cancel();
        }
    }

    /**
     * Two modes: after a submission it only marks the field invalid, otherwise it re-checks
     * eligibility and rebuilds the modal. For example, a rejected entry sets submitted, this call
     * shows the warning and clears the flag, and the same field then accepts the next entry.
     */
    public void show() {
        if (submitted) {
            showInvalidInput();
        } else {
            host.addTask(
                AsyncTask.fromSupplier(this::checkEligibility)
                    .onResult(eligibility -> buildRecoveryModal(eligibility))
                    .withTimeout(500, this::showBareModal)
            );
        }
        submitted = false;
    }

    /**
     * A static nested class that keeps an explicit controller reference and reaches its private
     * members directly.
     */
    private static final class RecoveryRequestCallback implements RecoveryCallback {

        final UnlockController controller;

        RecoveryRequestCallback(UnlockController controller) {
            this.controller = controller;
        }

        @Override
        public void prompt(AuthPrompt.PromptInfo promptInfo, AuthPrompt.Callback callback) {
            controller.host.launch(promptInfo, callback);
        }

        @Override
        public void onRecovered(String recoveredKey) {
            // If a matching record now exists, the modal is rebuilt in in-progress mode and a
            // banner shows when the recovery becomes active; if there is no record, nothing
            // changes.
            RecoveryInfo record = controller.recoveryManager.findMatchingRecord(controller.host.getEncryption());
            if (record != null) {
                controller.buildRecoveryModal(Eligibility.RECOVERY_IN_PROGRESS);
                controller.host.showBanner(PopoverBannerConfig.builder()
                    .setBannerId(43565)
                    .setStyle(PopoverBanner.Style.INFO)
                    .setIconRes(Icon.banner(Icon.INFO))
                    .setTitle(controller.appContext.getString(R.string.banner_title_key_recovery_active))
                    .setMessage(controller.appContext.getString(
                        R.string.banner_msg_key_recovery_active_time,
                        TimeUtils.formatDateTime(record.getActiveFrom())
                    ))
                    .setDuration(8_000)
                    .build());
            }
        }

        @Override
        public void onFailure(int error) {
            PopoverBannerConfig.Builder banner = PopoverBannerConfig.builder()
                .setBannerId(43565)
                .setStyle(PopoverBanner.Style.WARNING)
                .setIconRes(Icon.banner(Icon.WARNING_OUTLINE))
                .setTitle(controller.appContext.getString(R.string.banner_title_key_recovery_error));

            // Code 3 adds the locked-out message; any other code shows only the title.
            if (error == 3) {
                banner.setMessage(controller.appContext.getString(R.string.banner_msg_key_recovery_locked_out));
            }

            controller.host.showBanner(banner.build());
            // show() then re-checks eligibility and rebuilds the modal (or gives invalid-input
            // feedback if a submission is pending).
            controller.show();
        }
    }

}
