/*
 * Builds the storage section of the settings list and runs its background work. loadRows fixes
 * which rows exist; the location and migrate rows are added only when FeatureFlags.isEnabled() is
 * true. bindRow then fills subtitles by id. Slow values, such as directory sizes and item counts,
 * are computed once on a tracked AsyncTask, cached in fields and pushed to the row with
 * notifyChanged, so later binds reuse the cache. Export runs through the same task mechanism, is
 * guarded by the busy flag, and clears the cached backup value so the next bind computes it again.
 */
package com.selrovia.writenow.settings.storage;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.file.FileSizes;
import app.file.FileUtils;

import com.selrovia.writenow.R;
import com.selrovia.writenow.data.AppStoragePaths;
import com.selrovia.writenow.p2p.migration.DeviceMigratorActivity;
import com.selrovia.writenow.ui.icon.Icon;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import app.config.FeatureFlags;

import rows.RowGroup;
import rows.SectionRow;
import rows.SettingsRow;

import rowbuilder.RowAction;
import rowbuilder.RowBuilder;
import rowbuilder.RowSubtitles;

import tasks.AsyncTask;

import app.camera.CameraSession;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Presents the storage UI.
 */

public class StorageSettingsGroup extends RowGroup {
    private static final int ROW_LOCATION = 1;
    private static final int ROW_STORAGE = 2;
    private static final int ROW_BACKUP = 3;
    private static final int ROW_MIGRATE = 4;

    /**
     * Cached subtitle values; null means not yet computed and makes the next bind start a task.
     */
    private String exportsSize;
    private String notesSize;
    private String summary;

    /**
     * True while the clearing task runs, so repeated clicks cannot start a second one.
     */
    private boolean busy;

    public StorageSettingsGroup(Context context, RowGroupArgs args) {
        super(context, args);
    }

    @Override
    public List<SettingsRow> loadRows() {
        ImmutableList.Builder<SettingsRow> rows = ImmutableList.builder();
        rows.add(SectionRow.of(getString(R.string.title_storage), Icon.listSection(Icon.STORAGE)));
        if (FeatureFlags.isEnabled()) {
            rows.add(RowBuilder.create(ROW_LOCATION).edit().title(getString(R.string.label_storage_location)).build());
        }
        // The order of the add calls sets the on-screen order: header, optional location, storage,
        // backup, optional migrate.
        rows.add(new SettingsRow[] {
                RowBuilder.create(ROW_STORAGE).edit()
                        .title(getString(R.string.label_storage_summary)).subtitle(getString(R.string.message_storage_summary))
                        .build(),
                RowBuilder.create(ROW_BACKUP).edit()
                        .title(getString(R.string.label_export)).subtitle(getString(R.string.message_export, 2L))
                        .onClick(this::onExportClicked).build() });
        if (FeatureFlags.isEnabled()) {
            rows.add(RowBuilder.create(ROW_MIGRATE).edit().title(getString(R.string.label_migrate_device)).subtitle(getString(R.string.description_migrate_device))
                    .setWidget(RowAction.create()).onClick(this::onMigrateClicked).build());
        }
        return rows.build();
    }

    @Override
    protected void bindRow(int id, RowBuilder row) {
        // ROW_MIGRATE and the header have no case; their content is complete after loadRows.
        switch (id) {
            case ROW_LOCATION:
                bindStorageLocation(row);
                break;
            case ROW_STORAGE:
                bindStorageRows(row);
                break;
            case ROW_BACKUP:
                bindBackupRow(row);
                break;
        }
    }

    private void bindStorageLocation(RowBuilder row) {
        row.edit().subtitle(AppStoragePaths.getNotesDir(getContext()).getAbsolutePath()).build();
    }

    private void bindStorageRows(RowBuilder row) {
        // The first bind starts the task and leaves the row as loadRows built it, and
        // applyNotesSize fills it when the result arrives. Later binds use the cache directly.
        if (notesSize == null) {
            track(AsyncTask.of(this::computeNotesSize)
                    .onResult(size -> applyNotesSize(row, size)));
        } else {
            row.edit().setWidget(RowSubtitles.of(notesSize)).build();
        }

        if (summary == null) {
            // The size and the counts are fetched by separate tasks, so either result may arrive
            // first.
            track(AsyncTask.of(this::computeItemCounts).onResult(counts -> bindItemCounts(row, counts)));
        } else {
            row.edit().subtitle(summary).build();
        }
    }

    private void bindBackupRow(RowBuilder row) {
        if (exportsSize == null) {
            track(AsyncTask.of(this::computeExportsSize)
                    .onResult(size -> applyExportsSize(row, size)));
        } else {
            row.edit().setWidget(RowSubtitles.of(exportsSize)).build();
        }
    }

    private void onExportClicked(View view) {
        clearExports();
    }

    private void onMigrateClicked(View view) {
        startActivity(new Intent(getContext(), DeviceMigratorActivity.class));
    }

    private String computeNotesSize() {
        return FileSizes.formatFileSize(AppStoragePaths.getNotesDir(getContext()));
    }

    private String computeExportsSize() {
        return FileSizes.formatSize(FileSizes.getFileSize(AppStoragePaths.getExportsDir(getContext())));
    }

    private int[] computeItemCounts() {
        // The order matters: bindItemCounts reads index 0 as notes, 1 as folders and 2 as trash.
        return new int[] { getManifestDatabase().getDirectoryTable().countNotes(), getManifestDatabase().getDirectoryTable().countFolders(), getManifestDatabase().getDirectoryTable().countTrashedNotes() };
    }

    private void bindItemCounts(RowBuilder row, int[] data) {
        int notes = data[0];
        int folders = data[1];
        int trash = data[2];

        // Each count selects its own plural form. For example, notes = 1 and folders = 3 are
        // passed both as the quantity and as the format argument, which gives the singular notes
        // string and the plural folders string.
        summary = getString(R.string.format_storage_counts,
                getContext().getResources().getQuantityString(R.plurals.notes, notes, notes),
                getContext().getResources().getQuantityString(R.plurals.folders, folders, folders),
                getContext().getResources().getQuantityString(R.plurals.types_in_trash, trash, trash));

        row.edit().subtitle(summary).build();
        // Needed because the row changed inside an async callback, after the list was already
        // bound.
        notifyChanged();
    }

    private void applyNotesSize(RowBuilder row, String size) {
        notesSize = size;
        row.edit().setWidget(RowSubtitles.of(notesSize)).build();
        notifyChanged();
    }

    private void applyExportsSize(RowBuilder row, String size) {
        exportsSize = size;
        row.edit().setWidget(RowSubtitles.of(exportsSize)).build();
        notifyChanged();
    }

    private void clearExports() {
        // Both guards return before busy is set, so a rejected click leaves no state behind.
        if (busy) {
            return;
        }
        if (CameraSession.isActive(getContext())) {
            Toast.makeText(getContext(), R.string.message_notes_export_camera, Toast.LENGTH_SHORT).show();
            return;
        }

        busy = true;
        track(AsyncTask.of(this::deleteExportsDir).onResult(this::onExportsCleared));
    }

    private Optional deleteExportsDir() throws IOException {
        File backupDir = AppStoragePaths.getExportsDir(getContext());
        // Deletes the directory from AppStoragePaths.getExportsDir recursively.
        FileUtils.deleteRecursively(backupDir);
        return Optional.absent();
    }

    private void onExportsCleared(Optional result) {
        // Clearing exportsSize makes the bind after refresh start computeExportsSize again, so the
        // subtitle reflects the directory as it is after the task.
        exportsSize = null;
        busy = false;
        refresh();
    }
}
