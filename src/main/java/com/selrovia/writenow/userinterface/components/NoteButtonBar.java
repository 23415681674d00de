/*
 * Lays out up to two equal-width buttons side by side on the header background color. The buttons
 * and their layout params are created once in initialize. Each button is added only when its
 * setter is first called, and removing it takes it out of the bar again. A button is present
 * exactly when a child with its id is found. adjustDivider reads that to open a 2-pixel gap
 * between the buttons only when both are shown, and the bar's background shows through the gap as
 * a divider.
 */
package com.selrovia.writenow.userinterface.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.selrovia.writenow.R;

public class NoteButtonBar extends LinearLayout
{
	private Context context;
	
	private Button positiveButton;
	private Button negativeButton;
	private LinearLayout.LayoutParams positiveButtonParams;
	private LinearLayout.LayoutParams negativeButtonParams;
	
	public NoteButtonBar(Context context, AttributeSet atts)
	{
		super(context, atts);
		this.context = context;
		
		initialize();
	}
	
	public NoteButtonBar(Context context)
	{
		super(context);
		this.context = context;
		
		initialize();
	}
	
	public void initialize()
	{
		setOrientation(HORIZONTAL);
		
		positiveButton = new Button(context);
		negativeButton = new Button(context);
		
		positiveButton.setBackgroundResource(ThemeManager.UNIFORM_BUTTON_RESOURCE);
		positiveButton.setSingleLine(true);
		positiveButton.setTypeface(ThemeManager.FONT);
		positiveButton.setTextSize(20 * ThemeManager.FONT_SIZE_SCALE);
		positiveButton.setId(R.id.note_button_bar_positive_button);
		
		negativeButton.setBackgroundResource(ThemeManager.UNIFORM_BUTTON_RESOURCE);
		negativeButton.setSingleLine(true);
		negativeButton.setTypeface(ThemeManager.FONT);
		negativeButton.setTextSize(20 * ThemeManager.FONT_SIZE_SCALE);
		negativeButton.setId(R.id.note_button_bar_negative_button);
		
		setBackgroundColor(ThemeManager.HEADER_BACKGROUND_COLOR);
		
		// A width of 0 with weight 1 on each button splits the bar's width evenly. One button
		// fills the bar, and two buttons get half each.
		positiveButtonParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		negativeButtonParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		
		positiveButtonParams.weight = 1.0f;
		negativeButtonParams.weight = 1.0f;
	}
	
	/**
	 * Changes the margin objects held by the buttons, so buttons already added get the 2-pixel
	 * strip after this layout request, and buttons added later get it too.
	 */
	public void enableTopDivider()
	{
		positiveButtonParams.topMargin = 2;
		negativeButtonParams.topMargin = 2;
				
		this.requestLayout();
	}
	
	public void enableBottomDivider()
	{
		positiveButtonParams.bottomMargin = 2;
		negativeButtonParams.bottomMargin = 2;
				
		this.requestLayout();
	}
	
	public void setButtonTextColor(int color)
	{
		positiveButton.setTextColor(color);
		negativeButton.setTextColor(color);
	}
	
	/**
	 * A second call only replaces the text and listener, because the id check finds the button
	 * already added.
	 */
	public void setPositiveButton(String text, View.OnClickListener listener)
	{
		positiveButton.setText(text);
		positiveButton.setOnClickListener(listener);
		
		// Only add the button if it is not already present.
		if(findViewById(R.id.note_button_bar_positive_button) == null)
		{
			addView(positiveButton, positiveButtonParams);
			adjustDivider();
		}
	}
	
	public void setNegativeButton(String text, View.OnClickListener listener)
	{
		negativeButton.setText(text);
		negativeButton.setOnClickListener(listener);
		
		// Only add the button if it is not already present.
		if(findViewById(R.id.note_button_bar_negative_button) == null)
		{
			addView(negativeButton, negativeButtonParams);
			adjustDivider();
		}
			
	}
	
	public void setPositiveButtonText(String text)
	{
		positiveButton.setText(text);
	}
	
	public void setNegativeButtonText(String text)
	{
		negativeButton.setText(text);
	}
	
	/**
	 * The field is set in initialize, so this check only guards a call made before initialize has
	 * run.
	 */
	public void removePositiveButton()
	{
		if(positiveButton != null)
		{
			removeView(positiveButton);
			adjustDivider();
		}
	}
	
	public void removeNegativeButton()
	{
		if(negativeButton != null)
		{
			removeView(negativeButton);
			adjustDivider();
		}
	}
	
	/**
	 * Runs the positive button's listener as if the button had been tapped.
	 */
	public void performPositiveButtonClick()
	{
		positiveButton.performClick();
	}
	
	/**
	 * One pixel on each facing side gives a 2-pixel gap between the buttons. There is no
	 * requestLayout here, because the layout already requested by the addView or removeView before
	 * each call picks up the new margins.
	 */
	private void adjustDivider()
	{
		// If both the positive and negative buttons are present, add a divider. Else,
		// remove the positive button margin and negative button margin.
		if(findViewById(R.id.note_button_bar_positive_button) != null && findViewById(R.id.note_button_bar_negative_button) != null)
		{
			positiveButtonParams.rightMargin = 1;
			negativeButtonParams.leftMargin = 1;
		}
		else
		{
			positiveButtonParams.rightMargin = 0;
			negativeButtonParams.leftMargin = 0;
		}
	}
}
