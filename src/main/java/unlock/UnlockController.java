/*
 * The prompt that opens an encrypted note: it asks for the note's password or PIN (with its hint),
 * or for the recovery key instead, and hands what was entered to the session, which tries it and
 * calls show again after a wrong entry.
 */
package unlock;

import android.content.Context;

import com.selrovia.writenow.R;
import com.selrovia.writenow.data.encryption.EncryptionParamsBase;
import com.selrovia.writenow.data.encryption.LockedEncryptionParams;
import com.selrovia.writenow.data.encryption.UserKeyType;
import com.selrovia.writenow.ui.banner.popover.PopoverBannerConfig;
import com.selrovia.writenow.ui.modal.surface.SurfaceModalParams;

import app.dialog.ModalDialog;
import app.ui.picker.InputField;
import auth.AuthPrompt;
import tasks.AsyncTask;

public class UnlockController {

    /** What the prompt needs from the composer session. */
    public interface UnlockListener {
        void addTask(AsyncTask task);

        ModalDialog getDialog();

        void showBlockingModal(SurfaceModalParams params);

        void onRecoveryKeyEntered(String recoveryKey);

        void onPasswordEntered(String password);

        LockedEncryptionParams getEncryption();

        void launch(AuthPrompt.PromptInfo info, AuthPrompt.Callback callback);

        void showBanner(PopoverBannerConfig config);
    }

    private final Context context;
    private final UnlockListener listener;
    private ModalDialog dialog;
    private int attempts;

    private UnlockController(Context context, UnlockListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static UnlockController create(Context context, UnlockListener listener) {
        return new UnlockController(context, listener);
    }

    /** "Password" or "PIN", with the hint after it when the note has one. */
    public static String getPromptText(Context context, EncryptionParamsBase params) {
        String type = context.getString(params.getKeyType() == UserKeyType.PIN
                ? R.string.composer_encryption_type_pin : R.string.composer_encryption_type_password);
        return params.hasHint()
                ? context.getString(R.string.composer_unlock_prompt_with_hint, type, new String(params.getHint()))
                : type;
    }

    public void show() {
        dismiss();
        InputField input = InputField.createPassword(getPromptText(context, listener.getEncryption()));
        dialog = listener.getDialog();
        dialog.setTitle(R.string.composer_unlock_title);
        // After a wrong entry the session shows the prompt again.
        dialog.setMessage(attempts++ == 0 ? R.string.composer_unlock_message : R.string.composer_unlock_wrong_key);
        dialog.addContents(input);
        dialog.setPositiveButton(R.string.composer_unlock_button, d -> listener.onPasswordEntered(input.getText2()));
        dialog.setNegativeButton(R.string.composer_unlock_recovery_key, d -> showRecoveryKeyPrompt());
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showRecoveryKeyPrompt() {
        dismiss();
        InputField input = InputField.createText(context.getString(R.string.composer_unlock_recovery_key));
        dialog = listener.getDialog();
        dialog.setTitle(R.string.composer_unlock_recovery_key);
        dialog.setMessage(R.string.composer_unlock_recovery_key_message);
        dialog.addContents(input);
        dialog.setPositiveButton(R.string.composer_unlock_button, d -> listener.onRecoveryKeyEntered(input.getText2()));
        dialog.setNegativeButton(R.string.composer_unlock_back, d -> show());
        dialog.setCancelable(false);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
