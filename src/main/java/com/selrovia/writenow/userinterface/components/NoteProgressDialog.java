package com.selrovia.writenow.userinterface.components;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.main.SharedFunctions;

/**
 * This is a UI component in the Write Now application. It is very similar to 
 * NoteDialog, but appears w/ a moving animation for use on processes that
 * neet to give visual feedback during longer tasks.
 */

public class NoteProgressDialog extends Dialog {

	private RelativeLayout layout;
	private RelativeLayout messageBlock;
	private ImageView icon;
	private TextView title;
	private ProgressBar progress;
	private TextView message;
	
	/**
	 * Creates a NoteProgressDialog. All NoteProgressDialogs require that you provide a 
	 * title and text.
	 * @param context The context that this NoteDialog will be attached to
	 * @param title The title that this NoteProgressDialog will have at the top. Maximum of one line.
	 * @param message The text message that this NoteProgressDialog will have on its own line.
	 */
	public NoteProgressDialog(Context context, String title, String message){
		
		// Like NoteDialog, this dialog hides the window's own title and draws its header from
		// views.
		super(context);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		layout = new RelativeLayout(context);
		layout.setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
		
		messageBlock = new RelativeLayout(context);
		messageBlock.setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
		
		icon = new ImageView(context);
		icon.setBackgroundColor(ThemeManager.HEADER_BACKGROUND_COLOR);
		icon.setPadding(15,15,15,15);
		icon.setId(R.id.note_progress_dialog_icon);
		
		this.title = new TextView(context);
		// buildTextView is applied first, so the color, background and padding set below take its
		// place where they overlap.
		SharedFunctions.buildTextView(this.title, 25.0F);
		
		this.title.setTextColor(ThemeManager.HEADER_TEXT_COLOR);
		this.title.setBackgroundColor(ThemeManager.HEADER_BACKGROUND_COLOR);
		this.title.setPadding(0,15,15,15);
		this.title.setEllipsize(TextUtils.TruncateAt.END);
		this.title.setText(title);
		this.title.setId(R.id.note_progress_dialog_title);
		
		progress = new ProgressBar(context);
		progress.setPadding(15,15,15,15);
		progress.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.progress_spinner));
		progress.setId(R.id.note_progress_dialog_progress);
		
		this.message = new TextView(context);
		SharedFunctions.buildTextView(this.message, 22.0F);
		
		this.message.setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
		this.message.setPadding(15,15,15,15);
		this.message.setGravity(Gravity.CENTER_VERTICAL);
		this.message.setText(message);
		this.message.setId(R.id.note_progress_dialog_message);
		
		RelativeLayout.LayoutParams headerLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams titleLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams bodyLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams progressLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams messageLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// As in NoteDialog, the icon is stretched to the height of the title row.
		headerLayout.addRule(RelativeLayout.ALIGN_TOP, R.id.note_progress_dialog_title);
		headerLayout.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.note_progress_dialog_title);
		
		titleLayout.addRule(RelativeLayout.RIGHT_OF, R.id.note_progress_dialog_icon);
		// The message block sits under the title. Inside it the spinner is centered vertically and
		// the message sits to its right.
		bodyLayout.addRule(RelativeLayout.BELOW, R.id.note_progress_dialog_title);

		progressLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		
		messageLayout.addRule(RelativeLayout.BELOW, R.id.note_progress_dialog_title);
		// The progress id must be set before this rule is used, or the message would overlap the
		// spinner.
		messageLayout.addRule(RelativeLayout.RIGHT_OF, R.id.note_progress_dialog_progress);
		
		messageBlock.addView(progress, progressLayout);
		messageBlock.addView(this.message, messageLayout);
		
		layout.addView(icon, headerLayout);
		layout.addView(this.title, titleLayout);
		layout.addView(messageBlock, bodyLayout);
		
		setContentView(layout);
		
	}
	
	/**
	 * This replaces the Dialog title with the custom header text, because the window title is
	 * hidden.
	 */
	public void setTitle(String title){
		this.title.setText(title);
	}
	
	public void setMessage(String message){
		this.message.setText(message);
	}
	
	public void setIcon(int id){
		icon.setImageResource(id);
	}
	
}
