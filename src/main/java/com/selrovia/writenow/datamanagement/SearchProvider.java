/*
 * Read-only content provider that answers note searches and single-note lookups by handing them to
 * DataManager.database. query matches the URI against the table from buildUriMatcher and picks a
 * search or a fetch; insert, update and delete change nothing, and getType returns null.
 */
package com.selrovia.writenow.datamanagement;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class SearchProvider extends ContentProvider {
	public static String AUTHORITY = "com.selrovia.writenow.datamanagement.SearchProvider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/notes");
	
	// UriMatcher stuff
	private static final int SEARCH_NOTES = 0;
	private static final int FETCH_NOTE = 1;
	private static final int SEARCH_SUGGEST = 2;
	private static final UriMatcher uriMatcher = buildUriMatcher();
	
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		
		switch (uriMatcher.match(uri)) {
		case SEARCH_NOTES:
			// Both search paths take the query text from selectionArgs[0], not from the URI, so
			// callers must pass an array with at least one element.
			return search(selectionArgs[0]);
		case FETCH_NOTE:
			return fetchNote(uri);
		case SEARCH_SUGGEST:
			return getSuggestions(selectionArgs[0]);
		default:
			// A URI that matches none of the registered patterns yields no cursor.
			return null;	
		}
	}
	
	private Cursor search(String query) {
		return DataManager.database.searchFor(query);
	}
	
	private Cursor fetchNote(Uri uri) {
		String rowId = uri.getLastPathSegment();
		String[] columns = new String[] {"rowid", "title", "data"};
		return DataManager.database.fetchNote(rowId, columns);
	}
	
	private Cursor getSuggestions(String query) {
		return DataManager.database.searchFor(query);
	}

	@Override
	public String getType(Uri uri) {
		// not needed
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// not needed
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// not needed
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// not needed
		return 0;
	}

	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		// '#' matches only a numeric segment and '*' any single segment, so notes/abc matches no
		// code.
		matcher.addURI(AUTHORITY, "notes", SEARCH_NOTES);
	
		matcher.addURI(AUTHORITY, "notes/#", FETCH_NOTE);
		
		// The bare suggestion path and the one with a trailing segment map to the same code, and
		// the trailing text is ignored.
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
		
		return matcher;
	}
}
