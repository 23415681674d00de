/*
 * Calls Private.load() before reading Key.NOWPAD_ENABLED, and starts the service through
 * ServiceManager only when that stored value is exactly 1.
 */
package com.selrovia.writenow.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrovia.writenow.datamanagement.Key;
import com.selrovia.writenow.datamanagement.Private;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Private.load();
		if (Private.getInt(Key.NOWPAD_ENABLED) == 1) {
			ServiceManager.startService(context);
		}
	}

}
