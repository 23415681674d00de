/*
 * Implements one checklist row (a checkbox, a single-line text field and a clear button) inflated
 * from a layout and driven by the ChecklistController passed to setListener. setListener must run
 * before bindListeners, detachListeners, focus changes or check changes, because all of them call
 * into the controller. Key presses, IME actions, focus changes, clicks and check changes become
 * controller calls such as handleItemAction, handleDeleteKey and notifyDataChanged.
 * updateStrikeAndClear is the one place that sets strike-through and clear-button visibility, from
 * the controller's isEditable mode, the focus and the checked state.
 */
package com.selrovia.writenow.composer.element.checklist;

import app.util.KeyboardUtil;
import theme.ThemeColors;
import util.TextInputHelper;

import app.ui.util.LayoutUtils;

import android.content.Context;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.button.UiBorderlessIconButton;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.control.UiCheckBox;
import com.selrovia.writenow.ui.text.UiTextInput;


import app.graphics.ColorIconUtils;

class ChecklistItemView extends RelativeLayout {
    private UiBorderlessIconButton clearButton;
    private UiCheckBox checkBox;
    private UiTextInput textInput;
    private ChecklistController listener;
    /**
     * Holds the start and end saved by saveSelection. The pair 0,0 means nothing is saved, so a
     * real selection at 0,0 is never restored.
     */
    private final int[] savedSelection = new int[2];
    /**
     * Stores the field's paint flags as inflated. Strike-through is always OR-ed onto this base,
     * so toggling it never stacks flags.
     */
    private int paintFlags;
    /**
     * Set on key down so that key-up handling only acts on a press seen from its start.
     * backspaceAtStart records whether the cursor sat at 0,0 when Delete went down.
     */
    private boolean keyHeld;
    private boolean backspaceAtStart;

    public ChecklistItemView(Context context) {
        super(context);
        inflateViews();
    }

    private void inflateViews() {
        inflate(getContext(), R.layout.item_checklist, this);
        this.clearButton = (UiBorderlessIconButton)findViewById(R.id.clear);
        this.checkBox = (UiCheckBox)findViewById(R.id.checkbox);
        this.textInput = (UiTextInput)findViewById(R.id.text);
        // Captured once here, before any strike-through is applied.
        this.paintFlags = this.textInput.getPaintFlags();
    }

    public void applyColorScheme(UiColorScheme colorScheme) {
        ThemeColors.apply(this.getTextInput(), colorScheme);
    }

    public void setChecked(boolean isChecked) {
        this.getCheckBox().setChecked(isChecked);
    }

    public void saveSelection() {
        this.savedSelection[0] = this.textInput.getSelectionStart();
        this.savedSelection[1] = this.textInput.getSelectionEnd();
    }

    public void bindListeners() {
        this.textInput.enableReadOnly();
        this.textInput.setOnClickListener(view -> this.toggleCheck(view));
        this.textInput.setOnLongClickListener(view -> this.onRowLongClick(view));
        this.updateStrikeAndClear();
    }

    @Override
    public void clearFocus() {
        this.textInput.clearFocus();
        super.clearFocus();
    }

    public void appendText(String string2) {
        Editable editable = this.textInput.getText();
        if (editable != null) {
            editable.append(string2);
        } else {
            this.setTextSilently(string2);
        }
        // Puts the cursor at the start of the appended text: "ab" plus "cd" gives length 4, minus
        // 2 gives 2.
        this.textInput.setSelection(this.textInput.length() - string2.length());
    }

    public void setListener(ChecklistController listener) {
        this.listener = listener;
        // Starts hidden; updateStrikeAndClear shows it only while the row is
        // focused in edit mode.
        this.clearButton.setVisibility(View.GONE);
        this.clearButton.setOnClickListener(view -> this.onClearClick(view));
        this.clearButton.setImageDrawable(ColorIconUtils.tint(this.getResources(), R.drawable.ic_close, UiColor.BODY_TERTIARY));
        this.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> this.onCheckedChange(buttonView, isChecked));
        // Plain text with sentence capitalization
        this.textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // With single line, no horizontal scrolling and unlimited lines, the text stays one
        // logical line, so Enter reaches the IME action, while long text still wraps on screen.
        this.textInput.setSingleLine(true);
        this.textInput.setHorizontallyScrolling(false);
        this.textInput.setMaxLines(Integer.MAX_VALUE);
        this.textInput.setHint(this.getContext().getString(R.string.item_hint));
        // IME action "next" without the fullscreen extract UI
        this.textInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        this.textInput.setMaintainLineHeightMultiple(true);
        this.textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                ChecklistItemView.this.listener.notifyDataChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {}
        });
        this.textInput.setOnFocusChangeListener((view, hasFocus) -> this.onFocusChanged(view, hasFocus));
        this.textInput.setOnEditorActionListener((view, actionId, event) -> this.onEditorAction(view, actionId, event));
        this.textInput.setOnKeyListener((view, keyCode, event) -> this.onKey(view, keyCode, event));
        TextInputHelper.install(this.textInput, 3);
        this.applyColorScheme(this.listener.getColorScheme());
        // The line height is only known after layout, so the checkbox and clear button are sized
        // to one text line at that point.
        LayoutUtils.runAfterLayout(this, () -> this.syncLineHeight());
        this.setOnClickListener(view -> this.onRowClick(view));
        if (this.listener.useCompactInput()) {
            this.textInput.applyCompactStyle();
        }
    }

    public void setItem(String text, boolean checked) {
        this.setTextSilently(text);
        this.getCheckBox().setChecked(checked);
    }

    public void detachListeners() {
        this.textInput.disableReadOnly();
        this.textInput.setOnClickListener(null);
        this.textInput.setOnLongClickListener(null);
        this.updateStrikeAndClear();
    }

    public void focus() {
        this.focusWithSelection(true, true);
    }

    /**
     * When useLastSelection is true, or nothing is saved, the cursor goes to the end. Otherwise
     * the saved range is restored once and then cleared. Soft input on focus is turned off around
     * requestFocus only when showKeyboard is false, and it is turned back on afterwards so later
     * focus behaves normally.
     */
    public void focusWithSelection(boolean useLastSelection, boolean showKeyboard) {
        if (!showKeyboard) {
            this.textInput.setShowSoftInputOnFocus(false);
        }
        this.textInput.requestFocus();
        if (useLastSelection) {
            this.textInput.setSelection(this.getText().length());
        } else if (this.savedSelection[0] != 0 || this.savedSelection[1] != 0) {
            this.textInput.setSelection(this.savedSelection[0], this.savedSelection[1]);
            this.savedSelection[0] = 0;
            this.savedSelection[1] = 0;
        } else {
            this.textInput.setSelection(this.getText().length());
        }
        this.textInput.setShowSoftInputOnFocus(true);
        if (showKeyboard) {
            KeyboardUtil.showKeyboard(this.getTextInput());
        }
    }

    public void focusStart() {
        this.textInput.requestFocus();
        this.textInput.setSelection(0);
        KeyboardUtil.showKeyboard(this.getTextInput());
    }

    public UiCheckBox getCheckBox() {
        return this.checkBox;
    }

    /**
     * Never returns null: a missing Editable is replaced by an empty builder, so callers can use
     * length or toString directly.
     */
    public Editable getText() {
        Editable editable = this.textInput.getText();
        if (editable == null) {
            return new SpannableStringBuilder("");
        }
        return editable;
    }

    public UiTextInput getTextInput() {
        return this.textInput;
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(this.getText());
    }

    public boolean isSelectionAtStart() {
        return this.textInput.getSelectionStart() == 0 && this.textInput.getSelectionEnd() == 0;
    }

    public boolean isSelectionAtEnd() {
        return this.textInput.getSelectionStart() == this.textInput.length() && this.textInput.getSelectionEnd() == this.textInput.length();
    }

    private void onFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            this.listener.setFocusedItem(this);
        } else {
            this.listener.clearFocusedItem(this);
        }
        this.updateStrikeAndClear();
    }

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_NEXT) {
            return false;
        }
        this.listener.handleItemAction(this);
        return true;
    }

    // Tab moves focus down, Enter adds a row, Delete is handed to the controller on key up
    private boolean onKey(View v, int keyCode, KeyEvent event) {
        // The row only acts on key up, and only after the
        // matching down was seen.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN: {
                this.keyHeld = true;
                if (keyCode != KeyEvent.KEYCODE_DEL) break;
                // Recorded on key down, before the Delete key's edit is applied, so the controller
                // learns whether the cursor was at the start when the press began.
                this.backspaceAtStart = this.isSelectionAtStart();
                break;
            }
            case KeyEvent.ACTION_UP: {
                if (this.keyHeld) {
                    this.keyHeld = false;
                    boolean atStart = this.backspaceAtStart;
                    this.backspaceAtStart = false;
                    if (keyCode == KeyEvent.KEYCODE_TAB) {
                        this.listener.moveFocus(this, View.FOCUS_DOWN);
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        this.listener.handleItemAction(this);
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        // The controller's result decides whether the key event counts as
                        // consumed.
                        return this.listener.handleDeleteKey(this, atStart);
                    }
                }
                this.keyHeld = false;
                this.backspaceAtStart = false;
            }
        }
        return false;
    }

    private void syncLineHeight() {
        int lineHeight = this.textInput.getLineHeight();
        this.checkBox.setHeight(lineHeight);
        this.clearButton.setMinimumHeight(lineHeight);
    }

    private void onRowClick(View v) {
        // A click on the row itself toggles the box only when the controller's isClipboardEnabled
        // returns true. Clicks on the text field toggle through toggleCheck, which bindListeners
        // installs.
        if (this.listener.isClipboardEnabled()) {
            this.checkBox.toggle();
        }
    }

    private void toggleCheck(View v) {
        this.checkBox.toggle();
    }

    private boolean onRowLongClick(View view) {
        this.listener.selectItem(this);
        return true;
    }

    /**
     * In edit mode the text keeps its base flags and the clear button follows focus (visible or
     * gone). Otherwise checked rows are struck through and the button stays hidden. This is called
     * after focus, check and listener-binding changes so the look tracks all three.
     */
    private void updateStrikeAndClear() {
        if (this.listener.isEditable()) {
            this.textInput.setPaintFlags(this.paintFlags);
            if (this.textInput.hasFocus()) {
                this.clearButton.setVisibility(View.VISIBLE);
            } else {
                this.clearButton.setVisibility(View.GONE);
            }
        } else {
            if (this.checkBox.isChecked()) {
                this.textInput.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | this.paintFlags);
            } else {
                this.textInput.setPaintFlags(this.paintFlags);
            }
            this.clearButton.setVisibility(View.GONE);
        }
    }

    private void onClearClick(View v) {
        this.listener.removeItem(this);
    }

    private void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
        this.listener.notifyDataChanged();
        this.updateStrikeAndClear();
    }

    private void setTextSilently(CharSequence text) {
        this.getTextInput().setText(text);
        // Reapplies the helper that setListener installed, after the text is replaced.
        TextInputHelper.refresh(this.textInput, 3);
    }
}
