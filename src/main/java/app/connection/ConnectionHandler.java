/*
 * Dispatches connection messages on the client's looper. Each message carries in arg1 the
 * connection generation it was sent for, and a stale generation only finishes callback messages.
 * Otherwise what selects the action. Codes 3, 4 and 5 report a ConnectionResult to
 * progressCallbacks and deliver it, 6 moves the client to state 5 and records arg2 as its error
 * code, and 1, 2 and 7 carry a CallbackProxy that is invoked or finished without its payload.
 */
package app.connection;

import android.app.PendingIntent;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.handler.BaseHandler;
import app.common.ConnectionResult;

final class ConnectionHandler extends BaseHandler {
    final GmsClient client;

    public ConnectionHandler(GmsClient client, Looper looper) {
        super(looper);
        this.client = client;
    }

    /**
     * Finishes a proxy without delivering its payload: onFinish runs first, then unregister clears
     * the payload and drops it from the registry.
     */
    private static final void completeCallback(Message message) {
        app.connection.CallbackProxy callbackProxy = (app.connection.CallbackProxy) message.obj;
        callbackProxy.onFinish();
        callbackProxy.unregister();
    }

    /**
     * Only what values 1, 2 and 7 are treated as carrying a CallbackProxy in obj.
     */
    private static final boolean isCallbackMessage(Message message) {
        int i;

        i = message.what;
        return (i == 2 || i == 1 || i == 7);
    }

    @Override
    public final void handleMessage(Message message) {
        int i = client.connectionGeneration.get();
        int j = message.arg1;
        // Messages from an outdated connection attempt are only cleaned up.
        if (i != j) {
            if (isCallbackMessage(message))
                completeCallback(message);
            return;
        }
        i = message.what;
        // Outside a connect attempt, codes 1, 7 and 5 are finished without further handling, and
        // so is 4 when isConnectionAllowed is false.
        if ((i == 1 || i == 7 || (i == 4 && !client.isConnectionAllowed()) || message.what == 5) &&
                !client.isConnecting()) {
            completeCallback(message);
            return;
        }

        j = message.what;
        if (j == 4) {
            // For code 4, arg2 holds the status code of the outcome.
            client.setResult(new ConnectionResult(message.arg2));
            boolean shouldRetry = client.shouldRetry();
            // A wanted retry with no pending resolution moves the client to state 3 and reports
            // nothing; otherwise the last result is reported, or code 8 when none is stored.
            if (shouldRetry) {
                if (!client.hasPendingResolution()) {
                    client.setState(3, null);
                    return;
                }
            }
            ConnectionResult result = client.getLastResult() != null ? client.getLastResult() :
                    new ConnectionResult(8);
            client.progressCallbacks.onReport(result);
            client.deliverResult(result);
        } else if (j == 5) {
            ConnectionResult result = client.getLastResult() != null ? client.getLastResult() :
                    new ConnectionResult(8);
            client.progressCallbacks.onReport(result);
            client.deliverResult(result);
        } else if (j == 3) {
            Object object = message.obj;
            PendingIntent intent = null;
            if (object instanceof PendingIntent) {
                intent = (PendingIntent)object;
            }
            // arg2 is the status code, and obj may carry a PendingIntent for resolution; any other
            // obj gives a result without one.
            ConnectionResult result = new ConnectionResult(message.arg2, intent);
            client.progressCallbacks.onReport(result);
            client.deliverResult(result);
        } else if (j == 6) {
            client.setState(5, null);
            if (client.getStatusAdapter() != null) {
                client.getStatusAdapter().onStatus(message.arg2);
            }
            // The status adapter sees arg2 before it is stored as the error code and the state is
            // set again with code 1.
            client.setErrorCode(message.arg2);
            client.setStateWithCode(5, 1, null);
        } else if (j == 2 && !client.isConnected()) {
            completeCallback(message);
        } else if (isCallbackMessage(message)) {
            ((app.connection.CallbackProxy) message.obj).invoke();
        } else {
            j = message.what;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Don't know how to handle message: ");
            stringBuilder.append(j);
            Log.wtf("GmsClient", stringBuilder.toString(), new Exception());
        }
    }
}
