/*
 * Shows a blocking modal with a centred password field and checks the entered text against the
 * passcode given at creation, using LegacyCrypto.matchesSha1. A tap on the submit button and the
 * keyboard submit action both run the same check. On a match, the host receives the typed
 * passcode. On a mismatch, a red warning icon is placed at the end of the field, and the next edit
 * removes it.
 */
package unlock;

import app.graphics.ColorIconUtils;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.surface.SurfaceModalParams;
import com.google.common.base.Preconditions;


import app.ui.dialog.TextInputPanel;

import app.legacy.LegacyCrypto;

public class DecryptController {

    /**
     * The host supplies the Context for resources and strings, displays the modal, and receives
     * the passcode once it matches.
     */
    public interface DecryptListener {
        Context getContext();

        void onPasswordEntered(String result);

        void showBlockingModal(SurfaceModalParams params);
    }

    private final String expectedPasscode;
    private final DecryptListener host;
    private final Drawable errorIcon;

    private DecryptController(DecryptListener host, String expectedPasscode) {
        this.host = host;
        this.expectedPasscode = expectedPasscode;
        // The icon is tinted once here and reused for every failed attempt, so the host must
        // already return a usable Context when create is called.
        this.errorIcon = ColorIconUtils.tint(
            host.getContext().getResources(),
            Icon.inputField(Icon.WARNING),
            UiColor.RED
        );
    }

    private void onConfirmClick(TextInputPanel input, View view) {
        verifyInput(input);
    }

    private void onInputCommitted(TextInputPanel input, String text) {
        verifyInput(input);
    }

    /**
     * The text is read from the panel at the time of the call, so both entry routes check exactly
     * what the field holds.
     */
    private void verifyInput(TextInputPanel input) {
        String passcode = input.getInputText();
        if (LegacyCrypto.matchesSha1(expectedPasscode, passcode)) {
            host.onPasswordEntered(passcode);
        } else {
            // On a mismatch the modal stays open and nothing is reported to the host.
            TextInputPanel.setTrailingDrawable(input, errorIcon);
        }
    }

    public void show() {
        TextInputPanel input = TextInputPanel.createPassword(
            host.getContext().getString(
                R.string.dialog_input_message_password
            )
        );

        host.showBlockingModal(
            SurfaceModalParams.builder()
                .setIconRes(Icon.modal(Icon.LOCK_OUTLINE))
                .addExtension(input)
                .setPrimaryTextRes(R.string.dialog_btn_submit)
                .setPrimaryListener(view -> onConfirmClick(input, view))
                .build()
        );

        input.getInputView().addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable editable) {
                // Any edit clears the warning, so the icon only ever refers to the text that was
                // last checked.
                TextInputPanel.setTrailingDrawable(input, null);
            }
        });

        TextInputPanel.setSubmitAction(input, result -> onInputCommitted(input, result));
        input.getInputView().setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public static DecryptController create(DecryptListener host, String expectedPasscode) {
        // The null checks run before the constructor, so a missing argument fails here instead of
        // at host.getContext() inside the constructor.
        return new DecryptController(Preconditions.checkNotNull(host), Preconditions.checkNotNull(expectedPasscode));
    }

}
