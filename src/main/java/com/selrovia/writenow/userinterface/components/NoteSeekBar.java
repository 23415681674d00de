package com.selrovia.writenow.userinterface.components;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * This is a UI component in the Write Now application. It offers more advanced
 * controls than the default SeekBar provided by the android framework, such as setting
 * the range to an arbitrary range with a fixed interval, and uses the theme's colors
 * for the progress and thumb.
 */

public class NoteSeekBar extends SeekBar {
	
	//Non-gui variables
	private int interval;
	private int low;
	private Context context;
	
	/**
	 * Creates a new NoteSeekBar object
	 * @param context The application context that the NoteSeekBar will be using
	 */
	public NoteSeekBar(Context context) {
		super(context);
		this.context = context;
		initialize();
	}

	public NoteSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initialize();
	}
	
	/**
	 * This method sets the range and the interval for this NoteSeekBar.
	 * For instance, if you wanted a range from 20-30, you would set the low to 20
	 * and the high to 30. If you wanted to use only even numbers, then set the
	 * interval to 2. To reset this object, just supply the values again. Subsequent
	 * calls will reset the range and interval.
	 * @param low The low value for this NoteSeekBar
	 * @param high The high value for this NoteSeekBar
	 * @param interval The interval between values, which must be factor of the high and
	 * low
	 */
	public void setRange(int low, int high, int interval){

		// Remember the value chosen under the previous range, if one was set
		int value = (this.interval != 0) ? getValue() : (getProgress() * interval) + low;
		
		// Keep track of the new low and interval
		this.low = low;
		this.interval = interval;
		
		// This is set so that the whole number of intervals between "low" and "high" are exposed 
		// through this api
		super.setMax((high - low)/interval);
		
		// Refresh the current value to avoid off-interval numbers
		setValue(value);
		
	}
	
	/**
	 * This method sets the value of this NoteSeekBar. It will be truncated to an
	 * interval step based on the interval and range currently set.
	 * @param progress The value to set the progress to
	 */
	public void setValue(int progress){
		// Setting -1 first makes the next call always count as a change, even when the step is the
		// same as before.
		super.setProgress(-1);						// Reset before setting the new progress
		// Integer division truncates toward zero, so 25 with low 20 and interval 2 gives step 2,
		// which is value 24.
		super.setProgress((progress - low)/interval);
	}
	
	/**
	 * This method returns the selected value of this object.
	 * @return the currently selected value of this NoteSeekBar
	 */
	public int getValue(){
		return (getProgress() * interval) + low;		
	}
	
	/**
	 * This method sets up some of the defaults, such as the particular
	 * drawables to use and the color to use for the progress.
	 */
	private void initialize(){
	
		// Build the colors for the progress
		ThemeManager.buildColor(ThemeManager.SELECTOR_COLOR);
		
		// Progress bar
		setProgressDrawable(ThemeManager.buildColor(ThemeManager.SELECTOR_COLOR));
		
		// This is the thumb that moves along the bar
		setThumb(new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), ThemeManager.THUMB_RESOURCE)));
		// A thumb offset of 0 keeps the thumb drawn inside the bar at both ends.
		setThumbOffset(0);

	}
	
}
