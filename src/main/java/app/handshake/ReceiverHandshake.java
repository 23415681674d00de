/*
 * Runs the receiving side of a line-based JSON handshake over a socket. start opens the socket
 * streams and reads one introduction line in a task held in pending. A version mismatch is
 * answered and reported as a rejection, while a compatible introduction goes to the subclass
 * through onHandshakeReceived. The subclass then calls sendAccept or sendReject, each of which
 * writes one response message and reports to the listener. Every listener call is followed by
 * dispose, which clears pending and closes both streams.
 */
package app.handshake;

import android.text.TextUtils;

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

public abstract class ReceiverHandshake implements Handshake {
  /**
   * Pairs a response code with optional extras. A null code marks a compatible introduction that
   * still awaits the subclass's decision, rather than a reply that has already been sent.
   */
  public static class Response {
    private final String response;
    private final JSONObject extras;

    private Response(@Nullable String response, @Nullable JSONObject extras) {
      this.response = response;
      this.extras = extras;
    }

    static JSONObject getExtras(Response response) {
      return response.extras;
    }

    static String getResponse(Response response) {
      return response.response;
    }

    static Response create(@Nullable String response, @Nullable JSONObject extras) {
      return build(response, extras);
    }

    public static Response accepted(@Nullable JSONObject extras) {
      return build("ACCEPTED", extras);
    }

    private static Response build(@Nullable String response, @Nullable JSONObject extras) {
      return new Response(response, extras);
    }

    public static Response rejected(@Nullable JSONObject extras) {
      return build("REJECTED", extras);
    }
  }

  private final DisposableBag pending = new DisposableBag();

  private HandshakeListener listener;

  private BufferedWriter writer;

  private BufferedReader reader;

  private boolean cancelled;

  /**
   * Keeps the writer and reader in fields so that later sendAccept or sendReject calls reuse the
   * same connection. The Optional is absent only when readIntroduction returned null after a
   * cancel.
   */
  private Optional acceptConnection(Socket socket) throws IOException, JSONException {
    writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
    reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    return Optional.fromNullable(readIntroduction(reader));
  }

  @Nullable
  private Response readIntroduction(BufferedReader reader)
      throws IOException, JSONException {
    String line = reader.readLine();
    // A cancel that arrives while readLine is blocked leaves nothing to answer, so the line is
    // discarded and the caller sees an absent result.
    if (cancelled) return null;

    JSONObject introduction = new JSONObject(line);
    int appVersion = JsonUtils.optInt(introduction, "appVersion", 0);
    // Example: with getMinOtherAppVersion() returning 3, an introduction carrying appVersion 2, or
    // carrying no appVersion and so counting as 0, is answered with SENDER_INCOMPATIBLE_VERSION
    // and later reported as a rejection.
    if (appVersion < this.getMinOtherAppVersion()) {
      return (sendResponse(
          writer, Response.create("SENDER_INCOMPATIBLE_VERSION", null)));
    }

    // The sender's minOtherAppVersion is checked against this side's version. A sender without
    // that key counts as 0 and passes.
    int receiverMinVersion = JsonUtils.optInt(introduction, "minOtherAppVersion", 0);
    if (this.getAppVersion() < receiverMinVersion) {
      return (sendResponse(
          writer,
          Response.create("RECEIVER_INCOMPATIBLE_VERSION", null)));
    }
    JSONObject extras = JsonUtils.optJSONObject(introduction, "extras", null);

    // A null response code tells onIntroduced to hand the extras to the subclass instead of
    // reporting an outcome.
    return (Response.create(null, extras));
  }

  private void onIntroduced(Optional introduction) {
    if (cancelled || !introduction.isPresent()) return;

    String response = Response.getResponse((Response) introduction.get());
    JSONObject extras = Response.getExtras((Response) introduction.get());
    // An empty code means nothing has been sent yet. Any other code means sendResponse already
    // wrote it, so the outcome is reported and the handshake closes.
    if (TextUtils.isEmpty(response)) {
      this.onHandshakeReceived(extras);
    } else {
      if ("ACCEPTED".equals(response)) {
        listener.onAccepted(extras);
      } else {
        listener.onRejected(response, extras);
      }

      dispose();
    }
  }

  private void onIntroFailed(Throwable cause) {
    CrashLog.logError("ReceiverHandshake", "An error occurred while waiting for introduction", cause);
    listener.onFailure();
    dispose();
  }

  /**
   * Called with the sender's extras once both version checks pass. Implementations answer through
   * sendAccept or sendReject, the only paths that write a decision after a compatible
   * introduction.
   */
  protected abstract void onHandshakeReceived(@Nullable final JSONObject extras);

  @Nullable
  private Response accept(JSONObject extras) throws IOException, JSONException {
    return (sendResponse(writer, Response.accepted(extras)));
  }

  /**
   * Passes on the extras this side sent, because no reply is read back from the sender after
   * accepting.
   */
  private void onAccepted(Response reply) {
    listener.onAccepted(Response.getExtras(reply));
    dispose();
  }

  private void onAcceptFailed(Throwable cause) {
    CrashLog.logError("ReceiverHandshake", "An error occurred while sending accept response", cause);
    listener.onFailure();
    dispose();
  }

  @Nullable
  private Response reject(JSONObject extras) throws IOException, JSONException {
    return (sendResponse(writer, Response.rejected(extras)));
  }

  private void onRejected(Response reply) {
    listener.onRejected(Response.getResponse(reply), Response.getExtras(reply));
    dispose();
  }

  private void onRejectFailed(Throwable cause) {
    CrashLog.logError("ReceiverHandshake", "An error occurred while sending reject response", cause);
    listener.onFailure();
    dispose();
  }

  @Nullable
  private Response sendResponse(BufferedWriter writer, Response response)
      throws IOException, JSONException {
    // Example message: {"response":"REJECTED","extras":{...}}. The extras key is left out when the
    // extras are null.
    JSONObject message = new JSONObject();
    message.put("response", Response.getResponse(response));
    if (Response.getExtras(response) != null) {
      message.put("extras", Response.getExtras(response));
    }

    MessageWriter.write(writer, message.toString());
    return response;
  }

  /**
   * The listener used by every callback is set here, and the writer used by sendAccept and
   * sendReject is assigned by the task started here, so those calls depend on start having run
   * first.
   */
  public final void start(Socket socket, HandshakeListener listener) {
    Preconditions.checkNotNull(socket);
    this.listener = Preconditions.checkNotNull(listener);
    AsyncTask.create(() -> acceptConnection(socket))
        .onSuccess(this::onIntroduced)
        .onError(this::onIntroFailed)
        .executeIn(pending);
  }

  protected final void sendAccept(JSONObject extras) {
    AsyncTask.create(() -> accept(extras))
        .onSuccess(this::onAccepted)
        .onError(this::onAcceptFailed)
        .executeIn(pending);
  }

  protected final void sendReject(JSONObject extras) {
    AsyncTask.create(() -> reject(extras))
        .onSuccess(this::onRejected)
        .onError(this::onRejectFailed)
        .executeIn(pending);
  }

  @Override
  public void dispose() {
    try {
      pending.clear();
      // Nulling each field after closing it keeps a later dispose call from closing it again;
      // several paths, including cancel, can reach dispose.
      if (writer != null) {
        writer.close();
        writer = null;
      }
      if (reader != null) {
        reader.close();
        reader = null;
      }
    } catch (IOException ignored) {
      // Doesn't matter
    }
  }

  /**
   * Setting cancelled before dispose lets a readIntroduction still blocked on readLine return null
   * instead of parsing. onIntroduced then reports nothing after onCancel.
   */
  public void cancel() {
    cancelled = true;
    listener.onCancel();
    dispose();
  }
}
