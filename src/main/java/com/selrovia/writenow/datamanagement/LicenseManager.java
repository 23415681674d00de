/*
 * Gates features on a license state: verify passes whenever LICENSE_CONDITION is normal, and in
 * limited mode only while the current time compares below EXPIRE_DATE. The other methods format
 * that date and show an expiry dialog. LICENSE_CONDITION is a mutable static, so any caller can
 * switch the mode.
 */
package com.selrovia.writenow.datamanagement;

import android.content.Context;

import com.selrovia.writenow.R;
import com.selrovia.writenow.userinterface.components.NoteDialog;

public class LicenseManager
{
	public static final int LICENSE_NORMAL = 1;
	public static final int LICENSE_LIMITED = 2;
	
	public static final String EXPIRE_DATE = "2012/5/1 12:00:00AM";
	
	public static int LICENSE_CONDITION = LICENSE_NORMAL;
	
	public static boolean verify()
	{
		// In limited mode, access holds only while TimeManager.compareTime returns -1 for the
		// current time against EXPIRE_DATE.
		return LICENSE_CONDITION == LICENSE_NORMAL || TimeManager.compareTime(TimeManager.getCurrentTime(), EXPIRE_DATE) == -1;
	}
	
	public static String getLicenseExpireDate()
	{
		// Formats the expiry date with transcription mode 1.
		return TimeManager.transcribeDate(EXPIRE_DATE, 1);
	}
	
	public static void showLicenseExpiredMsg(Context context)
	{
		NoteDialog dialog = new NoteDialog(context, "License Expired", 
				"This feature has been disabled because the licensing on this copy of Write Now has expired.", false, false);
		
		dialog.setIcon(R.drawable.error_white);
		dialog.setPositiveButton("OK", null);
		dialog.show();
	}
}
