/*
 * Exporting a note as text: the note's blocks are written to a .txt file in the exports folder and
 * handed on as a share intent for that file; text over the share limit is refused. A note loaded
 * by id for the export menu is closed once its export is done.
 */
package com.selrovia.writenow.data.exports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import app.content.TextContent;
import app.dialog.DialogFactories;
import app.export.ExportController;

import com.selrovia.writenow.app.composer.ComposerActivityTest;

import com.selrovia.writenow.data.AppStoragePaths;
import com.selrovia.writenow.data.NoteDataManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tasks.DisposableBag;

@RunWith(RobolectricTestRunner.class)
public class ExporterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> shared = new ArrayList<>();
    private final List<Exporter.Result> results = new ArrayList<>();
    private final Exporter.ExportCallback callback = new Exporter.ExportCallback() {
        @Override
        public void onShare(Intent shareIntent) {
            shared.add(shareIntent);
        }

        @Override
        public void onResult(Exporter.Result result) {
            results.add(result);
        }
    };

    private void settle() throws InterruptedException {
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void noteTextIsWrittenToAFileAndShared() throws Exception {
        NoteDataManager store = new NoteDataManager(context);
        assertTrue(store.createNewNote());
        store.getNote().setTitle("Groceries");
        store.getNote().getContents().add(TextContent.of("milk"));
        store.getNote().getContents().add(TextContent.of("bread"));

        Exporter.exportNoteText(context, DialogFactories.create(context), store, new DisposableBag(), callback);
        settle();

        assertEquals(Exporter.Result.SUCCESS, results.get(0));
        File file = new File(AppStoragePaths.getExportsDir(context), "Groceries.txt");
        assertEquals("milk\n\nbread", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Intent send = shared.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send);
        assertEquals(AppStoragePaths.getShareUri(context, file), send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));
        store.close();
    }

    @Test
    public void textOverTheShareLimitIsRefused() {
        StringBuilder text = new StringBuilder();
        while (text.length() <= 400 * 1024) {
            text.append("0123456789");
        }
        assertEquals(Exporter.Result.SIZE_TOO_LARGE, ExportDispatcher.shareText(context, text.toString(), callback));
        assertTrue(shared.isEmpty());
    }

    @Test
    public void noteLoadedForTheExportMenuIsClosedAfterTheExport() throws Exception {
        NoteDataManager store = new NoteDataManager(context);
        assertTrue(store.createNewNote());
        store.getNote().setTitle("Groceries");
        store.getNote().getContents().add(TextContent.of("milk"));
        assertTrue(store.save());
        String noteId = store.getNote().getNoteId();
        store.close();
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();

        ExportController.create(context, shared::add).loadFileAsync(DialogFactories.create(context), noteId);
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ComposerActivityTest.find((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class)
                .performItemClick(null, 0, 0);
        boolean closed = false;
        for (int i = 0; i < 500 && !closed; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                closed |= "com.selrovia.writenow.data.ENTITY_NOTE_CLOSED".equals(sent.getAction());
            }
        }

        assertEquals(1, shared.size());
        assertTrue(closed);
    }
}
