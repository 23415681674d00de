/*
 * Builds the general settings screen as rows keyed by integer IDs and keeps each row's shown state
 * in step with PrefsStore. loadRows fixes the row order and static titles, and bindRow fills in
 * the parts that can change, such as toggle states and the label of the current choice, by reading
 * preferences at bind time. Every click either flips a boolean preference or opens a dialog whose
 * result is written back, and each write is followed by refresh() so the rows are bound again from
 * the new values. The compression row exists only while the gamma feature flag is on, and it hands
 * its dialog and storage format to CompressionSettings.
 */
package com.selrovia.writenow.settings.general;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import preferences.PrefsStore;

import com.selrovia.writenow.R;
import com.selrovia.writenow.composer.util.NewNoteTitleCreator;
import com.selrovia.writenow.data.notification.PinnedNoteNotifications;
import com.selrovia.writenow.data.util.ImageFileUtil;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.google.common.collect.ImmutableList;

import app.config.FeatureFlags;

import app.file.FileSizes;

import appicon.IconPicker;

import rows.RowGroup;
import rows.SectionRow;
import rows.SettingsRow;

import rowbuilder.RowBuilder;
import rowbuilder.RowSubtitles;
import rowbuilder.ToggleState;

import app.dialog.MessageDialog;

import app.ui.dialog.OptionListPanel;

import preferences.PreferenceKeys;

import java.util.List;

public class GeneralSettingsGroup extends RowGroup {
    public GeneralSettingsGroup(Context context, RowGroup.RowGroupArgs args) {
        super(context, args);
    }

    @Override
    public List<SettingsRow> loadRows() {
        // Row order on screen is the order of these add calls, not the numeric order of the ROW_
        // constants, and the section header leads the list.
        ImmutableList.Builder<SettingsRow> builder = ImmutableList.builder();
        builder.add(
                SectionRow.of(getString(R.string.settings_general_section), Icon.listSection(Icon.SETTINGS)),

                RowBuilder.create(ROW_ICON)
                        .edit()
                        .title(getString(R.string.settings_general_icon))
                        .onClick(this::onIconRowClick)
                        .build(),

                RowBuilder.create(ROW_PIN_MODE)
                        .edit()
                        .title(getString(R.string.settings_general_choice_title))
                        .onClick(this::onPinModeRowClick)
                        .build(),

                RowBuilder.create(ROW_TITLE_STYLE)
                        .edit()
                        .title(getString(R.string.settings_general_new_note_title_style_title))
                        .subtitle(getString(R.string.settings_general_new_note_title_style_subtitle))
                        .onClick(this::onTitleStyleRowClick)
                        .setWidget(RowSubtitles.of(getTitleStyleLabel()))
                        .build(),

                RowBuilder.create(ROW_NEW_NOTE_TYPES)
                        .edit()
                        .title(getString(R.string.show_new_note_types_title))
                        .subtitle(getString(R.string.show_new_note_types_subtitle))
                        .onClick(this::onNewNoteTypesRowClick)
                        .build(),

                RowBuilder.create(ROW_SHOW_LINES)
                        .edit()
                        .title(getString(R.string.settings_general_show_lines_title))
                        .subtitle(getString(R.string.settings_general_show_lines_subtitle))
                        .onClick(this::onShowLinesRowClick)
                        .build(),

                RowBuilder.create(ROW_TRASH_IN_RECENT_NOTES)
                        .edit()
                        .title(getString(R.string.settings_general_show_trash_in_recent_notes_title))
                        .subtitle(getString(R.string.settings_general_show_trash_in_recent_notes_subtitle))
                        .onClick(this::onTrashInRecentNotesRowClick)
                        .build(),

                RowBuilder
                        .create(ROW_TRASH_IN_SEARCH)
                        .edit()
                        .title(getString(R.string.settings_general_show_trash_in_search_title))
                        .subtitle(getString(R.string.settings_general_show_trash_in_search_subtitle))
                        .onClick(this::onTrashInSearchRowClick)
                        .build()
        );
        // When the flag is off the compression row is never created, so the list ends after the
        // trash-in-search row.
        if (FeatureFlags.isFeatureGammaEnabled()) {
            builder.add(RowBuilder.create(ROW_COMPRESSION)
                    .edit()
                    .title(getString(R.string.settings_general_compression_title))
                    .onClick(this::onCompressionRowClick)
                    .build());
        }
        return builder.build();
    }

    @Override
    protected void bindRow(int rowId, RowBuilder builder) {
        // Each case fills in only the parts of a row that depend on stored state; an ID without a
        // case is left as loadRows built it.
        switch (rowId) {
            case ROW_SHOW_LINES:
                addShowLinesRow(builder);
                break;
            case ROW_TRASH_IN_RECENT_NOTES:
                addTrashInRecentNotesRow(builder);
                break;
            case ROW_TRASH_IN_SEARCH:
                addTrashInSearchRow(builder);
                break;
            case ROW_COMPRESSION:
                addCompressionRow(builder);
                break;
            case ROW_TITLE_STYLE:
                addTitleStyleRow(builder);
                break;
            case ROW_ICON:
                addIconRow(builder);
                break;
            case ROW_PIN_MODE:
                addPinModeRow(builder);
                break;
            case ROW_NEW_NOTE_TYPES:
                addNewNoteTypesRow(builder);
                break;
        }
    }

    private void addCompressionRow(RowBuilder builder) {
        // The subtitle embeds the threshold as formatted by FileSizes (2,621,440 bytes), and the
        // widget shows the label resource of the currently saved quality.
        builder.edit()
                .subtitle(getString(R.string.settings_compression_subtitle, FileSizes.formatSize(CompressionSettings.COMPRESSION_THRESHOLD)))
                .setWidget(RowSubtitles.of(getString(getCompressionQuality().getLabelRes())));
    }

    /**
     * The toggle only shows the stored value; the click handler set in loadRows does the flipping.
     */
    private void addShowLinesRow(RowBuilder builder) {
        builder.edit()
                .setWidget(ToggleState.of(isShowLinesEnabled()))
                .build();
    }

    private void addTrashInRecentNotesRow(RowBuilder builder) {
        builder.edit()
                .setWidget(ToggleState.of(isTrashInRecentNotesIncluded()))
                .build();
    }

    private void addTrashInSearchRow(RowBuilder builder) {
        builder.edit()
                .setWidget(ToggleState.of(isTrashInSearchIncluded()))
                .build();
    }

    private void addTitleStyleRow(RowBuilder builder) {
        builder.edit()
                .setWidget(RowSubtitles.of(getTitleStyleLabel()))
                .build();
    }

    private void addPinModeRow(RowBuilder builder) {
        // The widget and the subtitle follow the same flag: true shows the ongoing choice's title
        // and selected subtitle, false shows the other choice's strings, matching the two options
        // built in showPinModeDialog.
        boolean isEnabled = isPinAsOngoing();
        builder.edit()
                .setWidget(RowSubtitles.of(getString(isEnabled ? R.string.settings_general_choice_title_selected : R.string.settings_general_choice_ongoing)))
                .subtitle(getString(isEnabled ? R.string.settings_general_choice_selected_subtitle : R.string.settings_general_choice_other_subtitle))
                .build();
    }

    private void addIconRow(RowBuilder builder) {
        // The label comes from IconPicker, which is why the icon dialog's dismissal triggers a
        // refresh.
        builder.edit()
                .setWidget(RowSubtitles.of(IconPicker.getIconLabel(getContext())))
                .build();
    }

    private void addNewNoteTypesRow(RowBuilder builder) {
        builder.edit()
                .setWidget(ToggleState.of(isNewNoteTypesShown()))
                .build();
    }

    private String getTitleStyleLabel() {
        // Reads the current style through NewNoteTitleCreator rather than PrefsStore directly and
        // shows its label resource.
        return getString(NewNoteTitleCreator.getTitleStyle(getContext()).getLabelRes());
    }

    private ImageFileUtil.CompressionQuality getCompressionQuality() {
        // The same stored value that the compression dialog preselects.
        return CompressionSettings.getSavedQuality(getContext());
    }

    private boolean isShowLinesEnabled() {
        return PrefsStore.getBoolean(getContext(), PreferenceKeys.editorLinesEnabled);
    }

    private boolean isTrashInRecentNotesIncluded() {
        return PrefsStore.getBoolean(getContext(), PreferenceKeys.includeTrashInRecentNotes);
    }

    private boolean isTrashInSearchIncluded() {
        return PrefsStore.getBoolean(getContext(), PreferenceKeys.includeTrashInSearch);
    }

    private boolean isPinAsOngoing() {
        return PrefsStore.getBoolean(getContext(), PreferenceKeys.pinAsOngoing);
    }

    private boolean isNewNoteTypesShown() {
        return PrefsStore.getBoolean(getContext(), PreferenceKeys.showNewNoteTypes);
    }

    private void onIconRowClick(View view) {
        showIconDialog();
    }

    private void onPinModeRowClick(View view) {
        showPinModeDialog();
    }

    private void onTitleStyleRowClick(View view) {
        showTitleStyleDialog();
    }

    private void onNewNoteTypesRowClick(View view) {
        toggleNewNoteTypes();
    }

    private void onShowLinesRowClick(View view) {
        toggleShowLines();
    }

    private void onTrashInRecentNotesRowClick(View view) {
        toggleTrashInRecentNotes();
    }

    private void onTrashInSearchRowClick(View view) {
        toggleTrashInSearch();
    }

    private void onCompressionRowClick(View view) {
        showCompressionDialog();
    }

    /**
     * Refreshes on any dismissal so the icon row re-reads its label from IconPicker.
     */
    private void onIconDialogDismissed(DialogInterface dialog) {
        refresh();
    }

    private void onCompressionSelected(ImageFileUtil.CompressionQuality quality) {
        // Stores the enum name, the format that CompressionSettings.getSavedQuality parses back
        // with valueOf; renaming a CompressionQuality constant leaves values saved under the old
        // name unparseable.
        PrefsStore.edit(getContext()).putString(PreferenceKeys.defaultImageImportQuality, quality.name()).apply();
        refresh();
    }

    private void onTitleStyleSelected(OptionListPanel optionPanel, MessageDialog dialog) {
        // A confirm with no option selected changes nothing; otherwise the style's name is saved
        // under newNoteTitle, even if it equals the current one.
        if (optionPanel.getSelectedOption() != null) {
            NewNoteTitleCreator.TitleStyle titleStyle = (NewNoteTitleCreator.TitleStyle) optionPanel.getSelectedOption().getTag();
            PrefsStore.edit(getContext()).putString(PreferenceKeys.newNoteTitle, titleStyle.name()).apply();
            refresh();
        }
    }

    private void onPinModeSelected(OptionListPanel optionPanel, MessageDialog dialog) {
        if (optionPanel.getSelectedOption() != null) {
            // Only CHOICE_ONGOING maps to true; CHOICE_SILENT and any other ID map to false.
            boolean optionAsBoolean = false;
            if(optionPanel.getSelectedOption().getId() == CHOICE_ONGOING) {
                optionAsBoolean = true;
            }
            // Work happens only on a real change. With the flag stored as true, picking
            // CHOICE_SILENT gives false, so every pinned-note notification is cancelled before the
            // new mode is written. Picking CHOICE_ONGOING again does nothing.
            if(isPinAsOngoing() != optionAsBoolean) {
                PinnedNoteNotifications.cancelAll(getContext());
                PrefsStore.edit(getContext()).putBoolean(PreferenceKeys.pinAsOngoing, optionAsBoolean).apply();
                refresh();
            }
        }
    }

    private void showIconDialog() {
        IconPicker.createIconDialog(getContext())
                .setOnDismissListener(this::onIconDialogDismissed);
    }

    private void showCompressionDialog() {
        // Both subtitles are null, so the dialog shows no message and the ORIGINAL option has no
        // description; the saved quality is preselected, and onCompressionSelected receives the
        // choice on dismiss.
        CompressionSettings.showQualityDialog(
                new MessageDialog(getContext()),
                null,
                null,
                getCompressionQuality(),
                this::onCompressionSelected
        );
    }

    private void showTitleStyleDialog() {
        ImmutableList.Builder<ListOption> builder = ImmutableList.builder();
        // Read once before the loop so every option is compared against the same current style.
        NewNoteTitleCreator.TitleStyle currentTitleStyle = NewNoteTitleCreator.getTitleStyle(getContext());
        for (NewNoteTitleCreator.TitleStyle titleStyle : NewNoteTitleCreator.TitleStyle.values()) {
            // Each option's id is the enum ordinal and its tag is the enum itself; the tag is what
            // onTitleStyleSelected reads back, and the subtitle previews a title formatted in that
            // style.
            builder.add(ListOption.builder()
                    .id(titleStyle.ordinal())
                    .title(getString(titleStyle.getLabelRes()))
                    .subtitle(NewNoteTitleCreator.formatTitle(titleStyle))
                    .selected(currentTitleStyle == titleStyle)
                    .setTag(titleStyle)
                    .build());
        }
        MessageDialog dialog = new MessageDialog(getContext());
        OptionListPanel optionPanel = OptionListPanel.create(builder.build());
        dialog.setTitle(R.string.settings_general_new_note_title_style_title);
        dialog.addContent(optionPanel);
        // In this code only the confirm button saves the choice; closing the dialog another way
        // leaves the setting unchanged.
        dialog.setPositiveButton(R.string.action_confirm, (d) -> onTitleStyleSelected(optionPanel, d));
        dialog.show();
    }

    private void showPinModeDialog() {
        boolean isEnabled = isPinAsOngoing();

        ImmutableList.Builder<ListOption> builder = ImmutableList.builder();

        // Exactly one of the two options starts selected, mirroring the stored pinAsOngoing flag;
        // their IDs are what onPinModeSelected maps back to a boolean.
        builder.add(
                ListOption.builder()
                        .id(CHOICE_ONGOING)
                        .title(getString(R.string.settings_general_choice_title_selected))
                        .subtitle(getString(R.string.settings_general_choice_selected_subtitle))
                        .selected(isEnabled)
                        .build(),
                ListOption.builder()
                        .id(CHOICE_SILENT)
                        .title(getString(R.string.settings_general_choice_ongoing))
                        .subtitle(getString(R.string.settings_general_choice_other_subtitle))
                        .selected(!isEnabled)
                        .build()
        );

        // A fresh dialog and panel are built on each click, so the preselection reflects the flag
        // at that moment.
        MessageDialog dialog = new MessageDialog(getContext());
        OptionListPanel optionPanel = OptionListPanel.create(builder.build());
        dialog.setTitle(R.string.settings_general_choice_title);
        dialog.addContent(optionPanel);
        dialog.setPositiveButton(R.string.action_confirm, (d) -> onPinModeSelected(optionPanel, d));
        dialog.show();
    }

    private void toggleShowLines() {
        // Each toggle reads the current value and writes its negation, so editorLinesEnabled true
        // becomes false; refresh() then rebinds the toggle from the stored value.
        PrefsStore.edit(getContext()).putBoolean(PreferenceKeys.editorLinesEnabled, !isShowLinesEnabled()).apply();
        refresh();
    }

    private void toggleTrashInRecentNotes() {
        PrefsStore.edit(getContext()).putBoolean(PreferenceKeys.includeTrashInRecentNotes, !isTrashInRecentNotesIncluded()).apply();
        refresh();
    }

    private void toggleTrashInSearch() {
        PrefsStore.edit(getContext()).putBoolean(PreferenceKeys.includeTrashInSearch, !isTrashInSearchIncluded()).apply();
        refresh();
    }

    private void toggleNewNoteTypes() {
        // Uses the same read, negate and write pattern for showNewNoteTypes.
        PrefsStore.edit(getContext()).putBoolean(PreferenceKeys.showNewNoteTypes, !isNewNoteTypesShown()).apply();
        refresh();
    }

    /**
     * Row IDs link loadRows to bindRow and must be distinct; their values do not set the display
     * order.
     */
    private static final int ROW_SHOW_LINES = 5;
    private static final int ROW_TRASH_IN_RECENT_NOTES = 6;
    private static final int ROW_TRASH_IN_SEARCH = 7;
    private static final int ROW_COMPRESSION = 8;
    private static final int ROW_TITLE_STYLE = 3;
    private static final int ROW_ICON = 1;
    private static final int ROW_PIN_MODE = 2;
    private static final int ROW_NEW_NOTE_TYPES = 4;

    /**
     * Option IDs for the pin mode dialog; CHOICE_ONGOING is the one stored as pinAsOngoing = true.
     */
    private static final int CHOICE_ONGOING = 1;
    private static final int CHOICE_SILENT = 2;
}
