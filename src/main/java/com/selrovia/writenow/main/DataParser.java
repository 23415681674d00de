/*
 * Turns a note's stored raw string into typed pieces and builds short preview text, both chosen by
 * note type. Checklist and voice data are entries joined by the same separator, a not-sign
 * followed by a space, and a checklist entry marked done carries the check mark at its end.
 * parseData returns a list whose element types depend on the note type. For voice notes it also
 * registers an asset handler on the note that deletes the recording file.
 */
package com.selrovia.writenow.main;

import com.selrovia.writenow.datamanagement.ExternalStorageManager;
import com.selrovia.writenow.userinterface.body.ChecklistItem;

import java.util.ArrayList;

public class DataParser {	
	public static final int PREVIEW_LENGTH = 100;
	public static final String CHECKED_MARKER = "\u2713";
	
	public static ArrayList<Object> parseData(final Note note) {
		final ArrayList<Object> data = new ArrayList<Object>();
		
		// Text notes yield a single String, and checklists yield one ChecklistItem per entry.
		// Voice notes yield the file path String followed by the duration Integer, or nothing if
		// the entry count is not two.
		if (note.getType() == Note.TYPE_TEXT_NOTE) {
			data.add(note.getRawData());
			
		} else if (note.getType() == Note.TYPE_CHECKLIST_NOTE) {
			if (note.getRawData().length() > 0) {
				String[] items = note.getRawData().split("\u00ac ");
				
				for (int i = 0; i < items.length; i++) {
					boolean checked = false;
					
					if (items[i].contains(CHECKED_MARKER)) {
						checked = true;
						items[i] = items[i].substring(0, items[i].length() - CHECKED_MARKER.length());
					}
					
					data.add(new ChecklistItem(items[i], checked));
				}
			}
		} else if (note.getType() == Note.TYPE_VOICE_NOTE) {
			String[] elements = note.getRawData().split("\u00ac ");
			
			if (elements.length == 2) {
				data.add(elements[0]);
				data.add(Integer.parseInt(elements[1]));
			}
			
			// The handler reads the same list later, so it deletes the file only when both voice
			// elements were parsed.
			note.setAssetManager(new Note.AssetManager() {
				@Override public void deleteAssets() {
					if (data.size() == 2) {
						ExternalStorageManager.deleteFile((String) data.get(0));
					}
				}
			});
		}
		
		return data;
	}
	
	public static String getPreviewFromRawData(int type, String rawData) {
		String preview = "(no preview available)";
		
		if (type == Note.TYPE_TEXT_NOTE) {
			if (rawData.length() == 0) {
				preview = "(empty note)";
			} else if (rawData.length() > PREVIEW_LENGTH) {
				// Leaves room for the ellipsis so the result is at most PREVIEW_LENGTH characters:
				// 97 characters plus three dots.
				preview = rawData.substring(0, PREVIEW_LENGTH - 3) + "...";
			} else {
				preview = rawData;
			}
			
		} else if (type == Note.TYPE_CHECKLIST_NOTE) {
			String[] items = rawData.split("\u00ac ");
			
			preview = "";
			
			if (rawData.length() > 0) {
				final int MAX_DISPLAYED = 10;
				
				for (int i = 0; i < MAX_DISPLAYED; i++) {
					if (items.length == i) break;
					
					int substringLimit = items[i].indexOf(CHECKED_MARKER);
					if (substringLimit == -1) substringLimit = items[i].length();
					
					String item = items[i].substring(0, substringLimit);
					
					// Items are joined with commas, and when the whole list has ten items or fewer
					// the last one gets "and ". For example, Milk, Eggs (checked) and Bread give
					// "Milk, Eggs, and Bread". Longer lists show the first ten items with no
					// "and".
					preview += (i == 0 ? "" : ", ") + ((i != 0 && i == (items.length - 1) && items.length <= MAX_DISPLAYED) ? "and " : "") + item;
				}
				
				if (preview.length() > PREVIEW_LENGTH) {
					preview = preview.substring(0, PREVIEW_LENGTH - 3) + "...";
				}
			} else {
				preview = "(empty list)";
			}
			
		} else if (type == Note.TYPE_VOICE_NOTE) {
			String[] elements = rawData.split("\u00ac ");
			
			if (elements.length == 2) {
				try {
					int duration = Integer.parseInt(elements[1]);
					
					if (duration == 0) {
						preview = "(no recording)";
					} else {
						// The stored duration is in milliseconds: 125000 becomes 125 seconds,
						// shown as "2:05 minutes".
						duration /= 1000;
						int mins = duration / 60;
						int secs = duration % 60;
						
						preview = mins + ":" + (secs < 10 ? "0" : "") + secs + " minutes";
					}
				} catch (Exception ex) {
					preview = "(no recording)";
				}
			} else {
				preview = "(no recording)";
			}
		}
		
		return preview;
	}
}
