/*
 * Base activity for the NowPad delegates. Every launch intent, whether delivered at creation or
 * through onNewIntent, reaches the subclass's onServiceReady only after NowPadService is bound.
 * withService makes a short-lived binding that runs one callback and then unbinds immediately.
 * Subclasses therefore call it again whenever they need the service later.
 */
package com.selrovia.writenow.nowpad.delegate;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.selrovia.writenow.nowpad.NowPadService;

public abstract class NowPadDelegate extends AppCompatActivity {

    protected interface ServiceCallback {
        void run(NowPadService service);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dispatchIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        dispatchIntent(intent);
    }

    private void dispatchIntent(Intent intent) {
        withService(service -> handleIntent(intent, service));
    }

    private void handleIntent(Intent intent, NowPadService service) {
        onServiceReady(service, intent);
    }

    protected final void withService(ServiceCallback callback) {
        // BIND_AUTO_CREATE creates the service if it is not running. Each call makes a new
        // connection, so two calls in a row run two separate callbacks.
        bindService(new Intent(this, NowPadService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                NowPadService nowPadService = ((NowPadService.LocalBinder)service).getService();
                callback.run(nowPadService);
                // Unbinding right after the callback means the service reference must not be kept
                // beyond the callback.
                unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, BIND_AUTO_CREATE);
    }

    protected abstract void onServiceReady(NowPadService service, Intent intent);

}
