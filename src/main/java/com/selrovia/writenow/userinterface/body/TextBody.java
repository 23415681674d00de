package com.selrovia.writenow.userinterface.body;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.main.Note;
import com.selrovia.writenow.main.SharedFunctions;
import com.selrovia.writenow.main.notepad.NotePad;
import com.selrovia.writenow.userinterface.components.NoteDialog;
import com.selrovia.writenow.userinterface.components.TextEditor;
import com.selrovia.writenow.userinterface.components.ThemeManager;

/**
 * A body implementation that allows only textual input, compared to many other aspects that others implementations
 * may offer.
 * 
 * Line height is closely tied to the font size used, so it is recommended to set the font size once, after creating
 * the instance, along with the desired typeface.
 * 
 */
public class TextBody extends ScrollView implements NoteBody
{
	/**
	 * The editor holds the text in edit mode; the mirror shows it read-only in view mode. Exactly
	 * one of them is a child of this scroll view at a time.
	 */
	private TextEditor editor;
	private TextWatcher textWatcher;
	private EditorMirror mirror;
	
	private InputMethodManager inputMethodManager; 
	private NotePad parent;
	/**
	 * Set just before setText() so the next text change callback is not counted as a user edit;
	 * the watcher clears it on that callback.
	 */
	private boolean settingText;
	/**
	 * Decides whether getText() and getLinesCount() read from the mirror or the editor.
	 */
	private boolean viewMode;
	
	private Note note;
	
	private NoteDialog clearNoteMsg;
	
	private LinearLayout.LayoutParams params;
	
	public TextBody(Context context, NotePad parent)
	{
		super(context);
		 
		// Initialize the text editor itself.
		editor = new TextEditor(context);
		textWatcher = new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
			}
			public void beforeTextChanged(CharSequence s,
					int start, int count, int after)
			{
			}
			// Only the first change after setText() is skipped. If setText() produces no change
			// callback, the flag stays set and the next real edit is not marked as a change.
			public void onTextChanged(CharSequence s,
					int start, int before, int count)
			{
				// If setText() is called to change the text, ignore it, and do not call setChangesMade()
				// to true.
				if(!settingText)
					TextBody.this.parent.setChangesMade(true);
				else
					settingText = false;
			}
		};
		editor.addTextChangedListener(textWatcher);
		editor.setId(R.id.text_body_editor);
		
		// Initialize the text editor mirror.
		mirror = new EditorMirror(context);
		mirror.setId(R.id.text_body_mirror);
		mirror.setOnLongClickListener(new OnLongClickListener()
		{
			public boolean onLongClick(View view)
			{
				// Long clicking on the mirror switches to edit mode.
				editMode();
				return true;
			}
		});
		
		// The input method manager.
		inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Reset the viewport of the scroll view to fill the scroll view.
		setFillViewport(true);
		
		// All colors.
		setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
		// These setters forward to both editor and mirror, so both must exist before these calls
		// run.
		setTextColor(ThemeManager.BODY_TEXT_COLOR);
		setLineColor(ThemeManager.BODY_LINE_COLOR);
		
		// Font characteristics and alignment.
		setTextSize(22 * ThemeManager.FONT_SIZE_SCALE);
		setTypeface(ThemeManager.FONT);
		
		// Initialize the clear note dialog.
		clearNoteMsg = new NoteDialog(context, "Clear Note", "Are you sure you want to clear this note?", false, false);
		clearNoteMsg.setIcon(R.drawable.clear_white);
		
		clearNoteMsg.setPositiveButton("Yes", new NoteDialog.OnClickListener()
		{
			public void onClick(View view, String inputText, boolean checkboxChecked, boolean inputChanged)
			{
				clearNote();
			}
		});
		
		clearNoteMsg.setNegativeButton("No", null);
		
		settingText = false;
		
		// The layout parameters for views.
		params = new LinearLayout.LayoutParams
		(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		);
		
		// Start in editing mode.
		editMode();
	}
	
	/**
	 * Set the text body's text.
	 * 
	 * @param text The text.
	 */
	public void setText(String text)
	{
		// Setting text will trigger the on text changed call back. To avoid this, set this true.
		settingText = true;
		
		editor.setText(text);
		mirror.setText(text);
	}
	
	/**
	 * Changes the text color.
	 * 
	 * @param color The color.
	 */
	public void setTextColor(int color)
	{
		editor.setTextColor(color);
		mirror.setTextColor(color);
	}
	
	/**
	 * Changes the line color.
	 * 
	 * @param color The color.
	 */
	public void setLineColor(int color)
	{
		editor.setLineColor(color);
		mirror.setLineColor(color);
	}
	
	/**
	 * Changes the text size.
	 * 
	 * @param size The new size.
	 */
	public void setTextSize(float size)
	{
		editor.setTextSize(size);
		mirror.setTextSize(size);
	}
	
	/**
	 * Changes the text typeface.
	 * 
	 * @param typeface The new typeface.
	 */
	public void setTypeface(Typeface typeface)
	{
		editor.setTypeface(typeface);
		mirror.setTypeface(typeface);
	}
	
	/**
	 * Toggles the lines.
	 * 
	 * @param enabled If the lines must be visible.
	 */
	public void setLinesEnabled(boolean enabled)
	{
		editor.setLinesEnabled(enabled);
		mirror.setLinesEnabled(enabled);
	}
	
	/**
	 * Used to get the FULL text from the text editor. This call is preferred over getEditor(), as it considers the
	 * current mode.
	 * 
	 * This method does not return the raw text from the editor; it returns the text converted to a string.
	 * 
	 * @return The full text from the text editor.
	 * @see getEditor
	 */
	public String getText()
	{
		// Concatenating with "" turns the editable or spanned text into a plain String. A null
		// result would become "null".
		return (viewMode) ? mirror.getText() + "" : editor.getText() + "";
	}
	
	/**
	 * Used to get the number of lines, which is based on the current line mode.
	 * 
	 * @return The number of lines.
	 */
	public int getLinesCount()
	{
		return (viewMode) ? mirror.getLineCount() : editor.getLineCount();
	}
	
	/**
	 * Used to get the text editor. Some cases may require to get the text editor, or one of its methods. This way, only functionality provided
	 * can be used.
	 * 
	 * @return The text editor.
	 */
	public TextEditor getEditor()
	{
		return editor;
	}
	
	/**
	 * Switches to view mode.
	 */
	public void viewMode()
	{
		// Does nothing to the views if the mirror is already shown, but the parent is still
		// notified below.
		if(findViewById(R.id.text_body_mirror) == null)
		{
			viewMode = true;
			
			// Reset the editor selection before switching.
			editor.setSelection(0);
			
			// Transfer editor contents to the mirror, convert the links into anchors, and replace the editor with a mirror. Display the mirror,
			// and close the input method window on the editor.
			mirror.setText(editor.getText());
			// Links are added only to the mirror, so the editor's text keeps no link spans.
			Linkify.addLinks(mirror, Linkify.ALL);
			
			if(findViewById(R.id.text_body_editor) != null)
			{
				removeView(editor);
			}
			
			addView(mirror, params);
			inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
		}
		
		if(parent != null)
			parent.onSwitchMode(true);
	}
	
	/**
	 * Switches to edit mode.
	 */
	public void editMode()
	{
		if(findViewById(R.id.text_body_editor) == null)
		{
			viewMode = false;
			
			// Replace the mirror with the editor and focus on the editor.
			if(findViewById(R.id.text_body_mirror) != null)
			{
				removeView(mirror);
			}
		
			// The editor is attached first, and viewMode is already false, so getText() reads the
			// editor and the cursor lands at the end of the text.
			addView(editor, params);
			editor.setSelection(getText().length());
			editor.requestFocus();
		
			// Display the input method window on the editor.
			inputMethodManager.showSoftInput(editor, 0);
		}
		
		if(parent != null)
			parent.onSwitchMode(false);
	}
	
	/**
	 * Requests a clear.
	 */
	public void requestClear()
	{
		clearNoteMsg.show();
	}
	
	/**
	 * Load the note contents and switch to the appropriate mode.
	 * 
	 * @param note The note.
	 */
	public void load(Note note)
	{
		// Only notes of type 1 are loaded; any other type leaves this body unchanged.
		if(note.getType() == Note.TYPE_TEXT_NOTE)
		{
			this.note = note;

			// The note should start with the correct data and in the correct mode.
			if(note.getData() != null)
				setText((String)note.getFirstDataItem());
			
			// Existing notes start in view mode; new notes (id -1) start in edit mode.
			if(note.getId() != -1
					&& (parent.getOriginalNote() == null || parent.getOriginalNote().getType() == Note.TYPE_TEXT_NOTE))
			{
				viewMode();
			}
			else
			{
				editMode();
			}
		}
	}

	/**
	 * Prepare the note so all pertanent data is ready for saving.
	 * 
	 * @return The note, ready for saving.
	 */
	public Note prepare()
	{
		// Requires a prior successful load(); note is null otherwise, and again after destory().
		note.setRawData(getText());
		note.updateData();
		
		parent.setChangesMade(false);
		
		return note;
	}

	/**
	 * Clear the note. Triggered by the clear button.
	 */
	public void clearNote()
	{
		// The note is cleared before the text is emptied, so the setText("") callback is skipped
		// and the change is marked explicitly below.
		note.clear(false, true);
		
		// Clear the current information on the body.
		setText("");
		
		editMode();
		
		// The parent note pad must also be updated: the title must be reset and changes must be marked as made.
		parent.resetTitle();
		parent.setChangesMade(true);
	}
	
	/**
	 * Sets the parent of this body.
	 * 
	 * @param parent The parent.
	 */
	public void setParent(NotePad parent)
	{
		this.parent = parent;
	}

	/**
	 * Destroys this body.
	 */
	public void destory()
	{
		// Detaching the watcher stops late text callbacks from using the parent that is nulled
		// just below.
		editor.removeTextChangedListener(textWatcher);
		note = null;
		parent = null;
	}
	
	/**
	 * Determines if this body is empty. Based on what contents have been written so far, this method determines
	 * if the body is empty.
	 * 
	 * @return If the body is empty.
	 */
	public boolean isEmpty()
	{
		return getText().length() == 0;
	}
	
	/**
	 * Gets information about the note, such as character count and word count.
	 * 
	 * @return Information.
	 */
	public String getInformation()
	{
		String text = "";
		
		// getText() is taken twice; both readings come from the same mode.
		text += "Characters: " + SharedFunctions.formatNumber("" + getText().length()) + "\n";
		text += "Words: " + SharedFunctions.formatNumber("" + wordCount(getText())) + "\n";
		
		return text;
	}
	
	/**
	 * A read-only mirror of the editor, with support for a line skin.
	 */
	class EditorMirror extends TextView
	{
		private int horizontalMargin;
		private boolean enableLines;
		
		private boolean tapped;
		private long tapTimer;
		
		private Rect rect;
		private Paint paint;
		
		public EditorMirror(Context context)
		{
			super(context);
			
			tapped = false;
			tapTimer = 0;
			
			rect = new Rect();
			paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			
			// Make all drawings transparent if drawing takes place on the canvas.
			setBackgroundColor(Color.TRANSPARENT);
			
			// The horizontal and vertical margin.
			enableLines = true;
			horizontalMargin = TextEditor.DEFAULT_HORIZONTAL_MARGIN;
			setPadding(horizontalMargin, 5, horizontalMargin, 0);
			
			// Gravity and text color.
			setGravity(Gravity.TOP);
			setTextColor(ThemeManager.BODY_TEXT_COLOR);
			
			// A double tap within 300 ms switches to edit mode.
			setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					if(viewMode)
					{
						// A tap counts as the second of a double tap only if it comes within 300
						// ms of the first. A slower tap starts a new pair instead.
						if(tapped == false || (tapped == true && System.currentTimeMillis() - tapTimer > 300))
						{
							tapped = true;
							tapTimer = System.currentTimeMillis();
						}
						else
						{
							tapped = false;
							tapTimer = 0;
							
							editMode();
						}
					}
				}
			});
		}
		
		protected void onDraw(Canvas canvas)
		{
			// Paint the lines if lines are enabled: one per text line, or enough to fill the view.
			if(enableLines == true)
			{
				// When the text is taller than the view, lines follow each text line's real
				// bounds. Otherwise evenly spaced lines fill the visible height, for example a
				// height of 440 with a line height of 44 gives 10 lines.
				if(getLineCount() * getLineHeight() > getHeight())
				{
					for(int i = 0; i < getLineCount(); i++)
					{
						int baseline = getLineBounds(i, rect);
		
						canvas.drawLine
						(
							rect.left,
							baseline + ThemeManager.TEXT_EDITOR_BASELINE_OFFSET,
							rect.right,
							baseline + ThemeManager.TEXT_EDITOR_BASELINE_OFFSET,
							paint
						);
					}
				}
				else
				{
					// If getLineHeight() were 0, this division would throw.
					for(int i = 1; i <= getHeight() / getLineHeight(); i++)
					{
						canvas.drawLine
						(
							horizontalMargin,
							(getLineHeight() * i) + ThemeManager.TEXT_EDITOR_BASELINE_OFFSET,
							getWidth() - horizontalMargin,
							(getLineHeight() * i) + ThemeManager.TEXT_EDITOR_BASELINE_OFFSET,
							paint
						);
					}
				}
			}
			
			// Lines are drawn before the text, so the text paints over them.
			super.onDraw(canvas);
		}
		
		/**
		 * Changes the line color.
		 * 
		 * @param color The color.
		 */
		public void setLineColor(int color)
		{
			paint.setColor(color);
		}
		
		/**
		 * Toggles the lines.
		 * 
		 * @param enabled If the lines must be visible.
		 */
		public void setLinesEnabled(boolean enabled)
		{
			enableLines = enabled;
		}
	}
	
	/**
	 * Determines how many words are present in text.
	 * 
	 * @param text The text.
	 * @return Word count.
	 */
	private static int wordCount(String text)
	{
		// Remove non-alphabetical characters.
		for(int i = 0; i < text.length(); i++)
		{
			if(!checkChar(text.substring(i, i + 1)) && !checkApostrophesDashes(text.substring(i, i + 1)))
				text = text.replace(text.substring(i, i + 1), " ");
		}
		
		String[] words = text.split(" ");
		
		int count = 0;
		
		for(int i = 0; i < words.length; i++)
		{
			if(!words[i].equals(""))
			{
				if(!(checkApostrophesDashes(words[i])))
					count++;
			}
		}
		
		return count;
	}
	
	
	/**
	 * Determines if the character is a character or not. Some characters consist of one case only, and they are
	 * not counted as characters during the word count process.
	 * 
	 * @param character The character to test.
	 * @return If the character is a character or not.
	 */
	private static boolean checkChar(String character)
	{
		String test;
		
		test = character.toUpperCase();
		if(!test.equals(character))
			return true;
		else
		{
			test = character.toLowerCase();
			if(!test.equals(character))
				return true;
			else
				return false;
		}
	}
	
	/**
	 * Determines if this character is a hyphen or an apostrophe.
	 * 
	 * @param character The character.
	 * @return Hyphen or apostrophe.
	 */
	private static boolean checkApostrophesDashes(String character)
	{
		return character.equals("'") || character.equals("-");
	}
}
