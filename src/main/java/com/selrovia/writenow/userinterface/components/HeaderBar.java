package com.selrovia.writenow.userinterface.components;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.selrovia.writenow.R;
import com.selrovia.writenow.main.SharedFunctions;

public class HeaderBar extends FrameLayout implements ViewSwitcher.ViewFactory
{
	private Context context;
	/**
	 * block clips container to the height it is given; expanding animates that height between the
	 * title's height and the full container height.
	 */
	private FrozenScrollView block;
	private LinearLayout container;
	private TextSwitcher title;
	private String titleCache;
	
	private Animation fadeIn;
	private Animation fadeOut;
	
	private boolean expanded;
	private boolean heightInitialized;
	
	public HeaderBar(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		
		this.context = context;
		initialize();
	}
	
	public HeaderBar(Context context)
	{
		super(context);
		
		this.context = context;
		initialize();
	}
	
	/**
	 * Initializes the components of this block view.
	 */
	private void initialize()
	{
		fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		
		setBackgroundColor(ThemeManager.HEADER_BACKGROUND_COLOR);

		heightInitialized = false;
		block = new FrozenScrollView(context);
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.FILL_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		
		title = new TextSwitcher(context);
		title.setFactory(this);
		enableTextSwitcherAnimation();
		
		title.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				toggleExpansion();
			}
		});
		
		title.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View view, boolean focused)
			{
				// The title is blank while it is focused and shows the cached text again when
				// focus leaves.
				title.setText((focused) ? "" : titleCache);
			}
		});
		
		// Measure the title so its height is known before layout.
		title.measure(0, 0);
		
		container.addView(title, params);

		android.widget.FrameLayout.LayoutParams frameParams = new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.FILL_PARENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
		
		block.addView(container, frameParams);

		frameParams = new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.FILL_PARENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
		
		addView(block, frameParams);
		
		block.getLayoutParams().height = title.getMeasuredHeight();
	}

	/**
	 * Handles on draw events.
	 */
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// The layout hasn't been initialized until this method is called. Do an initialization
		// procedure here.
		if(heightInitialized == false && title != null)
		{
			block.getLayoutParams().height = title.getMeasuredHeight();
			heightInitialized = true;
		}
	}
	
	/**
	 * Toggles expansion of the header.
	 */
	public void toggleExpansion()
	{
		if(expanded == true)
			strech(title.getHeight());
		else
			strech(container.getHeight());
	}
	
	/**
	 * Strech the view to the specified height.
	 * 
	 * @param height The height to strech the header to.
	 */
	public void strech(int height)
	{
		// If the block is shorter than the target it expands to height; otherwise it shrinks to
		// height. In both cases the animation ends at height.
		int origHeight = block.getHeight();
		
		// If the original height is shorter than the final height, then expansion was done.
		// Else it was shrinking.
		if(origHeight < height)
		{
			expanded = true;
			origHeight = height;
		}
		else
		{
			expanded = false;
		}
		
		// The animation starts from the current height of the block.
		int newOrigHeight = block.getHeight();
		
		// newOrigHeight equals the original block height, so this always resolves to height.
		int finalHeight = (newOrigHeight <= height) ? origHeight : height;
		
		block.startAnimation(new StretchAnimation(block, true, 500, newOrigHeight, finalHeight));
	}
	
	/**
	 * Gets the container height.
	 * 
	 * @return Height
	 */
	public int getContainerHeight()
	{
		return container.getHeight();
	}
	
	/**
	 * Hides this header.
	 */
	public void disable()
	{
		block.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Displays this header.
	 */
	public void enable()
	{
		block.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Enables the text switcher animation.
	 */
	public void enableTextSwitcherAnimation()
	{
		title.setInAnimation(fadeIn);
		title.setOutAnimation(fadeOut);
	}
	
	/**
	 * Disables the text switcher animation.
	 */
	public void disableTextSwitcherAnimation()
	{
		title.setInAnimation(null);
		title.setOutAnimation(null);
	}
	
	/**
	 * Set the title for this header. Do not use setText() as it is not compatible with the TextSwitcher class.
	 * 
	 * @param text The new title.
	 */
	public void setTitle(String text)
	{
		// The text is cached because the switcher's current child is not read back. getTitle() and
		// refocusing use the cache.
		title.setText(text);
		titleCache = text;
	}
	
	/**
	 * Sets the click listener of the title.
	 * 
	 * @param onClickListener The listener.
	 */
	public void setOnClickListener(View.OnClickListener onClickListener)
	{
		// This replaces the expand/collapse listener set in initialize().
		title.setOnClickListener(onClickListener);
	}
	
	/**
	 * Appends a new view to the block view.
	 * 
	 * @param view The view to add.
	 * @param params Params.
	 */
	public void addBlockView(View view, LinearLayout.LayoutParams params)
	{
		container.addView(view, params);
	}
	
	/**
	 * Updates a block view.
	 * 
	 * @param view View
	 * @param params Params
	 */
	public void updateBlockView(View view, LinearLayout.LayoutParams params)
	{
		container.updateViewLayout(view, params);
	}
	
	/**
	 * Returns current title.
	 * @return Value
	 */
	public String getTitle()
	{
		return titleCache;
	}
	
	/**
	 * Determines if header is expanded.
	 * 
	 * @return Value
	 */
	public boolean isExpanded()
	{
		return expanded;
	}
	
	/**
	 * A factory to make the text view when the text switcher asks for it.
	 */
	public View makeView()
	{
		TextView text = new TextView(context);
		
		SharedFunctions.buildTextView(text, 18);
		
		text.setTextColor(ThemeManager.HEADER_TEXT_COLOR);
		text.setGravity(Gravity.RIGHT | Gravity.TOP);
		text.setPadding(0, 0, 5, 5);
		
		text.setEllipsize(TextUtils.TruncateAt.START);
		text.setSingleLine();
		
		return text;
	}
}
