/*
 * Process-wide record of the activity that last came to the foreground; HomeActivity reports
 * itself on every start.
 */
package monitor;

import android.app.Activity;

import java.lang.ref.WeakReference;

public final class ActivityMonitor {

    private static final ActivityMonitor INSTANCE = new ActivityMonitor();

    private WeakReference<Activity> started = new WeakReference<>(null);

    public static ActivityMonitor getInstance() {
        return INSTANCE;
    }

    public void onStarted(Activity activity) {
        started = new WeakReference<>(activity);
    }
}
