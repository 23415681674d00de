/*
 * Lets the user pick the screen region and thickness of the hotspot that a background service
 * watches, and check it with a drag test. Settings go to the service through a ServiceConnector as
 * ServiceMsg messages. The service's replies come back in the handler set up in connect(), which
 * updates the labels, slider and HotspotDemoOverlay, or saves the values to Private. The
 * connection is opened in onCreate and onResume and closed in onPause and onDestroy. Setup mode is
 * turned on for each connection and off before each disconnect.
 */
package com.selrovia.writenow.main.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.datamanagement.Key;
import com.selrovia.writenow.datamanagement.Private;
import com.selrovia.writenow.main.SharedFunctions;
import com.selrovia.writenow.service.HotspotDemoOverlay;
import com.selrovia.writenow.service.LauncherOverlay;
import com.selrovia.writenow.service.ServiceConnector;
import com.selrovia.writenow.service.ServiceMsg;
import com.selrovia.writenow.userinterface.components.NoteDialog;
import com.selrovia.writenow.userinterface.components.NoteSeekBar;
import com.selrovia.writenow.userinterface.components.ThemeManager;

public class SetupHotspotActivity extends Activity
{
	/**
	 * Starts at 0 and is compared with each new configuration, so the first reported orientation
	 * also repositions the overlay.
	 */
	private int orientation;
	
	private RelativeLayout relative;
	private RelativeLayout waitContainer;
	private HotspotDemoOverlay demoOverlay;
	private TextView waitMessage;
	
	private TextView title;
	private TextView info1;
	private TextView info2;
	private TextView info3;
	private Button select;
	private NoteSeekBar thickness;
	private Button next;
	
	private NoteDialog tapTestMsg;
	
	/**
	 * Index of the selected trigger region; it is replaced by the service's answer to GET_REGION
	 * once connected.
	 */
	private int currentRegion;
	/**
	 * Set when the service reports TRIGGERED and cleared whenever the region or thickness changes;
	 * Next shows the warning dialog only while it is false.
	 */
	private boolean tapTested;
	
	private boolean onFirstSetup;
	
	// ---------------------------------------------------------------
	// Service connectivity
	
	private ServiceConnector connection;
	// ---------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);
		currentRegion = 0;
		tapTested = false;
		onFirstSetup = false;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Private.load();
		
		// Setup theme
		ThemeManager.setTheme(ThemeManager.DEFAULT_THEME);
		
		// Setup user interface
		
		setContentView(R.layout.setup_hotspot);
		
		relative = (RelativeLayout)findViewById(R.id.setup_hotspot_relative);
		relative.setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
		
		waitContainer = (RelativeLayout)findViewById(R.id.setup_hotspot_wait_container);
		demoOverlay = new HotspotDemoOverlay(getApplicationContext());
		
		waitMessage = (TextView)findViewById(R.id.setup_hotspot_wait_message);
		SharedFunctions.buildTextView(waitMessage, 20);
		waitMessage.setText("One moment please...");
		
		title = (TextView)findViewById(R.id.setup_hotspot_title);
		info1 = (TextView)findViewById(R.id.setup_hotspot_info1);
		info2 = (TextView)findViewById(R.id.setup_hotspot_info2);
		info3 = (TextView)findViewById(R.id.setup_hotspot_info3);
		
		SharedFunctions.buildTextView(title, 32);
		SharedFunctions.buildTextView(info1, 18);
		SharedFunctions.buildTextView(info2, 18);
		SharedFunctions.buildTextView(info3, 18);
		
		title.setText("Hotspot Setup");
		info1.setText("Region:");
		info2.setText("Thickness:");
		info3.setText("To test, drag your finger from the hotspot.");
		
		select = (Button)findViewById(R.id.setup_hotspot_select);
		SharedFunctions.buildButton(select);
		select.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Steps to the next region and wraps back to REGION_TOP_LEFT after
				// REGION_WHOLE_BOTTOM.
				currentRegion++;
				
				if(currentRegion > LauncherOverlay.REGION_WHOLE_BOTTOM)
					currentRegion = LauncherOverlay.REGION_TOP_LEFT;
				
				// The region is sent first, so the center the service then reports, which moves
				// the demo overlay, belongs to the new region.
				send(ServiceMsg.UPDATE_REGION, currentRegion, 0);
				send(ServiceMsg.GET_CENTER, 0, 0);
				
				updateRegion();
				
				tapTested = false;
			}
		});
		select.setText("Change Trigger Region");
		
		thickness = (NoteSeekBar)findViewById(R.id.setup_hotspot_thickness);
		// Full thickness range of 25 to 75 px; updateRegion narrows it to 25 to 35 for the bottom
		// regions.
		thickness.setRange(25, 75, 5);
		thickness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only drags by the user are sent on, so setValue calls made in response to
				// service replies do not echo back to the service.
				if(fromUser)
				{
					updateThickness();
					tapTested = false;
				}
			}
			
			public void onStartTrackingTouch(SeekBar seekBar){}
			public void onStopTrackingTouch(SeekBar seekBar){}
		});

		tapTestMsg = new NoteDialog(this, "Region Test", "It is recommended that you test the trigger region you set up by dragging your finger from the red highlighted region.", false, false);
		tapTestMsg.setIcon(R.drawable.error_white);
		tapTestMsg.setPositiveButton("OK", null);
		// Ignore skips the test and leaves the screen the same way a passed test would.
		tapTestMsg.setNegativeButton("Ignore", new NoteDialog.OnClickListener()
		{
			public void onClick(View view, String text, boolean checkBoxStatus, boolean inputChanged)
			{
				done();
			}
		});
		// Undoes the pause that Next applies before showing the dialog, so the hotspot and demo
		// work again once it closes.
		tapTestMsg.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				send(ServiceMsg.ENABLE_SETUP_MODE, 0, 0);
				demoOverlay.resume();
			}
		});
		
		next = (Button)findViewById(R.id.setup_hotspot_next);
		SharedFunctions.buildButton(next);
		next.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(!tapTested)
				{
					// Setup mode and the demo are paused while the dialog is up.
					send(ServiceMsg.DISABLE_SETUP_MODE, 0, 0);
					demoOverlay.cancel();
					tapTestMsg.show();
				}else
				{
					done();
				}
			}
		});
		
		Bundle bundle = getIntent().getExtras();
		
		// If extras/bundle present and it contains first_setup, then the setup was called after first startup.
		if(bundle != null && bundle.getString("first_setup") != null)
			onFirstSetup = true;
		
		if(onFirstSetup)
			next.setText("Next");
		else
		{
			next.setText("OK");
			// Outside first setup no test is required, so OK closes the screen at once.
			tapTested = true;
		}
		
		connect(true);
	}
	
	/**
	 * During first setup the flow continues to the profile screen; otherwise the activity just
	 * closes.
	 */
	private void done()
	{
		if(onFirstSetup) // If the method has been called after first startup.
			startActivity(new Intent(getApplicationContext(), SetupProfileActivity.class));
		
		finish();
	}
	
	private void setWait(boolean status)
	{
		// While waiting, every child is hidden, and afterwards every child is shown again; title
		// and waitContainer are set after the loop so their visibility wins over what the loop
		// gave them.
		if(relative != null)
		{
			for(int i = 0; i < relative.getChildCount(); i++)
				relative.getChildAt(i).setVisibility(status ? View.GONE : View.VISIBLE);
			
			title.setVisibility(View.VISIBLE);
			waitContainer.setVisibility(status ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * The replies arrive later, one at a time, in the connection's handler.
	 */
	private void retreiveValues()
	{
		send(ServiceMsg.GET_THICKNESS, 0, 0);
		send(ServiceMsg.GET_REGION, 0, 0);
		send(ServiceMsg.GET_CENTER, 0, 0);
	}
	
	/**
	 * A region change also re-sends the thickness, because the allowed range can shrink and clamp
	 * the value.
	 */
	private void updateRegion()
	{
		info1.setText("Region: " + LauncherOverlay.getRegionName(currentRegion));
		
		switch(currentRegion)
		{
			case LauncherOverlay.REGION_BOTTOM_LEFT:
			case LauncherOverlay.REGION_BOTTOM_RIGHT:
			case LauncherOverlay.REGION_LEFT_BOTTOM:
			case LauncherOverlay.REGION_MIDDLE_BOTTOM:
			case LauncherOverlay.REGION_RIGHT_BOTTOM:
			case LauncherOverlay.REGION_WHOLE_BOTTOM: // These regions use a narrower thickness range.
			{
				int value = thickness.getValue();
				
				// For example, a value of 60 becomes 35 before the range is narrowed to 25 to 35;
				// values of 35 or less are kept.
				if(thickness.getValue() > 35)
					value = 35;
				
				thickness.setRange(25, 35, 5);
				thickness.setValue(value);
				
				updateThickness();
				
				break;
				
			}default:
			{
				// Other regions get the full range back; the current value is left unchanged.
				thickness.setRange(25, 75, 5);
				updateThickness();
				
				break;
				
			}
		}
	}
	
	private void updateThickness()
	{
		// The label is refreshed from the slider itself, so the slider is not set again.
		updateThicknessValue(thickness.getValue(), false);
		
		send(ServiceMsg.UPDATE_THICKNESS, thickness.getValue(), 0);
		// A new thickness moves the hotspot center, so the overlay asks for it again.
		send(ServiceMsg.GET_CENTER, 0, 0);
	}
	
	/**
	 * updateSeekBar is true when the value comes from the service and the slider must follow it.
	 */
	private void updateThicknessValue(int value, boolean updateSeekBar)
	{
		info2.setText("Thickness: " + value + " px.");
		
		if(updateSeekBar)
			thickness.setValue(value);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		if(orientation != newConfig.orientation)
		{
			orientation = newConfig.orientation;
			demoOverlay.recalculateScreen();
		}
	}
	
	private void connect(final boolean firstTime)
	{
		// Does nothing while connected, so onResume right after onCreate adds no second
		// connection; after onPause has cleared it, this reconnects without the wait screen.
		if(connection == null)
		{
			if(firstTime)
				setWait(true);
			connection = new ServiceConnector(this, new ServiceConnector.OnConnectedListener()
			{
				public void onServiceConnected()
				{
					if(firstTime)
						setWait(false);
					retreiveValues();
				}
			});
			// UPDATE_* replies save the confirmed value to Private, GET_* replies refresh the UI,
			// and TRIGGERED marks the drag test as passed.
			connection.setHandler(new Handler()
			{
				public void handleMessage(Message message)
				{
					switch (message.what)
					{
						case ServiceMsg.UPDATE_THICKNESS:
						{
							Private.set(Key.REGION_THICKNESS, message.arg1);
							Private.save();
							
							break;
						}
						case ServiceMsg.UPDATE_REGION:
						{
							Private.set(Key.TRIGGER_REGION, message.arg1);
							Private.save();
							
							break;
						}
						case ServiceMsg.GET_THICKNESS:
						{
							updateThicknessValue(message.arg1, true);
							
							break;
						}
						case ServiceMsg.GET_REGION:
						{
							currentRegion = message.arg1;
							updateRegion();
							
							break;
						}
						case ServiceMsg.GET_CENTER:
						{
							demoOverlay.updateLocation(message.arg1, message.arg2);
							break;
						}
						case ServiceMsg.TRIGGERED:
						{
							demoOverlay.cancel();
							tapTested = true;
							break;
						}
					}
				}
			});
			connection.connect();
			// Turns on setup mode for this connection; disconnect() turns it off again.
			connection.send(ServiceMsg.ENABLE_SETUP_MODE, 0, 0);
		}
	}
	
	/**
	 * Messages are dropped while no connection exists, for example between onPause and onResume.
	 */
	private void send(int message, int value1, int value2)
	{
		if(connection != null)
			connection.send(message, value1, value2);
	}

	private void disconnect()
	{
		if(connection != null)
		{
			// Setup mode is switched off before the connection closes, while a connection still
			// exists to carry the message.
			connection.send(ServiceMsg.DISABLE_SETUP_MODE, 0, 0);
			
			connection.disconnect();
			// Clearing the field lets a later connect() open a new connection and makes a second
			// disconnect() do nothing.
			connection = null;
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back is ignored during first setup, so the flow can only be left through Next.
		if(!onFirstSetup)
			done();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if(demoOverlay != null)
			demoOverlay.activate();
		connect(false);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		demoOverlay.deactivate();
		disconnect();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Repeats the pause cleanup; disconnect() has no effect if onPause already closed the
		// connection.
		demoOverlay.deactivate();
		disconnect();
	}
}
