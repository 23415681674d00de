/*
 * Puts the extras a note screen reads into an Android Intent: one builder for a new note (parent
 * folder, class of starting content), one for editing an existing note (widget id, color, note id
 * or uri), and a helper that adds import extras. Each builder holds the caller's Intent and writes
 * into it directly, so getIntent returns that same object, along with any extras it already had.
 */
package app.composer;

import android.content.Intent;
import android.net.Uri;

public abstract class NoteIntents {
    public static NewNoteBuilder newNoteBuilder(Intent intent) {
        return new NewNoteBuilder(intent);
    }

    public static EditNoteBuilder editNoteBuilder(Intent intent) {
        return new EditNoteBuilder(intent);
    }

    /**
     * Utility builder to create a new note intent.
     */
    public static class NewNoteBuilder {
        private final Intent intent;

        /**
         * Sets the parent folder for the new Note.
         */
        public NewNoteBuilder setParentFolderId(long folderId) {
            intent.putExtra("parent_folder_id", folderId);
            return this;
        }

        /**
         * Sets the class of the content that the new Note starts with.
         */
        public NewNoteBuilder setPendingContentClass(Class clazz) {
            // Class implements Serializable, so the class is stored through the Serializable
            // overload of putExtra.
            intent.putExtra("new_note_pending_content", clazz);
            return this;
        }

        public Intent getIntent() {
            return intent;
        }

        private NewNoteBuilder(Intent intent) {
            this.intent = intent;
        }
    }

    public static Intent addImportExtras(Intent intent, Uri importAssetUri, long parentFolderId) {
        // Uses the same parent_folder_id key as NewNoteBuilder.setParentFolderId, so whichever
        // call runs last sets the value; the same Intent is returned for chaining.
        return intent.putExtra("import_asset_uri", importAssetUri)
                .putExtra("parent_folder_id", parentFolderId);
    }

    /**
     * Utility builder to set up an intent that edits an existing Note.
     */
    public static class EditNoteBuilder {
        private final Intent intent;
        private EditNoteBuilder(Intent intent) {
            this.intent = intent;
        }

        public EditNoteBuilder setWidgetId(int widgetId) {
            intent.putExtra("from_widget_id", widgetId);
            return this;
        }


        public EditNoteBuilder setNoteColor(String noteColor) {
            intent.putExtra("note_color", noteColor);
            return this;
        }

        public EditNoteBuilder setLoadNoteId(String loadNoteId) {
            intent.putExtra("load_note_id", loadNoteId);
            return this;
        }

        public EditNoteBuilder setLoadNoteUri(Uri loadNoteUri) {
            intent.putExtra("load_note_uri", loadNoteUri);
            return this;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
