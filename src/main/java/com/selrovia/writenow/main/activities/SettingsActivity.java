/*
 * Shows the app's preferences and lets the user change them on one scrolling screen. onCreate
 * binds and styles each view and attaches listeners that write each change into Private and then
 * call Private.save(); some listeners also start or stop the service or refresh all widgets. It
 * then calls loadSettings, which loads Private and runs the update methods that copy stored values
 * back into the views. Those same update methods run again after each change so the screen matches
 * the store. The header tap and the options menu both use checkForUpdate, and onPause cancels any
 * running check.
 */
package com.selrovia.writenow.main.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.datamanagement.DataManager;
import com.selrovia.writenow.datamanagement.ExternalStorageManager;
import com.selrovia.writenow.datamanagement.Key;
import com.selrovia.writenow.datamanagement.LicenseManager;
import com.selrovia.writenow.datamanagement.Private;
import com.selrovia.writenow.datamanagement.UpdateManager;
import com.selrovia.writenow.main.Folder;
import com.selrovia.writenow.main.Note;
import com.selrovia.writenow.main.SharedFunctions;
import com.selrovia.writenow.main.PinnedNoteManager;
import com.selrovia.writenow.main.Unit;
import com.selrovia.writenow.service.ServiceManager;
import com.selrovia.writenow.userinterface.components.HeaderBar;
import com.selrovia.writenow.userinterface.components.ListDialogMenuItem;
import com.selrovia.writenow.userinterface.components.ListMenuDialog;
import com.selrovia.writenow.userinterface.components.NoteButtonBar;
import com.selrovia.writenow.userinterface.components.NoteCheckbox;
import com.selrovia.writenow.userinterface.components.NoteDialog;
import com.selrovia.writenow.userinterface.components.NoteSeekBar;
import com.selrovia.writenow.userinterface.components.ThemeManager;
import com.selrovia.writenow.userinterface.components.TitleHeader;
import com.selrovia.writenow.userinterface.components.UnitSelectorDialog;
import com.selrovia.writenow.widgets.WidgetManager;

public class SettingsActivity extends Activity {

	private ScrollView scrollView;
	
	private TitleHeader title;
	private HeaderBar header;

	private NoteButtonBar buttonBar;
	
	private TextView nowPadSetupTitle;
	private TextView nowPadStatus;
	private NoteCheckbox nowPadEnable;
	private NoteCheckbox nowPadScreenTimeout;
	private Button nowPadSetup;
	private TextView nowPadDefaultFolderInfo;
	private Button nowPadDefaultFolder;
	
	private TextView defaultNoteTitle;
	private Button defaultNote;
	private ListMenuDialog defaultNoteList;
	
	private TextView pinNotificationTitle;
	private Button pinNotificationMethod;
	private TextView pinNotificationInfo;
	
	private TextView profileTitle;
	private TextView profileInfo;
	private Button changeProfileName;
	private NoteDialog profileNameMsg;
	
	private TextView exportTitle;
	private TextView exportInfo;
	private NoteCheckbox exportIncludeTime;
	private NoteCheckbox exportReplaceInvalidCharacters;
	
	private TextView editorTitle;
	private NoteCheckbox shakeClear;
	
	private TextView widgetsTitle;
	private NoteCheckbox widgetsTransparent;
	private NoteCheckbox widgetsInvertColors;
	private NoteSeekBar widgetsTransparency;
	private TextView widgetsTransparencyDemo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to be called before setContentView, or Android throws when the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Called before the layout is inflated and before BODY_BACKGROUND_COLOR is read for the
		// scroll view below.
		ThemeManager.setTheme(ThemeManager.DEFAULT_THEME);
		setContentView(R.layout.settings_activity);
		
		scrollView = (ScrollView) findViewById(R.id.settings_scroll);
		scrollView.setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
		
		title = (TitleHeader) findViewById(R.id.settings_title);
		title.lock();
		title.setText("Settings & Preferences");
		title.setQuickAction1(R.drawable.info_white, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), InformationActivity.class));
			}
		});
		
		header = (HeaderBar) findViewById(R.id.settings_header_bar);
		// Sets the default header text, which is the version name plus an update notice when one
		// is known.
		restoreHeaderText();
		// Tapping the header starts the same update check as the options menu item.
		header.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkForUpdate();
			}
		});
		
		buttonBar = (NoteButtonBar) findViewById(R.id.settings_button_bar);
		buttonBar.enableTopDivider();
		buttonBar.setPositiveButton("Done", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		nowPadSetupTitle = (TextView) findViewById(R.id.settings_setup_nowpad_title);
		SharedFunctions.buildTextView(nowPadSetupTitle, 22.0F);
		nowPadSetupTitle.setText(SharedFunctions.underline("NowPad & Hotspot Setup"));
		
		nowPadStatus = (TextView) findViewById(R.id.settings_setup_nowpad_status);
		SharedFunctions.buildTextView(nowPadStatus, 18.0F);
		nowPadStatus.setGravity(Gravity.CENTER_HORIZONTAL);
		
		nowPadEnable = (NoteCheckbox) findViewById(R.id.settings_nowpad_enable);
		nowPadEnable.setText("Activate hotspot");
		nowPadEnable.setOnCheckedListener(new NoteCheckbox.OnCheckedListener() {

			@Override
			public void onChecked(boolean isChecked) {
				// The flag is stored before the license check, so it stays 1 even when the license
				// fails and the service is not started. updateNowPad then sets the checkbox from
				// whether the service actually runs, not from this flag.
				Private.set(Key.NOWPAD_ENABLED, (isChecked ? 1 : 0));
				
				if(isChecked) {
					if(LicenseManager.verify()) {
						ServiceManager.startService(getApplicationContext());
					} else {
						LicenseManager.showLicenseExpiredMsg(getContext());
					}
				} else {
					ServiceManager.stopService(getApplicationContext());
				}
				updateNowPad();
				
				Private.save();
			}
		});
		
		nowPadSetup = (Button) findViewById(R.id.settings_setup_nowpad);
		SharedFunctions.buildButton(nowPadSetup);
		nowPadSetup.setText("Hotspot Setup");
		nowPadSetup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The setup screen opens only when LicenseManager.verify() passes; otherwise the
				// expired message is shown in this activity's context.
				if(LicenseManager.verify()) {
					startActivity(new Intent(getApplicationContext(), SetupHotspotActivity.class));
				} else {
					LicenseManager.showLicenseExpiredMsg(getContext());
				}
			}
		});
		
		nowPadScreenTimeout = (NoteCheckbox) findViewById(R.id.settings_nowpad_screen_timeout);
		nowPadScreenTimeout.setText(
			"Prevent screen timeout in NowPad");
		nowPadScreenTimeout.setOnCheckedListener(new NoteCheckbox.OnCheckedListener() {

			@Override
			public void onChecked(boolean isChecked) {
				Private.set(Key.DISABLE_SCREEN_TIMEOUT, (isChecked ? 1 : 0));
				Private.save();
			}
		});
		
		nowPadDefaultFolderInfo = (TextView) findViewById(R.id.settings_nowpad_default_folder_info);
		SharedFunctions.buildTextView(nowPadDefaultFolderInfo, 20.0F);
		nowPadDefaultFolderInfo.setText("Default folder:"); 
		
		nowPadDefaultFolder = (Button) findViewById(R.id.settings_nowpad_default_folder);
		SharedFunctions.buildButton(nowPadDefaultFolder);
		nowPadDefaultFolder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new UnitSelectorDialog(getContext(), UnitSelectorDialog.MODE_SELECT_FOLDER, new UnitSelectorDialog.OnUnitSelectedListener() {
					
					@Override
					public void onUnitSelected(Unit unit) {
						// Stores the chosen unit's id as the default folder. updateNowPad then
						// shows its name, or the root directory name when it is the root folder.
						Private.set(Key.DEFAULT_FOLDER, unit.getId());
						Private.save();
						updateNowPad();
					}
				}).show();
			}
		});
		
		defaultNoteTitle = (TextView) findViewById(R.id.settings_default_note_type_title);
		SharedFunctions.buildTextView(defaultNoteTitle, 22.0F);
		defaultNoteTitle.setText(SharedFunctions.underline("Default Note Type"));
		
		defaultNote = (Button) findViewById(R.id.settings_default_note_type);
		SharedFunctions.buildButton(defaultNote);
		defaultNote.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The list is rebuilt on every click. The current type is recovered by parsing the
				// button's own text back through Note.getNoteTypeFromName, so the button text must
				// stay a name that method accepts.
				defaultNoteList = new ListMenuDialog(getContext(), "Default Note Type", SharedFunctions.buildAvailableNoteTypeList(Note.getNoteTypeFromName(defaultNote.getText() + ""), false), 
					new ListMenuDialog.OnItemClickListener() {
					
						@Override
						public void onItemClick(View view, int position, ListDialogMenuItem menuItem) {
							// The chosen item's title is turned back into a type value before it
							// is stored. Then updateDefaultNoteType redraws the button from the
							// stored value.
							Private.set(Key.DEFAULT_NOTE_TYPE, Note.getNoteTypeFromName(menuItem.getTitle()));
							Private.save();
							updateDefaultNoteType();
						}
					});
				defaultNoteList.setIcon(R.drawable.edit_item_white);
				defaultNoteList.show();
			}
		});
		
		pinNotificationTitle = (TextView) findViewById(R.id.settings_pin_notification_title);
		SharedFunctions.buildTextView(pinNotificationTitle, 22.0F);
		pinNotificationTitle.setText(SharedFunctions.underline("Notification Pinning Method"));
		
		pinNotificationMethod = (Button) findViewById(R.id.settings_pin_nofitication_method);
		SharedFunctions.buildButton(pinNotificationMethod);
		pinNotificationMethod.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// toggle between normal (1) and ongoing (2)
				if(Private.getInt(Key.PIN_NOTIFICATION_METHOD) == PinnedNoteManager.METHOD_PIN_AS_NORMAL) {
					// Only a stored value equal to METHOD_PIN_AS_NORMAL switches to ongoing. Any
					// other value, including one that was never set, switches to normal.
					Private.set(Key.PIN_NOTIFICATION_METHOD, PinnedNoteManager.METHOD_PIN_AS_ONGOING);
				} else {
					Private.set(Key.PIN_NOTIFICATION_METHOD, PinnedNoteManager.METHOD_PIN_AS_NORMAL);
				}
				Private.save();
				updatePinNotificationMethod();
			}
		});
		
		pinNotificationInfo = (TextView) findViewById(R.id.settings_pin_notification_info);
		SharedFunctions.buildTextView(pinNotificationInfo, 16.0F);
		
		profileTitle = (TextView) findViewById(R.id.settings_profile_title);
		SharedFunctions.buildTextView(profileTitle, 22.0F);
		profileTitle.setText(SharedFunctions.underline("Profile Name"));
		
		profileInfo = (TextView) findViewById(R.id.settings_profile_info);
		SharedFunctions.buildTextView(profileInfo, 18.0F);
		
		// Built once and reused for every edit. The click handler below refills its input with the
		// stored name each time before showing it.
		profileNameMsg = new NoteDialog(this, "Profile Name", "Please set your profile name below:", true, false);
		profileNameMsg.setIcon(R.drawable.edit_item_white);
		profileNameMsg.titleInput();
		profileNameMsg.setPositiveButton("OK", new NoteDialog.OnClickListener() {
			
			@Override
			public void onClick(View v, String text, boolean checkboxChecked, boolean inputChanged) {
				// An empty entry is ignored, so the old profile name stays stored and shown.
				if(text.length() > 0) {
					Private.set(Key.PROFILE_NAME, text);
					Private.save();
					updateProfileName();
				}
			}
		});
		
		changeProfileName = (Button) findViewById(R.id.settings_profile_name);
		SharedFunctions.buildButton(changeProfileName);
		changeProfileName.setText("Change Profile Name");
		changeProfileName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				profileNameMsg.setInputText(Private.getString(Key.PROFILE_NAME));
				profileNameMsg.show();
			}
		});
		
		exportTitle = (TextView) findViewById(R.id.settings_export_title);
		SharedFunctions.buildTextView(exportTitle, 22.0F);
		exportTitle.setText(SharedFunctions.underline("Sharing and Exporting"));
		
		exportInfo = (TextView) findViewById(R.id.settings_export_info);
		SharedFunctions.buildTextView(exportInfo, 18.0F);
		// The shown path is read from ExternalStorageManager.EXPORT_DIRECTORY once, when the
		// screen is created.
		exportInfo.setText("The default export directory is " + ExternalStorageManager.EXPORT_DIRECTORY + ".");
		
		exportIncludeTime = (NoteCheckbox) findViewById(R.id.settings_export_include_time);
		exportIncludeTime.setText("Include created and last modified timestamps in exported note");
		exportIncludeTime.setOnCheckedListener(new NoteCheckbox.OnCheckedListener() {
			
			@Override
			public void onChecked(boolean isChecked) {
				Private.set(Key.EXPORT_INCLUDE_TIME, (isChecked ? 1 : 0));
				Private.save();
			}
		});
		
		exportReplaceInvalidCharacters = (NoteCheckbox) findViewById(R.id.settings_export_replace_invalid_characters);
		exportReplaceInvalidCharacters.setText("Automatically replace invalid characters in name with blank spaces");
		exportReplaceInvalidCharacters.setOnCheckedListener(new NoteCheckbox.OnCheckedListener() {
			
			@Override
			public void onChecked(boolean isChecked) {
				Private.set(Key.EXPORT_REPLACE_INVALID_CHARACTERS, (isChecked ? 1 : 0));
				Private.save();
			}
		});
		
		editorTitle = (TextView) findViewById(R.id.settings_editor_title);
		SharedFunctions.buildTextView(editorTitle, 22.0F);
		editorTitle.setText(SharedFunctions.underline("Editor"));
		
		shakeClear = (NoteCheckbox) findViewById(R.id.settings_editor_shake_clear);
		shakeClear.setText("Shake to Clear");
		shakeClear.setOnCheckedListener(new NoteCheckbox.OnCheckedListener() {

			@Override
			public void onChecked(boolean isChecked) {
				Private.set(Key.SHAKE_TO_CLEAR, (isChecked ? 1 : 0));
				Private.save();
			}
		});
		
		widgetsTitle = (TextView) findViewById(R.id.settings_widgets_title);
		SharedFunctions.buildTextView(widgetsTitle, 22.0F);
		widgetsTitle.setText(SharedFunctions.underline("Widgets"));
		
		widgetsTransparent = (NoteCheckbox) findViewById(R.id.settings_widgets_transparent);
		widgetsTransparent.setText("Transparent widget background"); 
		widgetsTransparent.setOnCheckedListener(new NoteCheckbox.OnCheckedListener() {

			@Override
			public void onChecked(boolean isChecked) {
				Private.set(Key.WIDGETS_TRANSPARENT, (isChecked ? 1 : 0));
				Private.save();
				
				// The seek bar can only be used while transparency is on. The demo is redrawn from
				// the stored level, not the seek bar's progress, and it reads the checkbox state
				// to choose its text.
				widgetsTransparency.setEnabled(isChecked);
				updateWidgetsTransparencyDemo(Private.getInt(Key.WIDGETS_TRANSPARENCY));
				
				WidgetManager.refreshAllWidgets();
			}
		});
		
		// The demo view is bound before the seek bar gets its listener, because onProgressChanged
		// writes into this view.
		widgetsTransparencyDemo = (TextView) findViewById(R.id.settings_widgets_transparency_demo);
		SharedFunctions.buildTextView(widgetsTransparencyDemo, 22.0F);
		
		widgetsTransparency = (NoteSeekBar) findViewById(R.id.settings_widgets_transparency);
		// Progress runs from 0 to 100 and is used directly as a percentage in
		// updateWidgetsTransparencyDemo.
		widgetsTransparency.setMax(100);
		widgetsTransparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The level is stored and widgets are refreshed only when the drag ends. Progress
				// set from code, as in updateWidgets, updates only the demo.
				Private.set(Key.WIDGETS_TRANSPARENCY, seekBar.getProgress());
				Private.save();
				
				WidgetManager.refreshAllWidgets();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Called on every progress change, including setProgress from code, so the demo
				// follows the thumb while it is dragged.
				updateWidgetsTransparencyDemo(seekBar.getProgress());
			}
		});
		
		widgetsInvertColors = (NoteCheckbox) findViewById(R.id.settings_widgets_invert_colors);
		widgetsInvertColors.setText("Invert text/icon color for dark backgrounds");
		widgetsInvertColors.setOnCheckedListener(new NoteCheckbox.OnCheckedListener() {
			
			@Override
			public void onChecked(boolean isChecked) {
				Private.set(Key.WIDGETS_INVERT_COLORS, (isChecked ? 1 : 0));
				Private.save();

				WidgetManager.refreshAllWidgets();
			}
		});
		
		// Runs last, after every view and listener above is assigned, because the update methods
		// touch all of them.
		loadSettings();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Rechecks the service state and default folder each time the screen comes to the front,
		// for example on return from the hotspot setup screen.
		updateNowPad();
	}
	
	private void loadSettings() {
		// Loads the store first so every update method below reads the loaded values.
		Private.load();
		
		updateNowPad();
		updateDefaultNoteType();
		updatePinNotificationMethod();
		updateProfileName();
		updateExporting();
		updateEditor();
		updateWidgets();
	}
	
	private void updateNowPad() {
		// The checkbox and status follow whether the service is running right now, not the stored
		// NOWPAD_ENABLED flag.
		boolean nowPadEnabled = ServiceManager.isServiceRunning(getContext());
		
		nowPadEnable.setChecked(nowPadEnabled);
		nowPadStatus.setTextColor(nowPadEnabled ? 0xFF006600 : 0xFFBB0000);
		nowPadStatus.setText(nowPadEnabled ? "The NowPad is ready." : "The NowPad is disabled.");
		
		// Toggle flags are stored as 1 or 0, and only an exact 1 counts as checked; any other
		// value shows unchecked. The same rule holds in updateExporting, updateEditor and
		// updateWidgets.
		nowPadScreenTimeout.setChecked((Private.getInt(Key.DISABLE_SCREEN_TIMEOUT) == 1));
		
		Folder defaultFolder = DataManager.getFolder(Private.getInt(Key.DEFAULT_FOLDER));
		// The root folder is shown by DataManager's root directory name instead of the folder's
		// own name.
		nowPadDefaultFolder.setText(defaultFolder.getId() == DataManager.ROOT_FOLDER ? DataManager.getRootDirectoryName() : defaultFolder.getName());
	}
	
	private void updateDefaultNoteType() {
		defaultNote.setText(Note.getNoteTypeName(Private.getInt(Key.DEFAULT_NOTE_TYPE)));
	}
	
	private void updatePinNotificationMethod() {
		// The button label and the explanation below it are both chosen from the same stored
		// method. A value other than METHOD_PIN_AS_NORMAL gives the ongoing texts.
		pinNotificationMethod.setText(Private.getInt(Key.PIN_NOTIFICATION_METHOD) == PinnedNoteManager.METHOD_PIN_AS_NORMAL ? "Pin as a normal notification" : "Pin as an ongoing event");
		pinNotificationInfo.setText(Private.getInt(Key.PIN_NOTIFICATION_METHOD) == PinnedNoteManager.METHOD_PIN_AS_NORMAL ? 
				"A normal notification is temporary and can be cleared from the notification bar by pressing \"Clear\"." : 
				"An on-going event is pinned until you choose to unpin it and is ignored by pressing \"Clear\".");
	}
	
	private void updateProfileName() {
		// The stored name is shown inside quotes with "'s Notes" added; an unset name is
		// concatenated as whatever getString returns.
		profileInfo.setText("Your profile is \"" + Private.getString(Key.PROFILE_NAME) + "'s Notes\"");
	}
	
	private void updateExporting() {
		exportIncludeTime.setChecked(Private.getInt(Key.EXPORT_INCLUDE_TIME) == 1);
		exportReplaceInvalidCharacters.setChecked(Private.getInt(Key.EXPORT_REPLACE_INVALID_CHARACTERS) == 1);
	}
	
	private void updateEditor() {
		shakeClear.setChecked(Private.getInt(Key.SHAKE_TO_CLEAR) == 1);
	}
	
	private void updateWidgets() {
		boolean transparent = (Private.getInt(Key.WIDGETS_TRANSPARENT) == 1);
		widgetsTransparent.setChecked(transparent);
		widgetsInvertColors.setChecked(Private.getInt(Key.WIDGETS_INVERT_COLORS) == 1);
		// The slider's enabled state follows the stored transparent flag, just as the checkbox
		// listener sets it when toggled.
		widgetsTransparency.setEnabled(transparent);
		widgetsTransparency.setProgress(Private.getInt(Key.WIDGETS_TRANSPARENCY));
		updateWidgetsTransparencyDemo(Private.getInt(Key.WIDGETS_TRANSPARENCY));
	}
	
	private void updateWidgetsTransparencyDemo(int level) {
		// Decides from the checkbox, not from Private, so it must run after widgetsTransparent has
		// been set checked or unchecked.
		if(!widgetsTransparent.isChecked()) {
			widgetsTransparencyDemo.setTextColor(Color.BLACK);
			widgetsTransparencyDemo.setText("Transparency disabled");
		} else {
			// The level is scaled to 0.0–1.0 and used as the alpha of black text. For example,
			// level 40 gives 0.4, alpha (int) (255.0 * 0.4) = 102, and the label reads 40%. Level
			// 0 gives alpha 0, which makes the text invisible, and level 100 gives fully opaque
			// text.
			double transparency = level / 100.0;
			widgetsTransparencyDemo.setTextColor(Color.argb((int) (255.0 * transparency), 0, 0, 0));
			widgetsTransparencyDemo.setText("Widget transparency: " + Math.round(transparency * 100) + "%");
		}
	}
	
	// the default text of the header
	private void restoreHeaderText() {
		// Used both at startup and after an update check finishes, so the header returns to this
		// text once checking ends.
		header.setTitle("write now version " + DataManager.getVersionName() + (UpdateManager.updateAvailable() ? " - update available" : ""));
	}
	
	// check for an update, called from the header and the options menu
	private void checkForUpdate() {
		// Nothing is done while a check is running, so repeated header taps or menu picks start no
		// second check.
		if(!UpdateManager.isChecking()) { // make sure not to double check for an update
			UpdateManager.checkForUpdate(getContext(), true, new UpdateManager.OnFinishedCheckingListener() {
				
				@Override
				public void onFinishedChecking(boolean updateFound) {
					// Runs when the check ends, whether or not an update was found. It rebuilds
					// the header from UpdateManager.updateAvailable().
					restoreHeaderText();
				}
			});
			
			// display "checking for update..." on the header
			header.setTitle("checking for update...");
		}
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// ID 1 - CHECK FOR UPDATE
		menu.add(Menu.NONE, 1, Menu.NONE, "Check for Update").setIcon(R.drawable.menu_refresh);
		// Returning true makes the menu show, with its only item at index 0.
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// disable the update check while one is running
		menu.getItem(0).setEnabled(!UpdateManager.isChecking());
		return true;
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case 1: // Check for Update
			checkForUpdate();
			break;
		}
		// Returns true for any item, including ids with no case in the switch.
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Leaving the screen cancels any check in progress started from the header or the menu.
		UpdateManager.cancelCheck();
	}
	
	/**
	 * Gives the activity itself as a Context inside the anonymous listeners, where this would mean
	 * the listener. Dialogs and messages use it, while intents and service calls use
	 * getApplicationContext().
	 */
	private Context getContext() {
		return this;
	}
}
