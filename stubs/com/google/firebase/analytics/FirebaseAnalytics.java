/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics is not served): records
 * each logged event on the device, one line per event in no_backup/analytics-events.log, instead
 * of sending it. While collection is off, events are dropped.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final Context context;
    private final File eventLog;
    private boolean collectionEnabled = true;

    private FirebaseAnalytics(Context context) {
        this.context = context;
        this.eventLog = new File(context.getNoBackupFilesDir(), "analytics-events.log");
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new FirebaseAnalytics(app);
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.collectionEnabled = enabled;
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (!collectionEnabled) {
            return;
        }
        StringBuilder line = new StringBuilder().append(System.currentTimeMillis()).append(' ').append(name);
        if (params != null) {
            for (String key : params.keySet()) {
                line.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        try (FileWriter writer = new FileWriter(eventLog, true)) {
            writer.write(line.append('\n').toString());
        } catch (IOException e) {
            android.util.Log.w("FirebaseAnalytics", "Unable to record event " + name, e);
        }
    }
}
