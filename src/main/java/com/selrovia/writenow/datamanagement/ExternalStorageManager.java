package com.selrovia.writenow.datamanagement;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Fixed paths under primary external storage, resolved once when the class loads.
 */
public class ExternalStorageManager
{
	public static final String 	EXTERNAL_DIRECTORY, SD_DIRECTORY, VOICE_NOTES_DIRECTORY, 
								EXPORT_DIRECTORY, TEMP_DIRECTORY;
	
	/**
	 * Characters that verifyFileName rejects in user-supplied names.
	 */
	public static final char[] 	RESERVED_CHARACTERS = {'/', '\n', '\r', '\t', '\0', '\f', '`', '?', 
														'*', '\\', '<', '>', '|', '\"', ':', '%'};
	
	static
	{
		SD_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath();
		EXTERNAL_DIRECTORY = SD_DIRECTORY + "/write_now";
		VOICE_NOTES_DIRECTORY = EXTERNAL_DIRECTORY + "/voice_notes";
		EXPORT_DIRECTORY = EXTERNAL_DIRECTORY + "/exports";
		TEMP_DIRECTORY = EXTERNAL_DIRECTORY + "/temp";
	}
	
	/**
	 * Returns false without touching the file system when storage is not mounted.
	 */
	public static boolean loadDirectories()
	{
		if (isSDCardAvailable())
		{
			File eDir = new File(EXTERNAL_DIRECTORY);
			File vDir = new File(VOICE_NOTES_DIRECTORY);
			
			if (!eDir.isDirectory())
			{
				// mkdirs, since the app root may be the first level created.
				eDir.mkdirs();
			}
			
			if (!vDir.isDirectory())
			{
				vDir.mkdir();
			}
			
			return true;
		}
		
		return false;
	}
	
	public static boolean deleteFile(String filePath)
	{
		File file = new File(filePath);
		
		if (file.isFile())
		{
			return file.delete();
		}
		
		return false;
	}
	
	/**
	 * Deletes contents recursively before the folder itself, since a non-empty directory cannot be
	 * deleted.
	 */
	public static void deleteFolder(File folder)
	{
		if (folder.isDirectory())
		{
			File[] files = folder.listFiles();
			
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					if (files[i].isDirectory())
					{
						deleteFolder(files[i]);
					}
					else
					{
						files[i].delete();
					}
				}
			}
			
			folder.delete();
		}
	}
	
	/**
	 * Checks to see if the specified file name contains any of the specified reserved characters.
	 * @param fileName The file name to verify.
	 * @return Returns true if the file name is acceptable, false if it contains one or more characters
	 * that are not allowed.
	 */
	public static boolean verifyFileName(String fileName)
	{
		boolean containsReserved = false;
		
		for (int i = 0; i < RESERVED_CHARACTERS.length; i++)
		{
			if (fileName.contains(RESERVED_CHARACTERS[i] + ""))
			{
				containsReserved = true;
				break;
			}
		}
		
		// An empty name is rejected even though it contains no reserved character.
		return !containsReserved && fileName.length() > 0;
	}
	
	/**
	 * Checks to see if the SD card is available for read and write operations.
	 * @return True if the primary external storage device (SD card) is mounted.
	 */
	public static boolean isSDCardAvailable()
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Determines the size of the specified file in bytes.
	 * @param file The file to parse.
	 * @return Returns the size of the file in bytes. If the file does not exist, returns 0.
	 */
	public static long getFileSize(String file)
	{
		File f = new File(file);
		return f.length();
	}
	
	/**
	 * Determines the amount of storage space left on the SD Card.
	 * @return The number of bytes left on the SD Card.
	 */
	public static long bytesLeftOnSDCard()
	{
		// Ensures the directory exists, since StatFs needs a real path.
		if (!loadDirectories() || !new File(EXTERNAL_DIRECTORY).isDirectory())
		{
			return 0;
		}
		StatFs sf = new StatFs(EXTERNAL_DIRECTORY);
		// Both factors are widened to long before multiplying so large cards do not overflow int.
		return ((long) sf.getAvailableBlocks()) * ((long) sf.getBlockSize());
	}
}
