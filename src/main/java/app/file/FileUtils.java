/*
 * File-system helpers: deleting, copying, moving and creating files and directories, name and
 * extension string helpers, a checksum, and text and stream reading and writing. Copy, move and
 * delete work goes to FileOps and FileStreams. Read helpers return null and write helpers return
 * false after logging a failure, while the create, copy and move helpers throw IOException.
 */
package app.file;

import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import app.io.FileStreams;
import app.io.FileOps;
import app.io.IoUtils;

import app.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.regex.Pattern;

public abstract class FileUtils {

    /**
     * Same as deleteRecursively but swallows IOException, for best-effort cleanup.
     */
    public static void deleteQuietly(File file) {
        try {
            deleteRecursively(file);
        } catch (IOException e) {
        }
    }

    public static void copyFile(File from, File to) throws IOException {
        FileOps.copyFile(from, to);
    }

    public static void moveFile(File src, File dst) throws IOException {
        FileOps.moveFile(src, dst);
    }

    public static void copyFileToStream(File srcFile, OutputStream output) throws IOException {
        FileStreams.copyFileTo(srcFile, output);
    }

    public static void copyStreamToFile(InputStream input, File dstFile) throws IOException {
        FileStreams.copyToFile(input, dstFile);
    }

    public static void deleteRecursively(File file) throws IOException {
        // A null or missing file is a no-op; an existing file or directory is passed to
        // FileOps.forceDelete.
        if (file != null && file.exists()) {
            FileOps.forceDelete(file);
        }
    }

    public static String joinWithDash(String... args) {
        StringBuilder sb = new StringBuilder();
        // Dashes go only between items: ("a", "b", "c") gives "a-b-c", a single item gets no dash,
        // and no items give an empty string.
        for (int i = 0; i < args.length; i++) {
            sb.append(args[i]);
            if (i < args.length - 1) {
                sb.append("-");
            }
        }
        return sb.toString();
    }

    public static File ensureDirectory(File directory) throws IOException {
        Preconditions.checkNotNull(directory);
        // A plain file at the target path is deleted so the directory can take its place.
        if (directory.exists()) {
            if (directory.isDirectory()) {
                return directory;
            } else {
                deleteRecursively(directory);
            }
        }
        // mkdirs also creates missing parents; false means the directory could not be created.
        if (!directory.mkdirs()) {
            throw new IOException("Unable to create new directory: " +
                                  directory.getAbsolutePath());
        }
        return directory;
    }

    public static File ensureFile(File file) throws IOException {
        Preconditions.checkNotNull(file);
        // Mirrors ensureDirectory: a directory in the way is removed recursively before the file
        // is created.
        if (file.exists()) {
            if (!file.isDirectory()) {
                return file;
            } else {
                deleteRecursively(file);
            }
        }
        File parent = file.getParentFile();
        if (parent != null) {
            // The result of mkdirs is not checked here; a failure surfaces when createNewFile
            // throws or returns false.
            parent.mkdirs();
        }
        if (!file.createNewFile()) {
            throw new IOException("Unable to create new file: " + file.getAbsolutePath());
        }
        return file;
    }

    public static String getExtension(String filename) {
        if (filename == null) {
            return "";
        }
        // Uses the last dot, so "archive.tar.gz" gives "gz" and ".hidden" gives "hidden"; a name
        // with no dot gives "".
        int lastDot = filename.lastIndexOf('.');
        if (lastDot == -1) {
            return "";
        }
        return filename.substring(lastDot + 1);
    }

    public static String removeExtension(String filename) {
        if (filename == null) {
            return "";
        }
        // "archive.tar.gz" becomes "archive.tar"; a name without a dot comes back whole, while
        // null becomes "".
        int lastDot = filename.lastIndexOf('.');
        if (lastDot == -1) {
            return filename;
        }
        return filename.substring(0, lastDot);
    }

    public static String checksum(File file) throws IOException {
        return Files.asByteSource(file).hash(Hashing.md5()).toString();
    }

    public static String relativePath(File base, File file) {
        return file.getAbsolutePath().replaceFirst(Pattern.quote(base.getAbsolutePath()), "");
    }

    public static String addExtension(String filename, String ext) {
        // A null or empty extension returns the name unchanged, so no trailing dot is added.
        if (TextUtils.isEmpty(ext)) {
            return filename;
        }
        return filename + "." + ext;
    }

    public static void renameFile(File src, File dst) throws IOException {
        FileOps.rename(src, dst);
    }

    public static String readFile(File file) {
        try {
            // A missing file is logged and yields null; read errors inside readText also yield
            // null.
            InputStreamReader reader = new FileReader(file);
            return readText(reader, true);
        } catch (FileNotFoundException e) {
            Logger.error("File", "An error occurred while reading stream", e);
        }
        return null;
    }

    public static String readStream(InputStream input) {
        InputStreamReader reader = new InputStreamReader(input);
        return readText(reader, true);
    }

    public static String readText(InputStreamReader streamReader, boolean closeReader) {
        try {
            BufferedReader bufferedReader = new BufferedReader(streamReader);
            StringBuilder sb = new StringBuilder();
            int len;
            char[] buffer = new char[1024];
            // read returns -1 at end of stream, so the loop stops on any non-positive count.
            while ((len = bufferedReader.read(buffer)) > 0) {
                sb.append(buffer, 0, len);
            }
            bufferedReader.close();
            if (closeReader) {
                streamReader.close();
            }
            return sb.toString();
        } catch (IOException e) {
            Logger.error("File", "An error occurred while reading stream", e);
            if (closeReader) {
                IoUtils.closeQuietly(streamReader);
            }
        }
        return null;
    }

    public static String sanitizeFileName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        // Removes every run of backslash, slash, colon, double quote, asterisk, question mark,
        // angle brackets and pipe; "a/b:c" becomes "abc".
        return fileName.replaceAll("[\\\\/:\"*?<>|]+", "");
    }

    public static boolean writeStream(File output, InputStream input, boolean closeInput) {
        try {
            BufferedInputStream bufferedInput = new BufferedInputStream(input);
            OutputStream outputStream = new FileOutputStream(output);
            try {
                int len;
                byte[] buffer = new byte[1024];
                // Copies in 1 KB chunks until read reports end of stream. The file stream is always
                // closed, and the input too when closeInput is set.
                while ((len = bufferedInput.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, len);
                }
            } finally {
                outputStream.close();
                if (closeInput) {
                    input.close();
                }
            }
            return true;
        } catch (IOException e) {
            Logger.error("File", "An error occurred while writing file", e);
        }
        return false;
    }

    public static boolean writeText(File output, String text) {
        try {
            // ensureFile creates parent directories and replaces any directory at this path before
            // FileWriter truncates the file and writes the text.
            ensureFile(output);
            FileWriter writer = new FileWriter(Preconditions.checkNotNull(output));
            try {
                writer.write(text);
            } finally {
                writer.close();
            }
            return true;
        } catch (IOException e) {
            Logger.error("File", "An error occurred while writing file", e);
        }
        return false;
    }
}
