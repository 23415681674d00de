package com.selrovia.writenow.userinterface.components;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.main.SharedFunctions;

/**
 * This is a UI component that is a replacement for android's default dialog.
 * It features many improved aesthetics and styles, as well as advanced
 * functionality such as checkboxes and input fields.
 */

public class NoteDialog extends Dialog {
	
	// UI references
	private LinearLayout parentLayout;
	private RelativeLayout layout;
	private ImageView icon;
	private TextView title;
	private TextView message;
	private ScrollView messageScroller;
	private EditText input;
	private NoteCheckbox checkbox;
	private ImageView bottomDialogImage;
	private NoteButtonBar buttonBar;
	private boolean inputTextChanged;
	private boolean settingInput;
	
	/**
	 * Creates a NoteDialog. All NoteDialogs require that you provide a title and text, 
	 * but input fields and checkboxes are optional and can be excluded. 
	 * @param context The context that this NoteDialog will be attached to
	 * @param title The title that this NoteDialog will have at the top. Maximum of one line.
	 * @param message The text message that this NoteDialog will have on its own line.
	 * @param showInput Set this to true if you want the NoteDialog object to include a 
	 * single line text input field which the user can type into.
	 * @param showCheckbox Set this to true if you want the NoteDialog object to include
	 * a checkbox under the message. Useful to asking the user "Are you sure?".
	 */
	public NoteDialog(Context context, String title,
					  String message, boolean showInput,
					  boolean showCheckbox){
		
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		parentLayout = new LinearLayout(context);
		parentLayout.setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
		parentLayout.setOrientation(LinearLayout.VERTICAL);
		
		layout = new RelativeLayout(context);
		
		icon = new ImageView(context);
		icon.setBackgroundColor(ThemeManager.HEADER_BACKGROUND_COLOR);
		icon.setPadding(15,15,15,15);
		icon.setId(R.id.note_dialog_icon);
		
		this.title = new TextView(context);
		this.title.setBackgroundColor(ThemeManager.HEADER_BACKGROUND_COLOR);
		this.title.setTextColor(ThemeManager.HEADER_TEXT_COLOR);
		this.title.setTextSize(25*ThemeManager.FONT_SIZE_SCALE);
		this.title.setTypeface(ThemeManager.FONT);
		this.title.setPadding(0, 15, 15, 15);
		this.title.setEllipsize(TextUtils.TruncateAt.END);
		this.title.setText(title);
		this.title.setId(R.id.note_dialog_title);
		
		this.message = new TextView(context);
		this.message.setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
		this.message.setTextColor(ThemeManager.BODY_TEXT_COLOR);
		this.message.setTextSize(22*ThemeManager.FONT_SIZE_SCALE);
		this.message.setPadding(15,15,15,15);
		this.message.setText(message);
		this.message.setTypeface(ThemeManager.FONT);

		messageScroller = new ScrollView(context);
		messageScroller.setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
		messageScroller.setVerticalScrollBarEnabled(false);
		messageScroller.setHorizontalScrollBarEnabled(false);
		
		// The input field is only created when asked for; every method that touches input checks
		// for null first, except setInputTextLength.
		if(showInput){
		
			inputTextChanged = false;
			// The first text change is treated as the dialog setting its own text, not as the user
			// typing.
			settingInput = true;
			
			input = new EditText(context);
			SharedFunctions.buildEditText(input, 22.0F);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			input.setSingleLine();
			
			input.setOnKeyListener(new View.OnKeyListener(){
				public boolean onKey(View v, int keyCode, KeyEvent event){
					
					// Enter on key-down acts like the positive button, so one press on a
					// single-line field submits the dialog. Returning true keeps the key from
					// reaching the field.
					if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){

						buttonBar.performPositiveButtonClick();
						return true;
						
					}
					
					return false;
				}
			});
			
			input.addTextChangedListener(new TextWatcher(){
				
				public void afterTextChanged(Editable s) {}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// A change made right after setInputText clears the settingInput flag instead
					// of counting as an edit, so inputTextChanged only turns true once the user
					// edits.
					if(!settingInput){
						inputTextChanged = true;
					}else{
						settingInput = false;
					}
				}
				
			});
			
		}
		
		if(showCheckbox){
			checkbox = new NoteCheckbox(context);
		}
		
		bottomDialogImage = new ImageView(context);
		
		buttonBar = new NoteButtonBar(context);
		
		buttonBar.setButtonTextColor(ThemeManager.BODY_TEXT_COLOR);
		buttonBar.enableTopDivider();
		
		/* The layout parameters for the components in this Dialog. We really only need to mess
		 * with the header though, because all other aspects of the positioning are automatic.
		 */
		RelativeLayout.LayoutParams headerLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams titleLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams bodyLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams scrollerLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// A height of 0 with weight 1 gives the header and message the leftover height. The input,
		// checkbox, image and button bar keep their own size, and a long message scrolls inside
		// the dialog.
		LinearLayout.LayoutParams messageScrollerLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		LinearLayout.LayoutParams inputLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams checkboxLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams bottomLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams buttonBarLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		messageScrollerLayout.weight = 1F;
		
		// Aligning the icon's top and bottom with the title makes the icon as tall as the title
		// row.
		headerLayout.addRule(RelativeLayout.ALIGN_TOP, R.id.note_dialog_title);
		headerLayout.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.note_dialog_title);
		
		titleLayout.addRule(RelativeLayout.RIGHT_OF, R.id.note_dialog_icon);
		// The ids set above are what the RIGHT_OF and BELOW rules refer to, so both views need
		// their ids before layout.
		scrollerLayout.addRule(RelativeLayout.BELOW, R.id.note_dialog_title);
		
		messageScroller.addView(this.message, bodyLayout);
		
		// Initialize the header so it can be added to the dialog here
		layout.addView(icon, headerLayout);
		layout.addView(this.title, titleLayout);
		layout.addView(messageScroller, scrollerLayout);
		
		// Start adding stuff!
		parentLayout.addView(layout, messageScrollerLayout);
		
		if(showInput){
			
			inputLayout.leftMargin = 10;
			inputLayout.rightMargin = 10;
			inputLayout.bottomMargin = 10;
			parentLayout.addView(input, inputLayout);
			
			// Use this mode to allow for an on-screen keyboard
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			
		}
		
		if(showCheckbox){
			parentLayout.addView(checkbox, checkboxLayout);
		}
		
		parentLayout.addView(bottomDialogImage, bottomLayout);
		parentLayout.addView(buttonBar, buttonBarLayout);	
		setContentView(parentLayout);
		
	}
	
	public void setPositiveButton(String title, final NoteDialog.OnClickListener clickListener){
		buttonBar.setPositiveButton(title, new View.OnClickListener(){

			public void onClick(View v) {
				if(clickListener != null){
					// getInputText is null when there is no input field, and the checkbox value is
					// false when there is no checkbox.
					clickListener.onClick(v, getInputText(), isCheckboxChecked(), inputTextChanged());
				}
				// The dialog is dismissed after the listener runs, even when the listener is null.
				dismiss();
			}
			
		});
	}
	
	public void setNegativeButton(String title, final NoteDialog.OnClickListener clickListener){
		buttonBar.setNegativeButton(title, new View.OnClickListener(){

			public void onClick(View v) {
				if(clickListener != null){
					clickListener.onClick(v, getInputText(), isCheckboxChecked(), inputTextChanged());
				}
				dismiss();
			}
			
		});
	}
	
	public void setIcon(int id){
		icon.setImageResource(id);
	}
	
	public void passwordInput(){
		if(input != null){
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}
	
	public void titleInput(){
		if(input != null){
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		}
	}

	/**
	 * settingInput makes this change count as set by code, so inputTextChanged() stays false.
	 * selectAll lets the user replace the text by typing.
	 */
	public void setInputText(String text){
		if(input != null){
			settingInput = true;
			input.setText(text);
			input.selectAll();
		}
	}
	
	public void setCheckboxText(String text){
		if(checkbox != null){
			checkbox.setText(text);
		}
	}
	
	public void setCheckboxChecked(boolean isChecked){
		if(checkbox != null){
			checkbox.setChecked(isChecked);
		}
	}
	
	public String getInputText(){
		if(input != null){
			// Concatenating with an empty string turns the Editable into a String.
			return "" + input.getText();
		}else{
			return null;
		}
	}
	
	public void setInputTextLength(int maxLength){
		// This replaces any filters already on the field. Call it only on a dialog built with
		// showInput, because input is null otherwise.
		input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
	}
	
	public boolean isCheckboxChecked(){
		if(checkbox != null){
			return checkbox.isChecked();
		}else{
			return false;
		}
	}
	
	public void setBottomDialogImage(int resId){
		bottomDialogImage.setImageResource(resId);
	}
	
	public boolean inputTextChanged(){
		return inputTextChanged;
	}
	
	public interface OnClickListener {
		public void onClick(View v, String inputText, boolean checkboxChecked, boolean inputChanged);
	}
	
}
