/*
 * Keeps the app's settings as string key/value pairs in a Properties table stored in a file
 * private to the app. The table loads lazily: each getter and setter calls verifyData, which runs
 * load on first use. Getters fall back to the defaults table for keys the loaded file lacks. set
 * only changes memory, so callers must call save to persist.
 */
package com.selrovia.writenow.datamanagement;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class Private {
	public static final String PRIVATE_FILE_NAME = "write_now.aero";
	
	// Properties
	private static Properties defaultProperties = getDefaultProperties();
	/**
	 * Null until the first load. After a failed load it refers to the same object as
	 * defaultProperties, so later set calls also change the fallback values.
	 */
	private static Properties privateData;
	
	
	public static void save() {
		if (privateData != null) {
			FileOutputStream fos = null;
			try {
				fos = ApplicationBase.getContext().openFileOutput(PRIVATE_FILE_NAME, Context.MODE_PRIVATE);
				// Rewrites the whole file from the table; write errors are dropped, so the caller
				// gets no sign that a save failed.
				privateData.store(fos, null);
			}
			catch (IOException e) {
				//ignore
			}
			finally {
				if (fos != null) {
					try {
						fos.close();
					}
					catch (IOException e) {
						//ignore
					}
				}
			}
		}
	}
	
	public static void load() {
		// Populate privateData from the stored file, falling back to the defaults
		privateData = new Properties();
		try {
			FileInputStream fis = ApplicationBase.getContext().openFileInput(PRIVATE_FILE_NAME);
			privateData.load(fis);
			fis.close();
		}
		catch (Exception e) {
			// Any failure, such as the file not existing yet on first run, swaps in the defaults
			// and saves them so the next load finds a file.
			privateData = defaultProperties;
			Private.save();
		}
	}
	
	private static Properties getDefaultProperties() {
		Properties p = new Properties();
		p.setProperty(Key.FIRST_TIME_SETUP.name(), "1");
		p.setProperty(Key.INSTALL_DATE.name(), "");
		p.setProperty(Key.TRIGGER_REGION.name(), "2");
		p.setProperty(Key.REGION_THICKNESS.name(), "35");
		p.setProperty(Key.DEFAULT_NOTE_TYPE.name(), "1");
		p.setProperty(Key.PIN_NOTIFICATION_METHOD.name(), "2");
		p.setProperty(Key.DISABLE_SCREEN_TIMEOUT.name(), "1");
		p.setProperty(Key.DEFAULT_FOLDER.name(), "1");
		p.setProperty(Key.PROFILE_NAME.name(), "John Doe");
		p.setProperty(Key.EXPORT_INCLUDE_TIME.name(), "0");
		p.setProperty(Key.EXPORT_REPLACE_INVALID_CHARACTERS.name(), "1");
		p.setProperty(Key.RECENT_NOTE_1.name(), "-1");
		p.setProperty(Key.RECENT_NOTE_2.name(), "-1");
		p.setProperty(Key.RECENT_NOTE_3.name(), "-1");
		p.setProperty(Key.RECENT_NOTE_4.name(), "-1");
		p.setProperty(Key.RECENT_NOTE_5.name(), "-1");
		p.setProperty(Key.PINNED_NOTE_ID.name(), "-2");
		p.setProperty(Key.PINNED_NOTES.name(), "");
		p.setProperty(Key.RECOVERED_NOTE_ID.name(), "-1");
		p.setProperty(Key.WIDGET_IDENTIFIERS.name(), "");
		p.setProperty(Key.WIDGETS_TRANSPARENT.name(), "0");
		p.setProperty(Key.WIDGETS_INVERT_COLORS.name(), "0");
		p.setProperty(Key.WIDGETS_TRANSPARENCY.name(), "80");
		p.setProperty(Key.ASSET_NOTE_PASSWORD_DISCLAIMER_MESSAGE.name(), "1");
		p.setProperty(Key.WIDGET_TIP_MESSAGE.name(), "1");
		p.setProperty(Key.REMIND_FEEDBACK.name(), "1");
		p.setProperty(Key.FOLDER_GO_BACK_TIP_MESSAGE.name(), "1");
		p.setProperty(Key.IMPORT_TIP_MESSAGE.name(), "1");
		p.setProperty(Key.LAST_UPDATE_CHECK.name(), "");
		p.setProperty(Key.UPDATE_INFO.name(), "");
		p.setProperty(Key.LAST_UPDATE_REMINDER.name(), "");
		p.setProperty(Key.NOWPAD_ENABLED.name(), "1");
		p.setProperty(Key.SHAKE_TO_CLEAR.name(), "1");	
		
		return p;
	}
	

	
	public static int getInt(Key key) {
		verifyData();
		
		try {
			String value = privateData.getProperty(key.name());
			// A key missing from both tables passes null to parseInt, which throws and yields -1,
			// as does any non-numeric value; an empty value such as INSTALL_DATE's default also
			// reads as -1.
			if (value == null) return Integer.parseInt(defaultProperties.getProperty(key.name()));
			else return Integer.parseInt(value);
		}
		catch (Exception e) {
			return -1;
		}
	}
	
	public static String getString(Key key) {
		verifyData();
		
		String value = privateData.getProperty(key.name());
		if (value == null) {
			value = defaultProperties.getProperty(key.name());
			if (value == null) return "";
			else return value;
		}
		else return value;
	}
	
	public static void set(Key key, int value) {
		verifyData();
		// Stored as decimal text, so set(key, 35) writes "35" and getInt reads back 35.
		privateData.setProperty(key.name(), "" + value);
	}
	
	public static void set(Key key, String value) {
		verifyData();
		privateData.setProperty(key.name(), value);
	}
	

	
	private static void verifyData() {
		if (privateData == null) load();
	}

}
