/*
 * Turns system screen-off and screen-on broadcasts into a boolean callback on one registered
 * listener.
 */
package com.selrovia.writenow.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {
    public ScreenListener screenListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a listener, broadcasts are dropped; actions other than screen on or off are
        // ignored.
        if (screenListener != null) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenListener.onScreenChanged(false);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenListener.onScreenChanged(true);
            }
        }
    }

    public interface ScreenListener {
        void onScreenChanged(boolean screenOn);
    }

    public void setScreenListener(ScreenListener screenListener) {
        this.screenListener = screenListener;
    }
}
