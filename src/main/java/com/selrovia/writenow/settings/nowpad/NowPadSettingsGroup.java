/*
 * Builds the NowPad section of the settings list and keeps its rows in step with the service and
 * PrefsStore. loadRows creates the rows by id, adding one row only in debug builds and two behind
 * FeatureFlags, and bindRow later fills in state for ids 1, 2, 3, 5 and 6. Turning the hotspot on
 * goes through OverlayPermissionUtil. If a permission screen must open, its result comes back as
 * request 200 and the phase switches to PHASE_REQUEST. 1.5 seconds later requestPermission checks
 * again and, when allowed, opens HotspotSetupActivity through HotspotLaunchCallback. Toggle rows
 * flip booleans in PrefsStore and refresh.
 */
package com.selrovia.writenow.settings.nowpad;

import app.util.AppVersion;
import app.util.TimeUtils;

import app.overlay2.OverlayPermissionUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Toast;

import app.applock.AppLockHelper;
import app.settings.RootNameHelper;
import app.dialog.DialogHelper;
import app.dialog.ItemPreviewDialog;
import app.dialog.MessageDialog;
import app.ui.dialog.CheckBoxItem;

import preferences.PrefsStore;

import com.selrovia.writenow.ui.icon.Icon;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import rows.RowGroup;
import rows.SectionRow;
import rows.SettingsRow;

import rowbuilder.RowAction;
import rowbuilder.RowBuilder;
import rowbuilder.RowSubtitles;
import rowbuilder.ToggleState;

import preferences.PreferenceKeys;

import notifications.NotificationSettings;

import java.util.List;

import tasks.AsyncTask;
import app.manifest.DirectoryTable;
import app.config.FeatureFlags;
import app.model.Note;

public class NowPadSettingsGroup extends RowGroup {
    /**
     * Drives the first row's subtitle and checked mark; it holds PHASE_REQUEST only between the
     * permission result and requestPermission, which sets it back.
     */
    private int phase = PHASE_PRIVACY;

    public NowPadSettingsGroup(Context context, RowGroup.RowGroupArgs args) {
        super(context, args);
    }

    @Override
    protected void bindRow(int rowId, RowBuilder builder) {
        // Rows 4 and 7 show fixed text only, so they have no case here.
        switch (rowId) {
            case ID_TOGGLE_HOTSPOT:
                bindPhaseRow(builder);
                break;
            case ID_START_HOTSPOT:
                bindStateRow(builder);
                break;
            case ID_LAST_NOTE:
                bindOpenLastNoteRow(builder);
                break;
            case ID_DEFAULT_FOLDER:
                bindDefaultFolderRow(builder);
                break;
            case ID_CHOOSE_AUTO_START:
                bindAutoStartRow(builder);
                break;
        }
    }

    private void bindAutoStartRow(RowBuilder builder) {
        builder.edit().setWidget(ToggleState.of(isAutoStartEnabled())).build();
    }

    private void bindDefaultFolderRow(RowBuilder builder) {
        // The folder lookup runs as a submitted task, and applyDefaultFolder fills in the subtitle when
        // its result arrives.
        final AsyncTask task = AsyncTask.of(() -> findDefaultFolder());
        track(task.then(value -> {
            applyDefaultFolder(builder, (Optional) value);
        }));
    }

    private void bindPhaseRow(RowBuilder builder) {
        // In PHASE_PRIVACY the row is checked and uses one subtitle; in PHASE_REQUEST it is
        // unchecked and uses the other, while the toggle follows whether the service runs.
        builder.edit().subtitle(phase == PHASE_PRIVACY ? getString(2131887299) : getString(2131887301)).setWidget(ToggleState.of(isHotspotEnabled())).checked(phase == PHASE_PRIVACY).build();
    }

    private void bindOpenLastNoteRow(RowBuilder builder) {
        builder.edit().setWidget(ToggleState.of(isOpenLastNoteEnabled())).build();
    }

    private void bindStateRow(RowBuilder builder) {
        boolean active = isHotspotEnabled();
        // Subtitle and checked mark both follow whether the service is running.
        builder.edit().subtitle(active ? getString(2131887309) : getString(2131887308)).checked(isHotspotEnabled()).build();
    }

    private long getDefaultFolderId() {
        // Returns the folder id stored under defaultFolder, used by findDefaultFolder and as the
        // picker's starting entry.
        return PrefsStore.getLong(getContext(), PreferenceKeys.defaultFolder);
    }

    private void showInfoDialog() {
        // When the flag is true the explanation dialog comes first; otherwise the notification
        // settings open directly.
        if (PrefsStore.getBoolean(getContext(), PreferenceKeys.hideNotifShowHint)) {
            CheckBoxItem toggle = CheckBoxItem.create(getString(2131886470));
            MessageDialog dialog = new MessageDialog(getContext());
            dialog.setTitle(2131887307);
            dialog.setMessage(Html.fromHtml(getString(2131887304)));
            dialog.setPositiveButton(2131886172, d -> this.toggleInfoDismissed(toggle, d));
            dialog.addContent(toggle);
            dialog.show();
        } else {
            NotificationSettings.openChannelSettings(getContext());
        }
    }

    @Override
    public List<SettingsRow> loadRows() {
        ImmutableList.Builder<SettingsRow> values = ImmutableList.builder();
        // Rows are listed in display order; each click lambda forwards to a handler, and bindRow
        // fills in the state-dependent parts later.
        values.add(new SettingsRow[]{SectionRow.of(
                this.getString(2131887355),
                Icon.listSection(Icon.PENCIL))
                , RowBuilder.create(ID_TOGGLE_HOTSPOT).edit().title(this.getString(2131887300)).onClick(view -> {
                    onToggleClick(view);
                }).build()
                , RowBuilder.create(ID_START_HOTSPOT).edit().title(this.getString(2131887310)).setWidget(RowAction.create()).onClick(view -> {
                    onStartClick(view);
                }).build()
                , RowBuilder.create(ID_LAST_NOTE).edit().title(this.getString(2131887328)).subtitle(this.getString(2131887327)).onClick(view -> {
                    onOpenLastNoteClick(view);
                }).build()});
        // The notification options row exists only in debug builds.
        if (AppVersion.isDebugBuild()) {
            values.add(RowBuilder.create(ID_NOTIF_OPTIONS).edit().title(this.getString(2131887307)).subtitle(this.getString(2131887306)).onClick(view -> {
                onInfoClick(view);
            }).build());
        }
        values.add(RowBuilder.create(ID_DEFAULT_FOLDER).edit().title(this.getString(2131887289)).subtitle(this.getString(2131887288)).onClick(view -> {
            onDefaultFolderClick(view);
        }).build());
        // The auto-start and service details rows appear only when FeatureFlags reports enabled.
        if (FeatureFlags.isEnabled()) {
            values.add(new SettingsRow[]{RowBuilder.create(ID_CHOOSE_AUTO_START).edit().title(this.getString(2131887324)).subtitle(this.getString(2131887323)).onClick(view -> {
                onAutoStartClick(view);
            }).build()
                    , RowBuilder.create(ID_SERVICE_DETAILS).edit().title(this.getString(2131887326)).setWidget(RowAction.create()).onClick(view -> {
                        onDetailsClick(view);
                    }).build()});
        }
        return values.build();
    }

    private void toggleInfoDismissed(CheckBoxItem checkBoxItem, MessageDialog dialog) {
        // Ticking the box stores false, so later clicks skip the dialog and go straight to the
        // notification settings; either way the settings open now.
        PrefsStore.edit(getContext()).putBoolean(PreferenceKeys.hideNotifShowHint, !checkBoxItem.isChecked()).apply();

        NotificationSettings.openChannelSettings(getContext());
    }

    /**
     * Used when the toggle row starts the service: a needed permission screen is launched for
     * result with request 200, otherwise the rows refresh and the lock dialog may follow.
     */
    private final OverlayPermissionUtil.OverlayCallback permissionListener = new OverlayPermissionUtil.OverlayCallback() {
        @Override
        public void onStartIntent(Intent intent) {
            NowPadSettingsGroup.this.startActivityForResult(intent, REQ_ALERT_WINDOW);
        }

        @Override
        public void onComplete() {
            refresh();
            NowPadSettingsGroup.this.showAppLockNotice();
        }
    };

    private void onToggleClick(View view) {
        // The row works as an on/off switch based on whether the service runs, not on a stored
        // preference.
        if (isHotspotEnabled()) {
            OverlayPermissionUtil.stopNowPadService(getContext());
            refresh();
        } else {
            OverlayPermissionUtil.startIfPermitted(getContext(), this.permissionListener);
        }
    }

    private void onStartClick(View view) {
        // The setup screen needs the running service for its live preview, so without it only a
        // toast is shown.
        if (isHotspotEnabled()) {
            openHotspotSettings();
        } else {
            Toast.makeText(getContext(), 2131887308, Toast.LENGTH_LONG).show();
        }
    }

    private void onOpenLastNoteClick(View view) {
        toggleOpenLastNote();
    }

    private void onInfoClick(View view) {
        showInfoDialog();
    }

    private void onDefaultFolderClick(View view) {
        showDefaultFolderPicker();
    }

    private void onAutoStartClick(View view) {
        toggleAutoStart();
    }

    private void onDetailsClick(View view) {
        showDetailsDialog();
    }

    @Override
    public void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);

        if (request == REQ_ALERT_WINDOW) {
            // PHASE_REQUEST changes the first row's look while the delayed check is pending.
            this.phase = PHASE_REQUEST;
            this.refresh();
            // requestPermission runs 1500 ms later on this thread's looper, after the rows have
            // been redrawn in PHASE_REQUEST.
            new Handler().postDelayed(() -> this.requestPermission(), 1500);
        }
    }

    private void requestPermission() {
        if (OverlayPermissionUtil.canDrawOverlays(getContext())) {
            // On success this callback opens HotspotSetupActivity instead of refreshing the rows.
            OverlayPermissionUtil.startIfPermitted(getContext(), new HotspotLaunchCallback(this));
        } else {
            Toast.makeText(getContext(), 2131887296, Toast.LENGTH_LONG).show();
        }
        // The phase returns to PHASE_PRIVACY whether or not permission was granted.
        phase = PHASE_PRIVACY;
        refresh();
    }

    private Optional findDefaultFolder() {
        Note folder = getManifestDatabase().getDirectoryTable().getFolderById(getDefaultFolderId());
        // A missing folder and an invalid one both give an absent Optional.
        return Optional.fromNullable(DirectoryTable.isValidFolder(folder) ? folder : null);
    }

    private void applyDefaultFolder(RowBuilder builder, Optional optional) {
        String folderTitle;

        if (optional.isPresent()) {
            folderTitle = RootNameHelper.getRootName(getContext(), (Note) optional.get());
        } else {
            // A stored id that no longer resolves is reset to 0, and the root folder's label is
            // shown instead.
            PrefsStore.edit(getContext()).putLong(PreferenceKeys.defaultFolder, 0L).apply();
            folderTitle = RootNameHelper.getRootName(getContext(), DirectoryTable.rootFolder);
        }

        builder.edit().setWidget(RowSubtitles.of(folderTitle)).build();
        notifyChanged();
    }

    private void saveDefaultFolder(Note folder) {
        // Stores the chosen folder's id and refreshes, which reruns the folder lookup for the
        // subtitle.
        PrefsStore.edit(getContext()).putLong(PreferenceKeys.defaultFolder, folder.getId()).apply();
        refresh();
    }

    private boolean isAutoStartEnabled() {
        // Auto-start state is kept under the debugHighlight key; toggleAutoStart flips the same
        // key.
        return PrefsStore.getBoolean(getContext(), PreferenceKeys.debugHighlight);
    }

    private boolean isOpenLastNoteEnabled() {
        return PrefsStore.getBoolean(getContext(), PreferenceKeys.lastNote);
    }

    private void showAppLockNotice() {
        // Shown only while app lock is on, and passed no callback for its button.
        if (AppLockHelper.isLockEnabled(getContext())) {
            DialogHelper.showDialogWithCallback(getContext(), 2131887295, 2131887294, 2131886172, null);
        }
    }

    private void showDefaultFolderPicker() {
        // The picker starts at the stored folder id and hands the chosen entry to saveDefaultFolder.
        MessageDialog dialog = ItemPreviewDialog.configure(new MessageDialog(getContext()), getAsyncTasks(), getDefaultFolderId(), entry -> NowPadSettingsGroup.this.saveDefaultFolder(entry));
        dialog.setTitle(2131887289);
        dialog.show();
    }

    private void showDetailsDialog() {
        MessageDialog dialog = new MessageDialog(getContext());
        dialog.setTitle(2131887199);
        dialog.setMessage(Html.fromHtml(
                getContext().getString(2131887325, TimeUtils.formatDateTime(PrefsStore.getLong(getContext(), PreferenceKeys.debugLastEnabled)), TimeUtils.formatDateTime(PrefsStore.getLong(getContext(), PreferenceKeys.debugLastDisabled)))));
        dialog.setPositiveButton(2131886170, null);
        dialog.show();
    }

    private void openHotspotSettings() {
        Intent intent = new Intent(getContext(), HotspotSetupActivity.class);
        startActivity(intent);
    }

    // Lets HotspotLaunchCallback open the hotspot setup screen.
    static void runOpenHotspot(NowPadSettingsGroup group) {
        group.openHotspotSettings();
    }

    private void toggleAutoStart() {
        PrefsStore.edit(getContext()).putBoolean(PreferenceKeys.debugHighlight, !isAutoStartEnabled()).apply();
        refresh();
    }

    private void toggleOpenLastNote() {
        PrefsStore.edit(getContext()).putBoolean(PreferenceKeys.lastNote, !isOpenLastNoteEnabled()).apply();
        refresh();
    }

    private boolean isHotspotEnabled() {
        // Read fresh on every call rather than cached, so each bind reflects the current service
        // state.
        return OverlayPermissionUtil.isServiceRunning(getContext());
    }

    /**
     * Row ids match the order rows are listed in loadRows, and bindRow switches on them.
     */
    private static final int ID_TOGGLE_HOTSPOT = 1;

    private static final int ID_LAST_NOTE = 3;

    private static final int ID_START_HOTSPOT = 2;

    private static final int ID_CHOOSE_AUTO_START = 6;

    private static final int ID_NOTIF_OPTIONS = 4;

    private static final int ID_DEFAULT_FOLDER = 5;

    private static final int ID_SERVICE_DETAILS = 7;

    private static final int PHASE_PRIVACY = 1;

    private static final int PHASE_REQUEST = 2;

    /**
     * Request code that onActivityResult matches to the overlay permission screen.
     */
    private static final int REQ_ALERT_WINDOW = 200;

}
