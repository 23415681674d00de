/*
 * Defines what both handshake sides expose: their own version, the minimum peer version they
 * accept, disposal, and listener callbacks for the outcome.
 */
package app.handshake;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface Handshake {
  int getAppVersion();

  int getMinOtherAppVersion();

  void dispose();

  interface HandshakeListener {
    void onRejected(String response, @Nullable JSONObject reply);

    void onAccepted(@Nullable final JSONObject reply);

    void onFailure();

    void onCancel();
  }
}
