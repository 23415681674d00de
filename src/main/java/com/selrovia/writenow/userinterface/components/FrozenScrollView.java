package com.selrovia.writenow.userinterface.components;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A scroll view the user cannot scroll: it only clips its child to the height it is given, so
 * HeaderBar can animate that height.
 */
public class FrozenScrollView extends ScrollView {

	public FrozenScrollView(Context context) {
		super(context);
		setVerticalScrollBarEnabled(false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
