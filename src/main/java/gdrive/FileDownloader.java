package gdrive;

import drivemodel.DriveFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import lombok.SneakyThrows;

/**
 * Static helper for pulling Drive file content into a local file while reporting progress.
 */
public abstract class FileDownloader {

    /** Callback for reporting download progress. */
    public interface ProgressListener {
        /** Called with the number of bytes downloaded so far and the total size. */
        void onProgress(long bytesDownloaded, long totalBytes);
    }

    /**
     * Downloads a file from Google Drive to a local file.
     *
     * @param client the DriveClient providing access to Google Drive
     * @param file the DriveFile metadata for the file to download
     * @param destination the local file to download to
     * @param progressListener optional callback to report download progress
     */
    @SneakyThrows
    public static void download(DriveClient client, DriveFile file, File destination, ProgressListener progressListener) {
        long totalBytes = file.getSize();
        // Wrapping the stream lets every write the Drive client makes also report progress; the
        // subclass adds no buffering of its own.
        FileOutputStream outputStream = new FileOutputStream(destination) {
            // Counted as a long, so the running total stays correct for files larger than
            // 2,147,483,647 bytes.
            private long bytesDownloaded = 0;

            private void updateProgress(int len) {
                bytesDownloaded += len;
                if (progressListener != null) {
                    // The total comes from the file metadata, so it can differ from the bytes
                    // actually written.
                    progressListener.onProgress(bytesDownloaded, totalBytes);
                }
            }

            @Override
            public void write(int b) throws IOException {
                super.write(b);
                updateProgress(1);
            }

            @Override
            public void write(byte[] b) throws IOException {
                super.write(b);
                updateProgress(b.length);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                super.write(b, off, len);
                updateProgress(len);
            }
        };
        try {
            client.getDrive().files().get(file.getId()).executeMediaAndDownloadTo(outputStream);
        } finally {
            outputStream.close();
        }
    }
}
