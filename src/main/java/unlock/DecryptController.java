/*
 * The prompt for a note encrypted by the 2012-era app: it asks for the old password, checks it
 * against the SHA-1 hash stored with the legacy content, and hands a matching password to the
 * session, which decrypts and converts the content. A wrong password asks again.
 */
package unlock;

import android.content.Context;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.modal.surface.SurfaceModalParams;

import app.dialog.ModalDialog;
import app.legacy.LegacyCrypto;
import app.ui.picker.InputField;

public class DecryptController {

    /** What the prompt needs from the composer session. */
    public interface DecryptListener {
        Context getContext();

        void onPasswordEntered(String password);

        void showBlockingModal(SurfaceModalParams params);
    }

    private final DecryptListener listener;
    private final String passwordHash;
    private ModalDialog dialog;

    private DecryptController(DecryptListener listener, String passwordHash) {
        this.listener = listener;
        this.passwordHash = passwordHash;
    }

    public static DecryptController create(DecryptListener listener, String passwordHash) {
        return new DecryptController(listener, passwordHash);
    }

    public void show() {
        showPrompt(R.string.composer_legacy_decryption_message);
    }

    private void showPrompt(int messageRes) {
        dismiss();
        Context context = listener.getContext();
        InputField input = InputField.createPassword(context.getString(R.string.composer_encryption_type_password));
        dialog = new ModalDialog(context);
        dialog.setTitle(R.string.composer_legacy_decryption_title);
        dialog.setMessage(messageRes);
        dialog.addContents(input);
        dialog.setPositiveButton(R.string.composer_unlock_button, d -> onEntered(input.getText2()));
        dialog.setCancelable(false);
        dialog.show();
    }

    private void onEntered(String password) {
        if (password != null && LegacyCrypto.matchesSha1(passwordHash, password)) {
            dismiss();
            listener.onPasswordEntered(password);
        } else {
            showPrompt(R.string.composer_unlock_wrong_key);
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
