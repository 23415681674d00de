package com.selrovia.writenow.main.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.selrovia.writenow.datamanagement.SearchProvider;
import com.selrovia.writenow.main.notepad.NoteEditorActivity;

/*
 * This class handles all search functionality.
 */
public class SearchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		  
		// getAction() can return null, and the comparison here would then throw. A result chosen
		// by the user comes back as a content URI whose row carries the note's rowid.
		if (intent.getAction().equals(Intent.ACTION_VIEW)) /* user selected a result, use rowid to get to note and open it */
		{
		    Uri data = intent.getData();
		    // The cursor is moved to its first row before cursor.getInt reads the rowid.
		    Cursor cursor = managedQuery(data, null, null, null, null);
		    cursor.moveToFirst();
		    int rowid = cursor.getInt(cursor.getColumnIndex("rowid"));
		    
		    Intent i = new Intent(SearchActivity.this, NoteEditorActivity.class);
		    i.putExtra("load", rowid);
		    
		    startActivity(i);
		    finish();
		}
		else if (intent.getAction().equals(Intent.ACTION_SEARCH)) /* search results for our query based on user's query */
		{
		    try {
			    // The raw query text is passed as the only selection argument. Only the first
			    // match is opened, and no results or any exception just close this activity.
			    Cursor cursor = managedQuery(SearchProvider.CONTENT_URI, null, null, new String[] {intent.getStringExtra(SearchManager.QUERY)}, null);
	       
		        if (cursor.moveToFirst()) {
		        	int rowid = cursor.getInt(cursor.getColumnIndex("rowid"));
		    	    
		    	    Intent i = new Intent(getApplicationContext(), NoteEditorActivity.class);
		    	    i.putExtra("load", rowid);
		    	    
		    	    startActivity(i);
		    	    finish();
		        } else {
		        	finish();
		        }
		    }
		    catch (Exception e)
		    {
		    	finish();
		    }
		}
	}
}
