/*
 * Wraps a UiTextInput as one editable text block in a composer of elements. Text given before
 * attachTo inflates the input waits in pendingText and is applied there. Height is recomputed on
 * layout, on child add or remove and on each edit: an element that is not last wraps its content,
 * while the last one stretches to fill the composer's view unless its text needs more room.
 * Backspace at the start moves the first line into a preceding checklist or drops a leading
 * newline, and insertAfter splits the text at the selection so the inserted element sits between
 * the two halves. Focus and state changes remove the element when it is empty, not last and not
 * current.
 */
package app.editor.text;

import app.util.KeyboardUtil;
import app.util.TextViewUtils;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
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

import app.element.BaseElement;

import com.selrovia.writenow.R;
import com.selrovia.writenow.composer.client.ComposerClientType;
import com.selrovia.writenow.composer.element.checklist.ChecklistElement;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.text.UiTextInput;

import app.content.NoteContent;
import app.content.TextContent;


import theme.ThemeColors;

public class TextElement extends BaseElement {

	/**
	 * Holds -1 while no height is measured; measureContentHeight fills it, and resetHeight, the
	 * global layout listener and a change in line count clear it.
	 */
	private int cachedHeight = -1;

	/**
	 * Text passed to setText while input is still null; attachTo applies it right after inflating.
	 */
	private CharSequence pendingText;

	/**
	 * Kept in a field so the same listener instance that is added on attach can be removed on
	 * detach.
	 */
	private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::resetHeight;
	private UiTextInput input;

	public static TextElement create(Context ctx) {
		return new TextElement(ctx);
	}

	private TextElement(Context ctx) {
		super(ctx);
	}

	/**
	 * Before inflation this only stores the text; afterwards it replaces the content and puts the
	 * cursor at the end, so text must not be null on that path.
	 */
	public void setText(CharSequence text) {
		if (input == null) {
			pendingText = text;
		}
		else {
			input.setText(text);
			input.setSelection(text.length());
		}
	}

	/**
	 * Needs the input to be inflated; a null editable is reported as an empty string.
	 */
	public CharSequence getText() {
		CharSequence editable = input.getText();
		return (editable == null ? "" : editable);
	}

	private void resetHeight() {
		cachedHeight = -1;
	}

	private int measureContentHeight() {
		// Measures the full wrapped text at the width inside the horizontal padding, plus vertical
		// padding, and caches it until reset.
		if (cachedHeight == -1) {
			//noinspection deprecation
			int textWidth = Math.max(0, input.getMeasuredWidth() - input.getPaddingLeft() - input.getPaddingRight());
			// Uses the input's own paint and line spacing so the measured lines match what the
			// input renders; for example, a measured width of 1080 with 48 px of padding on each
			// side gives a text width of 984.
			Layout layout = new StaticLayout(input.getText(), input.getPaint(), textWidth,
					Layout.Alignment.ALIGN_NORMAL, input.getLineSpacingMultiplier(),
					input.getLineSpacingExtra(), true);
			cachedHeight = layout.getHeight() + input.getPaddingTop() + input.getPaddingBottom();
		}
		return cachedHeight;
	}

	public static boolean isTextElement(BaseElement el) {
		return (el instanceof TextElement);
	}

	/**
	 * Prepends at offset 0 and falls back to setText when there is no editable yet.
	 */
	public void insertText(String text) {
		Editable editable = input.getText();
		if (editable != null) {
			editable.insert(0, text);
		}
		else {
			input.setText(text);
		}
	}

	/**
	 * Appends at the end and falls back to setText when there is no editable yet.
	 */
	public void appendString(String text) {
		Editable editable = input.getText();
		if (editable != null) {
			editable.append(text);
		}
		else {
			input.setText(text);
		}
	}

	private void refreshHeight() {
		updateHeight(false);
	}

	/**
	 * The deferred path posts to the input's queue so the height pass runs after the current
	 * layout has produced measured sizes.
	 */
	private void updateHeight(boolean deferred) {
		if (deferred) {
			input.post(this::refreshHeight);
		}
		else {
			// Only the last element stretches to fill the space left below the content.
			if (getComposer().getLastElement() != this) {
				setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			else {
				// Composer content height with this input's measured height swapped for its full
				// text height; for example, with content 1500, input 400 and text needing 600, the
				// result is 1700, so a 1600 view wraps, while a 2000 view sets 2000 - 1500 + 400 =
				// 900 to fill the rest.
				int newHeight = getComposer().getContentHeight() - input.getMeasuredHeight() + measureContentHeight();
				if (getComposer().getView().getMeasuredHeight() < newHeight) {
					setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				else {
					setHeight(getComposer().getView().getMeasuredHeight() - getComposer().getContentHeight() + input.getMeasuredHeight());
				}
			}
		}
	}

	@SuppressWarnings("SuspiciousNameCombination")
	private void setHeight(int newHeight) {
		ViewGroup.LayoutParams layoutParams = input.getLayoutParams();
		// Line-height multiple is kept only while wrapping and is turned off when a fixed height
		// is forced.
		input.setMaintainLineHeightMultiple(newHeight == ViewGroup.LayoutParams.WRAP_CONTENT);
		// Layout params are reassigned only on a real change, so repeated passes with the same
		// height do not request a new layout.
		if (layoutParams.height != newHeight) {
			layoutParams.height = newHeight;
			input.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Deferred because sizes read during this callback may not be final yet.
	 */
	@Override
	public void onLayout(int l, int t, int r, int b) {
		updateHeight(true);
	}

	/**
	 * Takes focus and opens the soft keyboard on the input.
	 */
	@Override
	public void onInflate() {
		input.requestFocus();
		KeyboardUtil.showKeyboard(input);
	}

	/**
	 * Joins with a newline unless this element is empty; for example, "a" plus body "b" gives
	 * "a\nb", with the cursor at the end.
	 */
	public void appendContent(TextContent textContent) {
		CharSequence textSequence = getText();
		if (TextUtils.isEmpty(textSequence))
			setText(textContent.getBody());
		else
			setText(textSequence + "\n" + textContent.getBody());
	}

	/**
	 * Nothing happens for a null or empty element. Otherwise its text is added after a newline; if
	 * that element is current, its selection is shifted by previousLength + 1 to skip the newline,
	 * so with 5 existing chars a cursor at 2 moves to 8. If it is not current, this element's
	 * cursor stays where it was.
	 */
	public void appendElement(TextElement textEl) {
		if (textEl != null && !TextUtils.isEmpty(textEl.getText())) {
			int select = input.getSelectionEnd();
			int previousLength = input.length();
			input.append("\n" + textEl.getText());

			if (textEl.isCurrent()) {
				int[] selection = textEl.getSelectionRange();
				selection[0] += previousLength + 1;
				selection[1] += previousLength + 1;
				restoreSelection(selection);
			} else {
				input.setSelection(select);
			}

			resetHeight();
		}
	}

	/**
	 * Consumes the key only when the cursor sits collapsed at offset 0; elsewhere the input
	 * handles the deletion normally.
	 */
	private boolean handleBackspace() {
		if (isCursorAtStart()) {
			BaseElement prev = previous();
			if (ChecklistElement.isChecklistElement(prev)) {
				ChecklistElement checklist = (ChecklistElement) prev;
				// Read before takeFirstLine changes the text; for "abc\n" the text becomes empty,
				// yet this flag stays true, so no merge happens.
				boolean hasOtherText = getText().toString().endsWith("\n");
				prev.onInflate();
				checklist.addTextRow(takeFirstLine());

				// When nothing is left, a following checklist is folded into the previous one and
				// this element is removed from between them.
				if (TextUtils.isEmpty(getText()) && !hasOtherText) {
					BaseElement next = next();
					if (ChecklistElement.isChecklistElement(next)) {
						removeSelf();
						checklist.mergeFrom((ChecklistElement) next);
					}
				}
			}
			else {
				// Returns true either way, so a backspace at the start never reaches default
				// handling even when there is no newline to remove.
				removeLeadingNewline();
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns a new array on each call, so callers may shift its values in place.
	 */
	public int[] getSelectionRange() {
		return new int[]{input.getSelectionStart(), input.getSelectionEnd()};
	}

	/**
	 * Moves the first line out of the element: "ab\ncd" keeps "cd" and returns "ab"; text with no
	 * newline is cleared and returned whole.
	 */
	private String takeFirstLine() {
		String str = getText().toString();
		int firstLineEnd = str.indexOf("\n");
		if (firstLineEnd == -1) {
			setText("");
			return str;
		}
		else {
			setText(str.substring(firstLineEnd + 1));
			return str.substring(0, firstLineEnd);
		}
	}

	public String getSelectedText() {
		// -1 means there is no selection, and then an empty string is returned.
		if (input.getSelectionStart() != -1 && input.getSelectionEnd() != -1) {
			// Start and end are ordered first, so a selection made backwards still yields its
			// text.
			int start = Math.min(input.getSelectionStart(), input.getSelectionEnd());
			int end = Math.max(input.getSelectionStart(), input.getSelectionEnd());
			return getText().toString().substring(start, end);
		}
		return "";
	}

	/**
	 * Removes at most one newline, and only at offset 0.
	 */
	private void removeLeadingNewline() {
		Editable editable = input.getText();
		if (editable != null && editable.toString().startsWith("\n")) {
			editable.replace(0, 1, "");
		}
	}
	
	public void setCursor(int offset) {
		input.setSelection(offset);
	}

	public void moveCursorToStart() {
		input.setSelection(0);
	}

	public void moveCursorToEnd() {
		input.setSelection(input.length());
	}

	@Override
	public View createView() {
		return input;
	}

	/**
	 * True only for a collapsed cursor at 0; a selection starting at 0 does not count.
	 */
	public boolean isCursorAtStart() {
		return input.getSelectionStart() == 0 && input.getSelectionEnd() == 0;
	}

	/**
	 * Ignores null or short arrays and leaves the selection as it is.
	 */
	private void restoreSelection(int[] range) {
		if (range != null && range.length >= 2) {
			input.setSelection(range[0], range[1]);
		}
	}

	/**
	 * On gain, a busy composer has its selection reset first, then this element becomes the
	 * focused one; on loss it is cleared as focus.
	 */
	private void onFocusChanged(View view, boolean hasFocus) {
		if (hasFocus) {
			if (getComposer().isBusy()) {
				getComposer().resetSelection();
			}
			getComposer().setFocusedElement(this);
		}
		else {
			getComposer().unsetFocus(this);
		}

		// Once no element holds focus, an empty element here may be scheduled for removal.
		if (getComposer().getFocusedElement() == null) {
			removeIfEmpty();
		}
	}

	/**
	 * Reacts to the key-down of DEL only; every other key returns false and goes to the input.
	 */
	private boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
			return handleBackspace();
		}
		return false;
	}

	/**
	 * Returns this when the text is empty or there is no selection. Otherwise the selected range
	 * is dropped: "hello world" with selection 5..6 keeps "hello" and gives a new element holding
	 * "world". The new element is not inflated, so its text waits in pendingText.
	 */
	private TextElement splitAtSelection() {
		CharSequence text = getText();

		if (TextUtils.isEmpty(text) || input.getSelectionStart() == -1 || input.getSelectionEnd() == -1) {
			return this;
		}

		CharSequence textBefore = text.subSequence(0, input.getSelectionStart());
		CharSequence textAfter = text.subSequence(input.getSelectionEnd(), text.length());

		TextElement el = new TextElement(context);
		el.setText(textAfter);
		setText(textBefore);

		return el;
	}

	/**
	 * Returns false when removal is scheduled and true when the element stays; removal runs 100 ms
	 * later through the input's queue and only for an empty element that is neither last nor
	 * current.
	 */
	private boolean removeIfEmpty() {
		CharSequence text = getText();
		if (TextUtils.isEmpty(text) && getComposer().getLastElement() != this && !isCurrent()) {
			input.postDelayed(this::removeSelf, 100);
			return false;
		}
		return true;
	}

	/**
	 * Top padding becomes the body top-line spacing dimension plus the offset, and the same offset
	 * is passed on to the input.
	 */
	public void applyTopOffset(int topOffset) {
		input.setPadding(input.getPaddingLeft(),
				getContext().getResources().getDimensionPixelSize(R.dimen.editor_body_top_line_spacing_extra) + topOffset,
				input.getPaddingRight(), input.getPaddingBottom());
		input.setTopOffset(topOffset);
	}

	/**
	 * Empty text commits no content.
	 */
	@Override
	protected NoteContent commitContent() {
		return getText().length() > 0 ? TextContent.of(getText().toString()) : null;
	}

	/**
	 * Assumes TextContent; any other content type fails the cast.
	 */
	@Override
	protected void bindContent(NoteContent content) {
		setText(((TextContent) content).getBody());
	}

	@Override
	protected void attachTo(ViewGroup parent) {
		// Inflated against the parent for layout params but not attached to it here.
		input = (UiTextInput) LayoutInflater.from(getContext()).inflate(R.layout.element_text, parent, false);
		ThemeColors.apply(input, getCore().getThemeProvider().getColorScheme());
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		input.setSingleLine(false);
		input.setGravity(Gravity.TOP);
		input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		input.setMaintainLineHeightMultiple(true);
		input.setOnFocusChangeListener(this::onFocusChanged);
		// Returns true only from onCreateActionMode, so the action mode starts while this callback
		// adds no menu handling.
		input.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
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
		// The global layout listener is registered only while the view is attached to a window.
		input.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				v.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
			}
		});
		input.addTextChangedListener(new TextWatcher() {

            // Per-watcher state comparing line counts between edits, so the cached height is
            // cleared only when the line count changes.
            private int lastLineCount = -1;
            private int lineCount = 0;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
                lineCount = input.getLineCount();
                float lineSpacingExtra = input.getLineSpacingExtra();
                float factor = input.getLineSpacingMultiplier();
                // Re-applying the line spacing makes the layout pick up the current line height
                input.setLineSpacing(0f, 1f);
                input.setLineSpacing(lineSpacingExtra, factor);
			}

			@Override
			public void afterTextChanged(Editable editable) {
			    // The cached height is stale once the line count changes
			    if (lineCount != lastLineCount) {
                    cachedHeight = -1;
                }
                lastLineCount = lineCount;

				// Height is updated at once, then the composer is told the content changed.
				updateHeight(false);
				getComposer().notifyContentChanged();
			}
		});
		input.setOnKeyListener(this::onKey);

		applyTopOffset(0);

		// The context menu is enabled only for the NOWPAD client type.
		if (getCore().getClientType() == ComposerClientType.NOWPAD) {
			input.enableContextMenu();
		}

		// Applies text stored before inflation, without moving the cursor as setText would.
		if (pendingText != null) {
			input.setText(pendingText);
		}

		// Runs after the text is set, so stored text gets links for web URLs and email addresses.
		TextViewUtils.addLinks(input, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
	}

	/**
	 * When this element is the one added, its height is refreshed at once; any addition also
	 * triggers the empty check.
	 */
	@Override
	public void onChildAdded(BaseElement child) {
		if (child == this) {
			refreshHeight();
		}

		removeIfEmpty();
	}

	/**
	 * When another element is removed, the height is updated only if this element is not being
	 * removed itself.
	 */
	@Override
	public void onChildRemoved(BaseElement child) {
		if (child == this) {
			updateHeight(true);
		}
		else {
			if (removeIfEmpty()) {
				updateHeight(true);
			}
		}
	}

	/**
	 * An unfocused element does a plain insert. A focused one splits at the selection: with no
	 * split, the target goes before this element; otherwise the target follows this element and
	 * the second half follows the target. If the target did not take focus, the second half is
	 * focused at its start, and this element is removed if the split left it empty, such as with
	 * the cursor at 0.
	 */
	@Override
	public void insertAfter(BaseElement target) {
		if (getComposer().getFocusedElement() != this) {
			super.insertAfter(target);
			return;
		}

		TextElement insertEl = splitAtSelection();

		if (insertEl == this) {
			super.insertBefore(target);
		}
		else {
			super.insertAfter(target);
			target.insertAfter(insertEl);

			if (!target.isCurrent()) {
				insertEl.onInflate();
				insertEl.moveCursorToStart();
			}

			removeIfEmpty();
		}
	}

	@Override
	public void onStateChanged(int newState) {
		// States 1 through 4 are handled; any other value is ignored.
		switch (newState) {
			case 1:
				if (TextUtils.isEmpty(getText()) && getComposer().getLastElement() != this) {
					removeSelf();
				}
				else {
					input.clearFocus();
				}
				break;
			case 2:
			case 4:
				input.disableReadOnly();
				break;
			case 3:
				input.enableReadOnly();
				break;
		}
	}

	/**
	 * Reapplies theme colors to the input.
	 */
	@Override
	public void onColorSchemeChanged(UiColorScheme scheme) {
		ThemeColors.apply(input, scheme);
	}

}
