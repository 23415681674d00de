/*
 * Formats a line stamped with the current time, optionally tagged, with any throwable's stack
 * trace added after a newline, and appends it to the Crashlytics log; log and logError both funnel
 * into logWithThrowable.
 */
package app.telemetry;

import android.text.TextUtils;
import android.util.Log;

import app.util.TimeUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class CrashLog {

    public static void log(String tag, String message) {
        logWithThrowable(tag, message, null);
    }

    public static void logError(String tag, String message, Throwable t) {
        logWithThrowable(tag, message, t);
    }

    public static void logWithThrowable(String tag, String message, Throwable t) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(TimeUtils.formatDateTime(TimeUtils.now()));
        sb.append("]");

        // An empty tag is left out; tag "Sync" gives "[time][Sync] message".
        if (!TextUtils.isEmpty(tag)) {
            sb.append("[");
            sb.append(tag);
            sb.append("]");
        }

        sb.append(" ");
        sb.append(message);

        if (t != null) {
            sb.append("\n");
            sb.append(Log.getStackTraceString(t));
        }

        FirebaseCrashlytics.getInstance().log(sb.toString());
    }
}
