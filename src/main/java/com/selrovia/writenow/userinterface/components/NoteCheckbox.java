package com.selrovia.writenow.userinterface.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.selrovia.writenow.R;

/**
 * This is a UI component that is a replacement for android's default checkbox.
 * It features a button that changes appearance when the user toggles its state.
 * An OnCheckedListener can be attached to let another class respond
 * to a user changing this checkbox's state.
 */

public class NoteCheckbox extends Button {
	
	// A variable tracking whether or not this checkbox is checked
	private boolean checked;
	
	private OnCheckedListener onCheckedListener;
	
	/**
	 * Creates a new NoteCheckbox attached to the context given as an argument.
	 * @param context The application context that this component will be attached to
	 */
	public NoteCheckbox(Context context) {
		super(context);
		// The drawable, text style and click toggling are all set here, so both constructors give
		// the same look and behavior.
		initalize();
	}

	/**
	 * Creates a new NoteCheckbox attached to the context given as an argument.
	 * @param context The application context that this component will be attached to
	 * @param attrs The attributes supplied from the layout XML
	 */
	public NoteCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		initalize();
	}

	/**
	 * This method initializes the button.
	 */
	private void initalize(){
		
		// Setup some default values. Makes it look less ugly!
		setBackgroundColor(Color.TRANSPARENT);
		setTextColor(ThemeManager.BODY_TEXT_COLOR);
		setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_unchecked, 0, 0, 0);
		setGravity(Gravity.LEFT);
		setTypeface(ThemeManager.FONT);
		setTextSize(20*ThemeManager.FONT_SIZE_SCALE);
		// Not focusable, so it does not take focus from other views, such as a dialog's text
		// input.
		setFocusable(false);

		// This click listener will let us handle things when the user interacts with the button
		setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v) {
				
				// Toggle the state variable
				checked = !checked;
				
				// Update the image to reflect the newly set state!!
				setCompoundDrawablesWithIntrinsicBounds(checked ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked, 0, 0, 0);
				
				// Let the listener know that something happened!!!
				if(onCheckedListener != null){
					// Only user clicks reach the listener; setChecked changes the state and image
					// without calling it.
					onCheckedListener.onChecked(checked);
				}
				
			}
			
		});
		
		// Starts unchecked, which matches the unchecked drawable set above.
		checked = false;
				
	}
	
	/**
	 * This method sets the OnCheckedListener to be attached to this NoteCheckbox. The listener
	 * specified will be called when the user toggles the checkbox. It receives one argument,
	 * which is whether or not it was checked. 
	 * @param ocl The OnCheckedListening that will be attached to the checkbox. 
	 */
	public void setOnCheckedListener(OnCheckedListener ocl){
		onCheckedListener = ocl;
	}
	
	/**
	 * This method sets the checked state of the checkbox explicitly.
	 * @param checked Whether or not the checkbox should now be checked
	 */
	public void setChecked(boolean checked){
		// The drawable is updated along with the field so the image always matches isChecked().
		this.checked = checked;
		setCompoundDrawablesWithIntrinsicBounds(checked ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked, 0, 0, 0);
	}
	
	/**
	 * This method returns whether or not this checkbox is checked. Note that calling setChecked
	 * will definitely set the appropriate value for this boolean.
	 * @return Whether or not this checkbox is checked
	 */
	public boolean isChecked(){
		return checked;
	}
	
	/**
	 * This interface can be implemented on a class to allow the class to be notified whenever
	 * the user changes the state of the checkbox.
	 */
	public interface OnCheckedListener {
		
		/**
		 * This method will be called on the attached listener when the user toggles the checkbox.
		 * @param checked The new checked state of the checkbox
		 */
		public void onChecked(boolean checked);
		
	}
	
}
