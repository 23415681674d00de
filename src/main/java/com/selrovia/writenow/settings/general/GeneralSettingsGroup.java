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
        ImmutableList.Builder<SettingsRow> builder = ImmutableList.builder();
        builder.add(
                SectionRow.of(getString(R.string.settings_general_section), Icon.listSection(Icon.SETTINGS)),

                RowBuilder.create(ROW_ICON)
                        .edit()
                        .title(getString(R.string.settings_general_icon))
                        .onClick(this::onIconRowClick)
                        .build(),

                RowBuilder.create(ROW_CHOICE)
                        .edit()
                        .title(getString(R.string.settings_general_choice_title))
                        .onClick(this::onChoiceRowClick)
                        .build(),

                RowBuilder.create(ROW_TITLE_STYLE)
                        .edit()
                        .title(getString(R.string.settings_general_new_note_title_style_title))
                        .subtitle(getString(R.string.settings_general_new_note_title_style_subtitle))
                        .onClick(this::onTitleStyleRowClick)
                        .setWidget(RowSubtitles.of(getTitleStyleLabel()))
                        .build(),

                RowBuilder.create(ROW_FLAG_D)
                        .edit()
                        .title(getString(R.string.show_new_note_types_title))
                        .subtitle(getString(R.string.show_new_note_types_subtitle))
                        .onClick(this::onFlagDRowClick)
                        .build(),

                RowBuilder.create(ROW_FLAG_A)
                        .edit()
                        .title(getString(R.string.settings_general_show_lines_title))
                        .subtitle(getString(R.string.settings_general_show_lines_subtitle))
                        .onClick(this::onFlagARowClick)
                        .build(),

                RowBuilder.create(ROW_FLAG_B)
                        .edit()
                        .title(getString(R.string.settings_general_show_trash_in_recent_notes_title))
                        .subtitle(getString(R.string.settings_general_show_trash_in_recent_notes_subtitle))
                        .onClick(this::onFlagBRowClick)
                        .build(),

                RowBuilder
                        .create(ROW_FLAG_C)
                        .edit()
                        .title(getString(R.string.settings_general_show_trash_in_search_title))
                        .subtitle(getString(R.string.settings_general_show_trash_in_search_subtitle))
                        .onClick(this::onFlagCRowClick)
                        .build()
        );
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
        switch (rowId) {
            case ROW_FLAG_A:
                addFlagARow(builder);
                break;
            case ROW_FLAG_B:
                addFlagBRow(builder);
                break;
            case ROW_FLAG_C:
                addFlagCRow(builder);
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
            case ROW_CHOICE:
                addChoiceRow(builder);
                break;
            case ROW_FLAG_D:
                addFlagDRow(builder);
                break;
        }
    }

    private void addCompressionRow(RowBuilder builder) {
        builder.edit()
                .subtitle(getString(R.string.settings_compression_subtitle, FileSizes.formatSize(CompressionSettings.COMPRESSION_THRESHOLD)))
                .setWidget(RowSubtitles.of(getString(getCompressionQuality().getLabelRes())));
    }

    private void addFlagARow(RowBuilder builder) {
        builder.edit()
                .setWidget(ToggleState.of(isFlagA()))
                .build();
    }

    private void addFlagBRow(RowBuilder builder) {
        builder.edit()
                .setWidget(ToggleState.of(isFlagB()))
                .build();
    }

    private void addFlagCRow(RowBuilder builder) {
        builder.edit()
                .setWidget(ToggleState.of(isFlagC()))
                .build();
    }

    private void addTitleStyleRow(RowBuilder builder) {
        builder.edit()
                .setWidget(RowSubtitles.of(getTitleStyleLabel()))
                .build();
    }

    private void addChoiceRow(RowBuilder builder) {
        boolean isEnabled = isChoiceEnabled();
        builder.edit()
                .setWidget(RowSubtitles.of(getString(isEnabled ? R.string.settings_general_choice_title_selected : R.string.settings_general_choice_ongoing)))
                .subtitle(getString(isEnabled ? R.string.settings_general_choice_selected_subtitle : R.string.settings_general_choice_other_subtitle))
                .build();
    }

    private void addIconRow(RowBuilder builder) {
        builder.edit()
                .setWidget(RowSubtitles.of(IconPicker.getIconLabel(getContext())))
                .build();
    }

    private void addFlagDRow(RowBuilder builder) {
        builder.edit()
                .setWidget(ToggleState.of(isFlagD()))
                .build();
    }

    private String getTitleStyleLabel() {
        return getString(NewNoteTitleCreator.getTitleStyle(getContext()).getLabelRes());
    }

    private ImageFileUtil.CompressionQuality getCompressionQuality() {
        return CompressionSettings.getSavedQuality(getContext());
    }

    private boolean isFlagA() {
        return PrefsStore.getBoolean(getContext(), PreferenceKeys.editorLinesEnabled);
    }

    private boolean isFlagB() {
        return PrefsStore.getBoolean(getContext(), PreferenceKeys.includeTrashInRecentNotes);
    }

    private boolean isFlagC() {
        return PrefsStore.getBoolean(getContext(), PreferenceKeys.includeTrashInSearch);
    }

    private boolean isChoiceEnabled() {
        return PrefsStore.getBoolean(getContext(), PreferenceKeys.pinAsOngoing);
    }

    private boolean isFlagD() {
        return PrefsStore.getBoolean(getContext(), PreferenceKeys.showNewNoteTypes);
    }

    private void onIconRowClick(View view) {
        showIconDialog();
    }

    private void onChoiceRowClick(View view) {
        showChoiceDialog();
    }

    private void onTitleStyleRowClick(View view) {
        showTitleStyleDialog();
    }

    private void onFlagDRowClick(View view) {
        toggleFlagD();
    }

    private void onFlagARowClick(View view) {
        toggleFlagA();
    }

    private void onFlagBRowClick(View view) {
        toggleFlagB();
    }

    private void onFlagCRowClick(View view) {
        toggleFlagC();
    }

    private void onCompressionRowClick(View view) {
        showCompressionDialog();
    }

    private void onIconDialogDismissed(DialogInterface dialog) {
        refresh();
    }

    private void onCompressionSelected(ImageFileUtil.CompressionQuality quality) {
        PrefsStore.edit(getContext()).putString(PreferenceKeys.defaultImageImportQuality, quality.name()).apply();
        refresh();
    }

    private void onTitleStyleSelected(OptionListPanel optionPanel, MessageDialog dialog) {
        if (optionPanel.getSelectedOption() != null) {
            NewNoteTitleCreator.TitleStyle titleStyle = (NewNoteTitleCreator.TitleStyle) optionPanel.getSelectedOption().getTag();
            PrefsStore.edit(getContext()).putString(PreferenceKeys.newNoteTitle, titleStyle.name()).apply();
            refresh();
        }
    }

    private void onChoiceSelected(OptionListPanel optionPanel, MessageDialog dialog) {
        if (optionPanel.getSelectedOption() != null) {
            boolean optionAsBoolean = false;
            if(optionPanel.getSelectedOption().getId() == CHOICE_ONGOING) {
                optionAsBoolean = true;
            }
            if(isChoiceEnabled() != optionAsBoolean) {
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
        NewNoteTitleCreator.TitleStyle currentTitleStyle = NewNoteTitleCreator.getTitleStyle(getContext());
        for (NewNoteTitleCreator.TitleStyle titleStyle : NewNoteTitleCreator.TitleStyle.values()) {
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
        dialog.setPositiveButton(R.string.action_confirm, (d) -> onTitleStyleSelected(optionPanel, d));
        dialog.show();
    }

    private void showChoiceDialog() {
        boolean isEnabled = isChoiceEnabled();

        ImmutableList.Builder<ListOption> builder = ImmutableList.builder();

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

        MessageDialog dialog = new MessageDialog(getContext());
        OptionListPanel optionPanel = OptionListPanel.create(builder.build());
        dialog.setTitle(R.string.settings_general_choice_title);
        dialog.addContent(optionPanel);
        dialog.setPositiveButton(R.string.action_confirm, (d) -> onChoiceSelected(optionPanel, d));
        dialog.show();
    }

    private void toggleFlagA() {
        PrefsStore.edit(getContext()).putBoolean(PreferenceKeys.editorLinesEnabled, !isFlagA()).apply();
        refresh();
    }

    private void toggleFlagB() {
        PrefsStore.edit(getContext()).putBoolean(PreferenceKeys.includeTrashInRecentNotes, !isFlagB()).apply();
        refresh();
    }

    private void toggleFlagC() {
        PrefsStore.edit(getContext()).putBoolean(PreferenceKeys.includeTrashInSearch, !isFlagC()).apply();
        refresh();
    }

    private void toggleFlagD() {
        PrefsStore.edit(getContext()).putBoolean(PreferenceKeys.showNewNoteTypes, !isFlagD()).apply();
        refresh();
    }

    private static final int ROW_FLAG_A = 5;
    private static final int ROW_FLAG_B = 6;
    private static final int ROW_FLAG_C = 7;
    private static final int ROW_COMPRESSION = 8;
    private static final int ROW_TITLE_STYLE = 3;
    private static final int ROW_ICON = 1;
    private static final int ROW_CHOICE = 2;
    private static final int ROW_FLAG_D = 4;

    private static final int CHOICE_ONGOING = 1;
    private static final int CHOICE_SILENT = 2;
}
