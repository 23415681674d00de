/*
 * Configures a note widget, either when a new widget is placed or when an existing one asks to
 * switch notes. It shows a note picker and can start the note editor to create a note in the open
 * folder. Both a picked note and a newly finished note go through completeWidget. That method
 * links the widget id to the note id, pushes new RemoteViews, returns RESULT_OK and may show a
 * one-time tip before finishing. Any pause not caused by launching the editor finishes the
 * activity.
 */
package com.selrovia.writenow.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RemoteViews;

import com.selrovia.writenow.R;
import com.selrovia.writenow.datamanagement.DataManager;
import com.selrovia.writenow.datamanagement.Key;
import com.selrovia.writenow.datamanagement.Private;
import com.selrovia.writenow.main.Folder;
import com.selrovia.writenow.main.Note;
import com.selrovia.writenow.main.Unit;
import com.selrovia.writenow.service.NoteEditorDialogActivity;
import com.selrovia.writenow.userinterface.components.NoteDialog;
import com.selrovia.writenow.userinterface.components.UnitSelectorDialog;

public class NoteWidgetConfigurationActivity extends Activity {
    /**
     * The widget being configured. It is taken from EXTRA_APPWIDGET_ID for a new widget and from
     * the "change" extra otherwise.
     */
    private int widgetId;
    /**
     * Picks between adding a new widget-to-note link and updating an existing one in
     * completeWidget.
     */
    private boolean isNewWidget = false;
    /**
     * Set just before the editor is started, so that the pause it causes does not finish this
     * activity. onResume clears it again.
     */
    private boolean expectedPause = false;

    private UnitSelectorDialog selectorDialog;
    private NoteDialog changeNoteTipMsg;

    @Override
    public void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Loaded first, because the OK handler and completeWidget read and write Private settings.
        Private.load();

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        changeNoteTipMsg = new NoteDialog(this, "Widget Tip", "To change the selected note, tap on the widget's icon.\n\nYou can change the widget's transparency from the Settings menu.", false, true);
        changeNoteTipMsg.setIcon(R.drawable.info_white);
        changeNoteTipMsg.setCheckboxText("Don't show again");
        changeNoteTipMsg.setPositiveButton("OK", new NoteDialog.OnClickListener() {
            @Override
            public void onClick(View v, String text, boolean checked, boolean inputChanged) {
                // Stores 0 when "Don't show again" is checked and 1 otherwise. completeWidget
                // shows the tip only while the value is 1.
                Private.set(Key.WIDGET_TIP_MESSAGE, checked ? 0 : 1);
                Private.save();
                finish();
            }
        });
        // Closing the tip in any way ends the activity. By then the result has already been set in
        // completeWidget.
        changeNoteTipMsg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        //Extract widgetId
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            //See which widget fired the intent (in the case of a requested change) and set widgetId to the new widgetID
            int requestedWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            int changeWidgetId = extras.getInt("change", AppWidgetManager.INVALID_APPWIDGET_ID);

            // The host's configuration request carries EXTRA_APPWIDGET_ID. A change request
            // carries only "change". For example, extras {change: 7} give isNewWidget false and
            // widgetId 7.
            isNewWidget = requestedWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID;

            widgetId = isNewWidget ? requestedWidgetId : changeWidgetId;

            // This is reached when neither extra holds a valid id.
            if(widgetId == AppWidgetManager.INVALID_APPWIDGET_ID){
                //Something went very wrong
                setResult(RESULT_CANCELED);
                finish();
            } else {
                selectorDialog = new UnitSelectorDialog(this, UnitSelectorDialog.MODE_SELECT_NOTE, new UnitSelectorDialog.OnUnitSelectedListener() {
                    @Override
                    public void onUnitSelected(Unit unit) {
                        // Only notes are handled here. In note mode, folder taps are used for
                        // navigation and do not reach this listener.
                        if(unit instanceof Note){
                            completeWidget((Note) unit);
                        }
                    }
                });

                selectorDialog.setActionIcon(R.drawable.add_item_white);
                // Cancelling the picker finishes without setting a result, so the activity's
                // default RESULT_CANCELED is returned.
                selectorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                selectorDialog.setOnActionClickListener(new UnitSelectorDialog.OnActionClickListener() {
                    @Override
                    public void onActionClick(Folder folder) {
                        expectedPause = true;
                        Intent i = new Intent(getApplicationContext(), NoteEditorDialogActivity.class);
                        // The editor receives the id of the folder open in the picker, so that a
                        // note created there can be returned in "finished_note".
                        i.putExtra("folder", folder.getId());
                        startActivityForResult(i, 0);
                    }
                });
                selectorDialog.show();
            }
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void completeWidget(Note selectedNote){
        // A null note is ignored, which covers onActivityResult when the note lookup finds
        // nothing.
        if(selectedNote != null){
            //Pair IDs together
            if(isNewWidget){
                WidgetManager.addWidgetIdentifier(widgetId, selectedNote.getId());
            } else {
                WidgetManager.updateWidgetIdentifier(widgetId, selectedNote.getId());
            }

            //Update the widget's contents
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
            RemoteViews views = WidgetManager.prepareRemoteViews(getApplicationContext(), widgetId, selectedNote);
            appWidgetManager.updateAppWidget(widgetId, views);

            Intent resultIntent = new Intent();
            resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // The result is set before the tip may be shown, so it stands whether the activity
            // finishes here or from the tip dialog.
            setResult(RESULT_OK, resultIntent);

            if(Private.getInt(Key.WIDGET_TIP_MESSAGE) == 1){
                changeNoteTipMsg.show();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if(data != null && resultCode == RESULT_OK){
            Bundle extras = data.getExtras();
            if(extras != null){
                // getInt returns 0 when the extra is absent.
                int finishedNote = extras.getInt("finished_note");
                Note note = DataManager.getNote(finishedNote);
                completeWidget(note);
            }

        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Leaving the screen in any other way, for example switching apps, abandons configuration.
        if(!expectedPause){
            finish();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Once the activity is back in front, a later pause is treated as unexpected again.
        expectedPause = false;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The dialog is dismissed so that its window does not outlive the destroyed activity.
        if(selectorDialog != null){
            selectorDialog.dismiss();
            selectorDialog = null;
        }
    }
}
