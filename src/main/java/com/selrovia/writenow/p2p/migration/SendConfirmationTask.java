/*
 * Sends one JSON message holding the target peer's device name and a freshly generated
 * confirmation token, then hands that same token to a callback once the send completes. The token
 * is created once per task, so the value sent and the value reported always match.
 */
package com.selrovia.writenow.p2p.migration;

import static com.google.common.base.Preconditions.checkNotNull;

import app.util.RandomStrings;
import app.util.AppVersion;

import transfer.JsonSendTask;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;

import org.json.JSONException;
import org.json.JSONObject;

class SendConfirmationTask extends JsonSendTask {
    private final Context context;
    private final WifiP2pDevice device;
    private final String confirmationToken;
    private SendConfirmationTask.TokenCallback callback;

    public SendConfirmationTask(Context context, WifiP2pDevice device) {
        this.context = checkNotNull(context);
        this.device = checkNotNull(device);
        // A six-character numeric string; each new task gets its own token.
        confirmationToken = RandomStrings.numericString(6);
    }

    @Override
    public int getProtocolVersion() {
        return AppVersion.getVersionCode(context);
    }

    @Override
    protected JSONObject createPayload() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("name", device.deviceName);
            obj.put("confirmation", confirmationToken);
            return obj;
        } catch (JSONException e) {
            // The failure is reported here, and null is returned in place of a payload.
            onSendFailed();
            return null;
        }
    }

    @Override
    protected void onSent() {
        if (callback != null) {
            callback.onTokenReady(confirmationToken);
        }
    }

    public void setCallback(TokenCallback callback) {
        this.callback = callback;
    }

    public interface TokenCallback {
        void onTokenReady(String token);
    }
}
