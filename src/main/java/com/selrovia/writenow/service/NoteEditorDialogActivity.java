/*
 * Shows either a note editor or a trigger-test confirmation in a full-screen activity without a
 * title bar, which the service starts when its overlay fires. On create it checks the license. If
 * the license is valid, it binds to the service through ServiceConnector and reports
 * DIALOG_OPENED. It then picks the dialog from the intent extras. The editor's completion listener
 * sets the activity result and flags it, so onDestroy falls back to RESULT_CANCELED only when no
 * result was chosen. Destroy reports DIALOG_CLOSED so the service can unlock its overlay.
 */
package com.selrovia.writenow.service;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import com.selrovia.writenow.R;
import com.selrovia.writenow.datamanagement.DataManager;
import com.selrovia.writenow.datamanagement.Key;
import com.selrovia.writenow.datamanagement.LicenseManager;
import com.selrovia.writenow.datamanagement.Private;
import com.selrovia.writenow.main.Note;
import com.selrovia.writenow.main.notepad.NoteEditorDialog;
import com.selrovia.writenow.userinterface.components.NoteDialog;
import com.selrovia.writenow.userinterface.components.ThemeManager;

public class NoteEditorDialogActivity extends Activity {
    private ServiceConnector connection;
    private NoteEditorDialog editorDialog;
    private NoteDialog testDialog;

    /**
     * Set only by the editor's completion listener; onDestroy reads it so it does not overwrite
     * that result.
     */
    private boolean preparedResult = false;
    /**
     * Lets onResume reload the editor only when returning from a pause, not on the first resume
     * after onCreate.
     */
    private boolean paused = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Configure user interface
        Private.load();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Only a stored value of exactly 1 keeps the screen on; any other value leaves the normal
        // timeout.
        if (Private.getInt(Key.DISABLE_SCREEN_TIMEOUT) == 1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        ThemeManager.setTheme(ThemeManager.DEFAULT_THEME);

        if (LicenseManager.verify()) {
            connection = new ServiceConnector(this, null);
            // Replies are ignored, but a handler is still required, because connect() neither
            // starts nor binds the service without one.
            connection.setHandler(new Handler() {
                public void handleMessage(Message msg) {}

            });
            connection.connect();
            // Binding completes asynchronously, so the connector queues this message and replays
            // it once connected; the service then cancels its loading indicator.
            connection.send(ServiceMsg.DIALOG_OPENED, 0, 0);

            // Any non-null "setup" string selects test mode, even the empty string the service
            // adds in setup mode.
            if (getIntent().getExtras() != null && getIntent().getExtras().getString("setup") != null) {
                testDialog = new NoteDialog(this, "Test Successful", "The trigger region you selected works!", false, false);
                testDialog.setIcon(R.drawable.check_white);
                testDialog.setPositiveButton("OK", null);
                testDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                    }
                });

                testDialog.show();
            } else {
                if (!DataManager.databaseAvailable()) {
                    DataManager.establishDatabase();
                }

                editorDialog = new NoteEditorDialog(this, Private.getInt(Key.DEFAULT_NOTE_TYPE));
                editorDialog.setOnCompleteListener(new NoteEditorDialog.OnCompleteListener() {
                    @Override
                    public void onComplete(DialogInterface dialog, Note note) {
                        Intent intent = new Intent();

                        // A null note means the edit was abandoned, so no note id is returned.
                        if (note != null) {
                            intent.putExtra("finished_note", note.getId());
                            setResult(RESULT_OK, intent);
                        } else {
                            setResult(RESULT_CANCELED);
                        }

                        // Flagged before finish() so onDestroy keeps this result.
                        preparedResult = true;
                        finish();
                    }
                });
                editorDialog.launch(getIntent().getExtras());
            }
        } else {
            // With a failed license, no connection is created, which is why onDestroy checks
            // connection for null.
            ServiceManager.stopService(this);
            LicenseManager.showLicenseExpiredMsg(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (editorDialog != null) {
            // Shake scanning stops on every pause and restarts in onResume.
            editorDialog.getShakeScanner().stopScanning();

            // Leaving the screen mid-edit saves recovery state and ends the activity, instead of
            // keeping the editor alive in the background.
            if (!editorDialog.isClosing()) {
                editorDialog.prepareRecovery();
                editorDialog.dismiss();
                finish();
            }
        }

        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (editorDialog != null) {
            editorDialog.getShakeScanner().startScanning(this);

            if (paused) {
                editorDialog.reload();
                paused = false;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (!preparedResult) {
            setResult(RESULT_CANCELED, null);
        }

        if (editorDialog != null) {
            editorDialog.dismiss();
            editorDialog = null;
        }

        // No connection exists when the license check failed
        if (connection != null) {
            // Must precede disconnect(), which clears the messengers; the service unlocks its
            // overlay when it receives this.
            connection.send(ServiceMsg.DIALOG_CLOSED, 0, 0);
            connection.disconnect();
        }
    }
}
