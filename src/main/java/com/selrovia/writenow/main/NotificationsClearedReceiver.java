package com.selrovia.writenow.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationsClearedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		//a broadcast was sent out once all the pinned notes that were neither ongoing or persistent were removed
		
		PinnedNoteManager manager = new PinnedNoteManager(context);
		manager.notificationsCleared();
	}

}
