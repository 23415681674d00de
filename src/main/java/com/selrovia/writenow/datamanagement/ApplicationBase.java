/*
 * Prepares process-wide state at start: the static context, the default theme and the database if
 * not yet loaded; settings, directories and pinned notes are restored, and the service maybe
 * started, only when it isn't already running.
 */
package com.selrovia.writenow.datamanagement;

import android.app.Application;
import android.content.Context;

import com.selrovia.writenow.main.PinnedNoteManager;
import com.selrovia.writenow.service.ServiceManager;
import com.selrovia.writenow.userinterface.components.ThemeManager;

/** 
 * Base application class used to initialize all necessary files and objects for app 
 */
public class ApplicationBase extends Application {
	
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set first, since DatabaseManager reads it through getContext.
		context = this;
		
		ThemeManager.setTheme(ThemeManager.DEFAULT_THEME);
		
		if (!DataManager.databaseAvailable())
			DataManager.establishDatabase();
		
		if (!ServiceManager.isServiceRunning(context)) {
			Private.load();
			ExternalStorageManager.loadDirectories();
			
			PinnedNoteManager pm = new PinnedNoteManager(context);
			pm.restorePinnedNotes();
			
			if (Private.getInt(Key.NOWPAD_ENABLED) == 1)
				ServiceManager.startService(context);
		}
	}
	
	public static Context getContext() {
		return context;
	}
}
