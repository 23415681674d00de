/*
 * Waits for one JSON message from the peer carrying a device name and a confirmation token, and
 * hands both to a callback. It can run as either the server or the client end of the exchange, and
 * it reports the app's version code as its protocol version. Its payload keys match the ones
 * written by SendConfirmationTask.
 */
package com.selrovia.writenow.p2p.migration;

import static com.google.common.base.Preconditions.checkNotNull;

import app.util.AppVersion;

import transfer.JsonReceiveTask;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

class ReceiveConfirmationTask extends JsonReceiveTask {
    private final Context context;
    private ConfirmationCallback callback;

    public ReceiveConfirmationTask(Context context) {
        this.context = checkNotNull(context);
    }

    public void startAsServer() {
        startServer(null);
    }

    public void startAsClient() {
        startClient(null);
    }

    public void setCallback(ConfirmationCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getTimeout() {
        return 15;
    }

    @Override
    public int getProtocolVersion() {
        return AppVersion.getVersionCode(context);
    }

    @Override
    protected void onDataReceived(JSONObject obj) {
        // A payload missing either "name" or "confirmation" throws JSONException and is reported
        // through onReceiveFailed; with no callback set, the message is dropped without parsing.
        try {
            if (callback != null) {
                String deviceName = obj.getString("name");
                String confirmation = obj.getString("confirmation");
                // Both flags passed on are fixed constants and are not read from the payload.
                boolean yourToken = true;
                boolean yourName = false;
                callback.onConfirmation(deviceName, confirmation, yourToken, yourName);
            }
        } catch (JSONException e) {
            onReceiveFailed();
        }
    }

    public interface ConfirmationCallback {
        void onConfirmation(String receivingDevice, String token, boolean termsMustBeAccepted, boolean continuationWillCause);
    }
}
