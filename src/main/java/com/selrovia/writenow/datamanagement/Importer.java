/*
 * Brings files from storage into the note store. Text files become text or checklist notes, sound
 * files are copied into the voice-notes directory, and directories become folders whose contents
 * are imported recursively. importFiles drives the loop and reports progress; importFile
 * dispatches on the kind of file; createNote turns file text into a note's raw data and adds it
 * through DataManager. A single FileBrowser is reused to list each directory while recursing.
 */
package com.selrovia.writenow.datamanagement;

import android.media.MediaPlayer;

import com.selrovia.writenow.main.Folder;
import com.selrovia.writenow.main.Note;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class Importer
{
	public static final int FILE_TYPE_TEXT = 1;
	public static final int FILE_TYPE_SOUND = 2;
	public static final int FILE_TYPE_NOT_SUPPORTED = 3;
	
	/**
	 * Matches the whole text Exporter writes for a checklist, with every item line ending in a
	 * newline. E.g. "Checklist (2 items, 1 checked):\n\n[X] Milk\n[ ] Eggs\n" matches, because
	 * readTextFile adds a newline after each line.
	 */
	private static final String CHECKLIST_REGEX = "Checklist \\((\\d)+ items?, (\\d)+ checked\\):\n\n(\\[(X|x| )\\] .*\n)*";
	
	private FileBrowser browser;
	
	public Importer()
	{
		this.browser = new FileBrowser();
	}
	
	public void importFiles(ArrayList<File> files, int parentID, ImportProgressHandler handler)
	{
		if (files == null)
		{
			return;
		}
		
		boolean allImported = true;
		File f;
		
		for (int i = 0; i < files.size(); i++)
		{
			f = files.get(i);
			
			if (handler != null)
			{
				// The index is zero-based, so a list of 3 files reports 0, 1 and 2 out of 3.
				handler.onProgressChanged(f.getName(), i, files.size());
			}
			
			if (!importFile(f, parentID))
			{
				allImported = false;
			}
		}
		
		if (handler != null)
		{
			// Failures inside subdirectories do not reach this flag: the nested call passes no
			// handler, and importFile returns true for any directory it could list.
			handler.onImportFinished(allImported);
		}
	}
	
	private boolean importFile(File file, int parentID)
	{
		if (file == null)
		{
			return false;
		}
		
		if (file.isDirectory())
		{
			Folder folder = new Folder(file.getName().trim());
			
			// The folder is added under its parent first, so its id exists before children are
			// imported into it.
			DataManager.addFolder(folder, DataManager.getFolder(parentID));
			// Reopening the shared browser is safe while recursing, because the entries are copied
			// into the new subFiles list before the nested call.
			browser.openDirectory(file.getAbsolutePath());
			
			ArrayList<File> subFiles = browser.getFolders();
			if (subFiles == null)
			{
				return false;
			}
			// Subfolders come first, then supported files, so folders are imported before the
			// files beside them.
			subFiles.addAll(browser.getAcceptableFiles());
			
			importFiles(subFiles, folder.getId(), null);
		}
		else
		{
			int type = determineFileType(file);
			
			// Note types: 1 = text, 2 = checklist, 3 = sound recording
			if (type == FILE_TYPE_TEXT)
			{
				String data = readTextFile(file);
				
				if (data == null)
				{
					return false;
				}
				
				if (data.matches(CHECKLIST_REGEX))
				{
					createNote(Note.TYPE_CHECKLIST_NOTE, FilenameUtils.removeExtension(file.getName()), data, parentID);
				}
				else
				{
					createNote(Note.TYPE_TEXT_NOTE, FilenameUtils.removeExtension(file.getName()), data, parentID);
				}
			}
			else if (type == FILE_TYPE_SOUND)
			{
				// The file keeps its own name in the voice-notes directory; FileUtils.copyFile
				// replaces any file already there with that name.
				File fileCopy = new File(ExternalStorageManager.VOICE_NOTES_DIRECTORY + "/" + file.getName());
				
				try
				{
					FileUtils.copyFile(file, fileCopy);
					
					MediaPlayer mp = new MediaPlayer();
					int duration;
					try
					{
						mp.setDataSource(fileCopy.getAbsolutePath());
						mp.prepare();
						duration = mp.getDuration();
					}
					finally
					{
						mp.release();
					}
					
					String rawData = fileCopy.getAbsolutePath() + "\u00AC " + duration;
					createNote(Note.TYPE_VOICE_NOTE, FilenameUtils.removeExtension(file.getName()), rawData, parentID);
				}
				catch (Exception e)
				{
					return false;
				}
			}
		}
		
		return true;
	}
	
	private void createNote(int noteType, String noteName, String data, int parentID)
	{
		Note note = new Note(noteType, noteName);
		
		if (noteType == Note.TYPE_TEXT_NOTE)
		{
			note.setRawData(data);
		}
		else if (noteType == Note.TYPE_CHECKLIST_NOTE)
		{
			String itemData = data;
			itemData = itemData.replaceAll("Checklist \\((\\d)+ items?, (\\d)+ checked\\):\n\n", "");
			
			String[] lines = itemData.split("\n");
			String line, label;
			String newRawData = "";
			
			for (int i = 0; i < lines.length; i++)
			{
				line = lines[i];
				
				if (line.matches("\\[ \\] .*"))
				{
					label = line.substring(4);
					newRawData += label + "\u00AC ";
				}
				else if (line.matches("\\[(X|x)\\] .*"))
				{
					label = line.substring(4);
					newRawData += label + "\u2713" + (i == lines.length - 1 ? "" : "\u00AC ");
				}
				else
				{
					return;
				}
			}
			
			note.setRawData(newRawData);
		}
		else
		{
			return;
		}
		
		DataManager.addNote(note, parentID);
	}
	
	/**
	 * Rebuilds the text line by line with a newline after every line, so any non-empty result ends
	 * in "\n". Returns null on any exception; the reader is closed in the finally block.
	 */
	private String readTextFile(File file)
	{
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(file));
			StringBuilder sb = new StringBuilder();
			String line;
			
			try
			{
				line = br.readLine();

		        while (line != null) {
		            sb.append(line);
		            sb.append('\n');
		            line = br.readLine();
		        }
		        
		        return sb.toString();
			}
			finally
			{
				br.close();
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Classifies by extension, either all lower case or all upper case, so ".Txt" counts as
	 * unsupported. A directory returns -1, which matches none of the three constants.
	 */
	public static int determineFileType(File file)
	{
		if (file.isDirectory())
		{
			return -1;
		}
		
		String fileName = file.getName();
		
		if (fileName.endsWith(".txt") || fileName.endsWith(".TXT"))
		{
			return FILE_TYPE_TEXT;
		}
		else if (fileName.endsWith(".3gp") || fileName.endsWith(".3GP"))
		{
			return FILE_TYPE_SOUND;
		}
		else
		{
			return FILE_TYPE_NOT_SUPPORTED;
		}
	}
	
	public interface ImportProgressHandler
	{
		public void onProgressChanged(String fileName, int currentIndex, int arrayLength);
		public void onImportFinished(boolean importedAll);
	}
}
