/*
 * Last step of first-time setup: asks for a profile name and shows a live preview of the profile
 * title. Finish saves the name and a FIRST_TIME_SETUP value of 0 to Private, then opens
 * BrowserActivity and closes this screen.
 */
package com.selrovia.writenow.main.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.datamanagement.Key;
import com.selrovia.writenow.datamanagement.Private;
import com.selrovia.writenow.main.SharedFunctions;
import com.selrovia.writenow.userinterface.components.NoteButtonBar;
import com.selrovia.writenow.userinterface.components.ThemeManager;

public class SetupProfileActivity extends Activity
{

	private RelativeLayout relative;
	private TextView title;
	private EditText profileName;
	private TextView info;
	private NoteButtonBar buttonBar;
	
	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Setup theme
		ThemeManager.setTheme(ThemeManager.DEFAULT_THEME);
		
		Private.load();
		
		// Setup user interface
		
		setContentView(R.layout.setup_profile);
		
		relative = (RelativeLayout)findViewById(R.id.setup_profile_relative);
		relative.setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
		
		title = (TextView)findViewById(R.id.setup_profile_title);
		SharedFunctions.buildTextView(title, 32);
		title.setText("Profile Name");
		
		profileName = (EditText)findViewById(R.id.setup_profile_name);
		SharedFunctions.buildEditText(profileName, 22);
		// Pre-filled with the stored name and fully selected, so typing replaces it instead of
		// adding to it.
		profileName.setText(Private.getString(Key.PROFILE_NAME));
		profileName.selectAll();
		
		TextWatcher nameWatcher = new TextWatcher()
		{
			public void afterTextChanged(Editable s){}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			// Every edit rebuilds the preview line, so the preview always matches the field.
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				updateInfo();
			}
		};
		
		profileName.addTextChangedListener(nameWatcher);
		
		info = (TextView)findViewById(R.id.setup_profile_info);
		SharedFunctions.buildTextView(info, 18);
		updateInfo();
		
		buttonBar = (NoteButtonBar)findViewById(R.id.setup_profile_button_bar);
		buttonBar.enableTopDivider();
		buttonBar.setPositiveButton("Finish", new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Concatenating with "" turns the Editable into a String; after trim, a blank
				// entry is stored as an empty name.
				String str = profileName.getText() + "";
				str = str.trim();
				
				Private.set(Key.PROFILE_NAME, "" + str);
				// Stores the setup flag as 0 and the name together in one save.
				Private.set(Key.FIRST_TIME_SETUP, 0);
				Private.save();
				
				startActivity(new Intent(getApplicationContext(), BrowserActivity.class));
				// Finishing keeps Back in the browser from returning to this screen.
				finish();
			}
		});
	}
	
	private void updateInfo()
	{
		// Uses the raw, untrimmed field text, so spaces the user types show in the preview but are
		// removed on save.
		info.setText("Almost done! Please provide your name below to set up a notes profile.\n\nProfile: " + profileName.getText() + "'s Notes");
	}
	
}
