/*
 * Note encryption through the note store: a note saved with a password reopens locked, a
 * wrong password leaves it locked, and the right one opens its content.
 */
package com.selrovia.writenow.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.content.Note;
import app.content.NoteContent;
import app.content.TextContent;

import com.google.common.collect.ImmutableList;
import com.selrovia.writenow.data.encryption.UserKeyType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoteLockTest {

    @Test
    public void passwordLocksTheNoteUntilItIsGiven() {
        Context context = RuntimeEnvironment.getApplication();
        NoteDataManager store = new NoteDataManager(context);
        assertTrue(store.createNewNote());
        Note note = store.getNote();
        note.setTitle("Diary");
        note.setContents(ImmutableList.<NoteContent>of(TextContent.of("dear diary")));
        store.getEncryptionParams().setUserKey("secret1", UserKeyType.PASSWORD);
        assertTrue(store.save());
        String noteId = note.getNoteId();
        store.close();

        NoteDataManager reopened = new NoteDataManager(context);
        reopened.loadByName(noteId);
        assertEquals(NoteDataManager.ENCRYPTED, reopened.getState());
        assertFalse(reopened.unlock("wrong1"));
        assertEquals(NoteDataManager.ENCRYPTED, reopened.getState());
        assertTrue(reopened.unlock("secret1"));
        assertEquals(NoteDataManager.OK, reopened.decryptAndLoad());
        assertEquals(NoteDataManager.OPEN, reopened.getState());
        assertEquals("dear diary",
                reopened.getNote().getContents().get(0).getPreview(context.getResources()));
        reopened.close();
    }
}
