/*
 * Runs the sending side of the handshake. start opens the socket streams and writes one
 * introduction carrying this side's version, the minimum peer version it accepts and the
 * subclass's extras. Once that write succeeds, prepareWait runs and a second task held in pending
 * reads one response line. handleResponse parses that line into onAccepted or onRejected. The
 * listener passed to start serves all callbacks, and cancel sets a flag that suppresses both the
 * introduction write and the response report.
 */
package app.handshake;

import androidx.annotation.Nullable;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

import app.telemetry.CrashLog;

import app.util.JsonUtils;

import tasks.AsyncTask;
import tasks.DisposableBag;

public abstract class SenderHandshake implements Handshake {
  private final DisposableBag pending = new DisposableBag();

  private HandshakeListener listener;

  private BufferedWriter writer;

  private BufferedReader reader;

  private boolean cancelled;

  protected abstract JSONObject getExtras();

  protected abstract void prepareWait();

  /**
   * A reply that lacks a response key counts as REJECTED; for example, {"extras":{}} leads to
   * onRejected with the code REJECTED. The finally block disposes after every path, including a
   * parse failure or a cancelled handshake.
   */
  private void handleResponse(String response, HandshakeListener listener) {
    try {
      if (!cancelled) {
        JSONObject reply = new JSONObject(response);
        String result = JsonUtils.optString(reply, "response", "REJECTED");

        if ("ACCEPTED".equals(result)) {
          listener.onAccepted(JsonUtils.optJSONObject(reply, "extras", null));
        } else {
          listener.onRejected(result, JsonUtils.optJSONObject(reply, "extras", null));
        }
      }
    } catch (JSONException e) {
      CrashLog.logError("SenderHandshake", "Unable to parse response", e);
      listener.onFailure();
    } finally {
      dispose();
    }
  }

  /**
   * The result carries nothing, because writing the introduction is the only effect; awaitResponse
   * receives it and ignores it.
   */
  private Optional connect(Socket socket) throws IOException, JSONException {
    writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
    reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    sendIntroduction(writer);

    return Optional.absent();
  }

  /**
   * The read task is created only after the introduction has been written, and prepareWait runs
   * before that read is started.
   */
  private void awaitResponse(HandshakeListener listener, Optional none) {
    prepareWait();
    AsyncTask.create(this::readResponse)
        .onSuccess(response -> onResponseLine(listener, response))
        .onError(this::onResponseFailed)
        .executeIn(pending);
  }

  @Nullable
  private String readResponse() throws IOException {
    return readLineFrom(reader);
  }

  private void onSendFailed(Throwable cause) {
    CrashLog.logError("SenderHandshake", "An error occurred while sending introduction", cause);
    listener.onFailure();
  }

  private void onResponseLine(HandshakeListener listener, String response) {
    handleResponse(response, listener);
  }

  private void onResponseFailed(Throwable cause) {
    CrashLog.logError("SenderHandshake", "An error occurred waiting for response", cause);
    listener.onFailure();
    dispose();
  }

  private void sendIntroduction(BufferedWriter writer)
      throws IOException, JSONException {
    JSONObject message = new JSONObject();
    message.put("appVersion", getAppVersion());
    message.put("minOtherAppVersion", getMinOtherAppVersion());
    JSONObject extras = getExtras();
    // Missing extras are sent as an empty object, so the introduction always carries the extras
    // key.
    message.put("extras", extras != null ? extras : new JSONObject());
    // Checked after getExtras, so a cancel that happens while the message is being built still
    // prevents the write.
    if (cancelled) return;

    MessageWriter.write(writer, message.toString());
  }

  @Nullable
  private String readLineFrom(@Nullable BufferedReader reader) throws IOException {
    return reader.readLine();
  }

  public final void start(Socket socket, HandshakeListener listener) {
    Preconditions.checkNotNull(socket);
    this.listener = Preconditions.checkNotNull(listener);
    AsyncTask.create(() -> connect(socket))
        .onSuccess(none -> awaitResponse(listener, none))
        .onError(this::onSendFailed)
        .executeIn(pending);
  }

  @Override
  public void dispose() {
    try {
      pending.clear();
      if (writer != null) {
        writer.close();
        writer = null;
      }
      if (reader != null) {
        reader.close();
        reader = null;
      }
    } catch (IOException e) {
    }
  }

  /**
   * Setting cancelled first makes a response that arrives later skip the listener in
   * handleResponse, although dispose still runs there.
   */
  public void cancel() {
    cancelled = true;
    listener.onCancel();
    dispose();
  }
}
