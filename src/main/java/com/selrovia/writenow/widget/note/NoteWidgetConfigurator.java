/*
 * Runs the dialogs that bind a home screen widget to a note and a color scheme, then saves the
 * choice and redraws the widget. The constructor seeds the note ID and scheme from saved settings,
 * so editing starts from the previous choice. The create flow shows a note picker, saves the note
 * with the current scheme, then opens a color picker whose Done or cancel saves again and
 * finishes. The edit flow saves and finishes as soon as a note is picked. Every flow ends by
 * calling the ConfigResultListener once, and mDialog tracks the dialog that dismissDialog can
 * close.
 */
package com.selrovia.writenow.widget.note;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.Toast;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.selrovia.writenow.widget.ui.WidgetColorScheme;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import tasks.DisposableBag;
import app.dialog.DialogFactory;
import app.dialog.MessageDialog;
import app.model.Attachment;
import app.model.Note;
import app.ui.dialog.FolderPickerItem;
import app.ui.dialog.OptionListPanel;

/**
 * Handles configuring a Note home screen widget.
 */
public class NoteWidgetConfigurator {
    /**
     * Listener for results of actions taken by the {@link NoteWidgetConfigurator}.
     */
    public interface ConfigResultListener {
        /**
         * Called whenever the configurator has finished all actions.
         *
         * @param configured true when a configuration was successfully saved, false otherwise.
         */
        void onResult(boolean configured);
    }

    /**
     * Used until the constructor finds saved settings for the widget.
     */
    private static final WidgetColorScheme DEFAULT_SCHEME = WidgetColorScheme.BRAND;

    /**
     * Optional factory; while it is null, createDialogBuilder builds a plain MessageDialog from
     * mContext.
     */
    private DialogFactory mProvider;
    private final Context mContext;
    /**
     * Holds the dialog that dismissDialog closes; handlers set it to null when their dialog is
     * finished.
     */
    private Dialog mDialog;

    private final int mWidgetId;

    /**
     * Can be filled from saved settings even when mNote is null, because mNote is only set after
     * the user picks a note.
     */
    private String mNoteId;
    private Attachment mNote;
    private WidgetColorScheme mColorScheme = DEFAULT_SCHEME;

    private ConfigResultListener mListener;

    /**
     * Throws IllegalArgumentException for INVALID_APPWIDGET_ID. Saved settings replace both the
     * note ID and the default scheme.
     */
    private NoteWidgetConfigurator(Context context, int widgetId) {
        Preconditions.checkArgument(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID);
        mContext = context;
        mWidgetId = widgetId;

        // Load previously saved widget settings
        NoteWidgetPrefs.WidgetSettings prefs = NoteWidgetPrefs.loadState(mContext, mWidgetId);
        if (prefs != null) {
            mNoteId = prefs.getNoteId();
            mColorScheme = prefs.getColorScheme();
        }
    }

    /**
     * With no selected row the result is LIGHT, not DEFAULT_SCHEME.
     */
    private static WidgetColorScheme schemeOf(OptionListPanel panel) {
        return panel.getSelectedOption() == null
            ? WidgetColorScheme.LIGHT
            : (WidgetColorScheme) panel.getSelectedOption().getTag();
    }

    private void buildColorPicker() {
        final MessageDialog builder = createDialogBuilder();
        final OptionListPanel optionPanel = OptionListPanel.create(buildOptions(mContext.getResources()));

        // Rebuild the dialog to display the appropriate color options
        builder.setTitle(R.string.configure_color_scheme_title);
        builder.addContent(optionPanel);
        // Done and cancel both call onColorSchemeChosen, so backing out of the picker still saves
        // whichever scheme is highlighted.
        builder.setPositiveButton(R.string.done, d -> onSchemeSelected(optionPanel, d));
        // Callback executed as the dialog is dismissed any way OTHER than pressing "Done"
        builder.setOnCancelListener(d -> onDialogCancelled(optionPanel, d));
        builder.show();

        mDialog = builder;
    }

    /**
     * saveAndContinue picks the flow: true saves the note and then opens the color picker, and
     * false saves and finishes at once.
     */
    private void showPrompt(DisposableBag disposables, final boolean saveAndContinue) {
        // Build the dialog to display a prompt...
        final MessageDialog builder = createDialogBuilder();
        final FolderPickerItem child = FolderPickerItem.createAtRoot(builder, disposables);
        child.setListener(entry -> onNoteLoaded(saveAndContinue, builder, entry));

        builder.setTitle(R.string.configure_select_note_title);
        builder.addContent(child);
        builder.setNegativeButton(R.string.retry, b -> onRetryClicked(b));
        // Because the prompt cannot be cancelled, it ends only through a note selection or the
        // negative button.
        builder.setCancelable(false);
        builder.show();

        mDialog = builder;
    }

    /**
     * checkNotNull throws NullPointerException if a set factory returns null instead of a dialog.
     */
    private MessageDialog createDialogBuilder() {
        return mProvider == null
            ? new MessageDialog(mContext)
            : Preconditions.checkNotNull(mProvider.createMessageDialog());
    }

    private void showErrorAndCancel() {
        Toast.makeText(mContext, R.string.error, Toast.LENGTH_LONG).show();
        finishConfig(/* success= */ false);
    }

    /**
     * The widget is only redrawn on success, but the listener is told the result in both cases.
     */
    private void finishConfig(final boolean success) {
        if (success) {
            // Show the UI based on whether or not a note was selected
            if (mNote != null) {
                NoteWidgetViews.updateWidget(mContext, AppWidgetManager.getInstance(mContext), mWidgetId, mColorScheme, mNote);
            } else {
                // This path is reached when a saved note ID exists but no Note was loaded, for
                // example after showColorPicker.
                NoteWidgetViews.updateBlankWidget(mContext, AppWidgetManager.getInstance(mContext), mWidgetId, mColorScheme);
            }
        }

        if (mListener != null) mListener.onResult(success);
    }

    /**
     * One option per enum constant, with the array index as its ID; if mColorScheme is the second
     * constant, the row with ID 1 starts selected.
     */
    private List buildOptions(Resources resources) {
        final ImmutableList.Builder<ListOption> options = ImmutableList.builder();
        final WidgetColorScheme[] schemes = WidgetColorScheme.values();
        for (int i = 0; i < schemes.length; i++) {
            options.add(
                ListOption.builder()
                    .setId(i)
                    .setTitle(resources.getString(schemes[i].getLabelRes()))
                    .setTag(schemes[i])
                    .setChecked(schemes[i] == mColorScheme)
                    .build()
            );
        }
        return options.build();
    }

    /**
     * Creates an instance of the NoteWidgetConfigurator.
     *
     * @param context the context to use.
     * @param widgetId the ID associated with the widget we're working with.
     * @return an instance of the NoteWidgetConfigurator.
     */
    public static NoteWidgetConfigurator create(Context context, int widgetId) {
        return new NoteWidgetConfigurator(context, widgetId);
    }

    private void onSchemeSelected(OptionListPanel optionPanel, MessageDialog d) {
        onColorSchemeChosen(schemeOf(optionPanel));
    }

    private void onDialogCancelled(OptionListPanel optionPanel, DialogInterface d) {
        onColorSchemeChosen(schemeOf(optionPanel));
    }

    /**
     * If the entry holds no note, the error ends the flow with failure. The picker dialog is
     * dismissed in both cases.
     */
    private void onNoteLoaded(boolean saveAndContinue, MessageDialog d, Note note) {
        mNote = note.getAttachment();

        if (mNote == null) {
            showErrorAndCancel();
        } else {
            mNoteId = mNote.getNoteId();
            // The first save leaves the listener uncalled, because the color picker's choice
            // completes the flow and reports the result.
            if (saveAndContinue) { saveSelection(false); buildColorPicker(); }
            else saveSelection(true);
        }

        d.dismiss();
        if (mDialog == d) mDialog = null;
    }

    /**
     * Saves nothing and reports failure to the listener.
     */
    private void onRetryClicked(MessageDialog d) {
        finishConfig(/* success= */ false);
    }

    private void onColorSchemeChosen(WidgetColorScheme scheme) {
        // Clear the dialog reference before saving
        mDialog = null;
        mColorScheme = scheme;
        saveSelection(/* andFinish= */ true);
    }

    /**
     * A null note ID turns a save into a failure, with an error toast.
     */
    private void saveSelection(boolean andFinish) {
        if (mNoteId == null) {
            showErrorAndCancel();
            return;
        }

        // Save the current selection
        NoteWidgetPrefs.saveState(mContext, mWidgetId, NoteWidgetPrefs.WidgetSettings.of(mNoteId, mColorScheme));

        // Immediately finish the configuration if the caller wants to
        if (andFinish) finishConfig(/* success= */ true);
    }

    /**
     * Starts showing a prompt that allows the user to select a Note.
     *
     * Once a note is selected by the user, a color scheme picker
     * will be displayed.
     *
     * @param disposableBag scoped bag of disposables.
     */
    public void showPromptForCreate(DisposableBag disposableBag) {
        showPrompt(disposableBag, /* saveAndContinue= */ true);
    }

    /**
     * Starts showing a prompt for the user to pick a color scheme.
     *
     * By using this, you leave the currently selected Note alone.
     */
    public void showColorPicker() {
        // Uses the note ID already loaded from saved settings; without one, the eventual save
        // fails.
        buildColorPicker();
    }

    /**
     * Starts showing a prompt that allows the user to select a Note.
     *
     * Once a note is selected by the user, the configuration
     * completes.
     *
     * @param disposableBag scoped bag of disposables.
     */
    public void showPromptForEdit(DisposableBag disposableBag) {
        showPrompt(disposableBag, /* saveAndContinue= */ false);
    }

    /**
     * Dismisses any displayed dialog.
     */
    public void dismissDialog() {
        // Does nothing when no dialog is tracked.
        if (mDialog != null) mDialog.dismiss();
    }

    /**
     * Sets the dialog factory.
     *
     * @param provider the dialog factory.
     */
    public void setProvider(DialogFactory provider) {
        this.mProvider = provider;
    }

    /**
     * Sets the configuration result listener.
     *
     * @param listener the configuration callback listener.
     */
    public void setListener(ConfigResultListener listener) {
        mListener = listener;
    }

    /**
     * Removes the widget linkage to a selected Note.
     *
     * The widget will appear as if the Note was deleted.
     */
    public void removeWidget() {
        // Clear the widget configuration
        NoteWidgetPrefs.clearState(mContext, mWidgetId);
        // Show the default empty widget
        NoteWidgetViews.updateWidget(mContext, AppWidgetManager.getInstance(mContext), mWidgetId, mColorScheme, null);
        // Notify listeners
        if (mListener != null) mListener.onResult(true);
    }
}
