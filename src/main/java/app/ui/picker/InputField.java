/*
 * Text input row for modal dialogs. Construction only stores the initial text, hint and input
 * type; createView builds the UiTextInput, and getText, getInputView and every static helper built
 * on getInputView fail their not-null check if they are called before that. Once the input is
 * attached to a window, and only while enabled is true, it takes focus and opens the keyboard. A
 * submit listener, when set, fires on the IME Done action or an Enter key press.
 */
package app.ui.picker;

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

import app.util.KeyboardUtil;
import theme.ThemeColors;

public class InputField implements ModalExtension {
  public interface SubmitListener {
    void onSubmit(String text);
  }

  private final String initialText;
  private final String hint;
  private final int inputType;
  /**
   * Only decides whether the input grabs focus and the keyboard when attached; it never disables
   * typing.
   */
  private boolean enabled = true;

  /**
   * Null until createView runs.
   */
  private UiTextInput input;

  private InputField(String initialText, String hint, int inputType) {
    this.initialText = initialText;
    this.hint = hint;
    this.inputType = inputType;
  }

  /**
   * Done from a soft keyboard arrives with no key event and submits at once. An Enter key event
   * submits only on ACTION_DOWN, so one press submits once, yet true is returned for both down and
   * up so the editor takes no further action on either.
   */
  private static boolean onEditorAction(SubmitListener listener, InputField inputField,
      TextView textView, int actionId, KeyEvent keyEvent) {
    if (actionId == EditorInfo.IME_ACTION_DONE
        || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
      if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
        listener.onSubmit(inputField.getText());
      }
      return true;
    }
    return false;
  }

  @Override
  public int getSpacing() {
    // A smaller dimension resource than the other rows use, passed on as this row's layout id.
    return R.dimen.u2_5;
  }

  @Override
  public View createView(LayoutInflater inflater, ViewGroup parent) {
    Context context = inflater.getContext();

    input = new UiTextInput(context);
    input.setStyle(UiTextStyle.SUBHEAD);
    input.setHint(hint);
    input.setInputType(inputType);
    if (initialText != null) {
      input.setText(initialText);
    }
    // Selecting all on focus lets the user overwrite the initial text by simply typing.
    input.setSelectAllOnFocus(true);
    input.setBackgroundTintList(ColorStateList.valueOf(UiColor.BODY_PRIMARY.value()));
    // Focus and keyboard wait until the view is in a window; enabled is read at that moment, so
    // setEnabled(false) must be called before attachment to stop this.
    input.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View view) {
        if (enabled) {
          input.requestFocus();
          KeyboardUtil.showKeyboard(input);
        }
      }

      @Override
      public void onViewDetachedFromWindow(View view) {
      }
    });
    return input;
  }

  @Override
  public void applyColorScheme(UiColorScheme colorScheme) {
    // Does nothing before createView, because there is no input to color yet.
    if (input != null) {
      ThemeColors.apply(input, colorScheme);
    }
  }

  public String getText() {
    Editable text = Preconditions.checkNotNull(input).getText();
    // A null Editable gives an empty string rather than null.
    return text == null ? "" : text.toString();
  }

  public UiTextInput getInputView() {
    return Preconditions.checkNotNull(input);
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Any edit clears the end icon, so an icon set with setEndIcon for earlier text goes away as
   * soon as the text changes.
   */
  public static void addChangeListener(InputField inputField) {
    inputField.getInputView().addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        setEndIcon(inputField, null);
      }
    });
  }

  public static void setEndIcon(InputField inputField, Drawable icon) {
    inputField.getInputView().setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
  }

  public static void setMaxLength(InputField inputField, int maxLength) {
    // Replaces every existing input filter with this single length limit.
    inputField.getInputView().setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
  }

  /**
   * Three visible lines, wrapping instead of horizontal scrolling, a line spacing multiplier of
   * 1.15, and text starting at the top.
   */
  public static void configureMultiline(InputField inputField) {
    TextView inputView = inputField.getInputView();
    inputView.setLines(3);
    inputView.setHorizontallyScrolling(false);
    inputView.setLineSpacing(0.0f, 1.15f);
    inputView.setGravity(Gravity.TOP);
  }

  public static void setSubmitListener(InputField inputField, SubmitListener submitListener) {
    // ORs the Done action into the existing IME options instead of replacing them.
    inputField.getInputView().setImeOptions(
        inputField.getInputView().getImeOptions() | EditorInfo.IME_ACTION_DONE);
    inputField.getInputView().setOnEditorActionListener((textView, actionId, keyEvent) ->
        onEditorAction(submitListener, inputField, textView, actionId, keyEvent));
  }

  public static InputField create(String initialText, String hint, int inputType) {
    return new InputField(initialText, hint, inputType);
  }

  /**
   * Password fields start empty and hide their characters.
   */
  public static InputField createPassword(String hint) {
    return create(null, hint,
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
  }

  public static InputField createText(String hint) {
    return create(null, hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
  }

  public static InputField createWithTitle(String initialText, String hint) {
    return create(initialText, hint,
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
  }

  /**
   * Package-level access to enabled for other code in this package.
   */
  static boolean isEnabled(InputField inputField) {
    return inputField.enabled;
  }

  /**
   * Returns the raw field without the not-null check, so it may be null before createView.
   */
  static UiTextInput getInput(InputField inputField) {
    return inputField.input;
  }
}
