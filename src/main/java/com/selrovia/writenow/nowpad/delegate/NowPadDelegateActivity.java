package com.selrovia.writenow.nowpad.delegate;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.selrovia.writenow.nowpad.NowPadService;

/**
 * Base for activities that do work on the note pad service's behalf. Every incoming intent, from
 * onCreate or onNewIntent, starts a short bind to NowPadService, after which the subclass's
 * onServiceReady receives the service and that intent. Subclasses also call withService to deliver
 * later results, binding again each time.
 */
public abstract class NowPadDelegateActivity extends AppCompatActivity {

    protected interface ServiceCallback {
        void onService(NowPadService nowPadService);
    }

    /**
     * Called once per incoming intent, after the bind succeeds.
     */
    protected abstract void onServiceReady(NowPadService nowPadService, Intent intent);

    private void handleIntent(final Intent intent) {
        withService(service -> handleIntentWithService(intent, service));
    }

    private void handleIntentWithService(Intent intent, NowPadService service) {
        onServiceReady(service, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        handleIntent(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A repeated request reaching an existing instance is handled the same way as the first.
        handleIntent(intent);
    }

    // Binds to the service just long enough to hand it to the callback
    protected final void withService(final ServiceCallback callback) {
        // The service reference is valid only inside the callback; it must not be kept, since the
        // binding is released right after.
        bindService(new Intent(this, NowPadService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast holds because NowPadService.onBind returns its LocalBinder.
                callback.onService(((NowPadService.LocalBinder) service).getService());
                NowPadDelegateActivity.this.unbindService(this);
            }

            // Nothing to release here, since the connection is dropped right after use.
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 1);
    }
}
