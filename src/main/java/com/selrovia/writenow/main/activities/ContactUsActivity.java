/*
 * Shows a feedback form that takes a reply email address and a message, sends them off the UI
 * thread and reports the outcome in dialogs. Send checks the form, shows a progress dialog and
 * starts a thread on this activity's run(), which builds a FeedbackSender and posts SENT or FAILED
 * to the handler. handleMessage then replaces the progress dialog with a success or failure
 * dialog. On failure the user can pass the same text to an email app through launchEmail, which
 * the direct-email button also calls. Cancel and Back share onCancel, which asks for confirmation
 * only when either field holds text.
 */
package com.selrovia.writenow.main.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.datamanagement.FeedbackSender;
import com.selrovia.writenow.main.SharedFunctions;
import com.selrovia.writenow.userinterface.components.HeaderBar;
import com.selrovia.writenow.userinterface.components.NoteButtonBar;
import com.selrovia.writenow.userinterface.components.NoteDialog;
import com.selrovia.writenow.userinterface.components.NoteProgressDialog;
import com.selrovia.writenow.userinterface.components.TextEditor;
import com.selrovia.writenow.userinterface.components.ThemeManager;
import com.selrovia.writenow.userinterface.components.TitleHeader;

public class ContactUsActivity extends Activity implements Runnable
{
	/**
	 * Codes that run() posts to the handler; handleMessage treats any value other than SENT as a
	 * failure.
	 */
	private static final int SENT = 1;
	private static final int FAILED = 2;
	
	/**
	 * Held as an array because Intent.EXTRA_EMAIL takes a String array of recipients.
	 */
	private static final String[] CONTACT_EMAIL = {"feedback@notes-app.example"};
	
	private RelativeLayout relative;
	private NoteButtonBar buttonBar;
	private TitleHeader title;
	private HeaderBar header;
	private TextView info, info2, info3;
	private EditText email;
	private TextEditor message;
	private Button emailUs;
	private NoteDialog cancelMsg;
	/**
	 * Created anew by showSending on each send, so it stays null until the first send;
	 * handleMessage only runs after a send has started.
	 */
	private NoteProgressDialog sendingMsg;
	private NoteDialog sentMsg;
	private NoteDialog failedMsg;
	private NoteDialog invalidEmailMsg;
	private NoteDialog incompleteFormMsg;
	
	// Receives the result of the background send on the UI thread
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A send that ends after the user confirmed cancel finds the activity finishing, and
			// its dialogs then have no window to attach to.
			if(isFinishing())
				return;
			// The cancel prompt is closed as well, since the user can open it while the send is
			// still running.
			sendingMsg.dismiss();
			cancelMsg.dismiss();
			if(msg.what==SENT)
				sentMsg.show();
			else
				failedMsg.show();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The theme is set before any view below reads ThemeManager colours, fonts or scale.
		ThemeManager.setTheme(ThemeManager.DEFAULT_THEME);
		
		setContentView(R.layout.contact_us);
		
		relative = (RelativeLayout)findViewById(R.id.contact_us_relative);
		relative.setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
		
		title = (TitleHeader)findViewById(R.id.contact_us_title);
		title.lock();
		title.setText("Contact Us");
		
		header = (HeaderBar)findViewById(R.id.contact_us_header_bar);
		header.setTitle("rate this app");
		header.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try {
					// A missing handler for the store intent throws ActivityNotFoundException,
					// which is caught so that the tap then does nothing.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.selrovia.writenow")));
				} catch (ActivityNotFoundException e) {}
			}
		});
		
		info = (TextView)findViewById(R.id.contact_us_info);
		SharedFunctions.buildTextView(info, 18);
		info.setText("Got a great idea? Found a problem? Or just love this app? We want to hear from you!\n\nEmail:");
		
		info2 = (TextView)findViewById(R.id.contact_us_info2);
		SharedFunctions.buildTextView(info2, 18);
		info2.setText("Message:");
		
		email = (EditText)findViewById(R.id.contact_us_email);
		SharedFunctions.buildEditText(email, 22);
		
		message = (TextEditor)findViewById(R.id.contact_us_message);
		message.setTypeface(ThemeManager.FONT);
		message.setTextColor(ThemeManager.BODY_TEXT_COLOR);
		message.setLineColor(ThemeManager.BODY_LINE_COLOR);
		// The size is scaled by the theme factor, in the same way the helper-built fields use
		// their size arguments of 18 and 22.
		message.setTextSize(22*ThemeManager.FONT_SIZE_SCALE);
		
		info3 = (TextView)findViewById(R.id.contact_us_info3);
		SharedFunctions.buildTextView(info3, 18);
		info3.setText("Prefer to email us directly? You can send us an email to feedback@notes-app.example.");
		
		emailUs = (Button)findViewById(R.id.contact_us_email_us);
		SharedFunctions.buildButton(emailUs);
		emailUs.setText("Send Us an Email");
		emailUs.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ContactUsActivity.this.launchEmail();
			}
		});
		
		buttonBar = (NoteButtonBar)findViewById(R.id.contact_us_button_bar);
		buttonBar.enableTopDivider();
		buttonBar.setPositiveButton("Send", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Both fields must be non-empty before the address is checked. A filled address
				// with an empty message shows incompleteFormMsg. A non-empty address that
				// SharedFunctions.isValidEmail rejects shows invalidEmailMsg.
				if(email.length()>0&&message.length()>0)
				{
					if(email.length()>0)
					{
						if(SharedFunctions.isValidEmail(""+email.getText()))
							sendMessage();
						else
							invalidEmailMsg.show();
					}
					else
						sendMessage();
				}
				else
					incompleteFormMsg.show();
			}
		});
		buttonBar.setNegativeButton("Cancel", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onCancel();
			}
		});
		
		cancelMsg = new NoteDialog(this, "Cancel", "Are you sure you want to cancel?", false, false);
		cancelMsg.setIcon(R.drawable.error_white);
		cancelMsg.setPositiveButton("Yes", new NoteDialog.OnClickListener()
		{
			@Override
			public void onClick(View noteView, String text, boolean checkboxChecked, boolean inputChanged)
			{
				// Finishing while a send is still running is handled by the isFinishing check in
				// handleMessage.
				ContactUsActivity.this.finish();
			}
		});
		cancelMsg.setNegativeButton("No", null);
		
		invalidEmailMsg = new NoteDialog(this, "Invalid Email", "The email address you provided is invalid, please try again.", false, false);
		invalidEmailMsg.setIcon(R.drawable.error_white);
		invalidEmailMsg.setPositiveButton("OK", null);
		
		incompleteFormMsg = new NoteDialog(this, "Incomplete Form", "Please provide both your email and a message.", false, false);
		incompleteFormMsg.setIcon(R.drawable.error_white);
		incompleteFormMsg.setPositiveButton("OK", null);
		
		sentMsg = new NoteDialog(this, "Message Sent", "Thank you! Your message was successfully sent and will be read soon.", false, false);
		sentMsg.setIcon(R.drawable.check_white);
		sentMsg.setPositiveButton("OK", new NoteDialog.OnClickListener()
		{
			@Override
			public void onClick(View noteView, String text, boolean checkboxChecked, boolean inputChanged)
			{
				ContactUsActivity.this.finish();
			}
		});
		// Any dismissal of the success dialog, not only its OK button, closes the activity.
		sentMsg.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				ContactUsActivity.this.finish();
			}
		});
		
		failedMsg = new NoteDialog(this, "Unable to Send", "Sorry! An error occurred while sending your message. Would you like to email it instead?", false, false);
		failedMsg.setIcon(R.drawable.error_white);
		failedMsg.setPositiveButton("Yes", new NoteDialog.OnClickListener()
		{
			@Override
			public void onClick(View noteView, String text, boolean checkboxChecked, boolean inputChanged)
			{
				// Reuses the text already typed in both fields, so the user does not retype the
				// message for the email app.
				ContactUsActivity.this.launchEmail();
			}
		});
		failedMsg.setNegativeButton("No", null);
		
		// Keeps the soft keyboard hidden when the screen opens, even though the form has editable
		// fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	private void launchEmail()
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, CONTACT_EMAIL);
		// The subject gets " from " plus the address only when the email field is non-empty. An
		// empty field leaves just the base subject.
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Write Now Feedback"+
				(email.getText().length()==0?"":" from "+email.getText()));
		emailIntent.putExtra(Intent.EXTRA_TEXT, message.getText());
		startActivity(emailIntent);
	}
	
	private void onCancel()
	{
		// An empty form finishes at once. Text in either field brings up cancelMsg, whose Yes
		// button finishes the activity.
		if(email.getText().length()>0||message.getText().length()>0)
			cancelMsg.show();
		else
			finish();
	}
	
	@Override
	public void onBackPressed()
	{
		onCancel();
	}
	
	private void showSending()
	{
		// A fresh progress dialog is built per send, so that handleMessage dismisses the one for
		// the current send.
		sendingMsg = new NoteProgressDialog(this, "Sending...", "Sending your message, one moment please...");
		sendingMsg.setIcon(R.drawable.email_white);
		sendingMsg.show();
	}
	
	private void sendMessage()
	{
		showSending();
		// The send runs on a separate thread. Its result comes back only through the handler,
		// because the dialogs must be touched on the UI thread.
		new Thread(this).start();
	}
	
	@Override
	public void run()
	{
		// Prepending "" turns each Editable into a String snapshot, taken when the worker thread
		// starts.
		FeedbackSender fs = new FeedbackSender(""+email.getText(), ""+message.getText());
		// A true result from send() maps to SENT and anything else to FAILED, so handleMessage
		// sees exactly one of the two codes per send.
		if(fs.send())
			handler.sendMessage(Message.obtain(null, SENT));
		else
			handler.sendMessage(Message.obtain(null, FAILED));
	}
}
