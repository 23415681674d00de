package com.selrovia.writenow.userinterface.body;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrovia.writenow.main.SharedFunctions;
import com.selrovia.writenow.userinterface.components.ThemeManager;

/**
 * Shown by NotePad in place of a note body when the note can't be shown (not found, or locked):
 * an image above a message.
 */
public class NotificationBody extends LinearLayout {

	private ImageView image;
	private TextView notification;

	public NotificationBody(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);

		image = new ImageView(context);
		notification = new TextView(context);
		SharedFunctions.buildTextView(notification, 22);
		notification.setGravity(Gravity.CENTER);
		notification.setPadding(15, 15, 15, 15);

		addView(image, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(notification, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setNotification(String text) {
		notification.setText(text);
	}

	public void setImageResource(int resId) {
		image.setImageResource(resId);
	}
}
