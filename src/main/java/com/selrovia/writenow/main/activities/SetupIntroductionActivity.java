/*
 * Opening screen of first-time setup: it shows a welcome text and logo. Next goes on to the
 * tutorial.
 */
package com.selrovia.writenow.main.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.datamanagement.DataManager;
import com.selrovia.writenow.main.SharedFunctions;
import com.selrovia.writenow.userinterface.components.NoteButtonBar;
import com.selrovia.writenow.userinterface.components.ThemeManager;

public class SetupIntroductionActivity extends Activity
{
	private RelativeLayout relative;
	private TextView title;
	private TextView info;
	private ImageView logo;
	private NoteButtonBar buttonBar;
	
	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Setup theme
		ThemeManager.setTheme(ThemeManager.DEFAULT_THEME);
		
		// Setup user interface
		DataManager.getRecentNotes(); // Touches the notes database before the UI is built.
		
		setContentView(R.layout.setup_introduction);
		
		relative = (RelativeLayout)findViewById(R.id.setup_introduction_relative);
		relative.setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
		
		title = (TextView)findViewById(R.id.setup_introduction_title);
		SharedFunctions.buildTextView(title, 32);
		title.setText("Welcome to Write Now");
		
		info = (TextView)findViewById(R.id.setup_introduction_info);
		SharedFunctions.buildTextView(info, 22);
		info.setText("Write Now features a seamless note taking experience. Simply dragging your from the " +
				"hotspot, " +
				"a designated location, will launch the NowPad.\n\nThe next screen " +
				"will show you a brief tutorial.");
		
		logo = (ImageView)findViewById(R.id.setup_introduction_logo);
		logo.setImageResource(R.drawable.icon_introduction);
		
		buttonBar = (NoteButtonBar)findViewById(R.id.setup_introduction_button_bar);
		buttonBar.enableTopDivider();
		buttonBar.setPositiveButton("Next", new View.OnClickListener()
		{
			public void onClick(View v)
			{
			    Intent intent = new Intent(getApplicationContext(),TutorialActivity.class);
			    // Marks the flow as first setup; SetupHotspotActivity tests only whether this key
			    // is present, not its value.
			    intent.putExtra("first_setup", "");
				startActivity(intent);
				
				// Finishing here means Back from the tutorial does not return to the welcome
				// screen.
				finish();
			}
		});
	}
}
