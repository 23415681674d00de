/*
 * Turns a selection of notes and folders into one of five outputs: an email body, email
 * attachments, an SMS draft, a calendar draft, or files under the export directory. export picks
 * the path from the exportType constant. The email paths flatten folders into notes with
 * extractNotes. The SD-card path walks the folder tree with exportUnits, which writes each note
 * through exportNoteToSDCard. Only units whose flag equals OperationProcessor.FLAG_OK are sent,
 * and parseNoteText renders each note's text for the chosen type. The shared canceled flag, set by
 * cancelExport, is polled before each note so a long export can stop early.
 */
package com.selrovia.writenow.datamanagement;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selrovia.writenow.main.Folder;
import com.selrovia.writenow.main.Note;
import com.selrovia.writenow.main.SharedFunctions;
import com.selrovia.writenow.main.Unit;
import com.selrovia.writenow.main.activities.OperationProcessor;
import com.selrovia.writenow.userinterface.body.ChecklistItem;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class Exporter
{
	/**
	 * Status strings returned by the list form of export; an empty string means the export
	 * succeeded.
	 */
	public static final String INTENT_NOT_AVAILABLE = "intent_not_available";
	public static final String NOTHING_EXPORTED = "nothing_exported";
	public static final String CANCELED = "canceled";
	
	/**
	 * Export type codes for export; any other value falls through to NOTHING_EXPORTED.
	 */
	public static final int EMAIL_AS_TEXT = 1;
	public static final int EMAIL_AS_ATTACHMENTS = 2;
	public static final int TEXT_MESSAGE = 3;
	public static final int CALENDAR = 4;
	public static final int EXPORT_TO_SD_CARD = 5;
	
	/**
	 * Set by cancelExport and reset nowhere in this class, so later exports on the same instance
	 * stop at their first cancel check.
	 */
	private boolean canceled = false;
	
	private Context context;
	/**
	 * Optional; when set it receives the name of each flagged unit just before that unit is
	 * handled.
	 */
	private PerExportListener perExportListener;
	
	public Exporter(Context context)
	{
		this.context = context;
	}
	
	public void setPerExportListener(PerExportListener perExportListener)
	{
		this.perExportListener = perExportListener;
	}
	
	public void cancelExport()
	{
		this.canceled = true;
	}
	
	/**
	 * Exports a unit.
	 * @param unit The unit to export.
	 * @param exportType Specifies how the unit will be exported.
	 */
	public void export(Unit unit, int exportType)
	{
		// Wraps the unit in a one-element list and delegates; the status string is dropped, so
		// callers of this form cannot see CANCELED or NOTHING_EXPORTED.
		ArrayList<Unit> units = new ArrayList<Unit>();
		units.add(unit);
		export(units, exportType);
	}
	
	/**
	 * Exports a collection of units.
	 * @param units The units to export.
	 * @param exportType Specifies how the units will be exported.
	 * @return A blank string if the export was successful, or an error string as defined in this class.
	 */
	public String export(ArrayList<Unit> units, int exportType)
	{
		if (exportType == EMAIL_AS_TEXT)
		{
			// Separator inserted between consecutive flagged notes in the combined body.
			final String NOTE_BREAK = "\n\n---------------\n\n";
			
			ArrayList<Note> notes = new ArrayList<Note>();
			extractNotes(units, notes);
			
			boolean nothingExported = true;
			int exportedCount = 0;
			
			String body = "";
			ArrayList<Uri> attachments = new ArrayList<Uri>();
			
			for (int i = 0; i < notes.size(); i++)
			{
				Note note = notes.get(i);
				
				if (canceled)
				{
					return CANCELED;
				}
				
				// Flag 1 marks a selected unit
				if (note.getFlag() == OperationProcessor.FLAG_OK)
				{
					if (perExportListener != null)
					{
						perExportListener.onExport(note.getName());
					}
					
					nothingExported = false;
					// Numbering counts only flagged notes, and the break goes before every flagged
					// note after the first.
					body += (exportedCount > 0 ? NOTE_BREAK : "") + (notes.size() > 1 ? (exportedCount + 1) + ") " + note.getTitle() + "\n\n" : "") + 
							parseNoteText(note, EMAIL_AS_TEXT);
					// With notes A, B, C where only B and C are flagged, the body is "1) B\n\n…",
					// then NOTE_BREAK, then "2) C\n\n…". The numbered title depends on the size of
					// the flattened list, so even one flagged note among several gets "1) ".
					// exportedCount also feeds the subject line.
					exportedCount++;
					
					if (note.hasAssets())
					{
						// A note with assets keeps its file path in data slot 0; it is attached
						// straight from there as a file URI instead of being copied.
						attachments.add(Uri.parse("file:/" + (String) note.getData(0)));
					}
				}
			}
			
			if (nothingExported)
			{
				// Returns NOTHING_EXPORTED when no note was flagged.
				return NOTHING_EXPORTED;
			}
			
			// SEND_MULTIPLE is chosen only when there is at least one attachment, because
			// EXTRA_STREAM is put as a list.
			Intent intent = new Intent(attachments.size() == 0 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
			intent.setType("plain/text");
			
			if (attachments.size() > 0)
			{
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
			}
			
			// A single note unit supplies its title as the subject.
			if (units.size() == 1 && units.get(0) instanceof Note)
			{
				intent.putExtra(Intent.EXTRA_SUBJECT, ((Note) units.get(0)).getTitle());
			}
			else
			{
				// Also reached for a lone folder unit; e.g. 1 exported note gives "1 Note from …"
				// and 3 give "3 Notes from …", followed by the stored profile name.
				intent.putExtra(Intent.EXTRA_SUBJECT, exportedCount + " Note" + (exportedCount == 1 ? "" : "s") + " from " 
						+ Private.getString(Key.PROFILE_NAME));
			}
			intent.putExtra(Intent.EXTRA_TEXT, body);
			
			// Without an app that handles the intent, startActivity throws
			// ActivityNotFoundException, which is reported as INTENT_NOT_AVAILABLE.
			try
			{
				context.startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				return INTENT_NOT_AVAILABLE;
			}
			
			return "";
		}
		else if (exportType == EMAIL_AS_ATTACHMENTS)
		{
			// Each flagged note is written as a file in the temp directory and attached; the body
			// only states how many notes are attached.
			ArrayList<Note> notes = new ArrayList<Note>();
			extractNotes(units, notes);
			
			ArrayList<Uri> attachments = new ArrayList<Uri>();
			Note currentNote;
			
			for (int i = 0; i < notes.size(); i++)
			{
				currentNote = notes.get(i);
				
				if (canceled)
				{
					return CANCELED;
				}
				
				if (currentNote.getFlag() == OperationProcessor.FLAG_OK)
				{
					if (perExportListener != null)
					{
						perExportListener.onExport(currentNote.getName());
					}
					
					// Each flagged note is first written to the temp directory; the returned path
					// has the SD prefix stripped, so it is re-added here. A failed write returns
					// null and is skipped.
					String exportedPath = exportNoteToSDCard(currentNote, 
							ExternalStorageManager.TEMP_DIRECTORY);
					if (exportedPath != null)
					{
						attachments.add(Uri.parse("file:/" 
								+ ExternalStorageManager.SD_DIRECTORY
								+ exportedPath));
					}
				}
			}
			
			// Counts files actually written, not flagged notes, so notes whose write returned null
			// are left out of the subject and body counts.
			if (attachments.size() == 0)
			{
				return NOTHING_EXPORTED;
			}
			
			Intent intent = new Intent(attachments.size() == 0 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
			intent.setType("plain/text");
			
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
			intent.putExtra(Intent.EXTRA_SUBJECT, attachments.size() + " Note" + (attachments.size() == 1 ? "" : "s") + " from " 
					+ Private.getString(Key.PROFILE_NAME));
			// E.g. 1 attachment gives "There is 1 note attached…" and 3 give "There are 3 notes
			// attached…", with the number passed through SharedFunctions.formatNumber.
			intent.putExtra(Intent.EXTRA_TEXT, "There " 
					+ (attachments.size() == 1 ? "is 1 note" : "are " + SharedFunctions.formatNumber(attachments.size()+"") + " notes") 
					+ " attached in this email from " + Private.getString(Key.PROFILE_NAME) + ".");
			
			try
			{
				context.startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				return INTENT_NOT_AVAILABLE;
			}
			
			return "";
		}
		else if ((exportType == TEXT_MESSAGE || exportType == CALENDAR) && units.size() == 1 && units.get(0) instanceof Note)
		{
			Note note = (Note) units.get(0);
			Intent intent = null;
			
			if (exportType == TEXT_MESSAGE)
			{
				intent = new Intent(Intent.ACTION_VIEW);
				// Opens an SMS composer with the note text, without the timestamp footer, in the
				// sms_body extra.
				intent.setData(Uri.parse("sms:"));
				intent.setType("vnd.android-dir/mms-sms");
				intent.putExtra("sms_body", parseNoteText(note, TEXT_MESSAGE));
			}
			else if (exportType == CALENDAR)
			{
				// Opens a calendar event editor, prefilled with the note title and its plain text
				// as the description.
				intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra("title", note.getTitle());
				intent.putExtra("description", parseNoteText(note, CALENDAR));
			}
			
			if (intent != null)
			{
				try
				{
					// On this path cancellation is checked only once, right before launching.
					if (canceled)
					{
						return CANCELED;
					}
					
					context.startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					return INTENT_NOT_AVAILABLE;
				}
			}
			
			return "";
		}
		else if (exportType == EXPORT_TO_SD_CARD)
		{
			// The app directory is made before the export directory because mkdir creates only one
			// level.
			File externalDir = new File(ExternalStorageManager.EXTERNAL_DIRECTORY);
			File exportDir = new File(ExternalStorageManager.EXPORT_DIRECTORY);
			
			if (!externalDir.isDirectory())
			{
				externalDir.mkdir();
			}
			
			if (!exportDir.isDirectory())
			{
				exportDir.mkdir();
			}
			
			// exportUnits returns true when anything was written, giving ""; otherwise the result
			// is CANCELED if a cancel was seen, else NOTHING_EXPORTED.
			return exportUnits(units, ExternalStorageManager.EXPORT_DIRECTORY) ? "" 
					: (canceled ? CANCELED : NOTHING_EXPORTED);
		}
		
		return NOTHING_EXPORTED;
	}
	
	/**
	 * Mirrors flagged units under path: folders become directories and notes become files. Returns
	 * true if at least one flagged unit at this level was handled, and false right away once
	 * canceled is seen.
	 */
	private boolean exportUnits(ArrayList<Unit> units, String path)
	{
		Unit unit;
		boolean nothingExported = true;
		
		for (int i = 0; i < units.size(); i++)
		{
			unit = units.get(i);
			
			if (canceled)
			{
				return false;
			}
			
			if (unit.getFlag() == OperationProcessor.FLAG_OK)
			{
				if (perExportListener != null)
				{
					perExportListener.onExport(unit.getName());
				}
				
				if (unit instanceof Folder)
				{
					Folder f = (Folder) unit;
					// The export name, when set, replaces the display name as the directory name.
					String newPath = path + "/" + (unit.getExportName() == null ? unit.getName() : unit.getExportName());
					File folderDir = new File(newPath);
					
					if (!folderDir.isDirectory())
					{
						folderDir.mkdir();
					}
					
					// The child result is ignored, so a flagged folder counts as exported even if
					// nothing inside it is written. A cancel seen inside is picked up by this
					// loop's next check.
					exportUnits(f.getContents(), newPath);
				}
				else if (unit instanceof Note)
				{
					// A failed note write skips the unit without clearing nothingExported.
					if (exportNoteToSDCard((Note) unit, path) == null)
					{
						continue;
					}
				}
				
				nothingExported = false;
			}
		}
		
		return !nothingExported;
	}
	
	/**
	 * Writes one note into path and returns the written file path with SD_DIRECTORY removed, or
	 * null after an IOException. Notes without assets become .txt files of parseNoteText output;
	 * notes with assets have their file copied as .3gp. The name is the export name, or else the
	 * title. E.g. a note titled "List" in the temp directory returns "/write_now/temp/List.txt".
	 */
	private String exportNoteToSDCard(Note note, String path)
	{
		File dir = new File(path);
		
		if (!dir.isDirectory())
		{
			dir.mkdir();
		}
		
		try
		{
			if (!note.hasAssets())
			{
				String fileName = path + "/" + (note.getExportName() == null ? note.getTitle() : note.getExportName()) + ".txt";
				FileWriter fw = new FileWriter(fileName);
				PrintWriter pw = new PrintWriter(fw);
				
				pw.print(parseNoteText(note, EXPORT_TO_SD_CARD));
				
				fw.close();
				pw.close();
				
				return fileName.replace(ExternalStorageManager.SD_DIRECTORY, "");
			}
			else
			{
				String oldFileName = (String) note.getData(0);
				String newFileName = path + "/" + 
						(note.getExportName() == null ? note.getTitle() : note.getExportName()) + ".3gp";
				
				FileUtils.copyFile(new File(oldFileName), new File(newFileName));
				
				return newFileName.replace(ExternalStorageManager.SD_DIRECTORY, "");
			}
		}
		catch (IOException ioe)
		{
			
		}
		
		return null;
	}
	
	/**
	 * Recursively extracts the notes from folders and units.
	 * @param units The units to extract notes from.
	 * @param notes The ArrayList to store the notes in.
	 */
	private void extractNotes(ArrayList<Unit> units, ArrayList<Note> notes)
	{
		Unit currentUnit;
		
		// Walks depth-first, adding folder contents in place, so note order follows the tree.
		// Flags are not checked here and folders themselves are never added.
		for (int i = 0; i < units.size(); i++)
		{
			currentUnit = units.get(i);
			
			if (currentUnit instanceof Folder)
			{
				Folder f = (Folder) currentUnit;
				extractNotes(f.getContents(), notes);
			}
			else if (currentUnit instanceof Note)
			{
				notes.add((Note) currentUnit);
			}
		}
	}
	
	/**
	 * Renders a note for an export type: SMS and calendar get bare content, while other types also
	 * get headers and the optional timestamp footer.
	 */
	private String parseNoteText(Note note, int exportType)
	{
		// Note types: 1 = text, 2 = checklist, 3 = sound recording
		if (note.getType() == Note.TYPE_TEXT_NOTE)
		{
			return note.getRawData() + (exportType != TEXT_MESSAGE && exportType != CALENDAR ? getTimestamp(note) : "");
		}
		else if (note.getType() == Note.TYPE_CHECKLIST_NOTE)
		{
			int checked = 0;
			String data = "";
			ChecklistItem item;
			
			for (int i = 0; i < note.getDataSize(); i++)
			{
				item = (ChecklistItem) note.getData(i);
				
				// E.g. items Milk (checked) and Eggs give "[X] Milk\n[ ] Eggs" with checked = 1;
				// no newline follows the last item.
				data += "[" + (item.isChecked() ? "X" : " ") + "] " + item.getItemName() 
						+ (i == note.getDataSize() - 1 ? "" : "\n");
				
				if (item.isChecked())
				{
					checked++;
				}
			}
			
			if (exportType == TEXT_MESSAGE || exportType == CALENDAR)
			{
				return data;
			}
			else
			{
				// E.g. "Checklist (2 items, 1 checked):\n\n" then the items; Importer's
				// CHECKLIST_REGEX matches this header when the file is read back.
				return "Checklist (" + SharedFunctions.formatNumber(note.getDataSize() + "") + " item" 
						+ (note.getDataSize() == 1 ? "" : "s") + ", " + checked + " checked):\n\n" + data + getTimestamp(note);
			}
		}
		else if (note.getType() == Note.TYPE_VOICE_NOTE)
		{
			// Data slot 0 holds the recording's full path; stripping the voice-notes directory
			// leaves the file name, and getPreview supplies the duration text.
			return "A sound file (" + ((String) note.getData(0)).replace(ExternalStorageManager.VOICE_NOTES_DIRECTORY + "/", "") 
					+ ") has been attached to this email in 3gp format.\n\nDuration: " + note.getPreview() + getTimestamp(note);
		}
		
		return null;
	}
	
	private String getTimestamp(Note note)
	{
		// The footer is added only when the EXPORT_INCLUDE_TIME setting is 1; otherwise this
		// returns an empty string.
		return Private.getInt(Key.EXPORT_INCLUDE_TIME) == 1 ? 
				"\n\n--\n\nCreated on " + TimeManager.transcribeDate(note.getCreatedTime(), TimeManager.TRANSCRIBE_FULL) + "\nLast modified on " 
				+ TimeManager.transcribeDate(note.getLastModified(), TimeManager.TRANSCRIBE_FULL) : "";
	}
	
	public interface PerExportListener
	{
		public void onExport(String unitName);
	}
}
