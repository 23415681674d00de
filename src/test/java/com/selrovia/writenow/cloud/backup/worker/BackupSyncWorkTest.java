/*
 * Cloud backup against the local Drive stand-in: with Plus paid (set here, among the tests), an
 * account linked and a backup folder chosen, a forced WorkManager run of BackupSyncWork snapshots
 * the notes and uploads the snapshot; the restore side lists it in the folder and downloads it
 * whole, and the settings screen left open shows the new backup's time. Without the entitlement
 * nothing is scheduled. WorkManager keeps one process-wide
 * instance bound to the first test application, so one test alone runs work through it.
 */
package com.selrovia.writenow.cloud.backup.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.auth.AccountManager;
import app.drive.DriveClient;
import app.drive.FileDownloader;
import app.manifest.ManifestDatabaseManager;
import app.model.Note;
import app.torvitor.PlusEntitlementManager;
import app.util.TimeUtils;

import backup.BackupHeader;
import backup.BackupQuota;

import com.selrovia.writenow.app.billing.BillingSkuState;
import com.selrovia.writenow.R;
import com.selrovia.writenow.cloud.backup.BackupManager;
import com.selrovia.writenow.settings.SettingsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localdrive.LocalDriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import preferences.PreferenceKeys;
import preferences.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class BackupSyncWorkTest {
    private LocalDriveServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = LocalDriveServer.start(1_000_000_000L);
        System.setProperty("writenow.drive.rootUrl", server.rootUrl());
        // What the setup wizard stores once the account is authorized.
        PrefsStore.edit(context)
                .putBoolean(PreferenceKeys.accountLinked, true)
                .putString(PreferenceKeys.accountLabel, "user@localhost")
                .commit();
        new ManifestDatabaseManager(context).getDirectoryTable()
                .upsertEntry(Note.newBuilder().setType(2).setParentId(0L).setLabel("Work").build());
    }

    @After
    public void tearDown() {
        // The entitlement lives in static state that outlasts the test application; back to a fresh start's UNKNOWN.
        PlusEntitlementManager.instance.onPurchaseUpdated(context, "writenow.plus.v1", BillingSkuState.UNOWNED, null);
        PlusEntitlementManager.instance.onPurchaseUpdated(context, "writenow.plus.v1", BillingSkuState.UNKNOWN, null);
        System.clearProperty("writenow.drive.rootUrl");
        server.stop();
    }

    /** Lets WorkManager's threads run and delivers what they post to the main thread. */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private BackupManager enrollFolder() {
        BackupManager manager = new BackupManager(DriveClient.create(context, AccountManager.getLinkedAccount(context)));
        BackupQuota folder = (BackupQuota) manager.createBackupFolder("Backups").getValue();
        manager.saveBackupFolder(folder);
        return manager;
    }

    /** The subtitles of the settings screen's rows, bound as its list binds them. */
    private static List<String> subtitles(SettingsActivity settings) {
        RecyclerView list = settings.findViewById(R.id.recycler_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> subtitles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView subtitle = holder.itemView.findViewById(R.id.s11_row_subtitle);
            subtitles.add(subtitle == null ? null : subtitle.getText().toString());
        }
        return subtitles;
    }

    @Test
    public void forcedRunUploadsASnapshotThatRestoreReadsBack() throws Exception {
        // The billing service answers unpaid here; only a test may report the purchase.
        PlusEntitlementManager.instance.onPurchaseUpdated(context, "writenow.plus.v1", BillingSkuState.ENTITLED, null);
        BackupManager manager = enrollFolder();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        BackupWorkScheduler.enqueueForcedRun(context);
        settle(() -> PrefsStore.getLong(context, PreferenceKeys.lastSync) != 0L);
        settle(() -> !PrefsStore.getBoolean(context, PreferenceKeys.workIsRunning));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(PrefsStore.getLong(context, PreferenceKeys.lastSync) != 0L);
        String folderId = PrefsStore.getString(context, PreferenceKeys.folderId);
        List<BackupHeader> backups = (List<BackupHeader>) manager.listBackups(folderId).getValue();
        assertEquals(1, backups.size());

        File restored = File.createTempFile("restore", ".wns");
        FileDownloader.download(manager.getDrive(), backups.get(0).getSource(), restored, (current, max) -> { });
        assertEquals(PrefsStore.getLong(context, PreferenceKeys.latestBackupSizeBytes), restored.length());
        String lastBackup = TimeUtils.formatTime(PrefsStore.getLong(context, PreferenceKeys.latestBackupTimestamp));
        assertTrue(subtitles(settings).contains(settings.getString(R.string.settings_cloud_backup_explore_backups_description, lastBackup)));
    }

    @Test
    public void schedulingWaitsForTheEntitlement() {
        // The settings toggle's path: without Plus the work is not scheduled.
        BackupManager.setBackupScheduled(context, true);

        assertFalse(PrefsStore.getBoolean(context, PreferenceKeys.automaticBackupsEnabled));
    }
}
