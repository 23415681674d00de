/*
 * Device migration transfer over loopback: the sending processor streams a snapshot of the
 * library and the receiving processor merges it into the app's notes; both report success and the
 * note is in the library. (Both ends share one app sandbox here.)
 */
package com.selrovia.writenow.p2p.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.content.NoteContent;
import app.content.TextContent;
import app.notes.db.NotesDatabase;

import com.google.common.collect.ImmutableList;
import com.selrovia.writenow.data.NoteDataManager;
import com.selrovia.writenow.p2p.base.ReceiverParams;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceTransferTest {

    @Test
    public void receiverImportsTheSendersSnapshot() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NoteDataManager store = new NoteDataManager(context);
        assertTrue(store.createNewNote());
        store.getNote().setTitle("Moving day");
        store.getNote().setContents(ImmutableList.<NoteContent>of(TextContent.of("boxes")));
        assertTrue(store.save());
        store.close();

        AtomicInteger sent = new AtomicInteger();
        AtomicInteger received = new AtomicInteger();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket senderSocket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket receiverSocket = server.accept()) {
            DeviceMigrationSenderProcessor.create(context).run(senderSocket, listener(sent));
            ReceiverMigrationProcessor.create(context, ReceiverParams.of(ReceiverParams.Method.MERGE, false))
                    .run(receiverSocket, listener(received));
            for (int i = 0; i < 1000 && (sent.get() == 0 || received.get() == 0); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        assertEquals(1, sent.get());
        assertEquals(1, received.get());
        assertEquals(1, new NotesDatabase(context).listAllNotes().size());
    }

    private static MigrationProcessor.ProgressListener listener(AtomicInteger result) {
        return new MigrationProcessor.ProgressListener() {
            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onPercent(int percent) {
            }

            @Override
            public void onResult(int code) {
                result.set(code);
            }
        };
    }
}
