/*
 * Wraps the archive Compressor with boolean results: failures are logged and partial output is
 * removed, so callers only check true or false.
 */
package files;

import app.telemetry.CrashLog;

import archive.Compressor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileCompressor {

    private static final String TAG = "FileCompressor";

    public static boolean compressToFile(File srcFile, File destFile) {
        try {
            // If destFile cannot be opened for writing, the FileNotFoundException leads to false
            // without logging.
            boolean success = compress(srcFile,new FileOutputStream(destFile));
            if(!success) {
                // A failed compression may leave a partial file, which is deleted.
                FileUtils2.deleteQuietly(destFile);
            } else {
                return true;
            }
        } catch (FileNotFoundException ignored) {
        }
        return false;
    }

    public static boolean compress(File srcFile, OutputStream dest) {
        try {
            Compressor.compress(srcFile,dest);
        } catch (Exception e) {
            CrashLog.logWithThrowable(TAG,"Compress failed, error",e);
            return false;
        }
        return true;
    }

    public static boolean decompress(InputStream src, File dest) {
        try {
            Compressor.decompress(src,dest);
            return true;
        } catch (Exception ex) {
            try {
                // Delete errors are ignored so that the original decompression failure is the one
                // logged.
                FileUtils2.deleteIfExists(dest);
            } catch (Exception ignored) {
            }
            CrashLog.logWithThrowable(TAG,"Decompress failed, error",ex);
        }
        return false;
    }

}
