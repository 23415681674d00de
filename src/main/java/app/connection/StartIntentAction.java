/*
 * Deferred action whose zaa starts the held intent for a result through the lifecycle fragment,
 * with request code 2; a null intent makes it do nothing.
 */
package app.connection;

import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleFragment;
import com.google.android.gms.common.internal.zag;

final class StartIntentAction extends zag {
    final LifecycleFragment launcher;
    final Intent intent;

    StartIntentAction(Intent intent, LifecycleFragment launcher, int i) {
        this.intent = intent;
        this.launcher = launcher;
    }

    @Override
    public final void zaa() {
        Intent intent = this.intent;
        if (intent != null) {
            this.launcher.startActivityForResult(intent, 2);
        }

    }
}
