/*
 * Static helpers for moving font bytes between resources, streams, cache files and memory.
 * getTempFontFile reserves a unique empty file in the app cache directory, and copyToFile or
 * writeResourceToFile fill it. mapFile and mapUriToBuffer expose content as a read-only
 * memory-mapped ByteBuffer. loadFontsByUri maps each distinct URI of successful provider results
 * once. Failures mostly come back as null or false, and whoever gets a temp file must delete it.
 */
package font.compat;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.StrictMode;
import android.util.Log;

import androidx.core.provider.FontsContractCompat;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class TypefaceCompatUtil {
    /**
     * Accepts null and swallows close errors, so it can sit in a finally block even when opening
     * failed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    public static ByteBuffer createBufferFromResource(Context context, Resources resources, int resId) {
        File tempFontFile = getTempFontFile(context);
        if (tempFontFile == null) {
            return null;
        }
        try {
            // The buffer is mapped before the finally block deletes the file.
            if (writeResourceToFile(tempFontFile, resources, resId)) {
                return mapFile(tempFontFile);
            }
            return null;
        } finally {
            tempFontFile.delete();
        }
    }

    public static boolean writeResourceToFile(File file, Resources resources, int resId) {
        InputStream inputStream = null;
        try {
            // A bad resId is not caught here, but the stream is still closed if it was opened.
            inputStream = resources.openRawResource(resId);
            return copyToFile(file, inputStream);
        } finally {
            closeQuietly(inputStream);
        }
    }

    public static boolean copyToFile(File file, InputStream inputStream) {
        // Disk writes are allowed on this thread only for the copy. The previous policy is
        // restored in finally, even when the copy fails.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        FileOutputStream outputStream = null;
        try {
            // Passing false truncates the file, so a file that already has content is overwritten.
            outputStream = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];
            while (true) {
                // Copies in 1024-byte blocks until read returns -1. The input stream is left open
                // for its owner to close.
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(outputStream);
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public static File getTempFontFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        // The prefix carries the process and thread ids so concurrent threads try different names.
        // Suffixes 0 to 99 are tried in turn, for example ".font1234-5678-0" and then
        // ".font1234-5678-1".
        String prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-";
        for (int i = 0; i < 100; i++) {
            File file = new File(cacheDir, prefix + i);
            try {
                // createNewFile succeeds only when the file did not exist yet, so two callers
                // never receive the same file. IO errors just move on to the next suffix.
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException e) {
            }
        }
        // Reached when all 100 names were taken or failed.
        return null;
    }

    public static ByteBuffer mapUriToBuffer(Context context, CancellationSignal cancellationSignal, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        // try-with-resources closes the descriptor and stream after mapping. A mapping, once made,
        // does not depend on the channel staying open.
        try (ParcelFileDescriptor fileDescriptor = contentResolver.openFileDescriptor(uri, "r", cancellationSignal)) {
            if (fileDescriptor == null) {
                return null;
            }
            try (FileInputStream fileInputStream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
                FileChannel channel = fileInputStream.getChannel();
                return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            }
        } catch (IOException e) {
            // Any IOException, including a missing file, gives null.
            return null;
        }
    }

    private static ByteBuffer mapFile(File file) {
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            FileChannel channel = fileInputStream.getChannel();
            return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Only entries with result code 0 are loaded. A URI that repeats is mapped once, and a URI
     * whose mapping failed maps to null. The returned map is read-only.
     */
    public static Map loadFontsByUri(Context context, FontsContractCompat.FontInfo[] fontInfos, CancellationSignal cancellationSignal) {
        Map hashMap = new HashMap();
        for (FontsContractCompat.FontInfo fontInfo : fontInfos) {
            if (fontInfo.getResultCode() == FontsContractCompat.Columns.RESULT_CODE_OK) {
                Uri uri = fontInfo.getUri();
                if (!hashMap.containsKey(uri)) {
                    hashMap.put(uri, mapUriToBuffer(context, cancellationSignal, uri));
                }
            }
        }
        return Collections.unmodifiableMap(hashMap);
    }
}
