/*
 * Pages through the device's external images, newest modification first, and returns each one as a
 * MediaAttachment. Each attachment holds the image's content Uri, modification date, size, width
 * and height. On API 26 and later, the page is requested through query-argument Bundle keys;
 * before that, the limit and offset are appended to the sort order text. A null cursor, or any
 * exception while reading, yields null instead of a list.
 */
package app.ui.util2;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import com.selrovia.writenow.composer.model.MediaAttachment;
import app.util.BundleBuilder;

public abstract class ImageQuery {

    private static final Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final String[] projection = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT
    };

    /**
     * Returns rows offset through offset plus maxResults minus one of the sorted set; for example,
     * offset 40 with maxResults 20 gives rows 40 to 59. The raw List holds MediaAttachment items.
     */
    public static List queryRecentImages(Context context, int offset, int maxResults) {

        Cursor cursor;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            cursor = context.getContentResolver().query(imageUri, projection, BundleBuilder.create()
                    .putInt(ContentResolver.QUERY_ARG_LIMIT, maxResults)
                    .putInt(ContentResolver.QUERY_ARG_OFFSET, offset)
                    .putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS,
                            new String[] {MediaStore.Images.Media.DATE_MODIFIED})
                    .putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION,
                            ContentResolver.QUERY_SORT_DIRECTION_DESCENDING).getBundle(),null);
        } else {
            // With offset 40 and maxResults 20 this produces "date_modified DESC LIMIT 20 OFFSET
            // 40". It relies on the provider placing the sort text at the end of its SQL.
            String order = MediaStore.Images.Media.DATE_MODIFIED + " DESC" +
                    " LIMIT " + maxResults + " OFFSET " + offset;
            cursor = context.getContentResolver().query(imageUri, projection, null, null, order);
        }
        if (cursor == null) {
            return null;
        }

        List<MediaAttachment> foundImages = new ArrayList<>();
        try {
            // getColumnIndexOrThrow fails on a missing column, which the catch turns into a null
            // result.
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            // DATA is projected but never read.
            int dateModifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
            int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
            int widColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
            int heiColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(idColumn);
                long dateModified = cursor.getLong(dateModifiedColumn);
                long size = cursor.getLong(sizeColumn);
                int width = cursor.getInt(widColumn);
                int height = cursor.getInt(heiColumn);

                // The content Uri is the images collection Uri with the row id appended as the
                // last path segment.
                Uri contentUri = ContentUris.withAppendedId(
                        imageUri,
                        id
                );
                foundImages.add(new MediaAttachment(contentUri, dateModified, size, width, height));
            }
            cursor.close();
        } catch (Exception e) {
            return null;
        }
        return foundImages;
    }
}
