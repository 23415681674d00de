/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics; its reporting
 * servers can't be reached here): keeps the logged lines as breadcrumbs and writes each recorded
 * exception, with the breadcrumbs before it, to no_backup/crash-reports.log instead of uploading
 * it. While collection is off, nothing is kept.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayDeque;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final int MAX_BREADCRUMBS = 64;
    private static FirebaseCrashlytics instance;

    private final ArrayDeque<String> breadcrumbs = new ArrayDeque<>();
    private boolean collectionEnabled = true;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        this.collectionEnabled = enabled;
    }

    public synchronized void log(String message) {
        Log.d(TAG, message);
        if (!collectionEnabled) {
            return;
        }
        if (breadcrumbs.size() == MAX_BREADCRUMBS) {
            breadcrumbs.removeFirst();
        }
        breadcrumbs.addLast(System.currentTimeMillis() + " " + message);
    }

    public synchronized void recordException(Throwable throwable) {
        Log.w(TAG, "Recorded exception", throwable);
        if (!collectionEnabled) {
            return;
        }
        try (FileWriter writer = new FileWriter(reportFile(), true)) {
            writer.write("--- " + System.currentTimeMillis() + "\n");
            for (String breadcrumb : breadcrumbs) {
                writer.write(breadcrumb + "\n");
            }
            writer.write(Log.getStackTraceString(throwable) + "\n");
            breadcrumbs.clear();
        } catch (IOException | IllegalStateException e) {
            Log.w(TAG, "Unable to write the report", e);
        }
    }

    /**
     * Throws IllegalStateException while Firebase is not initialised, as the real client does.
     */
    private static File reportFile() {
        return new File(FirebaseApp.getInstance().getApplicationContext().getNoBackupFilesDir(), "crash-reports.log");
    }

    /**
     * Reports are only kept on the device, so there is nothing to send.
     */
    public void sendUnsentReports() {
    }
}
