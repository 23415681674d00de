/*
 * Wraps one multi-line text input as a panel of a composer and keeps its text, selection and
 * height in step with the panels around it. Text given to setText before onCreateView inflates the
 * input is held in pendingText and applied once the view exists. The active panel stretches to
 * fill the composer viewport through adjustHeight, which uses measureTextHeight; that cached
 * height is cleared on global layout, on line-count changes and after merges. Backspace at the
 * start and a focused insertAfter split or join text with neighbouring checklist panels.
 * retryWhenReady removes the panel once it is empty, inactive and unfocused.
 */
package editor;

import app.util.KeyboardUtil;
import theme.ThemeColors;
import content.ChecklistTextFactory;
import content.NoteContent;

import app.util.AccessibilityUtil;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;

import com.selrovia.writenow.R;
import com.selrovia.writenow.composer.client.ComposerClientType;
import com.selrovia.writenow.composer.element.checklist.ChecklistPanel;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.text.UiTextInput;

import panel.ComposerPanel;

public class TextElement extends ComposerPanel {

    /**
     * Null until onCreateView inflates it; every method except setText uses it directly, so those
     * calls need the view to exist first.
     */
    private UiTextInput editor;
    /**
     * Text passed to setText while editor is still null; onCreateView copies it into the input,
     * and the field is not cleared afterwards.
     */
    private CharSequence pendingText;
    /**
     * Cached result of measureTextHeight in pixels; -1 marks it stale and forces a new
     * StaticLayout measurement on the next call.
     */
    private int cachedHeight = -1;

    /**
     * Kept in a field so the same instance can be removed on detach; each global layout pass marks
     * the cached height stale, so a new width is picked up.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Only builds the listener; the input view is created later in onCreateView, so nothing here
     * may touch editor.
     */
    private TextElement(Context context) {
        super(context);
        layoutListener = () -> resetCachedHeight();
    }

    /**
     * Schedules the removal of this element in 100ms if it is empty, not the active element and not focused.
     * @return False if the removal was scheduled, true otherwise
     */
    private boolean retryWhenReady() {
        // All three conditions must hold; an empty panel that still has focus returns true and
        // stays. The removal is posted with a 100 ms delay, so it runs after the current callback
        // has returned.
        if (TextUtils.isEmpty(getText()) && getComposer().getActiveElement() != this && !hasFocus()) {
            editor.postDelayed(this::remove, 100);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Retrieves the measured height of the full text if it were shown at the current editor width.
     * To avoid expensive calculation, the result is cached until the cached value is reset to -1.
     * @return Measured height of the full text of this editor in pixels if shown at the current measured width.
     */
    private int measureTextHeight() {
        if (cachedHeight == -1) {
            // Lays out the whole text with the input's paint, width and line spacing, then adds
            // vertical padding; a layout 80 px tall with top and bottom padding of 8 gives 96.
            int textWidth = Math.max(0, editor.getMeasuredWidth() - editor.getPaddingLeft() - editor.getPaddingRight());
            StaticLayout layout = new StaticLayout(editor.getText(), editor.getPaint(), textWidth,
                    Layout.Alignment.ALIGN_NORMAL, editor.getLineSpacingMultiplier(), editor.getLineSpacingExtra(), true);
            cachedHeight = layout.getHeight() + editor.getPaddingTop() + editor.getPaddingBottom();
        }
        return cachedHeight;
    }

    // Returns an editor instance
    public static TextElement create(Context context) {
        return new TextElement(context);
    }

    /**
     * Removes the first line from this TextElement.
     * @return A string with the contents of the first line
     */
    private String takeFirstLine() {
        String contents = getText().toString();
        int firstBreakIndex = contents.indexOf("\n");
        // With no newline the whole text counts as the first line and the panel is emptied;
        // otherwise the newline itself is dropped, so "a\nb" returns "a" and leaves "b".
        if (firstBreakIndex == -1) {
            setText("");
            return contents;
        }
        setText(contents.substring(firstBreakIndex + 1));
        return contents.substring(0, firstBreakIndex);
    }

    /**
     * Gets the currently selected range of text.
     * @return An integer array with two elements. Element 0 is the selection start and element 1 is the selection end.
     */
    private int[] getSelectionRange() {
        // Returns a new array each call, so mergeFrom can shift its offsets without affecting the
        // input.
        return new int[] {editor.getSelectionStart(), editor.getSelectionEnd()};
    }

    /**
     * Handles a backspace with the cursor at the start of this TextElement.
     * If the previous element is a checklist, the first line of this TextElement is submitted to it. If this
     * TextElement is then empty and its text did not end with a newline, and the next element is also a checklist,
     * this TextElement is removed and the two checklists are joined. Otherwise, this element removes a leading
     * newline character from its EditText.
     * @return True if the cursor was at the start of this TextElement and the key was handled.
     */
    private boolean mergeWithPrevious() {
        if (isCursorAtStart()) {
            ComposerPanel previous = getPrevious();
            if (ChecklistPanel.isChecklistPanel(previous)) {
                ChecklistPanel checklist = (ChecklistPanel) previous;
                // Read before takeFirstLine changes the text, because it decides whether this
                // panel survives: "item\n" submits "item" and leaves an empty panel that is kept.
                boolean submittingWithNewline = getText().toString().endsWith("\n");
                // pass focus to the previous element
                previous.focus();
                checklist.submitText(takeFirstLine());
                // A panel with text left, or whose text ended in a newline, stays; only a fully
                // consumed single line goes on to the join check.
                if (!TextUtils.isEmpty(getText()) || submittingWithNewline) {
                    return true;
                }
                ComposerPanel next = getNext();
                // Removing this panel first leaves the two checklists next to each other before
                // bindOther joins them; if next is not a checklist, the now empty panel stays in
                // place.
                if (ChecklistPanel.isChecklistPanel(next))
                {
                    remove();
                    checklist.bindOther((ChecklistPanel)next);
                }
            } else {
                // Without a checklist before it, backspace at position 0 only deletes a leading
                // newline, and the key is reported as handled either way.
                removeLeadingNewline();
            }
            return true;
        }
        return false;
    }

    public static boolean isTextElement(ComposerPanel panel) {
        return panel instanceof TextElement;
    }

    private void resetCachedHeight() {
        cachedHeight = -1;
    }

    /**
     * Gaining focus ends any composer selection before the focus is reported. After either change,
     * if no panel holds focus, this panel checks whether it can remove itself.
     */
    private void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (getComposer().isSelecting()) {
                getComposer().clearSelection();
            }
            getComposer().onElementFocused(this);
        } else {
            getComposer().onElementUnfocused(this);
        }

        if (getComposer().getFocusedElement() == null) {
            retryWhenReady();
        }
    }

    private boolean onKeyPressed(View v, int keyCode, KeyEvent event) {
        // Only the down event of delete is considered, so the matching up event does nothing here;
        // returning false lets the input delete normally whenever the cursor is not collapsed at
        // 0.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
            if (mergeWithPrevious()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Target of the posted call in adjustHeight; it always takes the immediate path.
     */
    private void refreshHeight() {
        adjustHeight(false);
    }

    /**
     * Removes a leading newline character from this element's EditText, if present
     */
    private void removeLeadingNewline() {
        Editable contents = editor.getText();
        if (contents != null && contents.toString().startsWith("\n")) {
            contents.replace(0, 1, "");
        }
    }

    private void adjustHeight(boolean delayed) {
        // When delayed, the work is posted to the input's queue and runs later on the UI thread
        // instead of inside the current callback.
        if (delayed) {
            editor.post(this::refreshHeight);
            return;
        }
        // if not editing, set height to wrap content
        if (getComposer().getActiveElement() != this) {
            setEditorHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            return;
        }
        // otherwise, stretch the editor to fill the viewport unless its text needs more room
        int targetHeight = getComposer().getContentHeight() - editor.getMeasuredHeight() + measureTextHeight();
        if (getComposer().getViewport().getMeasuredHeight() < targetHeight) {
            setEditorHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            return;
        }
        setEditorHeight(getComposer().getViewport().getMeasuredHeight() - getComposer().getContentHeight() + editor.getMeasuredHeight());
    }

    /**
     * Line-height-multiple handling stays on only for wrapped heights, and layout params are
     * reassigned only when the height actually changes, which avoids a relayout on every edit.
     */
    private void setEditorHeight(int height) {
        ViewGroup.LayoutParams params = editor.getLayoutParams();
        editor.setMaintainLineHeightMultiple(height == ViewGroup.LayoutParams.WRAP_CONTENT);
        if (params.height != height) {
            params.height = height;
            editor.setLayoutParams(params);
        }
    }

    private void restoreSelection(int[] range) {
        // Null or short arrays are ignored; offsets are not clamped, so they must lie within the
        // current text.
        if (range != null && range.length >= 2) {
            editor.setSelection(range[0], range[1]);
        }
    }

    /**
     * Creates a new TextElement using the contents of text after the current selection, and this editor is modified to
     * only contain its contents before the current selection
     * @return A new TextElement with the same contents as if this editor were split at the current selection, or this
     * element if it is empty or has no selection
     */
    private TextElement splitAtSelection() {
        CharSequence text = getText();
        if (TextUtils.isEmpty(text) || editor.getSelectionStart() == -1 || editor.getSelectionEnd() == -1) {
            return this;
        }
        // Selected text is dropped: with "hello world" and "lo w" selected (start 3, end 7), this
        // panel keeps "hel" and the new one gets "orld".
        CharSequence before = text.subSequence(0, editor.getSelectionStart());
        CharSequence after = text.subSequence(editor.getSelectionEnd(), text.length());
        // The new panel has no view yet, so its setText stores the text in pendingText until the
        // view is created.
        TextElement newText = new TextElement(context);
        newText.setText(after);
        // Setting this panel's text last also moves its cursor to the end of the part before the
        // selection.
        setText(before);
        return newText;
    }

    @Override
    public void onViewportChanged(int visibility, int screenPosition, int screenLeft, int screenTop) {
        // Posted rather than run now; the height uses the viewport's measured height at the time
        // the posted call runs.
        adjustHeight(true);
    }

    @Override
    public void focus() {
        // Requesting focus triggers onFocusChange before the soft keyboard is shown for the input.
        editor.requestFocus();
        KeyboardUtil.showKeyboard(editor);
    }

    public void appendItem(ChecklistTextFactory item) {
        CharSequence contents = getText();
        // An empty panel takes the item text with no leading newline; otherwise the item becomes a
        // new line, so "a" plus "b" gives "a\nb". In both cases setText moves the cursor to the
        // end.
        if (TextUtils.isEmpty(contents)) {
            setText(item.getText());
        } else {
            setText(contents + "\n" + item.getText());
        }
    }

    public void mergeFrom(TextElement previous) {
        // Empty or null panels are ignored. If the other panel had focus, its range is shifted by
        // this text's length plus one, so "abc" merged with a cursor at 2 over there lands at 6;
        // otherwise the cursor returns to where it was here.
        if (previous != null && !TextUtils.isEmpty(previous.getText())) {
            // Both values are read before append changes the text.
            int currentLastPosition = editor.getSelectionEnd();
            int previousContentsLength = editor.length();
            editor.append("\n" + previous.getText());
            if (previous.hasFocus()) {
                int[] range = previous.getSelectionRange();
                range[0] += previousContentsLength + 1; // add an additional character for the newline
                range[1] += previousContentsLength + 1;
                restoreSelection(range);
            } else {
                editor.setSelection(currentLastPosition);
            }
            // The text has grown, so the cached height is stale.
            cachedHeight = -1;
        }
    }

    public void appendText(String message) {
        Editable editorText = editor.getText();
        // Editing goes through the Editable, so the text watcher fires and the height is adjusted;
        // the setText fallback only runs when the input has no Editable.
        if (editorText != null) {
            editorText.append(message);
        } else {
            editor.setText(message); // fallback plan
        }
    }

    @Override
    protected void bindContent(NoteContent n) {
        // Casts without checking, so any other NoteContent type throws ClassCastException.
        setText(((ChecklistTextFactory) n).getText());
    }

    @Override
    protected NoteContent createContent() {
        // An empty panel produces null rather than an empty text entry.
        if (getText().length() > 0) {
            return ChecklistTextFactory.fromText(getText().toString());
        } else {
            return null;
        }
    }

    public String getSelectedText() {
        // Either end being -1 means the input has no selection, and an empty string is returned.
        if (editor.getSelectionStart() != -1 && editor.getSelectionEnd() != -1) {
            int start = Math.min(editor.getSelectionStart(), editor.getSelectionEnd());
            return getText().toString().substring(start, Math.max(editor.getSelectionStart(), editor.getSelectionEnd()));
        }
        return "";
    }

    public int getSelectionStart() {
        return editor.getSelectionStart();
    }

    public CharSequence getText() {
        // Never returns null, so callers can call toString or length directly.
        CharSequence contents = editor.getText();
        return contents == null ? "" : contents;
    }

    public boolean isCursorAtStart() {
        // True only for a collapsed cursor at 0; a selection starting at 0 does not count, so
        // backspace then deletes normally.
        return editor.getSelectionStart() == 0 && editor.getSelectionEnd() == 0;
    }

    public void setCursor(int position) {
        editor.setSelection(position);
    }

    @Override
    public View getView() {
        return editor;
    }

    public void moveCursorToEnd() {
        // editor.length() is the position after the last character.
        editor.setSelection(editor.length());
    }

    public void moveCursorToStart() {
        editor.setSelection(0);
    }

    public void prependText(String message) {
        Editable editorText = editor.getText();
        // Inserts at offset 0 through the Editable so the text watcher fires; setText is used only
        // when there is no Editable.
        if (editorText != null) {
            editorText.insert(0, message);
        } else {
            editor.setText(message);
        }
    }

    @Override
    public void insertAfter(ComposerPanel next) {
        // Only a focused panel splits; an unfocused one places next after itself. When focused,
        // text after the selection moves to a new panel placed after next, so "abcd" with the
        // cursor at 2 becomes "ab", next, "cd".
        if (getComposer().getFocusedElement() != this) {
            super.insertAfter(next);
            return;
        }
        TextElement newElement = splitAtSelection();

        // splitAtSelection returns this for an empty panel or a missing selection, and then next
        // replaces this panel outright.
        if (newElement == this) {
            super.replaceWith(next);
            return;
        }

        super.insertAfter(next);
        next.insertAfter(newElement);

        // Focus moves to the start of the split-off text unless the inserted panel has taken focus
        // itself.
        if (!next.hasFocus()) {
            newElement.focus();
            newElement.moveCursorToStart();
        }

        // With the cursor at 0 this panel is left empty, and here it may schedule its own removal.
        retryWhenReady();
    }

    @Override
    protected void onCreateView(ViewGroup parent) {
        // Inflated with attachToRoot false, so the parent only supplies layout params here.
        editor = (UiTextInput) LayoutInflater.from(getContext()).inflate(R.layout.ui_text_input, parent, false);
        ThemeColors.apply(editor, getComposer().getClient().getTheme().getColorScheme());

        // Multi-line text with sentence capitalisation, content aligned to the top, and no
        // full-screen extract editor from the keyboard.
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editor.setSingleLine(false);
        editor.setGravity(Gravity.TOP);
        editor.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editor.setMaintainLineHeightMultiple(true);

        editor.setOnFocusChangeListener(this::onFocusChange);

        // onCreateActionMode returns true, so the selection action mode starts with the menu it
        // was given, and no item click is intercepted.
        editor.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });

        // The global layout listener follows attachment, so it is registered on the view tree the
        // input currently belongs to and removed when the input leaves it.
        editor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        });

        editor.addTextChangedListener(new TextWatcher() {
            private int lineCount = 0;
            private int previousLineCount = -1;

            public void afterTextChanged(Editable s) {
                // lineCount is sampled in onTextChanged and compared with the value from the
                // previous edit; only a change in line count clears the cached height, so typing
                // within a line reuses the measurement.
                if (lineCount != previousLineCount) {
                    cachedHeight = -1;
                }
                previousLineCount = lineCount;
                // Runs on every edit, then tells the composer that content changed.
                adjustHeight(false);
                getComposer().onContentChanged();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                lineCount = editor.getLineCount();

                // reset and re-apply the current line spacing
                float spacingExtra = editor.getLineSpacingExtra();
                float spacingMultiplier = editor.getLineSpacingMultiplier();
                editor.setLineSpacing(0, 1);
                editor.setLineSpacing(spacingExtra, spacingMultiplier);
            }
        });

        editor.setOnKeyListener(this::onKeyPressed);

        // Zero extra offset leaves only the editor_panel_padding dimension at the top.
        setTopPadding(0);

        // Only the client type named in this check gets the input's context menu.
        if (getComposer().getClient().getType() == ComposerClientType.NOWPAD) {
            editor.enableContextMenu();
        }

        // Applies text that setText stored before the view existed.
        if (pendingText != null) {
            editor.setText(pendingText);
        }

        AccessibilityUtil.setImportance(editor, 3);
        AccessibilityUtil.setRole(editor, 3);
    }

    // Focuses this element and places the cursor at the given position
    public void focusAt(int position) {
        focus();
        setCursor(position);
    }

    @Override
    public void onStateChanged(int reason) {
        // Reasons are handled as raw integers: 1 removes an empty inactive panel or else clears
        // focus, 2 and 4 make the input editable, 3 makes it read-only, and any other value is
        // ignored.
        switch (reason) {
            case 1:
                if (TextUtils.isEmpty(getText()) && getComposer().getActiveElement() != this) {
                    remove();
                    break;
                }
                editor.clearFocus();
                break;
            case 2:
            case 4:
                editor.disableReadOnly();
                break;
            case 3:
                editor.enableReadOnly();
                break;
        }
    }

    @Override
    public void applyColorScheme(UiColorScheme colorScheme) {
        ThemeColors.apply(editor, colorScheme);
    }

    public void setText(CharSequence contents) {
        // Before the view exists only the latest text is kept. Afterwards each call also fires the
        // text watcher, which resizes the panel and reports a content change, and the cursor goes
        // to the end.
        if (editor == null) { // can happen before the view is created
            pendingText = contents;
            return;
        }
        editor.setText(contents);
        editor.setSelection(contents.length());
    }

    @Override
    public void onFocusedElementChanged(ComposerPanel child) {
        // When this panel gains focus the host lays out again; every panel, focused or not, then
        // checks whether it should remove itself.
        if (child == this) {
            getHost().refreshLayout();
        }
        retryWhenReady();
    }

    public void setTopPadding(int topPadding) {
        // Adds the given offset to the editor_panel_padding dimension and passes the same offset
        // separately to setTopOffset; left, right and bottom padding stay as they were.
        editor.setPadding(editor.getPaddingLeft(), topPadding + getContext().getResources().getDimensionPixelSize(R.dimen.editor_panel_padding), editor.getPaddingRight(), editor.getPaddingBottom());
        editor.setTopOffset(topPadding);
    }

    @Override
    public void onActiveElementChanged(ComposerPanel child) {
        // The || short-circuits: the active panel skips the removal check and resizes, while any
        // other panel resizes only when retryWhenReady returned true, meaning no removal was
        // scheduled.
        if ((child == this || retryWhenReady())) {
            adjustHeight(true);
        }
    }

}
