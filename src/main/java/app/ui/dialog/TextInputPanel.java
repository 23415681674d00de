/*
 * Wraps a single UiTextInput built in code, with static helpers that adjust the input after it
 * exists. create and its variants only store text, hint and input type. createView builds the
 * input and, once it is attached to a window, focuses it and opens the keyboard unless input was
 * disabled beforehand. Every helper and getter goes through getInputView, which throws until
 * createView has run, so helpers must be applied after the view is built.
 */
package app.ui.dialog;

import app.util.KeyboardUtil;
import theme.ThemeColors;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;


import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.text.UiTextInput;
import com.selrovia.writenow.ui.text.UiTextStyle;
import com.google.common.base.Preconditions;

public class TextInputPanel implements ViewItem {

    /**
     * Starting content; null leaves the field empty so the hint shows.
     */
    private final String text;
    private final String hint;
    private final int inputType;

    private UiTextInput input;
    /**
     * Read only when the input attaches, to decide whether to focus it and show the keyboard; it
     * does not stop editing.
     */
    private boolean enabled = true;

    private TextInputPanel(String text, String hint, int inputType) {
        this.text = text;
        this.hint = hint;
        this.inputType = inputType;
    }

    /**
     * Any edit clears the trailing drawable, so an icon placed by setTrailingDrawable disappears
     * as soon as the user types.
     */
    public static void watchText(final TextInputPanel panel) {
        panel.getInputView().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                TextInputPanel.setTrailingDrawable(panel, null);
            }
        });
    }

    /**
     * Puts the drawable on the right of the text at its own size; null removes it.
     */
    public static void setTrailingDrawable(TextInputPanel panel, Drawable drawable) {
        panel.getInputView().setCompoundDrawablesWithIntrinsicBounds(null,
                null, drawable, null);
    }

    /**
     * Replaces any existing input filters with a single length cap, e.g. maxLength 20 stops input
     * at 20 characters.
     */
    public static void setMaxLength(TextInputPanel panel, int maxLength) {
        panel.getInputView().setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(maxLength)
        });
    }

    /**
     * Shows three lines, wraps instead of scrolling sideways, spaces lines at 1.15 times and
     * starts the text at the top.
     */
    public static void makeMultiline(TextInputPanel panel) {
        TextView input = panel.getInputView();
        input.setLines(3);
        input.setHorizontallyScrolling(false);
        input.setLineSpacing(0f, 1.15f);
        input.setGravity(Gravity.TOP);
    }

    public static void setSubmitAction(TextInputPanel panel, SubmitListener listener) {
        // Submit on the keyboard's done action or on the enter key.
        panel.getInputView().setImeOptions(panel.getInputView().getImeOptions() | EditorInfo.IME_ACTION_DONE);
        panel.getInputView().setOnEditorActionListener((view, action, event) -> {
            // An enter key event also submits, for keyboards that send no action id; returning
            // true consumes the event so nothing else handles it.
            if (action == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    listener.onSubmit(panel.getInputText());
                }
                return true;
            }
            return false;
        });
    }

    public static TextInputPanel create(String text, String hint, int inputType) {
        return new TextInputPanel(text, hint, inputType);
    }

    public static TextInputPanel createPassword(String hint) {
        // Text class with the password variation, so typed characters are masked.
        return create(null, hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    public static TextInputPanel createText(String hint) {
        return create(null, hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    }

    public static TextInputPanel createWithHint(String text, String hint) {
        return create(text, hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    }

    @Override
    public int getLayoutId() {
        return R.dimen.u3;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup root) {
        Context ctx = inflater.getContext();

        input = new UiTextInput(ctx);
        input.setStyle(UiTextStyle.SUBHEAD);
        input.setHint(hint);
        input.setInputType(inputType);
        // Only set when given, so a null text leaves the hint visible.
        if (text != null) {
            input.setText(text);
        }
        // Selecting everything on focus lets the user replace prefilled text by typing over it.
        input.setSelectAllOnFocus(true);
        input.setBackgroundTintList(ColorStateList.valueOf(UiColor.BODY_PRIMARY.value()));
        // Focus and keyboard are requested on attach, when the view is in a window, and only if
        // setInputEnabled(false) was not called first.
        input.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (isInputEnabled(TextInputPanel.this)) {
                    getInput(TextInputPanel.this).requestFocus();
                    KeyboardUtil.showKeyboard(getInput(TextInputPanel.this));
                }
            }
            @Override
            public void onViewDetachedFromWindow(View v) { }
        });

        return input;
    }

    @Override
    public void applyColorScheme(UiColorScheme scheme) {
        // Does nothing before createView has built the input.
        if (input != null) {
            ThemeColors.apply(input, scheme);
        }
    }

    public String getInputText() {
        Editable text = Preconditions.checkNotNull(input).getText();
        // Never returns null: a missing Editable reads as an empty string.
        return text == null ? "" : text.toString();
    }

    public UiTextInput getInputView() {
        return Preconditions.checkNotNull(input);
    }

    public void setInputEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Package-level accessors used by the attach listener inside createView.
     */
    static boolean isInputEnabled(TextInputPanel panel) { return panel.enabled; }

    static UiTextInput getInput(TextInputPanel panel) { return panel.input; }

    public interface SubmitListener {

        void onSubmit(String text);

    }
}
