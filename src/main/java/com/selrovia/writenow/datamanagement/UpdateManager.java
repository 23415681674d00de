/*
 * Checks a remote server for a newer version and reminds the user with a dialog. The shared state
 * is Private's UPDATE_INFO: a backtick-separated record of version code, version name, release
 * date and notes, where empty means no update. A worker thread fetches at most weekly unless
 * forced, then posts to a Handler that shows the dialog at most daily unless forced and reports to
 * the listener.
 */
package com.selrovia.writenow.datamanagement;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.selrovia.writenow.R;
import com.selrovia.writenow.userinterface.components.NoteDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

public class UpdateManager {
	public static final String UPDATE_LINK = "http://www.notes-updates.example/write_now/check_update.php";
	
	public interface OnFinishedCheckingListener {
		public void onFinishedChecking(boolean updateFound);
	}
	
	/**
	 * cancelCheck sets this, and it only keeps the dialog from showing; the network check and the
	 * saved results still complete.
	 */
	private static boolean canceled = false;
	private static boolean checking = false;
	
	// Checks the update server in the background and shows a reminder dialog when an update is available
	public static void checkForUpdate(final Context context, final boolean forceCheck, final OnFinishedCheckingListener finishedListener) {
		canceled = false;
		checking = true;
			
		// If there is still an existing update available, dismiss it if the user already updated
		if (updateAvailable()) {
			// If the installed version equals the stored one, the user has already updated. The
			// record is cleared, and the listener gets false without the server being contacted. A
			// version code that does not parse skips this step.
			String updateInfo = Private.getString(Key.UPDATE_INFO);
			String[] info = updateInfo.split("`");
			String versionCode = info[0];
			String versionName = info[1];
			
			try {
				if (Integer.parseInt(versionCode) == DataManager.getVersionCode() && versionName.equals(DataManager.getVersionName())) {
					Private.set(Key.UPDATE_INFO, "");
					Private.save();
					checking = false;
					if (finishedListener != null) finishedListener.onFinishedChecking(false);
					return;
				}
			}
			catch (Exception ex) {}
		}
		
		// Created without a Looper, so it binds to the calling thread's Looper; checkForUpdate
		// must be called from a thread that has one, and the dialog and listener run there.
		final Handler checkHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (updateAvailable() || (updateAvailable() && forceCheck)) {
					if (!canceled) {
						String updateInfo = Private.getString(Key.UPDATE_INFO);
						String remindTime = Private.getString(Key.LAST_UPDATE_REMINDER);
						long curTime = TimeManager.getCurrentCalendar().getTimeInMillis();
						long lastRemind = 0;
						if (remindTime.length() > 0) {
							Calendar reminderCalendar = TimeManager.parseTime(remindTime, TimeManager.TIME_FORMAT);
							if (reminderCalendar != null) lastRemind = reminderCalendar.getTimeInMillis();
						}
						
						// 24*60*60*1000 = 86,400,000 ms, so a reminder shown less than a day ago
						// is not repeated unless forced; an empty or unparsable reminder time
						// counts as never reminded.
						if (lastRemind == 0 || curTime - lastRemind >= 24*60*60*1000 || forceCheck) {
							// The record must hold at least four fields; an empty date or notes
							// field leaves its dialog line out.
							String[] updateInfoArray = updateInfo.split("`");
							String updateVersion = updateInfoArray[1];
							String releaseDate = updateInfoArray[2];
							String updateNotes = updateInfoArray[3];
							NoteDialog updateDialog = new NoteDialog(context, "Update Available", "An update for Write Now is available. Please update as soon as possible.\n\nVersion: " + updateVersion + 
									(releaseDate.length() == 0 ? "" : "\nRelease Date: " + releaseDate) + 
									(updateNotes.length() == 0 ? "" : "\nUpdate Notes: " + updateNotes), false, false);
							updateDialog.setIcon(R.drawable.update_white);
							updateDialog.setPositiveButton("Update Now", new NoteDialog.OnClickListener() {
								@Override
								public void onClick(View v, String inputText, boolean checkboxChecked, boolean inputChanged) {
									try {
										context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.selrovia.writenow")));
									} catch (ActivityNotFoundException e) {}
								}
							});
							updateDialog.setNegativeButton("Remind Later", null);
							updateDialog.show();
							
							Private.set(Key.LAST_UPDATE_REMINDER, TimeManager.getCurrentTime());
							Private.save();
						}
					}
				}
				
				if (finishedListener != null) finishedListener.onFinishedChecking(Private.getString(Key.UPDATE_INFO).length() != 0);
				checking = false;
			}
		};
		
		new Thread(new Runnable() {
			public void run() {
				// A stored update is not rechecked unless forced. Either way the message at the
				// end is sent, so the dialog and listener still run.
				if (!updateAvailable() || forceCheck) {
					Calendar lastCheckCalendar = TimeManager.parseTime(Private.getString(Key.LAST_UPDATE_CHECK), TimeManager.TIME_FORMAT);
					long lastCheck = lastCheckCalendar != null ? lastCheckCalendar.getTimeInMillis() : 0;
					long curTime = TimeManager.getCurrentCalendar().getTimeInMillis();
					
					// 7*24*60*60*1000 = 604,800,000 ms, which fits in an int, so the server is
					// asked at most once a week unless forced.
					if (lastCheck == 0 || curTime - lastCheck >= 7*24*60*60*1000 || forceCheck) {
						try {
							// Attempt to connect/read from the update server
							URLConnection checkUpdates = new URL(UPDATE_LINK).openConnection();
							BufferedReader in = new BufferedReader(new InputStreamReader(checkUpdates.getInputStream()));
							String response;
							try {
								response = in.readLine();
							}
							finally {
								in.close();
							}
	
							if (response.length() != 0) {
								// If the received code is greater than the current version code, then an update is available
								if (Integer.parseInt(response.split("`")[0]) > DataManager.getVersionCode()) {
									Private.set(Key.UPDATE_INFO, response);
									Private.set(Key.LAST_UPDATE_REMINDER, "");
								}
								else {
									Private.set(Key.UPDATE_INFO, "");
								}
								
								// Successful check
								Private.set(Key.LAST_UPDATE_CHECK, TimeManager.getCurrentTime());
							}
						}
						catch (Exception ex) {
							// Any failure clears the record and leaves LAST_UPDATE_CHECK
							// unchanged. This includes a reply with no line, which leaves response
							// null, and a non-numeric code.
							Private.set(Key.UPDATE_INFO, "");
						}
					}
					Private.save();
				}
				checkHandler.sendEmptyMessage(0);
			}
		}).start();
	}
	
	public static boolean updateAvailable() {
		return Private.getString(Key.UPDATE_INFO).length() != 0;
	}
	
	public static void cancelCheck() {
		canceled = true;
	}
	
	public static boolean isChecking() {
		return checking;
	}
}
