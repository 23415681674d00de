/*
 * Tracks one current directory and a snapshot of its entries, taken when the directory is opened,
 * so later changes on disk are not seen until it is reopened. Callers move with openDirectory and
 * openParentDirectory, then read the entries split into subfolders and into files Importer
 * recognises. A failed open clears both fields, after which the getters return "" or null.
 */
package com.selrovia.writenow.datamanagement;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class FileBrowser
{
	private static final String TAG = "FileBrowser";
	
	private File currentDirectory;
	/**
	 * Filled by listFiles on each successful open and kept as captured until the next open.
	 */
	private File[] directoryFiles;
	
	public FileBrowser(String directory)
	{
		openDirectory(directory);
	}
	
	public FileBrowser()
	{
		currentDirectory = null;
		directoryFiles = null;
	}
	
	public boolean openDirectory(String directory)
	{
		currentDirectory = new File(directory);
		
		// listFiles can still return null for a directory it cannot read; the list getters then
		// return null as if nothing were open.
		if (currentDirectory.exists() && currentDirectory.isDirectory())
		{
			directoryFiles = currentDirectory.listFiles();
			return true;
		}
		else
		{
			currentDirectory = null;
			directoryFiles = null;
			
			Log.e(TAG, "Directory " + directory + " does not exist or is not a directory.");
			return false;
		}
	}
	
	public boolean openParentDirectory()
	{
		if (currentDirectory == null)
		{
			return false;
		}
		
		// getParentFile is null at the file-system root, so there is nothing to open there.
		File parent = currentDirectory.getParentFile();
		if (parent == null)
		{
			return false;
		}
		
		return openDirectory(parent.getAbsolutePath());
	}
	
	public File getCurrentDirectory()
	{
		return currentDirectory;
	}
	
	/**
	 * Returns "" both when nothing is open and when the current directory is the file-system root.
	 */
	public String getParentPath()
	{
		if (currentDirectory == null)
		{
			return "";
		}
		
		File parent = currentDirectory.getParentFile();
		if (parent == null)
		{
			return "";
		}
		
		return parent.getAbsolutePath();
	}
	
	public String getCurrentPath()
	{
		if (currentDirectory == null)
		{
			return "";
		}
		
		return currentDirectory.getAbsolutePath();
	}
	
	/**
	 * Keeps plain files whose extension Importer.determineFileType supports; directories are left
	 * to getFolders. Returns null when no directory is open.
	 */
	public ArrayList<File> getAcceptableFiles()
	{
		if (currentDirectory == null || directoryFiles == null)
		{
			return null;
		}
		
		File f;
		ArrayList<File> files = new ArrayList<File>();
		
		for (int i = 0; i < directoryFiles.length; i++)
		{
			f = directoryFiles[i];
			
			if (!f.isFile())
			{
				continue;
			}
			
			if (Importer.determineFileType(f) != Importer.FILE_TYPE_NOT_SUPPORTED)
			{
				files.add(f);
			}
		}
		
		return files;
	}
	
	public ArrayList<File> getFolders()
	{
		if (currentDirectory == null || directoryFiles == null)
		{
			return null;
		}
		
		ArrayList<File>files = new ArrayList<File>();
		
		for (int i = 0; i < directoryFiles.length; i++)
		{
			if (directoryFiles[i].isDirectory())
			{
				files.add(directoryFiles[i]);
			}
		}
		
		return files;
	}
}
