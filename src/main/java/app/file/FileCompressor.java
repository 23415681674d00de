/*
 * Boolean-returning wrappers around the Zip helper. They compress a file into a new output file or
 * any stream, and unpack a stream into a directory. Failures are logged and returned as false, and
 * partial output is deleted so a failed call leaves no half-written result.
 */
package app.file;

import org.zeroturnaround.zip.ZipUtil;

import app.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileCompressor {
    public static boolean compressFile(File input, File compressedOutput) {
        try {
            OutputStream outputStream = new FileOutputStream(compressedOutput);
            if (compressToStream(input, outputStream)) {
                return true;
            }
            // Reached only when compression failed, so the incomplete output file is removed.
            FileUtils.deleteQuietly(compressedOutput);
        } catch (FileNotFoundException e) {
            Logger.error("FileCompressor", "Compress failed, error", e);
        }
        return false;
    }

    public static boolean compressToStream(File input, OutputStream output) {
        try {
            ZipUtil.pack(input, output);
            return true;
        } catch (Exception e) {
            Logger.error("FileCompressor", "Compress failed, error", e);
        }
        return false;
    }

    public static boolean decompressStream(InputStream compressed, File zipOutput) {
        try {
            ZipUtil.unpack(compressed, zipOutput);
            return true;
        } catch (Exception e) {
            // Cleanup errors are ignored, so the decompression error is the one that gets logged.
            try {
                FileUtils.deleteRecursively(zipOutput);
            } catch (Exception ex) {
            }
            Logger.error("FileCompressor", "Decompress failed, error", e);
        }

        return false;
    }
}
