/*
 * Builds the encryption key dialogs on the dialog, context and EncryptionParams supplied by an
 * EncryptionDialogHost. showEncryptionOptions is the entry point. With no user key it opens the
 * set-password form; otherwise it opens a menu whose choices change the key, change the hint,
 * toggle key backup or remove encryption. Changing the key and removing encryption first pass
 * through authenticateThen, which runs the chosen step only after the typed text matches the
 * current key. Every change is written straight into the host's EncryptionParams, and the class
 * keeps no state beyond fixed tints and option ids.
 */
package app.ui.util2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.selrovia.writenow.R;
import com.selrovia.writenow.data.encryption.CipherFactory;
import com.selrovia.writenow.data.encryption.EncryptionParams;
import com.selrovia.writenow.data.encryption.UserKeyType;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.selrovia.writenow.ui.modal.extension.ListOptionsSection;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import app.config.FeatureFlags;
import app.dialog.DialogHelper;
import app.dialog.ModalDialog;
import app.ui.picker.CheckBoxItem;
import app.ui.picker.InputField;
import app.graphics.ColorIconUtils;
import unlock.UnlockController;

/**
 * Dialogs for setting, changing and removing an encryption key.
 */
public abstract class EncryptionDialogs {
    /**
     * These tints colour the input end icons: grey while a field is not yet valid, green once it
     * is, and red after a rejected submit.
     */
    private static final UiColor neutralTint = UiColor.BLACK_12;
    private static final UiColor validTint = UiColor.GREEN;
    private static final UiColor warningTint = UiColor.RED;

    /**
     * Only a minimum length of 4 is checked here, so "abc" fails and "abcd" passes. The upper
     * bound of 32 comes from the field limits set in showSetPasswordDialog.
     */
    private static boolean isValidPassword(String password) {
        return password.length() >= 4;
    }

    public static boolean isBackupSupported() {
        // Backup support is reported as whatever CipherFactory.isAvailable returns; nothing else
        // is checked.
        return CipherFactory.isAvailable();
    }

    /**
     * Returns the label of the string resource to represent the key type. For example, if the key
     * type is "password", this resource will be "password".
     */
    @StringRes
    public static int getTypeLabel(@NonNull EncryptionParams params) {
        // Only PIN gets its own label; every other key type, including PASSWORD, falls through to
        // the password label.
        switch (params.getKeyType()) {
            case PIN:
                return R.string.composer_encryption_type_pin;
            default:
                return R.string.composer_encryption_type_password;
        }
    }

    /**
     * Shows the correct dialog depending on if encryption has previously been enabled.
     */
    public static void showEncryptionOptions(@NonNull EncryptionDialogHost host) {
        // hasUserKey decides the branch, so a first call opens the set-password form and later
        // calls open the menu of key actions.
        if (!host.getEncryptionParams().hasUserKey()) {
            showSetPasswordDialog(host);
        } else {
            showEncryptionMenu(host);
        }
    }

    /**
     * Will always show the dialog for setting a password, regardless if one has been set before.
     * This will overwrite the previous password.
     */
    private static void showSetPasswordDialog(@NonNull EncryptionDialogHost host) {
        // The form has password, confirmation and hint fields plus a backup checkbox. The hint and
        // checkbox value are stored along with the password only when validateNewPassword accepts
        // the input.
        Context context = host.getContext();

        InputField passwordInput = InputField.createPassword(context.getString(R.string.composer_encryption_type_password));
        InputField passwordConfirmInput = InputField.createPassword(context.getString(R.string.composer_encryption_password_confirm_input));
        InputField hintInput = InputField.create(null, context.getString(R.string.composer_encryption_password_hint_input), InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The checkbox starts from the current backup request. Without the alpha flag it is never
        // shown, so savePassword stores that unchanged value.
        CheckBoxItem requestBackupCheck = CheckBoxItem.ofChecked(context.getString(R.string.composer_encryption_password_allow_backup), host.getEncryptionParams().isBackupRequested());

        // The neutral drawable uses the same VALID icon as the green one, so an end icon changing
        // state only changes its tint.
        Drawable baseInputDrawable = ColorIconUtils.tint(
                host.getContext().getResources(),
                Icon.inputField(Icon.VALID),
                neutralTint
        );
        Drawable validDrawable = ColorIconUtils.tint(
                host.getContext().getResources(),
                Icon.inputField(Icon.VALID),
                validTint
        );
        Drawable warningDrawable = ColorIconUtils.tint(
                host.getContext().getResources(),
                Icon.inputField(Icon.WARNING),
                warningTint
        );

        passwordConfirmInput.setEnabled(false);
        hintInput.setEnabled(false);

        ModalDialog dialog = host.getDialog();
        dialog.setTitle(R.string.composer_encryption_dialog_title);
        dialog.setMessage(R.string.composer_encryption_setter_dialog_message);
        dialog.addContents(passwordInput, passwordConfirmInput, hintInput);

        if (FeatureFlags.isFeatureAlphaEnabled()) {
            dialog.addContents(requestBackupCheck);
        }

        // With dismiss-on-click off, a rejected Done keeps the form open; validateNewPassword and
        // closeDialog dismiss explicitly.
        dialog.setDismissOnClick(false);
        dialog.setPositiveButton(R.string.button_done, modalDialog -> validateNewPassword(
                passwordInput, warningDrawable, passwordConfirmInput, host, hintInput, requestBackupCheck, dialog, modalDialog));
        dialog.setNegativeButton(R.string.button_cancel, EncryptionDialogs::closeDialog);
        dialog.show();

        // handle input field validation events
        TextWatcher validator = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // This runs after every edit of either field and recomputes both icons. The
                // confirmation turns green only when it is itself long enough and equal to the
                // password. For example, password "abcd" with confirmation "abc" gives green and
                // grey, and typing a final "d" makes both green.
                final boolean hasPassword = isValidPassword(passwordInput.getText());
                final boolean hasConfirmed = isValidPassword(passwordConfirmInput.getText()) &&
                        passwordConfirmInput.getText().equals(passwordInput.getText());
                final Drawable indicatePassword = hasPassword ? validDrawable : baseInputDrawable;
                final Drawable indicateConfirm = hasConfirmed ? validDrawable : baseInputDrawable;
                InputField.setEndIcon(passwordInput, indicatePassword);
                InputField.setEndIcon(passwordConfirmInput, indicateConfirm);
            }
        };

        InputField.setEndIcon(passwordInput, baseInputDrawable);
        InputField.setEndIcon(passwordConfirmInput, baseInputDrawable);
        // With the 4-character minimum, accepted passwords are 4 to 32 characters long, and hints
        // are capped at 20.
        InputField.setMaxLength(passwordInput, 32);
        InputField.setMaxLength(passwordConfirmInput, 32);
        InputField.setMaxLength(hintInput, 20);
        // The one watcher is registered on both fields, so editing the password also refreshes the
        // confirmation's icon.
        passwordInput.getInputView().addTextChangedListener(validator);
        passwordConfirmInput.getInputView().addTextChangedListener(validator);
    }

    private static void validateNewPassword(InputField passwordInput,
                                            Drawable warningDrawable,
                                            InputField passwordConfirmInput,
                                            @NonNull EncryptionDialogHost host,
                                            InputField hintInput,
                                            CheckBoxItem requestBackupCheck,
                                            ModalDialog dialog,
                                            ModalDialog modalDialog) {
        // Length is checked before matching, so a short password is flagged on the password field
        // even if the confirmation differs. Only one field is marked red per attempt.
        if (!EncryptionDialogs.isValidPassword(passwordInput.getText())) {
            InputField.setEndIcon(passwordInput, warningDrawable);
        } else if (passwordInput.getText().equals(passwordConfirmInput.getText())) {
            // The key type is always PASSWORD here; this form never produces a PIN.
            savePassword(host.getEncryptionParams(),
                    passwordInput.getText(),
                    UserKeyType.PASSWORD,
                    hintInput.getText(),
                    requestBackupCheck.isChecked());
            dialog.dismiss();
        } else {
            InputField.setEndIcon(passwordConfirmInput, warningDrawable);
        }
    }

    private static void savePassword(EncryptionParams encryptionParams,
                                     String password,
                                     UserKeyType type,
                                     String hint,
                                     boolean backupRequested) {
        // we only want to notify at the end
        encryptionParams.setNotificationsEnabled(false);
        encryptionParams.setHint(hint);
        encryptionParams.setBackupRequested(backupRequested);
        // Notifications come back on before setUserKey, not after, so the key update is the call
        // made with them enabled. By then the hint and backup flag are already stored.
        encryptionParams.setNotificationsEnabled(true);
        encryptionParams.setUserKey(password, type);
    }

    private static void closeDialog(@NonNull ModalDialog modalDialog) {
        modalDialog.dismiss();
    }

    private static void showChangeHintDialog(@NonNull EncryptionDialogHost host) {
        // The current hint is copied into the field, so pressing Done without edits stores the
        // same text again.
        InputField hintInput = InputField.create(
                new String(host.getEncryptionParams().getHint()),
                host.getContext().getString(R.string.composer_encryption_password_hint_input),
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        );
        DialogHelper.configureDialogFull(host.getDialog(),
                R.string.menu_change_hint,
                R.string.composer_encryption_change_hint_message,
                R.string.button_done,
                dialog -> setHintFromInput(host, hintInput, dialog),
                R.string.button_cancel,
                null,
                hintInput
        );
        // This is the same 20-character cap as the hint field in the set-password form.
        InputField.setMaxLength(hintInput, 20);
    }

    private static void setHintFromInput(@NonNull EncryptionDialogHost host, InputField hintInput, ModalDialog dialog) {
        EncryptionParams encryptionParams = host.getEncryptionParams();
        // The field text is passed as typed, including empty text.
        encryptionParams.setHint(hintInput.getText());
    }

    private static void showDisableBackupDialog(@NonNull EncryptionDialogHost host) {
        DialogHelper.configureDialogFull(host.getDialog(),
                R.string.menu_disable_key_backup,
                R.string.composer_encryption_disable_backup_message,
                R.string.button_disable,
                dialog -> disableKeyBackup(host, dialog),
                R.string.button_cancel,
                null
        );
    }

    private static void disableKeyBackup(@NonNull EncryptionDialogHost host, ModalDialog dialog) {
        EncryptionParams encryptionParams = host.getEncryptionParams();
        // Only the backup request flag changes; the key and hint stay as they are.
        encryptionParams.setBackupRequested(false);
    }

    private static void showEnableBackupDialog(@NonNull EncryptionDialogHost host) {
        DialogHelper.configureDialogFull(host.getDialog(),
                R.string.menu_enable_key_backup,
                R.string.composer_encryption_enable_backup_message,
                R.string.button_got_it,
                dialog -> enableKeyBackup(host, dialog),
                R.string.button_cancel,
                null
        );
    }

    private static void enableKeyBackup(@NonNull EncryptionDialogHost host, ModalDialog dialog) {
        EncryptionParams encryptionParams = host.getEncryptionParams();
        // This sets the same flag back to true. It is reached only from the menu's enable option,
        // which exists only under the alpha flag.
        encryptionParams.setBackupRequested(true);
    }

    /**
     * The dialog is informational only: the confirm button has no action, and 0 is passed where
     * the other dialogs pass a cancel label.
     */
    public static void showNotSupportedDialog(@NonNull EncryptionDialogHost host) {
        DialogHelper.configureDialogFull(host.getDialog(),
                R.string.composer_encryption_not_supported_title,
                R.string.composer_encryption_not_supported_message,
                R.string.button_got_it,
                null,
                0,
                null
        );
    }

    /**
     * This opens the same form as a first-time setup, so the new password, hint and backup choice
     * replace the old ones.
     */
    private static void reopenSetPassword(@NonNull EncryptionDialogHost host) {
        showSetPasswordDialog(host);
    }

    private static void showRemoveEncryptionDialog(@NonNull EncryptionDialogHost host) {
        DialogHelper.configureDialogFull(host.getDialog(),
                R.string.menu_remove_encryption,
                R.string.composer_encryption_change_remove_encryption_message,
                R.string.button_remove,
                dialog -> removeEncryption(host, dialog),
                R.string.button_cancel,
                null
        );
    }

    /**
     * Wrapper used as the callback after successful authentication.
     */
    private static void reopenRemoveEncryption(@NonNull EncryptionDialogHost host) {
        showRemoveEncryptionDialog(host);
    }

    private static void removeEncryption(@NonNull EncryptionDialogHost host, ModalDialog dialog) {
        // The key and hint are cleared together; the backup request flag is not touched here.
        host.getEncryptionParams().clearUserKeyAndHint();
    }

    /**
     * Builds three or four options in a fixed order: change key, change hint, one backup toggle
     * when the alpha flag is on, then remove encryption.
     */
    private static void showEncryptionMenu(@NonNull EncryptionDialogHost host) {
        Context context = host.getContext();
        ImmutableList.Builder<ListOption> optionsBuilder = ImmutableList.builder();

        EncryptionParams encryptionParams = host.getEncryptionParams();
        // The key option's title names the current key type through getTypeLabel. The hint option
        // shows the hint in quotes, or the no-hint text when there is none.
        optionsBuilder.add(
                ListOption.builder()
                        .setItemId(LIST_OPTION_ID_CHANGE_PASSWORD)
                        .setIconResId(Icon.menu(Icon.LOCK_OUTLINE))
                        .setTitle(context.getString(R.string.menu_change_encryption_key,
                                context.getString(getTypeLabel(encryptionParams))))
                        .setDescription(context.getString(R.string.composer_encryption_dialog_change_password_subtitle))
                        .build(),
                ListOption.builder()
                        .setItemId(LIST_OPTION_ID_CHANGE_HINT)
                        .setIconResId(Icon.menu(Icon.HINT))
                        .setTitle(context.getString(R.string.menu_change_hint))
                        .setDescription(encryptionParams.hasHint() ?
                                "\"" + new String(encryptionParams.getHint()) + "\"" :
                                context.getString(R.string.composer_encryption_no_hint))
                        .build()
        );

        if (FeatureFlags.isFeatureAlphaEnabled()) {
            // Only the toggle matching the current state is offered: disable when backup is
            // requested, enable otherwise.
            if (encryptionParams.isBackupRequested()) {
                optionsBuilder.add(
                        ListOption.builder()
                                .setItemId(LIST_OPTION_ID_DISABLE_BACKUP)
                                .setIconResId(Icon.menu(Icon.BACKUP))
                                .setTitle(context.getString(R.string.menu_disable_key_backup))
                                .setDescription(context.getString(R.string.composer_encryption_dialog_key_backup_subtitle))
                                .build()
                );
             } else {
                optionsBuilder.add(
                        ListOption.builder()
                                .setItemId(LIST_OPTION_ID_ENABLE_BACKUP)
                                .setIconResId(Icon.menu(Icon.BACKUP))
                                .setTitle(context.getString(R.string.menu_enable_key_backup))
                                .setDescription(context.getString(R.string.composer_encryption_dialog_key_backup_subtitle))
                                .build()
                );
            }
        }

        optionsBuilder.add(
                ListOption.builder()
                        .setItemId(LIST_OPTION_ID_REMOVE_ENCRYPTION)
                        .setIconResId(Icon.menu(Icon.LOCK_OFF_OUTLINE))
                        .setTitle(context.getString(R.string.menu_remove_encryption))
                        .setDescription(context.getString(R.string.composer_encryption_dialog_remove_encryption_subtitle))
                        .build()
        );


        ModalDialog dialog = host.getDialog();
        dialog.setTitle(R.string.composer_encryption_dialog_title);
        // A selection is routed to handleMenuOption together with the menu dialog that holds it.
        ListOptionsSection optionsSection = ListOptionsSection.create(optionsBuilder.build(),
                (listOption, listOptionsSection) -> handleMenuOption(host, dialog, listOption, listOptionsSection));
        dialog.addContent(optionsSection);
        dialog.show();
    }

    /**
     * These ids only need to be distinct; they connect the options built in showEncryptionMenu to
     * the cases below.
     */
    private static final int LIST_OPTION_ID_CHANGE_PASSWORD = 1;
    private static final int LIST_OPTION_ID_CHANGE_HINT = 2;
    private static final int LIST_OPTION_ID_ENABLE_BACKUP = 3;
    private static final int LIST_OPTION_ID_DISABLE_BACKUP = 4;
    private static final int LIST_OPTION_ID_REMOVE_ENCRYPTION = 5;
    private static void handleMenuOption(@NonNull EncryptionDialogHost host, ModalDialog dialog, ListOption listOption, ListOptionsSection listOptionsSection) {
        // Changing the key and removing encryption are gated behind authentication, while hint and
        // backup changes open their dialog directly. An unknown id matches no case.
        switch (listOption.getItemId()) {
            case LIST_OPTION_ID_CHANGE_PASSWORD:
                authenticateThen(host, () -> reopenSetPassword(host));
                break;
            case LIST_OPTION_ID_CHANGE_HINT:
                showChangeHintDialog(host);
                break;
            case LIST_OPTION_ID_ENABLE_BACKUP:
                showEnableBackupDialog(host);
                break;
            case LIST_OPTION_ID_DISABLE_BACKUP:
                showDisableBackupDialog(host);
                break;
            case LIST_OPTION_ID_REMOVE_ENCRYPTION:
                authenticateThen(host, () -> reopenRemoveEncryption(host));
                break;
        }
        // Dismiss runs after every selection, whichever case matched, once the follow-up dialog
        // has been set up.
        dialog.dismiss();
    }

    /**
     * Requests user authentication
     */
    private static void authenticateThen(@NonNull EncryptionDialogHost host, @NonNull AuthCallback callback) {
        // The prompt text comes from UnlockController for the current params. The red warning
        // drawable is built here, separately from the one in the set-password form.
        Preconditions.checkNotNull(callback);
        final String prompt = UnlockController.getPromptText(host.getContext(), host.getEncryptionParams());
        final InputField input = InputField.createPassword(prompt);
        final Drawable warningDrawable = ColorIconUtils.tint(
                host.getContext().getResources(),
                Icon.inputField(Icon.WARNING),
                UiColor.RED
        );

        ModalDialog dialog = host.getDialog();
        // Dismiss-on-click is turned off so a wrong entry keeps the prompt open. Cancel closes it
        // through closeOnCancel, and a match closes it in checkAuthentication.
        dialog.setDismissOnClick(false);
        // Continue and the keyboard submit action both end in this one listener, so both paths
        // check the text the same way.
        final InputField.SubmitListener inputCallback = text -> checkAuthentication(host, dialog, callback, input, warningDrawable, text);
        DialogHelper.configureDialogFull(dialog,
                R.string.composer_encryption_authentication_dialog_title,
                R.string.composer_encryption_authentication_dialog_message,
                R.string.button_continue,
                submitDialog -> confirmAuthentication(inputCallback, input, submitDialog),
                R.string.button_cancel,
                cancelDialog -> closeOnCancel(dialog, cancelDialog),
                input
        );
        input.getInputView().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Any edit removes the end icon, which clears the red warning left by a rejected
                // attempt.
                InputField.setEndIcon(input, null);
            }
        });
        InputField.setSubmitListener(input, inputCallback);
    }

    private static void closeOnCancel(ModalDialog dialog, ModalDialog clickedDialog) {
        dialog.dismiss();
    }

    private static void confirmAuthentication(InputField.SubmitListener inputCallback, InputField input, ModalDialog dialog) {
        // Reads the current field text and runs it through the same submit listener as the
        // keyboard action.
        inputCallback.onSubmit(input.getText());
    }

    private static void checkAuthentication(@NonNull EncryptionDialogHost host,
                                            ModalDialog dialog,
                                            AuthCallback callback,
                                            InputField input,
                                            Drawable warningDrawable,
                                            String text) {
        // On a match, the prompt is dismissed before the callback runs, so the next dialog is set
        // up after the prompt closes.
        if (host.getEncryptionParams().matchesUserKey(text)) {
            dialog.dismiss();
            callback.onAuthenticated();
        } else {
            // On a mismatch, all text is selected so the next keystroke replaces it, and that edit
            // also clears the warning through the watcher.
            input.getInputView().selectAll();
            InputField.setEndIcon(input, warningDrawable);
        }
    }

    /**
     * Runs the step that was waiting for the correct key; it is called only from
     * checkAuthentication after a match.
     */
    public interface AuthCallback {
        void onAuthenticated();
    }

    /**
     * Supplies everything the dialogs act on. Every dialog in this class is configured on the
     * ModalDialog returned by getDialog.
     */
    public interface EncryptionDialogHost {

        @NonNull
        Context getContext();

        @NonNull
        ModalDialog getDialog();

        @NonNull
        EncryptionParams getEncryptionParams();
    }
}
