/*
 * Sends a snapshot of the library over a socket for device migration. start runs transmit on a
 * background task. transmit builds the snapshot file from the manifest's child entries, streams it
 * to the socket, and emits Flag values along the way. dispatch routes each flag to the listener as
 * a progress message or a final result code. A terminal flag disposes the task bag, so one
 * instance serves one transfer. The byte counters are shared between the sending loop and
 * progressMessage.
 */
package com.selrovia.writenow.p2p.migration;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;

import app.file.FileSizes;
import app.manifest.ManifestDatabaseManager;

import com.selrovia.writenow.data.snapshot.Snapshot;
import com.selrovia.writenow.data.snapshot.SnapshotCreator;
import com.google.common.base.Preconditions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

import tasks.Emitter;

import tasks.AsyncTask;
import tasks.DisposableBag;

/**
 * Implementation for the sending side of the transmission action, i.e. creation of a snapshot
 * of the library and its transmission over a socket.
 */
class DeviceMigrationSenderProcessor implements MigrationProcessor {

    /**
     * Stages emitted by the worker and read by dispatch; SNAPSHOT_ERROR, TRANSMIT_ERROR and
     * COMPLETED are terminal and dispose the processor.
     */
    private enum Flag {
        CREATING_SNAPSHOT,
        SNAPSHOT_ERROR,
        TRANSMITTING,
        TRANSMIT_ERROR,
        COMPLETED,
    }


    private final Context context;

    private final DisposableBag disposables;

    private long bytesSent = 0;

    /**
     * Set from the snapshot file's size just before streaming starts; progressMessage divides by
     * it.
     */
    private long bytesTotal;

    private DeviceMigrationSenderProcessor(Context context) {
        this.context = context;
        this.disposables = new DisposableBag();
    }

    public static DeviceMigrationSenderProcessor create(Context context) {
        return new DeviceMigrationSenderProcessor(context);
    }

    private Pair buildSnapshot() {
        ManifestDatabaseManager manifest = new ManifestDatabaseManager(context);
        // The manifest is closed as soon as its entries are read, before the snapshot file is
        // written.
        List manifestEntries = manifest.getChildEntries(0L, 3, false, false);
        manifest.close();
        return SnapshotCreator.create(context)
                .writeToFile(Snapshot.builderFor(context).entries(manifestEntries).build());
    }

    /**
     * Example: with bytesTotal 4096 and bytesSent 2049, 2049 * 100 / 4096 is about 50.02, which is
     * truncated to 50.
     */
    private String progressMessage() {
        // string resource with the transmitted percentage
        return context.getString(2131886443,
                (int) (bytesSent * 100.0f / bytesTotal));
    }

    private void transmit(@NonNull Socket socket, @NonNull Emitter<Flag> emitter)
            throws IOException {
        Pair<SnapshotCreator.Result, File> outcome;

        emitter.onNext(Flag.CREATING_SNAPSHOT);
        outcome = buildSnapshot();
        // Both SUCCESS and SUCCESS_WITH_SKIPPED lead to sending. Any other result skips sending
        // and reports SNAPSHOT_ERROR.
        if (outcome.first == SnapshotCreator.Result.SUCCESS ||
                outcome.first == SnapshotCreator.Result.SUCCESS_WITH_SKIPPED) {
            if(sendFile(outcome.second, socket, emitter)) {
                emitter.onNext(Flag.COMPLETED);
            }
            else {
                emitter.onNext(Flag.TRANSMIT_ERROR);
            }
        }
        else {
            emitter.onNext(Flag.SNAPSHOT_ERROR);
        }
        // Reached on every path that returns normally, after exactly one terminal flag has been
        // emitted.
        emitter.onComplete();
    }

    private void dispatch(MigrationProcessor.ProgressListener listener, Flag flag) {
        // Terminal flags map to result codes, COMPLETED 1, SNAPSHOT_ERROR 2 and TRANSMIT_ERROR 3,
        // and then dispose the task bag. CREATING_SNAPSHOT and TRANSMITTING only produce progress
        // text.
        switch (flag) {
            case CREATING_SNAPSHOT:
                listener.onMessage(context.getString(2131886444));
                break;
            case SNAPSHOT_ERROR:
                listener.onResult(2);
                dispose();
                break;
            case TRANSMITTING:
                listener.onMessage(progressMessage());
                break;
            case TRANSMIT_ERROR:
                listener.onResult(3);
                dispose();
                break;
            case COMPLETED:
                listener.onResult(1);
                dispose();
                break;
        }
    }

    private boolean sendFile(@NonNull File file,
                             @NonNull Socket socket,
                             @NonNull Emitter<Flag> emitter) throws IOException {
        OutputStream os = null;
        FileInputStream fis = null;
        int read;
        byte[] buffer = new byte[2048];

        try {
            // Set before the socket stream is opened, so every progress message during the loop
            // divides by this file's size.
            bytesTotal = FileSizes.getFileSize(file);
            os = new BufferedOutputStream(socket.getOutputStream(), 2048);
            fis = new FileInputStream(file);
            // read returns -1 at end of file. With a 2048-byte buffer, one TRANSMITTING flag is
            // emitted per chunk; for example, a 5000-byte file emits three flags, for chunks of
            // 2048, 2048 and 904 bytes.
            while((read = fis.read(buffer)) > 0) {
                os.write(buffer, 0, read);
                bytesSent += read;
                emitter.onNext(Flag.TRANSMITTING);
            }
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        } finally {
            try {
                if (os != null) {
                    // Closing the buffered stream flushes the last partial chunk and, being the
                    // socket's output stream, closes the socket as well.
                    os.close();
                }
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
        }
        return true;
    }

    @Override
    public void run(@NonNull Socket socket, @NonNull final ProgressListener listener) {
        Preconditions.checkNotNull(socket);
        Preconditions.checkNotNull(listener);
        // An exception that escapes transmit, such as one from closing the streams, is recorded
        // in onError and reported to the listener as a transmit error.
        AsyncTask.<Flag>fromEmitter(emitter -> transmit(socket, emitter))
                .onResult(r -> dispatch(listener, r))
                .onError(e -> {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    dispatch(listener, Flag.TRANSMIT_ERROR);
                })
                .addTo(disposables);
    }

    @Override
    public void dispose() {
        // Called by dispatch after each terminal flag, and available to owners through
        // MigrationProcessor.
        disposables.dispose();
    }
}
