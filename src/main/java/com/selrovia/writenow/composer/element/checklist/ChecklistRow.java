package com.selrovia.writenow.composer.element.checklist;

import android.content.Context;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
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

import app.ui.util.LayoutUtils;

import theme.ThemeColors;

import app.util.KeyboardUtil;
import app.util.TextViewUtils;

/**
 * Checkable row of a checklist element.
 */
class ChecklistRow extends RelativeLayout {
    private final int[] savedSelection;
    private UiBorderlessIconButton deleteButton;
    private UiCheckBox checkBox;
    private UiTextInput textInput;
    private ChecklistController presenter;
    private int baseFlags;
    private boolean keyPressed;

    public ChecklistRow(Context context) {
        super(context);
        this.savedSelection = new int[2];
        this.keyPressed = false;
        this.initViews();
    }

    static ChecklistController getPresenter(ChecklistRow row) {
        return row.presenter;
    }

    private void initViews() {
        View.inflate(this.getContext(), R.layout.element_checklist_row, this);

        this.deleteButton = (UiBorderlessIconButton)this.findViewById(R.id.element_checklist_row_delete);
        this.checkBox = (UiCheckBox)this.findViewById(R.id.element_checklist_row_checkbox);
        this.textInput = (UiTextInput)this.findViewById(R.id.element_checklist_row_text);

        // record the default flags that should be used by the input view
        this.baseFlags = this.textInput.getPaintFlags();
    }

    private void onFocusChanged(View view, boolean focused) {
        if (focused) {
            this.presenter.setFocusedItem(this);
        } else {
            this.presenter.removeItem(this);
        }

        this.updateStrikeThrough();
    }

    private void onCheckedChanged(CompoundButton button, boolean isChecked) {
        this.presenter.notifyDataChanged();
        this.updateStrikeThrough();
    }

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            this.presenter.handleItemAction(this);
            return true;
        } else {
            return false;
        }
    }

    private boolean onKey(View view, int keyCode, KeyEvent event) {
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            this.keyPressed = true;
        } else if (action == KeyEvent.ACTION_UP) {
            if (this.keyPressed) {
                this.keyPressed = false;
                if (keyCode == KeyEvent.KEYCODE_TAB) {
                    this.presenter.runAction(this, View.FOCUS_DOWN);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    this.presenter.handleItemAction(this);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                    return this.presenter.handleCheckToggle(this, true);
                }
            }
        }

        return false;
    }

    private void updateHeight() {
        int lineHeight = this.textInput.getLineHeight();
        this.checkBox.setHeight(lineHeight);
        this.deleteButton.setMinimumHeight(lineHeight);
    }

    private void onDeleteClick(View view) {
        this.presenter.focusItem(this);
    }

    private void onRowClick(View view) {
        if (this.presenter.isClipboardEnabled()) {
            this.checkBox.toggle();
        }
    }

    private void onTextClick(View view) {
        this.checkBox.toggle();
    }

    private boolean onTextLongClick(View view) {
        this.presenter.selectItem(this);
        return true;
    }

    private void updateStrikeThrough() {
        // show strike-through when text is not actively being edited
        if (this.presenter.isEditable()) {
            this.textInput.setPaintFlags(this.baseFlags);

            if (this.textInput.hasFocus()) {
                this.deleteButton.setVisibility(View.VISIBLE);
            } else {
                this.deleteButton.setVisibility(View.GONE);
            }
        } else {
            if (this.checkBox.isChecked()) {
                this.textInput.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | this.baseFlags);
            } else {
                this.textInput.setPaintFlags(this.baseFlags);
            }

            this.deleteButton.setVisibility(View.GONE);
        }
    }


    private void setTextInternal(CharSequence text) {
        this.getTextInput().setText(text);

        TextViewUtils.addLinks(this.textInput, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
    }

    public void applyColorScheme(UiColorScheme colorScheme) {
        ThemeColors.apply(this.getTextInput(), colorScheme);
    }

    public void setChecked(boolean checked) {
        this.getCheckBox().setChecked(checked);
    }

    public void saveSelection() {
        this.savedSelection[0] = this.textInput.getSelectionStart();
        this.savedSelection[1] = this.textInput.getSelectionEnd();
    }

    public void attachListeners() {
        this.textInput.enableReadOnly();
        this.textInput.setOnClickListener((view) -> this.onTextClick(view));
        this.textInput.setOnLongClickListener((view) -> this.onTextLongClick(view));
        this.updateStrikeThrough();
    }

    @Override
    public void clearFocus() {
        this.textInput.clearFocus();
        super.clearFocus();
    }

    public void appendText(String text) {
        Editable editable = this.textInput.getText();

        if (editable != null) {
            editable.append(text);
        } else {
            this.setTextInternal(text);
        }

        this.textInput.setSelection(this.textInput.length() - text.length());
    }

    public void bind(final ChecklistController controller) {
        this.presenter = controller;

        this.deleteButton.setVisibility(View.GONE);
        this.deleteButton.setOnClickListener((view) -> this.onDeleteClick(view));
        this.deleteButton.setImageDrawable(ColorIconUtils.tint(this.getResources(), 2131230905,
                UiColor.BODY_TERTIARY));

        this.checkBox.setOnCheckedChangeListener((button, isChecked) -> this.onCheckedChanged(button, isChecked));

        this.textInput
                .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        this.textInput.setSingleLine(true);
        this.textInput.setHorizontallyScrolling(false);
        this.textInput.setMaxLines(Integer.MAX_VALUE);
        this.textInput.setHint(this.getContext().getString(R.string.element_checklist_new_item));
        this.textInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        this.textInput.setMaintainLineHeightMultiple(true);

        this.textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                getPresenter(ChecklistRow.this).notifyDataChanged();
            }
        });

        this.textInput.setOnFocusChangeListener((view, focus) -> this.onFocusChanged(view, focus));
        this.textInput.setOnEditorActionListener((view, actionId, event) -> this.onEditorAction(view, actionId, event));
        this.textInput.setOnKeyListener((view, keyCode, event) -> this.onKey(view, keyCode, event));

        TextViewUtils.addLinks(this.textInput, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

        this.applyColorScheme(this.presenter.getColorScheme());

        // match the checkbox and delete button height to one text line once laid out
        LayoutUtils.runAfterLayout(this, () -> this.updateHeight());

        this.setOnClickListener((view) -> this.onRowClick(view));

        boolean beginEditingMode = this.presenter.isOrderingMode();

        if (beginEditingMode) {
            this.textInput.enableContextMenu();
        }
    }

    public void setItem(String text, boolean checked) {
        this.setTextInternal(text);
        this.getCheckBox().setChecked(checked);
    }

    public void unbind() {
        this.textInput.disableReadOnly();
        this.textInput.setOnClickListener(null);
        this.textInput.setOnLongClickListener(null);
        this.updateStrikeThrough();
    }

    public void focusAtEnd() {
        this.focusText(true);
    }

    public void focusText(boolean atEnd) {
        this.textInput.requestFocus();

        if (atEnd) {
            this.textInput.setSelection(this.getEditableText().length());
        } else {
            if (this.savedSelection[0] != 0 || this.savedSelection[1] != 0) {
                this.textInput.setSelection(this.savedSelection[0], this.savedSelection[1]);
                this.savedSelection[0] = 0;
                this.savedSelection[1] = 0;
            } else {
                this.textInput.setSelection(this.getEditableText().length());
            }
        }

        KeyboardUtil.showKeyboard(this.getTextInput());
    }

    public void focusAtStart() {
        this.textInput.requestFocus();
        this.textInput.setSelection(0);
        KeyboardUtil.showKeyboard(this.getTextInput());
    }

    public UiCheckBox getCheckBox() {
        return this.checkBox;
    }

    public Editable getEditableText() {
        Editable editable = this.textInput.getText();
        return editable == null ? new SpannableStringBuilder("") : editable;
    }

    public UiTextInput getTextInput() {
        return this.textInput;
    }

    public boolean isTextEmpty() {
        return TextUtils.isEmpty(this.getEditableText());
    }

    public boolean isSelectionAtStart() {
        return (this.textInput.getSelectionStart() == 0 && this.textInput.getSelectionEnd() == 0);
    }

    public boolean isSelectionAtEnd() {
        return (this.textInput.getSelectionStart() == this.textInput.length() &&
                this.textInput.getSelectionEnd() == this.textInput.length());
    }
}
