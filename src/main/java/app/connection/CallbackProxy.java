/*
 * Wraps one payload for delivery to a client callback: invoke hands the payload to onCallback
 * unless clear has removed it, marks the proxy used, then removes it from the client's callback
 * registry. The payload and the used flag are guarded by the proxy's own lock. Removal from the
 * registry locks the registry object instead.
 */
package app.connection;

import android.util.Log;

public abstract class CallbackProxy {
    final GmsClient client;
    private Object payload;
    private boolean used;

    public CallbackProxy(GmsClient client, Object obj) {
        this.client = client;
        this.payload = obj;
        this.used = false;
    }

    public final void invoke() {
        Object obj;
        synchronized(this) {
            obj = this.payload;
            // A second invoke only logs a warning; delivery still goes ahead with whatever payload
            // remains.
            if (this.used) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Callback proxy ");
                stringBuilder.append(this.toString());
                stringBuilder.append(" being reused. This is not safe.");
                Log.w("GmsClient", stringBuilder.toString());
            }
        }

        // onCallback runs outside the lock; a payload already nulled by clear skips delivery, but
        // the proxy is still marked used and unregistered.
        if (obj != null) {
            this.onCallback(obj);
        }

        synchronized(this) {
            this.used = true;
        }

        this.unregister();
    }

    public final void clear() {
        synchronized(this) {
            this.payload = null;
        }

    }

    protected abstract void onCallback(Object data);

    protected abstract void onFinish();

    public final void unregister() {
        this.clear();
        synchronized(this.client.getCallbackRegistry()) {
            this.client.getCallbackRegistry().remove(this);
        }
    }
}
