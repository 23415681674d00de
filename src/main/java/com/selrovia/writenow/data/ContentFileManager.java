/*
 * Reads and writes a Note's serialized text in the single file given by
 * BaseFileManager.getResourceFile(). Both calls do nothing unless the manager is initialized and loaded
 * and the note is non-null.
 */
package com.selrovia.writenow.data;

import app.content.Note;

import android.text.TextUtils;

import app.file.FileUtils;

import app.log.Logger;

public class ContentFileManager extends FileResourceManager {

    private static final String TAG = "ContentFileManager";

    public ContentFileManager() {
        super();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    private boolean canProcess(Note note) {
        if (!isInitialized())
            return false;
        if (!ensureResource())
            return false;

        if (note == null)
            return false;

        return true;
    }

    /**
     * Empty or null file text resets the note with initEmpty instead of parsing it.
     */
    public void readContent(Note note) {
        if (!canProcess(note))
            return;

        String content = FileUtils.readFile(getResourceFile());
        if (TextUtils.isEmpty(content)) {
            note.reset();
        } else {
            note.load(content);
        }
    }

    /**
     * A null serialization is logged, and the file keeps its previous contents.
     */
    public void writeContent(Note note) {
        if (!canProcess(note))
            return;

        String serialized = note.serialize();
        if (serialized != null) {
            FileUtils.writeText(getResourceFile(), serialized);
        } else {
            Logger.log(TAG, "Unable to serialize Note, cannot finish save");
        }
    }

}
