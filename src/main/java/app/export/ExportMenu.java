/*
 * Shows an export menu for a directory entry and carries out the chosen action: export from
 * DirectoryTable.rootFolder, export the given entry, or open backup settings. An export first
 * resolves the entries to export on a background task, then passes them as one immutable list to
 * Exporter.exportSnapshotArchive. A ContextExportCallback reports the result through the same
 * context. Every background task is bound to the caller's DisposableBag, so the task lives only as
 * long as that bag.
 */
package app.export;

import android.content.Context;
import android.content.Intent;

import tasks.AsyncTask;
import tasks.DisposableBag;

import com.selrovia.writenow.cloud.settings.CloudBackupSettingsGroup;
import com.selrovia.writenow.data.exports.Exporter;
import com.selrovia.writenow.settings.SettingsActivity;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListModalExtension;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import app.dialog.DialogFactories;
import app.dialog.MessageDialog;

import app.model.Note;

import app.config.FeatureFlags;

import java.util.List;

import labels.ExportLabels;

import app.manifest.DirectoryTable;
import app.manifest.ManifestDatabaseManager;

import app.torvitor.PlusEntitlementManager;
import app.upsell.CloudBackupUpsell;

public abstract class ExportMenu {

    /**
     * The return matters: when the cloud backup flag is on, only the settings screen for
     * CloudBackupSettingsGroup opens. When the flag is off, the cloud backup upsell is shown
     * instead.
     */
    private static void openBackupSettings(Context context) {
        if (FeatureFlags.isCloudBackupEntitled()) {
            Intent intent = SettingsActivity.createIntent(context, CloudBackupSettingsGroup.class);
            context.startActivity(intent);
            return;
        }
        CloudBackupUpsell.show(context, context::startActivity);
    }

    /**
     * An entry with id 0 stands for its children, which are read from the manifest database with
     * the arguments shown. Any other entry is exported alone as a one-item list. The database
     * lookup runs off the calling thread, and the export starts in the success handler.
     */
    private static void exportItems(Context context, DisposableBag executor, Note entry) {
        AsyncTask.create(()->{
            if (entry.getId() == 0L) {
                // id 0: export the entry's children rather than the entry itself
                ManifestDatabaseManager manifestManager = new ManifestDatabaseManager(context);
                List<Note> list;
                try {
                    list = manifestManager.getChildEntries(entry.getId(), 3, false, false);
                } finally {
                    // The manager is closed before returning so the database handle is not kept while
                    // the export runs.
                    manifestManager.close();
                }
                return Optional.fromNullable(list);
            }
            return Optional.<List<Note>>of(ImmutableList.of(entry));
        }).onSuccess(option->{
            // An absent result ends the flow with no export and no message.
            if (!option.isPresent()) {
                return;
            }
            List<Note> entries = option.get();
            // Copying through the builder gives the exporter an ImmutableList, whatever list type
            // the lookup returned.
            ImmutableList<Note> snapshots = ImmutableList.<Note>builder().addAll(entries).build();
            Exporter.exportSnapshotArchive(context, DialogFactories.create(context), snapshots, executor, new ContextExportCallback(context));
        }).bindTo(executor);
    }

    /**
     * Option ids 1 and 2 are always offered. Id 3 is added only under the condition below, so the
     * switch's case 3 can be reached only then.
     */
    public static void showExportOptions(Context context, DisposableBag executor, Note entry) {
        MessageDialog dialog = new MessageDialog(context);

        ImmutableList.Builder<ListOption> options = ImmutableList.builder();
        options.add(
                ListOption.builder()
                        .id(1)
                        .icon(Icon.menu(Icon.BRIEFCASE))
                        .title(context.getString(2131886151))
                        .subtitle(context.getString(2131886150))
                        .build(),
                ListOption.builder()
                        .id(2)
                        .icon(Icon.menu(Icon.BRIEFCASE))
                        .title(context.getString(2131886149))
                        .subtitle(context.getString(2131886148, ExportLabels.describeEntry(context, entry)))
                        .build()
        );
        // The cloud option is shown if either Plus is active or the cloud backup flag is on.
        if (PlusEntitlementManager.isPlusActive() || FeatureFlags.isCloudBackupEntitled()) {
            options.add(
                    ListOption.builder()
                            .id(3)
                            .icon(Icon.menu(Icon.CLOUD))
                            .title(context.getString(2131886147))
                            .subtitle(context.getString(2131886146))
                            .build()
            );
        }

        dialog.setTitle(2131886153);
        dialog.setMessageResId(2131886152);
        dialog.setPositiveButton(2131886161, null);
        // Id 1 always exports from DirectoryTable.rootFolder, whatever entry was passed in. Id 2
        // exports that entry.
        dialog.addContent(ListModalExtension.create(options.build(), (ListOption option, ListModalExtension controller) -> {
            switch (option.getId()) {
                case 1:
                    exportItems(context, executor, DirectoryTable.rootFolder);
                    break;
                case 2:
                    exportItems(context, executor, entry);
                    break;
                case 3:
                    openBackupSettings(context);
                    break;
                default:
                    break;
            }
            // The menu closes after any pick, including an id that no case handles.
            dialog.dismiss();
        }));
        dialog.show();
    }
}
