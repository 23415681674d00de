/*
 * Formats byte counts as text and reads the sizes of files or content URIs.
 */
package files;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Locale;

public abstract class FileUtils {

    public static String formatSize(long size) {
        return formatBytes(size,false);
    }

    public static String formatBytes(long bytes, boolean rounded) {
        if (bytes < 1000) {
            return bytes + " B";
        }
        // Uses decimal units: exp is the largest power of 1000 that fits, so 1500 gives a log
        // ratio of about 1.06, exp 1, prefix K and "1.50 KB"; the decimal separator follows the
        // default locale.
        int exp = (int) (Math.log(bytes) / Math.log(1000));
        String pre = "" + "KMGTPE".charAt(exp - 1);
        return String.format(Locale.getDefault(), rounded ? "%.0f %sB" : "%.2f %sB", bytes / Math.pow(1000, exp), pre);
    }

    public static String formatFileSize(File file) {
        return formatSize(getFileSize(Preconditions.checkNotNull(file)));
    }

    public static long getFileSize(File file) {
        return filesystem.FileUtils.getFileSize(file);
    }

    public static long getUriSize(Context context, Uri uri) {
        try {
            String[] projection = { MediaStore.MediaColumns.SIZE };
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(uri,projection,null,null,null);
            try {
                // Returns 0 when the query gives no cursor or no rows, or when anything throws;
                // the finally block closes the cursor in every case.
                if(cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    return cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

}
