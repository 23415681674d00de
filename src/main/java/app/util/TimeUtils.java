/*
 * Time constants in milliseconds, plus formatters that turn durations and timestamps into
 * localized text. formatElapsed uses the largest unit that fits below a week and falls back to a
 * medium date beyond that. All elapsed times are measured against System.currentTimeMillis.
 */
package app.util;

import android.content.res.Resources;

import com.selrovia.writenow.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class TimeUtils {
    /**
     * All units are milliseconds and build on each other; ONE_WEEK works out to 604,800,000.
     */
    public static final long ONE_MINUTE = 60 * 1000;
    public static final long ONE_HOUR = 60 * ONE_MINUTE;
    public static final long ONE_DAY = 24 * ONE_HOUR;
    public static final long ONE_WEEK = 7 * ONE_DAY;

    public static String formatDuration(Resources res, long ms) {
        int num;

        // Each branch floors to a single unit: 90,000 ms gives 1 minute. Anything of an hour or
        // more stays in hours, so 26 hours prints as 26 hours rather than as days.
        if (ms < ONE_MINUTE) {
            num = (int) (ms / 1000);
            return res.getQuantityString(R.plurals.time_num_seconds, num, num);
        } else if (ms < ONE_HOUR) {
            num = (int) (ms / ONE_MINUTE);
            return res.getQuantityString(R.plurals.time_num_minutes, num, num);
        } else {
            num = (int) (ms / ONE_HOUR);
            return res.getQuantityString(R.plurals.time_num_hours, num, num);
        }
    }

    public static String formatElapsed(Resources res, long timestamp) {
        long elapsed = elapsedSince(timestamp);
        int num;

        // A future timestamp gives a negative elapsed time, which is also below ONE_MINUTE and
        // reads as just now.
        if (elapsed < ONE_MINUTE) {
            return res.getString(R.string.time_just_now);
        }
        if (elapsed < ONE_HOUR) {
            num = (int) (elapsed / ONE_MINUTE);
            return res.getQuantityString(R.plurals.time_num_minutes_ago, num, num);
        }
        if (elapsed < ONE_DAY) {
            num = (int) (elapsed / ONE_HOUR);
            return res.getQuantityString(R.plurals.time_num_hours_ago, num, num);
        }
        if (elapsed < ONE_WEEK) {
            num = (int) (elapsed / ONE_DAY);
            return res.getQuantityString(R.plurals.time_num_days_ago, num, num);
        }

        // A week or older shows the absolute date instead of a relative count.
        return formatDate(timestamp);
    }

    public static String formatWithPattern(String pattern, long timestamp) {
        final SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
        return formatter.format(new Date(timestamp));
    }

    public static String formatDate(long timestamp) {
        DateFormat formatter =
                DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        return formatter.format(new Date(timestamp));
    }

    public static String formatDateTime(long timestamp) {
        DateFormat formatter = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        return formatter.format(new Date(timestamp));
    }

    public static String formatDateAndTime(long timestamp) {
        // The pattern ends with a comma and a space, so the short time can be appended directly
        // after the abbreviated month and day.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM d, ", Locale.getDefault());
        return formatter.format(new Date(timestamp)) + formatTime(timestamp);
    }

    public static String formatTime(long timestamp) {
        return DateFormat
                .getTimeInstance(DateFormat.SHORT, Locale.getDefault())
                .format(new Date(timestamp));
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long elapsedSince(long timestamp) {
        return now() - timestamp;
    }
}
