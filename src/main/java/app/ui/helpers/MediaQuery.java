/*
 * Pages through images in external media storage, newest modification first, and turns each row
 * into an ImageAttachment. Paging is expressed as a limit and an offset. On Android O and later
 * they are passed as query-argument Bundle keys; on older versions they are appended to the
 * sort-order string. Callers get null when there is no cursor or any read step fails, and an empty
 * list when the page has no rows.
 */
package app.ui.helpers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import app.util.BundleBuilder;

import com.selrovia.writenow.composer.model.ImageAttachment;

import java.util.ArrayList;
import java.util.List;

public abstract class MediaQuery {
	private static final Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	private static final String[] projection = new String[] {
			MediaStore.Images.Media._ID,
			MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.DATE_MODIFIED,
			MediaStore.Images.Media.SIZE,
			MediaStore.Images.Media.WIDTH,
			MediaStore.Images.Media.HEIGHT,
	};

	public static List queryImages(Context ctx, int offset, int limit) {
		Cursor cursor;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			cursor = ctx.getContentResolver().query(
					imagesUri,
					projection,
					BundleBuilder.create()
							.putInt(ContentResolver.QUERY_ARG_LIMIT, limit)
							.putInt(ContentResolver.QUERY_ARG_OFFSET, offset)
							.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[] { MediaStore.Images.Media.DATE_MODIFIED })
							.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)
							.getBundle(),
					null
			);
		} else {
			// Older providers get paging inside the sort order: offset 40 and limit 20 give
			// "date_modified DESC LIMIT 20 OFFSET 40".
			String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC LIMIT " + limit + " OFFSET " + offset;
			cursor = ctx.getContentResolver().query(imagesUri, projection, null, null, sortOrder);
		}
		if (cursor == null) {
			return null;
		}
		List list = new ArrayList<>();
		try {
			// getColumnIndexOrThrow throws if a column is absent, which lands in the catch and
			// yields null.
			int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
			int dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
			int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
			int widthColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
			int heightColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
			while (cursor.moveToNext()) {
				long id = cursor.getLong(idColumn);
				long date = cursor.getLong(dateColumn);
				long size = cursor.getLong(sizeColumn);
				int width = cursor.getInt(widthColumn);
				int height = cursor.getInt(heightColumn);
				// Each image is addressed by appending its _ID to the images Uri, so id 42 adds
				// /42.
				Uri uri = ContentUris.withAppendedId(imagesUri, id);
				ImageAttachment image = new ImageAttachment(uri, date, size, width, height);
				list.add(image);
			}
			cursor.close();
			return list;
		} catch (Exception e) {
			return null;
		}
	}
}
