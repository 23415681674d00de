/*
 * Formats byte counts as decimal-unit text and measures the sizes of files and content URIs.
 */
package app.file;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.google.common.base.Preconditions;

import app.io.FileOps;

import java.io.File;
import java.util.Locale;

public abstract class FileSizes {
    public static String formatSize(long bytes) {
        return formatSize(bytes, false);
    }


    public static String formatSize(long bytes, boolean shortForm) {
        // Below 1000 no prefix applies, which also guarantees exp is at least 1 in the next step.
        if (bytes < 1000) {
            return bytes + " B";
        }

        // The exponent is the base-1000 logarithm, floored, and it selects the prefix letter.
        // 1,500,000 bytes gives exp 2 and prefix M, printed as "1.50 MB", or "2 MB" in short form.
        int exp = (int) (Math.log(bytes) / Math.log(1000));
        String prefix = "KMGTPE".charAt(exp - 1) + "";
        String format = shortForm ? "%.0f %sB" : "%.2f %sB";

        return String.format(Locale.getDefault(), format, bytes / Math.pow(1000, exp), prefix);
    }

    public static String formatFileSize(File file) {
        return formatSize(getFileSize(Preconditions.checkNotNull(file)));
    }

    public static long getUriSize(Context context, Uri uri) {
        try {
            String[] projections = {OpenableColumns.SIZE};
            Cursor cursor =
                    context.getContentResolver().query(uri, projections, null, null, null);
            // A failed query or an empty cursor yields 0, so 0 can mean either an empty size or an
            // unknown one.
            try {
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    return cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
        }
        return 0;
    }

    public static long getFileSize(File file) {
        return FileOps.sizeOf(file);
    }
}
