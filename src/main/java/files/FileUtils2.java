/*
 * Collects file helpers: thin delegates to the filesystem package, path and name string handling,
 * hashing, and reading and writing text or streams. Most readers and writers catch IOException,
 * log it through CrashLog and return null or false. ensureDirectory and computeHash instead
 * rethrow the checked exception unchecked through rethrow. ensureFile and ensureDirectory replace
 * whatever of the wrong kind sits at the path before creating the kind asked for.
 */
package files;

import android.text.TextUtils;

import app.io.IoUtils;
import app.telemetry.CrashLog;

import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import filesystem.FileUtils;
import filesystem.StreamUtils;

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

public abstract class FileUtils2 {

    private static final String TAG = "File";

    public static void deleteQuietly(File file) {
        // Any IOException from the delete is swallowed; a missing or null file is a no-op.
        try {
            deleteIfExists(file);
        } catch (IOException ignored) {
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        filesystem.FileUtils.copyFile(src,dst);
    }

    public static void moveFile(File src, File dest) throws IOException {
        filesystem.FileUtils.moveFile(src,dest);
    }

    public static void writeFileToStream(File src, OutputStream dest) throws IOException {
        StreamUtils.writeFileToStream(src,dest);
    }

    public static void writeStreamToFile(InputStream src, File dest) throws IOException {
        StreamUtils.writeStreamToFile(src, dest);
    }

    public static void deleteIfExists(File file) throws IOException {
        // Null or nonexistent paths return at once, so the delegate is only called for something
        // that exists.
        if(file == null || !file.exists()) {
            return;
        }
        filesystem.FileUtils.deleteIfExists(file);
    }

    public static String joinWithDash(final String... strings) {
        StringBuilder sb = new StringBuilder();
        // The dash goes between elements only: ("a","b","c") gives "a-b-c", one element comes back
        // unchanged, and none gives "".
        for (int i = 0; i < strings.length; i++) {
            sb.append(strings[i]);
            if (i < strings.length - 1) {
                sb.append("-");
            }
        }
        return sb.toString();
    }

    public static File ensureDirectory(File file) {
        try {
            Preconditions.checkNotNull(file);

            if (file.exists()) {
                if (file.isDirectory()) {
                    return file;
                }
                // A plain file occupying the path is removed so that mkdirs can create the
                // directory.
                deleteIfExists(file);
            }

            if (!file.mkdirs()) {
                throw new IOException("Unable to create new directory: " + file.getAbsolutePath());
            }
            return file;
        } catch (IOException e) {
            // rethrow throws e itself; the throw keyword here only tells the compiler the method
            // ends.
            throw rethrow(e);
        }
    }

    public static File ensureFile(File file) throws IOException {
        Preconditions.checkNotNull(file);

        if (file.exists()) {
            if (file.isDirectory()) {
                deleteIfExists(file);
            } else {
                return file;
            }
        }
        // Missing parent directories are created so that createNewFile can succeed.
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        // createNewFile returns false if the path appeared in the meantime, which is reported as
        // an IOException.
        if (!file.createNewFile()) {
            throw new IOException("Unable to create new file: " + file.getAbsolutePath());
        }
        return file;
    }

    public static String getExtension(String name) {
        String extension = "";
        if(name == null)
            return extension;
        // The last dot decides: "a.tar.gz" gives "gz", ".rc" gives "rc", and a name with no dot
        // gives "".
        int i = name.lastIndexOf('.');
        if (i != -1)
            extension = name.substring(i+1);
        return extension;
    }

    public static String removeExtension(String name) {
        if(name == null)
            return "";
        // Mirrors getExtension: "a.tar.gz" becomes "a.tar", and null gives "".
        int i = name.lastIndexOf('.');
        if(i != -1)
            return name.substring(0,i);
        return name;
    }

    public static String computeHash(File file) {
        HashCode hc;
        try {
            // Hashes the whole file with the function Hashing.a() returns; HashCode.toString gives
            // lowercase hex.
            hc = Files.asByteSource(file).hash(Hashing.a());
        } catch (final IOException e) {
            throw rethrow(e);
        }
        return hc.toString();
    }

    public static String getRelativePath(File root,File child) {
        String rootPath = root.getAbsolutePath();
        String newPath = child.getAbsolutePath();
        // Removes the first occurrence of root's path, taken literally through Pattern.quote: root
        // /data/app and child /data/app/x/y give "/x/y" with the leading separator kept, and a
        // child outside root comes back whole.
        return newPath.replaceFirst(Pattern.quote(rootPath), "");
    }

    public static String appendExtension(String value, String extension) {
        // TextUtils.isEmpty treats null and "" alike, so neither adds a dot.
        if(!TextUtils.isEmpty(extension)) {
            return value + "." + extension;
        }
        return value;
    }

    public static void copyFileContents(File srcFile, File destFile) throws IOException {
        FileUtils.copyFileContents(srcFile,destFile);
    }

    public static String readFileToString(final File file) {
        try {
            InputStreamReader stream = new FileReader(file);
            return FileUtils2.readAll(stream,true);
        } catch(final FileNotFoundException e) {
            CrashLog.logWithThrowable(TAG,"An error occurred while reading stream",e);
            return null;
        }
    }

    public static String readStreamToString(final InputStream stream) {
        return FileUtils2.readAll(new InputStreamReader(stream),true);
    }

    public static String readAll(final InputStreamReader stream, boolean close) {
        try {
            BufferedReader buff = new BufferedReader(stream);
            StringBuilder strBuilder = new StringBuilder();
            int read;
            char[] buffer = new char[1024];

            // Reads 1024-char chunks until read returns -1 at end of stream.
            while ((read = buff.read(buffer)) > 0) {
                strBuilder.append(buffer,0,read);
            }
            // Closing the BufferedReader also closes the reader it wraps.
            buff.close();
            if(close) {
                stream.close();
            }
            return strBuilder.toString();
        } catch(final IOException e) {
            CrashLog.logWithThrowable(TAG,"An error occurred while reading stream",e);
            if(close) {
                IoUtils.closeQuietly(stream);
            }
            return null;
        }
    }

    public static String sanitizeFileName(String fileName) {
        if(!TextUtils.isEmpty(fileName)) {
            // Strips runs of \ / : " * ? < > |, so "a:b?.txt" becomes "ab.txt"; null or empty
            // input gives "".
            return fileName.replaceAll("[\\\\/:\"*?<>|]+", "");
        }
        return "";
    }

    /**
     * The input stream is never closed here. The output is always closed.
     */
    public static boolean writeStream(File file, InputStream stream, boolean closeOutput) {
        try {
            InputStream in = new BufferedInputStream(stream);
            // FileOutputStream truncates an existing file; a failure to open it is an IOException
            // and so returns false.
            FileOutputStream out = new FileOutputStream(file);
            try {
                int count;
                byte buffer[] = new byte[1024];
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Closed in finally so that a failed write still releases the file.
                out.close();
            }
            return true;
        } catch(final IOException e) {
            CrashLog.logWithThrowable(TAG,"An error occurred while writing file",e);
            return false;
        }
    }

    public static boolean writeString(final File file, final String text) {
        try {
            // ensureFile first creates the parents and an empty file, replacing a directory at the
            // path.
            File outFile = ensureFile(file);
            FileWriter out = new FileWriter(Preconditions.checkNotNull(outFile));
            try {
                out.write(text);
            } finally {
                out.close();
            }
            return true;
        } catch(final IOException e) {
            CrashLog.logWithThrowable(TAG,"An error occurred while writing file",e);
            return false;
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception escapes unchanged; the
        // RuntimeException return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }

}
