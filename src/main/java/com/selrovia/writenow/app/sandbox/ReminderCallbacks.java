/*
 * Connects ReminderExplorer to the sandbox activity: dialogs are built on the activity, intents
 * are launched from it, and choosing a reminder or completing shows a long toast.
 */
package com.selrovia.writenow.app.sandbox;

import android.content.Intent;
import android.widget.Toast;

import com.selrovia.writenow.reminders.Reminder;
import com.selrovia.writenow.reminders.ReminderExplorer;

import app.dialog.ModalDialog;

class ReminderCallbacks implements ReminderExplorer.ExplorerCallback {

    final SandboxActivity activity;

    ReminderCallbacks(SandboxActivity activity) {
        this.activity = activity;
    }

    @Override
    public ModalDialog getDialog() {
        // Each call returns a fresh dialog bound to the activity, so repeated calls never share
        // one instance.
        return new ModalDialog(activity);
    }

    @Override
    public void onReminderChosen(Reminder reminderDto) {
        Toast.makeText(activity.getApplicationContext(), "Reminder set", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onIntentLaunch(Intent intent) {
        // Launching from an activity context means the intent needs no new-task flag.
        activity.startActivity(intent);
    }

    @Override
    public void onComplete() {
        Toast.makeText(activity.getApplicationContext(), "Reminder canceled", Toast.LENGTH_LONG).show();
    }
}
