package download;

import android.content.Context;

import com.selrovia.writenow.data.AppStoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file into the app's cache on the calling thread, reporting the percentage done.
 */
public abstract class Downloader {

    public interface DownloadListener {
        void onProgress(int progress);

        void onComplete(File file);

        void onError(Exception e);
    }

    public static void download(Context context, String url, DownloadListener listener) {
        File target = AppStoragePaths.getCacheFile(context, "download.apk");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode());
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(target)) {
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0) {
                        listener.onProgress((int) (done * 100 / total));
                    }
                }
            }
            listener.onComplete(target);
        } catch (Exception e) {
            listener.onError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
