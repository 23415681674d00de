/*
 * Picks a file name made of key, a dash, RandomStrings.hexString(8) and the extension that no
 * entry in the parent directory already uses, drawing again until one is free. A null listing or
 * any exception yields null, and the exception is logged.
 */
package files;

import app.telemetry.CrashLog;

import java.io.File;
import java.util.List;

import app.util.RandomStrings;

import com.google.common.collect.ImmutableList;

public abstract class AssetIds {

    public static synchronized String generateUniqueName(File parentFile, String key, String extension) {
        try {
            String[] names = parentFile.list();
            // list() returns null when the path is not a directory or cannot be read.
            if (names == null)
                return null;

            List entities = ImmutableList.copyOf(names);
            String filename = null;

            while(filename == null || entities.contains(filename)) {
                filename = FileUtils2.appendExtension(FileUtils2.joinWithDash(key, RandomStrings.hexString(8)),extension);
            }

            return filename;
        } catch(Exception ex) {
            CrashLog.logWithThrowable("FilenameGenerator","Unable to generate asset id:",ex);
            return null;
        }
    }

}
