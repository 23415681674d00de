/*
 * Device migration handshake over loopback: the sender introduces itself with its device
 * name and a six-digit code, the receiver's user sees both and accepts or rejects, and each side
 * hears the outcome. A receiver older than the sender's minimum version refuses.
 */
package com.selrovia.writenow.p2p.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.handshake.Handshake;
import app.util.AppVersion;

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
        String[] outcome = handshake(true, new SenderHandshaker(RuntimeEnvironment.getApplication(), phoneA()));
        assertEquals("ACCEPTED", outcome[0]);
        assertEquals("ACCEPTED", outcome[1]);
        assertCodeSeen(outcome);
    }

    @Test
    public void receiverRejectsTheSendersCode() throws Exception {
        String[] outcome = handshake(false, new SenderHandshaker(RuntimeEnvironment.getApplication(), phoneA()));
        assertEquals("REJECTED", outcome[0]);
        assertEquals("REJECTED", outcome[1]);
        assertCodeSeen(outcome);
    }

    @Test
    public void receiverOlderThanTheSendersMinimumRefusesBeforeAnyCodeIsShown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int receiverVersion = AppVersion.getVersionCode(context);
        SenderHandshaker sender = new SenderHandshaker(context, phoneA()) {
            @Override
            public int getMinOtherAppVersion() {
                return receiverVersion + 1;
            }
        };
        String[] outcome = handshake(true, sender);
        assertEquals("RECEIVER_INCOMPATIBLE_VERSION", outcome[0]);
        assertEquals("RECEIVER_INCOMPATIBLE_VERSION", outcome[1]);
        assertNull(outcome[2]);
    }

    private static WifiP2pDevice phoneA() {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = "Phone A";
        return device;
    }

    private static void assertCodeSeen(String[] outcome) {
        assertEquals("Phone A", outcome[2]);
        assertNotNull(outcome[3]);
        assertEquals(6, outcome[3].length());
        assertEquals(outcome[3], outcome[4]);
    }

    /**
     * Returns the sender's and the receiver's outcome, the device name the receiver saw, the code
     * the sender showed and the code the receiver saw.
     */
    private static String[] handshake(boolean accept, SenderHandshaker sender) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<String> shownCode = new AtomicReference<>();
        AtomicReference<String> seenName = new AtomicReference<>();
        AtomicReference<String> seenCode = new AtomicReference<>();
        AtomicReference<String> senderOutcome = new AtomicReference<>();
        AtomicReference<String> receiverOutcome = new AtomicReference<>();

        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket senderSocket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket receiverSocket = server.accept()) {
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

        return new String[] {senderOutcome.get(), receiverOutcome.get(), seenName.get(), shownCode.get(), seenCode.get()};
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
