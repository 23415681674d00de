/*
 * Device migration handshake over loopback: the sender introduces itself with its device
 * name and a six-digit code, the receiver's user sees both and accepts or rejects, and each side
 * hears the outcome.
 */
package com.selrovia.writenow.p2p.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.handshake.Handshake;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandshakeTest {

    @Test
    public void receiverAcceptsTheSendersCode() throws Exception {
        String[] outcome = handshake(true);
        assertEquals("ACCEPTED", outcome[0]);
        assertEquals("ACCEPTED", outcome[1]);
    }

    @Test
    public void receiverRejectsTheSendersCode() throws Exception {
        String[] outcome = handshake(false);
        assertEquals("REJECTED", outcome[0]);
        assertEquals("REJECTED", outcome[1]);
    }

    /** Returns the sender's and the receiver's outcome. */
    private static String[] handshake(boolean accept) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = "Phone A";
        AtomicReference<String> shownCode = new AtomicReference<>();
        AtomicReference<String> seenName = new AtomicReference<>();
        AtomicReference<String> seenCode = new AtomicReference<>();
        AtomicReference<String> senderOutcome = new AtomicReference<>();
        AtomicReference<String> receiverOutcome = new AtomicReference<>();

        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket senderSocket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket receiverSocket = server.accept()) {
            SenderHandshaker sender = new SenderHandshaker(context, device);
            sender.setCodeListener(shownCode::set);
            ReceiverHandshaker receiver = new ReceiverHandshaker(context);
            receiver.setConfirmationListener((name, code, hasAccounts, canShowCode) -> {
                seenName.set(name);
                seenCode.set(code);
                if (accept) {
                    receiver.accept();
                } else {
                    receiver.reject();
                }
            });

            receiver.start(receiverSocket, listener(receiverOutcome));
            sender.start(senderSocket, listener(senderOutcome));
            for (int i = 0; i < 500 && (senderOutcome.get() == null || receiverOutcome.get() == null); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        assertEquals("Phone A", seenName.get());
        assertNotNull(shownCode.get());
        assertEquals(6, shownCode.get().length());
        assertEquals(shownCode.get(), seenCode.get());
        return new String[] {senderOutcome.get(), receiverOutcome.get()};
    }

    private static Handshake.HandshakeListener listener(AtomicReference<String> outcome) {
        return new Handshake.HandshakeListener() {
            @Override
            public void onRejected(String response, JSONObject reply) {
                outcome.set(response);
            }

            @Override
            public void onAccepted(JSONObject reply) {
                outcome.set("ACCEPTED");
            }

            @Override
            public void onFailure() {
                outcome.set("FAILURE");
            }

            @Override
            public void onCancel() {
                outcome.set("CANCEL");
            }
        };
    }
}
