/*
 * Listens, while registered, for the entity broadcasts that EntityActionBroadcast sends (update,
 * move, trash, delete, open, close) and hands each one to its listener with the parsed action.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.selrovia.writenow.data.EntityActionBroadcast;

public class ChangeReceiver extends BroadcastReceiver {

    public interface Listener {
        void onChange(Intent intent, EntityActionBroadcast.Action action);
    }

    private final Context context;
    private Listener listener;
    private boolean registered;

    private ChangeReceiver(Context context) {
        this.context = context;
    }

    public static ChangeReceiver create(Context context) {
        return new ChangeReceiver(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void register() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        for (EntityActionBroadcast.Action action : EntityActionBroadcast.Action.values()) {
            filter.addAction(action.getIntentAction());
        }
        ContextCompat.registerReceiver(context, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        registered = true;
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onChange(intent, EntityActionBroadcast.Action.fromIntentAction(intent.getAction()));
        }
    }
}
