/*
 * Reads and writes a NoteEditor's serialized text in the single file given by
 * BaseFileManager.getFile(). Both calls do nothing unless the manager is initialized and loaded
 * and the note is non-null.
 */
package com.selrovia.writenow.data;

import editor.NoteEditor;

import android.text.TextUtils;

import app.file.FileUtils;

import app.log.Logger;

public class ContentFileManager extends BaseFileManager {

    private static final String TAG = "ContentFileManager";

    public ContentFileManager() {
        super();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    private boolean canProcess(NoteEditor note) {
        if (!isInitialized())
            return false;
        if (!isLoaded())
            return false;

        if (note == null)
            return false;

        return true;
    }

    /**
     * Empty or null file text resets the note with initEmpty instead of parsing it.
     */
    public void readContent(NoteEditor note) {
        if (!canProcess(note))
            return;

        String content = FileUtils.readFile(getFile());
        if (TextUtils.isEmpty(content)) {
            note.initEmpty();
        } else {
            note.load(content);
        }
    }

    /**
     * A null serialization is logged, and the file keeps its previous contents.
     */
    public void writeContent(NoteEditor note) {
        if (!canProcess(note))
            return;

        String serialized = note.serialize();
        if (serialized != null) {
            FileUtils.writeText(getFile(), serialized);
        } else {
            Logger.log(TAG, "Unable to serialize Note, cannot finish save");
        }
    }

}
