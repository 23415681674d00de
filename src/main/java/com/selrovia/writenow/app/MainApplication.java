/*
 * Runs the app's one-time process startup and ties purchase refreshing to the process coming to
 * the foreground. onCreate registers this object as an observer of the process lifecycle, then
 * calls each subsystem's initializer in a fixed sequence on the main thread. After that,
 * onForeground reschedules the purchase refresh every time the process starts, and onDestroy
 * disconnects billing.
 */
package com.selrovia.writenow.app;

import app.config.RemoteConfig;

import app.telemetry.AnalyticsEvents;

import notifications.NotificationSettings;

import app.torvitor.PlusEntitlementManager;

import app.util.AppInitializer;
import app.util.Installation;

import android.app.Application;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import appearance.ThemeInitializer;

public class MainApplication extends Application implements LifecycleObserver {

    @Override
    public void onCreate() {
        super.onCreate();

        // Registering first means the ON_START callback below also fires for the first launch, so
        // scheduleRefresh runs both here in onCreate and again when the process reaches the
        // foreground.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        AppInitializer.initialize(this);

        RemoteConfig.resetToDefaults(this);
        ThemeInitializer.initialize(this);
        Installation.getInstallationId(this);

        // The cached entitlement is loaded before restoreEntitlement runs, keeping the source
        // order of these two calls.
        PlusEntitlementManager.loadCache(this);
        PlusEntitlementManager.restoreEntitlement(this);

        NotificationSettings.setup(this);

        AnalyticsEvents.init(this);

        com.selrovia.writenow.data.notification.PinnedNoteNotifications.refresh(this);

        com.selrovia.writenow.cloud.backup.worker.BackupWorkScheduler.start(this);

        app.overlay2.OverlayPermissionUtil.tryStart(this);

        com.selrovia.writenow.app.billing.BillingConnector.initialize(this);
        // The billing connector is initialized just before the first refresh is scheduled;
        // onForeground repeats only the scheduling step.
        com.selrovia.writenow.app.billing.PurchaseManager.scheduleRefresh(this);

        com.selrovia.writenow.reminders.RemindersManager.refresh(this);

        app.applock.AppLockLifecycle.register(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onForeground() {
        com.selrovia.writenow.app.billing.PurchaseManager.scheduleRefresh(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        com.selrovia.writenow.app.billing.BillingConnector.disconnect();
    }
}
