package app.connection;

import android.content.Intent;

import app.lifecycle.ActivityLauncher;

final class StartIntentAction extends BaseIntentAction {
    final ActivityLauncher launcher;
    final Intent intent;

    /**
     * The int argument is ignored.
     */
    StartIntentAction(Intent intent, ActivityLauncher launcher, int i) {
        this.intent = intent;
        this.launcher = launcher;
    }

    @Override
    public final void run() {
        Intent intent = this.intent;
        if (intent != null) {
            // Always uses request code 2; a null intent launches nothing.
            this.launcher.startActivityForResult(intent, 2);
        }

    }
}
