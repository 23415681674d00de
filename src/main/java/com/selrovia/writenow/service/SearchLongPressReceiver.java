/*
 * A broadcast receiver whose onReceive is empty, so every delivered intent is ignored.
 */
package com.selrovia.writenow.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SearchLongPressReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {}
}
