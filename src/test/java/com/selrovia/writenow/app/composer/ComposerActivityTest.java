/*
 * The composer as ComposerActivity hosts it: text typed into a new note is saved
 * when the activity pauses and is found again by a fresh NoteDataManager; an image handed over as a
 * content Uri (the import intent), taken into a new note from the import chooser, ends up as an
 * image block of that note, opens in the viewer and is exported from it without leaving the note;
 * a clip recorded from the audio tool is played back and saved in the note, and stays playable when
 * its erase is cancelled; a note file opened from
 * outside keeps its bytes; Delete in the composer menu, once confirmed, moves the note to the trash
 * and closes the composer; a new note opened over a saved one, and text typed after Export's "save
 * first", are saved on pause.
 */
package com.selrovia.writenow.app.composer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.FileProvider;

import app.composer.ComposerPresenter;
import app.content.AudioContent;
import app.content.ImageContent;
import app.content.NoteContent;
import app.content.TextContent;
import app.model.Note;
import app.notes.db.NotesDatabase;
import app.toolbar.ToolbarView;
import app.torvitor.PlusEntitlementManager;

import com.selrovia.writenow.R;
import com.selrovia.writenow.app.billing.BillingSkuState;
import com.selrovia.writenow.composer.core.ComposerView;
import com.selrovia.writenow.composer.model.Tool;
import com.selrovia.writenow.composer.toolbar.ComposerToolbar;
import com.selrovia.writenow.data.AppStoragePaths;
import com.selrovia.writenow.data.NoteDataManager;

import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ComposerActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<Note> savedNotes() {
        return new NotesDatabase(context).listAllNotes();
    }

    private List<NoteContent> contentsOf(Note entry) {
        NoteDataManager store = new NoteDataManager(context);
        store.loadByName(entry.getAttachment().getNoteId());
        List<NoteContent> contents = store.getNote().getContents();
        store.close();
        return contents;
    }

    /** Saves a new note with only a title, as the composer would, and returns its id. */
    private String saveNewNote(String title) {
        NoteDataManager store = new NoteDataManager(context);
        assertTrue(store.createNewNote());
        store.getNote().setTitle(title);
        assertTrue(store.save());
        String noteId = store.getNote().getNoteId();
        store.close();
        return noteId;
    }

    @Test
    public void typedTextIsSavedOnPauseAndFoundAgain() throws Exception {
        ActivityController<ComposerActivity> controller = Robolectric.buildActivity(ComposerActivity.class,
                ComposerActivity.newCreateBuilder(context).getIntent()).setup();
        ComposerView composer = controller.get().findViewById(R.id.composer_fragment_composer);
        ViewGroup elements = composer.getEditorView().getElementsContainer();
        settle(() -> elements.getChildCount() > 0);

        ((EditText) elements.getChildAt(0)).setText("buy milk");
        controller.pause();
        settle(() -> !savedNotes().isEmpty());

        List<Note> notes = savedNotes();
        assertEquals(1, notes.size());
        NoteContent first = contentsOf(notes.get(0)).get(0);
        assertEquals("buy milk", ((TextContent) first).getBody());
    }

    @Test
    public void emptyNewNoteIsNotWritten() throws Exception {
        ActivityController<ComposerActivity> controller = Robolectric.buildActivity(ComposerActivity.class,
                ComposerActivity.newCreateBuilder(context).getIntent()).setup();
        controller.pause().stop().destroy();
        settle(() -> false);

        assertTrue(savedNotes().isEmpty());
    }

    @Before
    @After
    public void resetProcessState() throws Exception {
        // The host runs every test in one process, where a device starts a fresh one: the entitlement
        // goes back to UNKNOWN, and FileProvider forgets the roots it read from an earlier test's folders.
        PlusEntitlementManager.instance.onPurchaseUpdated(context, "writenow.plus.v1", BillingSkuState.UNOWNED, null);
        PlusEntitlementManager.instance.onPurchaseUpdated(context, "writenow.plus.v1", BillingSkuState.UNKNOWN, null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void imageFromAContentUriBecomesAnImageBlock() throws Exception {
        // Image import is a Plus feature; the billing service answers unpaid here, only a test may report the purchase.
        PlusEntitlementManager.instance.onPurchaseUpdated(context, "writenow.plus.v1", BillingSkuState.ENTITLED, null);
        File picture = new File(context.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = AppStoragePaths.getShareUri(context, picture);
        // A device creates the manifest's providers at start; Robolectric only when one is resolved.
        Robolectric.setupContentProvider(PicassoProvider.class);

        ActivityController<ComposerActivity> controller = Robolectric.buildActivity(ComposerActivity.class,
                ComposerActivity.createImportIntent(context, uri, 0L)).setup();
        settle(() -> ShadowDialog.getLatestDialog() != null);
        // The chooser's first option takes the image into a new note.
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView options = find((ViewGroup) chooser.getWindow().getDecorView(), ListView.class);
        options.performItemClick(options.getChildAt(0), 0, 0L);
        settle(() -> false);
        // Tapping the image opens the viewer; exporting from its toolbar leaves the note its asset.
        find(((ComposerView) controller.get().findViewById(R.id.composer_fragment_composer)).getEditorView()
                .getElementsContainer(), AppCompatImageView.class).performClick();
        ComposerToolbar toolbar = find((ViewGroup) controller.get().getWindow().getDecorView(), ComposerToolbar.class);
        settle(() -> toolbar.getCurrentContent() instanceof ToolbarView
                && ((ToolbarView) toolbar.getCurrentContent()).findItemView("export") != null);
        ((ToolbarView) toolbar.getCurrentContent()).findItemView("export").performClick();
        File exports = AppStoragePaths.getExportsDir(context);
        settle(() -> exports.list() != null && exports.list().length > 0);
        controller.pause();
        settle(() -> !savedNotes().isEmpty());

        boolean hasImage = false;
        for (NoteContent content : contentsOf(savedNotes().get(0))) {
            hasImage |= content instanceof ImageContent && ((ImageContent) content).getAsset() != null;
        }
        assertTrue(hasImage);
    }

    @Test
    public void recordedClipIsSavedInTheNote() throws Exception {
        ActivityController<ComposerActivity> controller = Robolectric.buildActivity(ComposerActivity.class,
                ComposerActivity.newCreateBuilder(context).getIntent()).setup();
        recordClip(controller);
        SeekBar seekBar = elementsOf(controller).findViewById(R.id.element_audio_player_seek_bar);

        assertEquals(1000, seekBar.getMax());
        controller.pause();
        settle(() -> !savedNotes().isEmpty());

        boolean hasClip = false;
        for (NoteContent content : contentsOf(savedNotes().get(0))) {
            hasClip |= content instanceof AudioContent;
        }
        assertTrue(hasClip);
    }

    @Test
    public void clipStaysPlayableWhenEraseIsCancelled() throws Exception {
        ActivityController<ComposerActivity> controller = Robolectric.buildActivity(ComposerActivity.class,
                ComposerActivity.newCreateBuilder(context).getIntent()).setup();
        View clip = recordClip(controller);

        clip.performLongClick();
        // The clip's menu lists erase first; its confirmation is then cancelled.
        find((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ui_dialog_button_negative).performClick();
        clip.performClick();

        assertNotNull(shadowOf(context.getSystemService(AudioManager.class)).getLastAudioFocusRequest());
    }

    @Test
    public void noteFileOpenedFromOutsideKeepsItsContent() throws Exception {
        saveNewNote("Shared list");
        File shared = new File(context.getCacheDir(), "shared.wnx");
        Files.copy(new File(AppStoragePaths.getNotesDir(context), savedNotes().get(0).getAttachment().getFileName()).toPath(),
                shared.toPath());
        long length = shared.length();

        // As a VIEW intent or an import hands it over: a content Uri that the composer opens in place.
        Robolectric.buildActivity(ComposerActivity.class, ComposerActivity.newLoadBuilder(context)
                .setLoadNoteUri(AppStoragePaths.getShareUri(context, shared)).getIntent()).setup();
        settle(() -> false);

        assertTrue(length > 0);
        assertEquals(length, shared.length());
    }

    @Test
    public void deleteFromTheMenuMovesTheNoteToTheTrash() throws Exception {
        String noteId = saveNewNote("Old list");
        ActivityController<ComposerActivity> controller = openSavedNote(noteId);

        pickFromMenu(controller, R.string.menu_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.ui_dialog_button_positive).performClick();
        settle(() -> controller.get().isFinishing());

        assertTrue(controller.get().isFinishing());
        assertTrue(new NotesDatabase(context).directoryTable().findNote(noteId).isTrashed());
    }

    @Test
    public void newNoteAfterAnOpenNoteIsSavedOnPause() throws Exception {
        String noteId = saveNewNote("Old list");
        ActivityController<ComposerActivity> controller = openSavedNote(noteId);
        ViewGroup elements = elementsOf(controller);
        View old = elements.getChildAt(0);

        // What "New note" in the composer menu calls (the item is offered in the NowPad panel).
        Field client = ComposerActivity.class.getDeclaredField("client");
        client.setAccessible(true);
        ((ComposerPresenter) client.get(controller.get())).createNewNote();
        settle(() -> elements.getChildAt(0) instanceof EditText && elements.getChildAt(0) != old);
        View typed = elements.getChildAt(0);
        assertTrue(typed instanceof EditText && typed != old);
        ((EditText) typed).setText("buy milk");
        controller.pause();
        settle(() -> savedNotes().size() > 1);

        assertEquals(2, savedNotes().size());
    }

    @Test
    public void textTypedAfterSaveThenExportIsSavedOnPause() throws Exception {
        ActivityController<ComposerActivity> controller = Robolectric.buildActivity(ComposerActivity.class,
                ComposerActivity.newCreateBuilder(context).getIntent()).setup();
        ViewGroup elements = ((ComposerView) controller.get().findViewById(R.id.composer_fragment_composer))
                .getEditorView().getElementsContainer();
        settle(() -> elements.getChildCount() > 0);
        ((EditText) elements.getChildAt(0)).setText("buy milk");

        // Export with unsaved edits asks first; its Save saves the note and stays in the composer.
        pickFromMenu(controller, R.string.menu_export);
        Dialog warning = ShadowDialog.getLatestDialog();
        warning.findViewById(R.id.ui_dialog_button_positive).performClick();
        settle(() -> ShadowDialog.getLatestDialog() != warning);
        ((EditText) elements.getChildAt(0)).setText("buy bread");
        controller.pause();
        settle(() -> !savedNotes().isEmpty()
                && "buy bread".equals(((TextContent) contentsOf(savedNotes().get(0)).get(0)).getBody()));

        assertEquals("buy bread", ((TextContent) contentsOf(savedNotes().get(0)).get(0)).getBody());
    }

    /** Records a clip from the audio tool of a new note and waits until it can be played; returns the clip. */
    private View recordClip(ActivityController<ComposerActivity> controller) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The host's MediaRecorder writes no sound and its MediaPlayer knows no media: the clip plays as 1 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ViewGroup elements = elementsOf(controller);
        settle(() -> elements.getChildCount() > 0);

        find((ViewGroup) controller.get().getWindow().getDecorView(), ToolbarView.class)
                .findItemView(Tool.AUDIO.name()).performClick();
        settle(() -> elements.findViewById(R.id.element_audio_content_container) != null);
        View clip = elements.findViewById(R.id.element_audio_content_container);
        TextView info = elements.findViewById(R.id.element_audio_recorder_info);
        SeekBar seekBar = elements.findViewById(R.id.element_audio_player_seek_bar);
        clip.performClick();
        settle(() -> context.getString(R.string.element_audio_recorder_recording).equals(info.getText().toString()));
        clip.performClick();
        settle(seekBar::isEnabled);
        return clip;
    }

    /** Opens a saved note in the composer and waits until its blocks are shown. */
    private ActivityController<ComposerActivity> openSavedNote(String noteId) throws InterruptedException {
        ActivityController<ComposerActivity> controller = Robolectric.buildActivity(ComposerActivity.class,
                ComposerActivity.newLoadBuilder(context).setLoadNoteId(noteId).getIntent()).setup();
        settle(() -> elementsOf(controller).getChildCount() > 0);
        return controller;
    }

    private static ViewGroup elementsOf(ActivityController<ComposerActivity> controller) {
        return ((ComposerView) controller.get().findViewById(R.id.composer_fragment_composer))
                .getEditorView().getElementsContainer();
    }

    /** Opens the composer's title-bar menu and taps the row with this label. */
    private void pickFromMenu(ActivityController<ComposerActivity> controller, int label) {
        controller.get().findViewById(R.id.titlebar_menu_button).performClick();
        ListView menu = find((ViewGroup) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < menu.getCount(); i++) {
            TextView row = (TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.drop_down_menu_row_label);
            if (context.getString(label).equals(row.getText().toString())) {
                menu.performItemClick(null, i, i);
            }
        }
    }

    public static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            } else if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
