/*
 * Downloads a Drive file into a local file while reporting progress. An anonymous FileOutputStream
 * subclass counts the bytes passed through every write overload. After each write it passes the
 * running total and the size from the Drive metadata to the optional listener.
 */
package app.drive;

import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.IOException;

public abstract class FileDownloader {

    public interface ProgressListener {
        void onProgress(long bytesWritten, long totalBytes);
    }

    public static void download(final DriveClient driveClient, File driveFile, java.io.File file, final ProgressListener listener) throws IOException {
        // The total comes from driveFile's size field, read once before any bytes arrive.
        final long totalBytes = driveFile.getSize();
        FileOutputStream outputStream = new FileOutputStream(file) {
            private long written;

            // Called only after super.write returns, so bytes from a failed write are never
            // counted or reported.
            private void addWritten(int count) {
                this.written += count;
                if (listener != null) {
                    listener.onProgress(this.written, totalBytes);
                }
            }

            @Override
            public void write(int value) throws IOException {
                super.write(value);
                addWritten(1);
            }

            @Override
            public void write(byte[] bytes) throws IOException {
                super.write(bytes);
                addWritten(bytes.length);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException {
                super.write(bytes, offset, length);
                addWritten(length);
            }
        };
        try {
            driveClient.getDrive().files().get(driveFile.getId()).executeMediaAndDownloadTo(outputStream);
        } finally {
            outputStream.close();
        }
    }
}
