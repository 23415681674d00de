/*
 * Runs when the launcher asks the user to set up a new note widget. onCreate reads the widget ID
 * from the launching intent and hands it to a NoteWidgetConfigurator, which shows the note picker
 * and then the color picker. The configurator's result listener decides how the activity ends:
 * success returns the ID with RESULT_OK, and anything else just finishes. onDestroy tears down
 * the configurator's dialog and its async work.
 */
package com.selrovia.writenow.widget.note;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selrovia.writenow.R;

import tasks.DisposableBag;

/**
 * A specialized activity controller for showing the configuration UI.
 */
public class NoteWidgetConfigureActivity extends AppCompatActivity {
    /**
     * Stays null when the intent carries no valid widget ID, which is why onDestroy checks it
     * before use.
     */
    private NoteWidgetConfigurator mConfigurator;
    /**
     * Passed to the note picker in onCreate and disposed in onDestroy, so picker work started for
     * this activity ends with it.
     */
    private final DisposableBag mDisposables = new DisposableBag();

    /**
     * Returning RESULT_OK with the same widget ID is what tells the widget host that configuration
     * succeeded and the widget should be kept.
     */
    private void finishWithWidgetId(int widgetId) {
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(Activity.RESULT_OK, resultValue);
        finish();
    }

    private void showErrorAndFinish() {
        // Something went wrong; notify the user and bail out immediately.
        Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
        // setResult is never called on this path, so the activity finishes with the default
        // RESULT_CANCELED.
        finish();
    }

    private void onConfigured(int widgetId, boolean configured) {
        if (configured) {
            // If the configuration was successful, move on.
            finishWithWidgetId(widgetId);
        } else {
            // Otherwise, just finish and do nothing more.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A missing extra falls back to INVALID_APPWIDGET_ID, so an absent ID and an
            // explicitly invalid one take the same error path.
            final int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                mConfigurator = NoteWidgetConfigurator.create(this, widgetId);
                // The lambda captures widgetId so the result can be returned without reading the
                // intent again.
                mConfigurator.setListener(configured -> onConfigured(widgetId, configured));
                mConfigurator.showPromptForCreate(mDisposables);
                return;
            }
        }

        showErrorAndFinish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing at destroy keeps the dialog from outliving the activity's window.
        if (mConfigurator != null) mConfigurator.dismissDialog();
        mDisposables.dispose();
    }
}
