package app.encryption.prompt;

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
import com.selrovia.writenow.data.encryption.EncryptionKey;
import com.selrovia.writenow.data.encryption.StoredEncryptionKey;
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
import app.dialog.MessageDialog;

import app.ui.dialog.TextInputPanel;

import app.auth.AuthPrompt;


import tasks.AsyncTask;

public class RecoveryPrompt {

    public interface RecoveryPromptHost {
        StoredEncryptionKey getEncKey();
        MessageDialog createDialog();
        void showModal(SurfaceModalParams params);
        void showBanner(PopoverBannerConfig config);
        void runChain(AsyncTask chain);
        void submitPassword(String password);
        void showRecoveredKey(String key);
        void deliverKeyData(AuthPrompt.RecoveryKeyData keyData, AuthPrompt.RecoveryKeyMeta keyMeta);
    }

    private final Context appContext;
    private final RecoveryPromptHost host;
    private final EncryptionKeyRecoveryManager recoveryManager;

    private TextInputPanel inputField;
    private CountDownTimer lockoutTimer;
    private int attemptCount;
    private boolean submitted;

    private RecoveryPrompt(Context appContext, RecoveryPromptHost host) {
        this.appContext = appContext;
        this.host = host;
        this.recoveryManager = EncryptionKeyRecoveryManager.newInstance(appContext);
    }

    private void requestRecovery(MessageDialog dialog) {
        recoveryManager.startRecovery(host.getEncKey(), new RecoveryRequestCallback(this));
    }

    private Eligibility checkEligibility() {
        return recoveryManager.checkEligibility(host.getEncKey());
    }

    private void showBareModal() {
        host.showModal(
            SurfaceModalParams.builder()
                .setProgressVisible(true)
                .build()
        );
    }

    private void onSubmitClick(View view) {
        if (inputField != null) {
            submitPassword(inputField.getText());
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
        if (lockoutTimer == null) {
            // Refreshes on the first tick and again once the active period has passed.
            lockoutTimer = new CountDownTimer(record.getActiveUntil() - TimeUtils.now(), 60_000) {
                private boolean ticked;
                @Override public void onTick(long millisUntilFinished) {
                    if (!ticked) refreshState();
                    ticked = true;
                }
                @Override public void onFinish() {
                    refreshState();
                    lockoutTimer = null;
                }
            };
            lockoutTimer.start();
        }
    }

    private void buildRecoveryModal(Eligibility eligibility) {
        inputField = TextInputPanel.createPassword(
            getPromptText(appContext, host.getEncKey())
        );

        SurfaceModalParams.Builder paramsBuilder = SurfaceModalParams.builder()
            .setIconRes(Icon.modal(Icon.LOCK_OUTLINE))
            .addExtension(inputField)
            .setPrimaryTextRes(R.string.dialog_btn_submit)
            .setPrimaryListener(this::onSubmitClick);

        switch (eligibility) {
            case RECOVERY_IN_PROGRESS:
                RecoveryInfo record = Preconditions.checkNotNull(recoveryManager.findMatchingRecord(host.getEncKey()));
                if (record.getState() == State.PENDING) {
                    paramsBuilder
                        .setPromptStyle(PromptStyle.WARNING)
                        .setMessage(appContext.getString(
                            R.string.key_recovery_locked_message,
                            TimeUtils.formatDuration(appContext.getResources(), record.getPendingUntil() - TimeUtils.now())
                        ))
                        .setSecondaryTextRes(R.string.key_recovery_cancel)
                        .setSecondaryListener(this::onCancelRecoveryClick);
                } else if (record.getState() == State.ACTIVE) {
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
                startCountdown(record);
                break;

            case RECOVERY_ELIGIBLE:
            case OTHER_RECOVERY_PENDING:
                paramsBuilder
                    .setSecondaryTextRes(R.string.dialog_btn_forgot_password)
                    .setSecondaryListener(view -> onRecoveryConfirmClick(eligibility, view));
                break;

            case NOT_RECOVERABLE:
                break;
        }

        host.showModal(paramsBuilder.build());

        inputField.getInputView().setGravity(Gravity.CENTER_HORIZONTAL);
        inputField.getInputView().addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void afterTextChanged(Editable s) {
                TextInputPanel.setTrailingDrawable(inputField, null);
            }
        });

        TextInputPanel.setSubmitAction(inputField, this::submitPassword);
    }

    private void submitPassword(String result) {
        if (!submitted) {
            attemptCount++;
            submitted = true;
            host.submitPassword(result);
        }
    }

    public static RecoveryPrompt create(Context appContext, RecoveryPromptHost host) {
        return new RecoveryPrompt(Preconditions.checkNotNull(appContext), Preconditions.checkNotNull(host));
    }

    public static String getPromptText(Context context, EncryptionKey key) {
        int res;
        switch (key.getType()) {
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
            inputField.getInputView().selectAll();
            TextInputPanel.setTrailingDrawable(inputField, ColorIconUtils.tint(
                appContext.getResources(),
                Icon.inputField(Icon.WARNING),
                UiColor.RED
            ));
            if (attemptCount >= 2) {
                if (host.getEncKey().isPinProtected()) {
                    PopoverBannerConfig bannerConfig = PopoverBannerConfig.builder()
                        .setBannerId(43564)
                        .setStyle(PopoverBanner.Style.INFO)
                        .setIconRes(Icon.banner(Icon.INFO))
                        .setTitle(appContext.getString(R.string.banner_title_pin_hint))
                        .setMessage(new String(host.getEncKey().getChars()))
                        .setDuration(5_000)
                        .build();
                    host.showBanner(bannerConfig);
                }
            }
        }
    }

    private void promptCancelRecovery() {
        if (!submitted) {
            DialogHelper.configureDialogFull(
                host.createDialog(),
                R.string.key_recovery_cancel,
                R.string.dialog_create_message_cancel_recovery,
                R.string.dialog_btn_yes,
                this::cancelRecovery,
                R.string.dialog_btn_no,
                null
            );
        }
    }

    private void showEligibilityDialog(Eligibility eligibility) {
        if (!submitted) {
            switch (eligibility) {
                case RECOVERY_ELIGIBLE: {
                    MessageDialog dialog = host.createDialog();
                    dialog.setTitle(R.string.dialog_create_title_recovery);
                    dialog.setMessage(
                        Html.fromHtml(appContext.getString(
                            R.string.dialog_create_message_recovery,
                            TimeUtils.formatDuration(appContext.getResources(), 43200000L)
                        ))
                    );
                    dialog.setPositiveButton(R.string.dialog_btn_request, this::requestRecovery);
                    dialog.setNegativeButton(R.string.dialog_btn_cancel, null);
                    dialog.show();
                    break;
                }
                case OTHER_RECOVERY_PENDING: {
                    DialogHelper.configureDialogWithCallback(
                        host.createDialog(),
                        R.string.dialog_create_title_recovery,
                        R.string.dialog_create_message_recovery_error_active,
                        R.string.dialog_btn_close,
                        null
                    );
                    break;
                }
                case NOT_RECOVERABLE: {
                    DialogHelper.configureDialogWithCallback(
                        host.createDialog(),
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
        if (!submitted) {
            recoveryManager.requestRecovery(host.getEncKey(), new RecoveryCallback() {
                @Override
                public void prompt(AuthPrompt.RecoveryKeyData keyData, AuthPrompt.RecoveryKeyMeta keyMeta) {
                    host.deliverKeyData(keyData, keyMeta);
                }

                @Override
                public void onRecovered(String recoveredKey) {
                    if (recoveredKey != null) {
                        host.showRecoveredKey(recoveredKey);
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
                    refreshState();
                }
            });
        }
    }

    private void cancelRecovery(MessageDialog dialog) {
        EncryptionKeyRecoveryManager.clearRecoveryIfMatches(appContext, host.getEncKey());
        host.showBanner(PopoverBannerConfig.builder()
            .setBannerId(43565)
            .setStyle(PopoverBanner.Style.INFO)
            .setIconRes(Icon.banner(Icon.INFO))
            .setTitle(appContext.getString(R.string.banner_title_key_recovery_cancelled))
            .build());
        refreshState();
    }

    public void release() {
        recoveryManager.clearKeyStore();
        if (lockoutTimer != null) {
            lockoutTimer.cancel();
        }
    }

    public void refreshState() {
        if (submitted) {
            showInvalidInput();
        } else {
            host.runChain(
                AsyncTask.fromSupplier(this::checkEligibility)
                    .onResult(eligibility -> buildRecoveryModal((Eligibility) eligibility))
                    .withTimeout(500, this::showBareModal)
            );
        }
        submitted = false;
    }

    private static final class RecoveryRequestCallback implements RecoveryCallback {

        final RecoveryPrompt prompt;

        RecoveryRequestCallback(RecoveryPrompt prompt) {
            this.prompt = prompt;
        }

        @Override
        public void prompt(AuthPrompt.RecoveryKeyData keyData, AuthPrompt.RecoveryKeyMeta keyMeta) {
            prompt.host.deliverKeyData(keyData, keyMeta);
        }

        @Override
        public void onRecovered(String recoveredKey) {
            RecoveryInfo record = prompt.recoveryManager.findMatchingRecord(prompt.host.getEncKey());
            if (record != null) {
                prompt.buildRecoveryModal(Eligibility.RECOVERY_IN_PROGRESS);
                prompt.host.showBanner(PopoverBannerConfig.builder()
                    .setBannerId(43565)
                    .setStyle(PopoverBanner.Style.INFO)
                    .setIconRes(Icon.banner(Icon.INFO))
                    .setTitle(prompt.appContext.getString(R.string.banner_title_key_recovery_active))
                    .setMessage(prompt.appContext.getString(
                        R.string.banner_msg_key_recovery_active_time,
                        TimeUtils.formatDateTime(record.getPendingUntil())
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
                .setTitle(prompt.appContext.getString(R.string.banner_title_key_recovery_error));

            if (error == 3) {
                banner.setMessage(prompt.appContext.getString(R.string.banner_msg_key_recovery_locked_out));
            }

            prompt.host.showBanner(banner.build());
            prompt.refreshState();
        }
    }

}
