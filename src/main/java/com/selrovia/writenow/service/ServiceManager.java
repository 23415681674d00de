/*
 * Static helpers that check whether WriteNowService is running, start it only when the license
 * verifies, and stop it.
 */
package com.selrovia.writenow.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.selrovia.writenow.datamanagement.LicenseManager;

public class ServiceManager {
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; each one's class name is compared with
        // the service's fully qualified name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals("com.selrovia.writenow.service.WriteNowService")) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Returns true only when the license verifies and the service was not yet running, so a start
     * was requested; otherwise it returns false.
     */
    public static boolean startService(Context context) {
        if (LicenseManager.verify()) {
            boolean running = isServiceRunning(context);

            if (!running) {
                context.startService(new Intent(context, WriteNowService.class));
            }

            return !running;
        } else {
            return false;
        }
    }
    
    public static void stopService(Context context) {
        context.stopService(new Intent(context, WriteNowService.class));
    }
}
