/*
 * The Drive client against the local Drive stand-in: backup folders are created with their app
 * properties, found again by the query clauses the backup code builds, renamed, and deleted; a
 * backup file goes up by resumable upload, resumes after a stop, and comes back down whole.
 */
package app.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;

import com.google.api.services.drive.model.File;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import app.util.AppInitializer;

import localdrive.LocalDriveServer;

import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DriveFilesTest {
    private LocalDriveServer server;
    private DriveClient client;

    @Before
    public void setUp() throws Exception {
        // As MainApplication does at start; Crashlytics records the client's failed requests.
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

    @Test
    public void uploadResumesAfterAStopAndDownloadsWhole() throws Exception {
        File folder = DriveFiles.createFolder(client, "Backups", "backup", null, null);
        byte[] content = new byte[2_500_000];
        new Random(7).nextBytes(content);
        java.io.File local = java.io.File.createTempFile("snapshot", ".wns");
        Files.write(local.toPath(), content);
        File metadata = new File().setName("snapshot.wns").setParents(ImmutableList.of(folder.getId()))
                .setMimeType("application/vnd.selrovia-writenow.backup")
                .setAppProperties(ImmutableMap.of("backupTimestamp", "1000"));
        String token = client.getCredential().getToken();

        // Stops before the second chunk: the session is kept for a later resume.
        AtomicInteger polls = new AtomicInteger();
        GoogleDriveFileUploader.UploadResult first = GoogleDriveFileUploader.upload(
                token, null, metadata, local, () -> polls.incrementAndGet() > 2);
        assertFalse(first.isComplete());
        assertTrue(first.getSessionUri() != null);

        GoogleDriveFileUploader.UploadResult second = GoogleDriveFileUploader.upload(
                token, first.getSessionUri(), metadata, local, () -> false);
        assertTrue(second.isComplete());

        String query = DriveQuery.builder().whereParent(folder.getId())
                .whereMimeType("application/vnd.selrovia-writenow.backup").build();
        File uploaded = DriveQuery.listFiles(client, query, true).firstFile();
        assertEquals(Long.valueOf(content.length), uploaded.getSize());
        assertEquals("1000", uploaded.getAppProperties().get("backupTimestamp"));

        java.io.File downloaded = java.io.File.createTempFile("download", ".wns");
        FileDownloader.download(client, uploaded, downloaded, null);
        assertArrayEquals(content, Files.readAllBytes(downloaded.toPath()));
    }
}
