/*
 * Extends the superclass text widget with a long-press dialog offering select all, copy, cut and
 * paste, a read-only mode that can be undone, and an option to snap the measured height to whole
 * lines. After enableContextMenu registers the listener, a long press builds the dialog in
 * showOptionsMenu. The chosen option id goes through onOptionSelected to onContextOption, which
 * calls selectAll, copyOrCut or pasteClipboard, all working on the clamped selection bounds.
 * Height snapping happens in onMeasure only after setMaintainLineHeightMultiple(true), and uses
 * the offset set by setTopOffset.
 */
package com.selrovia.writenow.ui.text;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import app.ui.helpers.Clipboard;
import app.dialog.MessageDialog;

import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListModalExtension;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.google.common.collect.ImmutableList;

public class UiTextInput extends AppCompatEditText {
    /**
     * Read in onMeasure; false by default, so the superclass measurement stands until
     * setMaintainLineHeightMultiple enables snapping.
     */
    private boolean maintainLineHeight;
    /**
     * Pixels above the first line; getLineHeightMultiple leaves them out of the line count and
     * adds them back afterwards. Zero until setTopOffset is called.
     */
    private int topOffset;
    private boolean readOnly;
    /**
     * Holds the key listener removed by enableReadOnly so disableReadOnly can put it back; it is
     * not cleared after restoring.
     */
    private KeyListener savedKeyListener;
    public UiTextInput(final Context context) {
        super(context);
    }

    public UiTextInput(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Copies the selected range to the clipboard and shows a short toast; for cut it also deletes
     * the range by replacing it with an empty string. Bounds come from the clamped overrides
     * below, so a negative offset never reaches substring or replace.
     */
    private void copyOrCut(final boolean cut) {
        final Editable editable = getText();
        final var start = Math.min(getSelectionStart(), getSelectionEnd());
        final var end = Math.max(getSelectionStart(), getSelectionEnd());

        if (editable != null) {
            Clipboard
                    .copyText(getContext(), editable.toString().substring(start, end));

            Toast.makeText(getContext(), 2131886201, Toast.LENGTH_SHORT)
                    .show();

            if (cut) {
                editable.replace(start, end, "");
            }
        }
    }

    // Rounds the measured height up to a whole number of lines below the top offset.
    private int getLineHeightMultiple() {
        final var lineHeight = getLineHeight();
        // Example: measured height 100, topOffset 10 and line height 24 give (100 - 10) / 24 =
        // 3.75, which ceil turns into 4, so the result is 10 + 4 * 24 = 106. The inner max
        // prevents division by zero, and the outer max keeps at least one line.
        final var lines = (int) Math
                .max(1, Math
                        .ceil((getMeasuredHeight() - topOffset) / (float) Math.max(1, lineHeight)));

        return topOffset + lines * lineHeight;
    }

    /**
     * Ids match the ListOption ids set in showOptionsMenu: 1 select all, 2 copy, 3 cut, 4 paste.
     * Any other id does nothing.
     */
    private void onContextOption(final int option) {
        switch (option) {
            case 1:
                selectAll();
                break;
            case 2:
                copyOrCut(false);
                break;
            case 3:
                copyOrCut(true);
                break;
            case 4:
                pasteClipboard();
                break;
        }
    }

    private void onOptionSelected(final MessageDialog dialog, final ListOption option, final ListModalExtension extension) {
        onContextOption(option.getId());
        dialog.dismiss();
    }

    /**
     * Returning true consumes the long press, so the listener's dialog is the only response to it.
     */
    private boolean onLongClick(View view) {
        showOptionsMenu();
        return true;
    }

    /**
     * Replaces the selection with clipboard text, or inserts it at the cursor when the range is
     * empty. An empty clipboard or null text shows a short toast instead.
     */
    private void pasteClipboard() {
        final var text = Clipboard.getText(getContext());

        if (!TextUtils.isEmpty(text) && getText() != null) {
            getText()
                    .replace(Math.min(getSelectionStart(), getSelectionEnd()), Math.max(getSelectionStart(), getSelectionEnd()), text);
        } else {
            Toast.makeText(getContext(), 2131886202, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Select all is always offered; copy and cut only when there is a selection; paste only when
     * the clipboard holds text. The dialog is dismissed in onOptionSelected after the action runs.
     */
    private void showOptionsMenu() {
        final var dialog = new MessageDialog(getContext());
        dialog.enableOverlay();

        final var builder = ImmutableList.<ListOption>builder();
        builder
                .add(ListOption.builder()
                        .setId(1)
                        .setIcon(Icon.menu(Icon.TEXT))
                        .setTitle(getContext().getString(2131886940))
                        .build());

        if (hasSelection()) {
            builder
                    .add(new ListOption[] {
                            ListOption.builder()
                                    .setId(2)
                                    .setIcon(Icon.menu(Icon.COPY))
                                    .setTitle(getContext().getString(2131886900))
                                    .build(),
                            ListOption.builder()
                                    .setId(3)
                                    .setIcon(Icon.menu(Icon.CUT))
                                    .setTitle(getContext().getString(2131886902))
                                    .build(),
                    });
        }

        if (Clipboard.hasText(getContext())) {
            builder
                    .add(ListOption.builder()
                            .setId(4)
                            .setIcon(Icon.menu(Icon.CLIPBOARD))
                            .setTitle(getContext().getString(2131886918))
                            .build());
        }

        dialog.setTitle(2131886203);

        final var extension = ListModalExtension
                .create(builder.build(), (option, optionExtension) -> this.onOptionSelected(dialog, option, optionExtension));

        dialog.addContent(extension);
        dialog.show();
    }

    /**
     * Clamped at 0, so callers such as copyOrCut and pasteClipboard never get a negative offset
     * from the superclass; getSelectionStart does the same.
     */
    @Override
    public int getSelectionEnd() {
        return Math.max(0, super.getSelectionEnd());
    }

    @Override
    public int getSelectionStart() {
        return Math.max(0, super.getSelectionStart());
    }

    /**
     * Does nothing if already read-only. Makes the view unfocusable and removes its key listener.
     * The old listener is saved only if one exists, so an earlier saved listener is never
     * overwritten with null.
     */
    public void enableReadOnly() {
        if (!readOnly) {
            setFocusable(false);
            setFocusableInTouchMode(false);

            if (getKeyListener() != null) {
                savedKeyListener = getKeyListener();
            }

            setKeyListener(null);
            readOnly = true;
        }
    }

    /**
     * Reverses enableReadOnly. If no listener was ever saved, the view stays without one.
     */
    public void disableReadOnly() {
        if (readOnly) {
            setFocusable(true);
            setFocusableInTouchMode(true);

            if (savedKeyListener != null) {
                setKeyListener(savedKeyListener);
            }

            readOnly = false;
        }
    }

    public void enableContextMenu() {
        setOnLongClickListener(view -> onLongClick(view));
    }

    /**
     * Lets the superclass measure first, then replaces only the height and keeps its width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (maintainLineHeight) {
            setMeasuredDimension(getMeasuredWidth(), getLineHeightMultiple());
        }
    }

    public void setMaintainLineHeightMultiple(boolean enabled) {
        maintainLineHeight = enabled;
    }

    public void setStyle(UiTextStyle style) {
        setTextAppearance(getContext(), style.getStyle());
    }

    public void setTopOffset(int px) {
        topOffset = px;
    }
}
