/*
 * The Drive client against the local Drive stand-in: backup folders are created with their app
 * properties, found again by the query clauses the backup code builds, renamed, and deleted.
 */
package app.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;

import com.google.api.services.drive.model.File;
import com.google.common.collect.ImmutableMap;

import localdrive.LocalDriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.AppInitializer;

@RunWith(RobolectricTestRunner.class)
public class DriveFilesTest {
    private LocalDriveServer server;
    private DriveClient client;

    @Before
    public void setUp() throws Exception {
        AppInitializer.initialize(RuntimeEnvironment.getApplication());
        server = LocalDriveServer.start(1_000_000_000L);
        System.setProperty("writenow.drive.rootUrl", server.rootUrl());
        client = DriveClient.create(RuntimeEnvironment.getApplication(),
                new Account("user@localhost", "com.google"));
    }

    @After
    public void tearDown() {
        System.clearProperty("writenow.drive.rootUrl");
        server.stop();
    }

    @Test
    public void backupFoldersAreFoundByTheirAppProperties() {
        File backups = DriveFiles.createFolder(client, "Backups", "backup", null, ImmutableMap.of("latestBackup", "0"));
        DriveFiles.createFolder(client, "Other", "other", null, null);

        String query = DriveQuery.builder().whereFolder().whereAppProperty("folderType", "backup").build();
        DriveQuery.QueryResult result = DriveQuery.listFiles(client, query, true);
        assertEquals(1, result.getFiles().size());
        assertEquals(backups.getId(), result.firstFile().getId());
        assertEquals("0", result.firstFile().getAppProperties().get("latestBackup"));

        assertEquals("Renamed", DriveFiles.renameFile(client, backups.getId(), "Renamed").getName());
        assertTrue(DriveFiles.deleteFile(client, backups.getId()));
        assertTrue(DriveQuery.getFile(client, backups.getId()).isFailed());
        assertNull(DriveQuery.listFiles(client, query, true).firstFile());
    }
}
