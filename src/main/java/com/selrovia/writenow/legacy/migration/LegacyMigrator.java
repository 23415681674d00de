package com.selrovia.writenow.legacy.migration;

import android.content.Context;
import android.database.SQLException;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.selrovia.writenow.R;
import com.selrovia.writenow.data.NoteDataManager;
import com.selrovia.writenow.data.encryption.CipherFactory;
import com.selrovia.writenow.data.encryption.UserKeyType;
import com.selrovia.writenow.data.notification.PinnedNoteNotifications;
import com.selrovia.writenow.datamanagement.Key;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.content.LegacyEncryptedContent;
import app.content.Note;
import app.content.NoteContent;

import app.notes.db.DirectoryTable;
import app.notes.db.NotesDatabase;

import app.model.Attachment;

import app.legacy.LegacyCrypto;
import app.legacy.LegacyDatabase;
import app.legacy.LegacyPrefs;

import preferences.PreferenceKeys;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Stack;

import model.ContentItem;
import model.LogEntry;

import app.overlay2.OverlayPermissionUtil;

import preferences.PrefsStore;

public class LegacyMigrator {

    public interface ProgressListener {
        void onProgress(int cur, int max);
    }

    private final Context context;
    private final LegacyDatabase legacyData;
    private NotesDatabase notesDatabase;

    private ContentItem notesTree;
    private int totalNodes;
    private List encryptedNotes;
    private List failedNotes;

    // Map legacy folder ids to newly created folder ids
    private final SparseArray folderIds = new SparseArray();
    // Map legacy note ids to newly created note ids
    private final SparseArray noteIds = new SparseArray();

    private LegacyMigrator(Context c) {
        context = c;
        legacyData = new LegacyDatabase(c);
    }

    private File file;

    /**
     * The new id is recorded in noteIds only after a successful save.
     */
    private void migrateNote(int legacyId, LogEntry note, ContentItem containingFolder) throws Exception {
        NoteDataManager manager = new NoteDataManager(context);
        try {
        manager.createNewNote();
        Note dbNote = manager.getNote();

        if (dbNote != null) {
            dbNote.setTitle(note.getTitle());
            dbNote.setCreated(note.getCreatedTime());
            dbNote.setLastModified(note.getLastModified());
            // Keep the timestamps once they're assigned...
            dbNote.freezeTimestamps();

            NoteContent noteContent = null;

            if (note.isEncrypted()) {
                // The note is encrypted
                String key = note.getPassword();
                if (TextUtils.isEmpty(key)) {
                    // The key is unknown, keep the content in its legacy encrypted form
                    noteContent = LegacyEncryptedContent.of(note.getType(), note.getContent(), note.getPasswordHash());
                    dbNote.setContents(ImmutableList.of(noteContent));
                } else {
                    // Decrypt the content with the given key and protect the new note with that
                    // key as password.
                    // Note: If the string is null then the content could not be decrypted...
                    String oldChecksumOrDecryptedContent = LegacyCrypto.decrypt(note.getContent(), key);
                    // When decryption returns null, the content is kept in its legacy encrypted
                    // form.
                    if (oldChecksumOrDecryptedContent != null) {
                        note.setContent(oldChecksumOrDecryptedContent);
                        manager.getEncryptionParams().setTitle(dbNote.getTitle());
                        manager.getEncryptionParams().skipKeyLengthCheck();
                        manager.getEncryptionParams().setUserKey(key, UserKeyType.PASSWORD);
                    } else {
                        noteContent = LegacyEncryptedContent.of(note.getType(), note.getContent(), note.getPasswordHash());
                    }
                }
            }

            if (noteContent == null) {
                noteContent = createNoteContent(manager, note.getType(), note.getContent());
            }

            dbNote.setContents(noteContent == null ? ImmutableList.of() : ImmutableList.of(noteContent));

            // setParentId receives the folder id, and this may create the folder tree.
            manager.setParentId(folderIdFor(containingFolder));
            boolean saved = manager.save();

            if (!saved) {
                throw new Exception("Unable to commit note data manager for legacy note");
            }
            noteIds.put(legacyId, dbNote.getNoteId());
        } else {
            throw new IllegalStateException("Failed to migrate note ("+legacyId+") because it could not be loaded");
        }
        } finally {
            manager.close();
        }
    }

    /**
     * Must be called after the notes were migrated, since it relies on the migrated note ids.
     */
    private void restorePinnedNotification(LegacyPrefs prefs) {
        String pinnedNotes = prefs.getString(Key.PINNED_NOTES, "");
        // An empty preference gives one empty entry, which fails to parse and is skipped.
        String[] notes = pinnedNotes.split("`");
        for (String note : notes) {
            try {
                int notificationId = Integer.parseInt(note.split(",")[0]);
                // Notification ids are legacy note ids offset by 600, so 612 maps to note 12.
                int migratedNoteId = notificationId - 600;
                String migratedNoteDatabaseId = (String) noteIds.get(migratedNoteId, null);
                if (migratedNoteDatabaseId != null) {
                    Attachment migratedNote = notesDatabase.noteTable().getNote(migratedNoteDatabaseId);
                    if (migratedNote != null) {
                        PinnedNoteNotifications.showNote(context, migratedNote);
                    }
                }
            } catch (Exception e) {
                // Ignore and continue with the next stored note
            }
        }
    }

    /**
     * The stack is processed in last-in, first-out order, so the children are visited in reverse.
     */
    private static void pushChildren(Stack stack, List children, ContentItem parent) {
        if (children == null) {
            return;
        }
        for (ContentItem child : (List<ContentItem>) children) {
            if (parent != null) {
                // A null parent leaves the children's parents untouched
                child.setParent(parent);
            }
            stack.push(child);
        }
    }

    public static NoteContent createNoteContent(NoteDataManager manager, int noteType, String content) throws IOException {
        switch (noteType) {
            case 1: {
                return LegacyAssetMigrator.createTextContent(content);
            }
            case 2: {
                return LegacyAssetMigrator.createChecklist(content);
            }
            case 3: {
                return LegacyAssetMigrator.createAudioAsset(manager, content);
            }
        }
        return null;
    }

    /**
     * Must be called after the notes were migrated, since it relies on the migrated note ids.
     */
    private void restoreRecentNotes(LegacyPrefs prefs) {
        // The keys go from oldest to newest, so RECENT_NOTE_1 is added last and ends up as the
        // most recent. A missing key gives -1, which has no mapping.
        Key[] keys = new Key[]{
                Key.RECENT_NOTE_5,
                Key.RECENT_NOTE_4,
                Key.RECENT_NOTE_3,
                Key.RECENT_NOTE_2,
                Key.RECENT_NOTE_1
        };

        for (Key key : keys) {
            int legacyNoteId = prefs.getInt(key, -1);
            String migratedNoteDatabaseId = (String) noteIds.get(legacyNoteId, null);
            if (migratedNoteDatabaseId != null) {
                notesDatabase.recentNotesTable().touchRecentNote(migratedNoteDatabaseId);
            }
        }
    }

    public static LegacyMigrator create(Context context) {
        return new LegacyMigrator(context);
    }

    private long folderIdFor(ContentItem folder) {
        // An id of 1 identifies the root folder.
        if (folder.getId() == 1) {
            // The root folder maps to id 0
            return 0;
        }
        Long id = (Long) folderIds.get(folder.getId());
        if (id != null) {
            // Use the existing folder, which was already created and used with previous notes
            return id;
        }
        return createFolderTree(folder);
    }

    /**
     * Returns a stack containing the given folder and its ancestors, excluding the root folder.
     * The topmost folder ends up on top of the stack.
     */
    private Stack pathTo(ContentItem folder) {
        // Walks up until it reaches the root. This assumes every folder reaches a node whose id
        // is 1, otherwise getParent eventually returns null.
        Stack segments = new Stack();
        ContentItem child = folder;
        while(child.getId() != 1) {
            segments.push(child);
            child = child.getParent();
        }
        return segments;
    }

    private long defaultFolderId(LegacyPrefs prefs) {
        int legacyId = prefs.getInt(Key.DEFAULT_FOLDER, -1);
        // Falls back to 0, the root, when the default folder was not migrated.
        return (Long) folderIds.get(legacyId, 0L);
    }

    /**
     * Legacy trigger regions 4 to 6 map to mode 3, regions 7 to 10 map to mode 2, and every other
     * value maps to mode 1.
     */
    private static int getTriggerMode(LegacyPrefs prefs) {
        int trigger = prefs.getInt(Key.TRIGGER_REGION, 1);
        switch (trigger) {
            case 4:
            case 5:
            case 6: {
                return 3;
            }
            case 7:
            case 8:
            case 9:
            case 10: {
                return 2;
            }
            default: {
                return 1;
            }
        }
    }

    private static int getTriggerSize(LegacyPrefs prefs) {
        int trigger = prefs.getInt(Key.TRIGGER_REGION, 1);
        // Only region 10 uses the full size of 100. Every other region uses 33.
        return trigger == 10 ? 100 : 33;
    }

    private static int getTriggerPosition(LegacyPrefs prefs) {
        int trigger = prefs.getInt(Key.TRIGGER_REGION, 1);
        int position = 0;

        // Regions 2, 5 and 8 give 50, regions 3, 6 and 9 give 100, and all others give 0.
        switch(trigger) {
            case 2: {
                position = 50;
                break;
            }
            case 3:
            case 6: {
                position = 100;
                break;
            }
            case 5: {
                position = 50;
                break;
            }
            case 8: {
                position = 50;
                break;
            }
            case 9: {
                position = 100;
                break;
            }
        }

        return position;
    }

    private static int getRegionThickness(LegacyPrefs prefs) {
        return prefs.getInt(Key.REGION_THICKNESS, 50);
    }

    private static boolean usesNotificationPin(LegacyPrefs prefs) {
        return prefs.getInt(Key.PIN_NOTIFICATION_METHOD, 2) == 2;
    }

    private String getPinnedNoteId(LegacyPrefs prefs) {
        int legacyNoteId = prefs.getInt(Key.PINNED_NOTE_ID, -1);
        String noteId = "";
        if (legacyNoteId != -1) {
            // This returns the migrated note id, so it depends on migrateNotes
            // having filled noteIds first.
            noteId = (String) noteIds.get(legacyNoteId, "");
        }
        return noteId;
    }

    private static String getProfileTitle(Context context, LegacyPrefs prefs) {
        String profileName = prefs.getString(Key.PROFILE_NAME, null);
        if (TextUtils.isEmpty(profileName)) {
            return context.getString(R.string.default_root_name);
        } else {
            return profileName+"'s Notes";
        }
    }

    private static boolean isNowpadEnabled(LegacyPrefs prefs) {
        return prefs.getInt(Key.NOWPAD_ENABLED, 1) == 1;
    }

    private void startNowPad() {
        OverlayPermissionUtil.tryStart(context);
    }

    /**
     * Creates a folder tree for the given leaf node.
     * Existing folders are reused and their id is used as parent for the following folders.
     * @return the id of the folder created or found for the given node
     */
    private long createFolderTree(ContentItem folder) {
        Stack segments = pathTo(folder);

        DirectoryTable folders = notesDatabase.directoryTable();
        // Segments pop from the topmost folder down, so each parent exists before its child is
        // looked up.
        app.model.Note parent = DirectoryTable.rootFolder;

        // Create the folder tree, reusing existing folders
        while (!segments.isEmpty()) {
            ContentItem segment = (ContentItem) segments.pop();
            final int segmentId = segment.getId();
            Long folderId = (Long) folderIds.get(segmentId);
            if (folderId == null) {
                if (segment.getId() == 1) {
                    // The root folder is a fixed folder with id 0
                    folderIds.put(segment.getId(), (long) 0);
                } else {
                    // Reuse a folder with the same name under the same parent, if present
                    app.model.Note segmentFolder = folders.findFolderByName(segment.getName(), parent.getId(), false);
                    if (segmentFolder == null) {
                        // Create the new folder
                        String folderName = segment.getName();
                        segmentFolder = app.model.Note.newBuilder()
                                .setType(2)
                                .setParentId(parent.getId())
                                .setLabel(folderName)
                                .build();

                        // Save the new folder in the database and obtain the newly generated id
                        long generatedId = folders.upsertFolder(segmentFolder);
                        // A negative id from the insert signals failure, and this aborts the whole
                        // path.
                        if (generatedId >= 0) {
                            // Remember the folder id for upcoming folders and notes in the tree and
                            // replace the data to reference the new folder id as parent
                            folderIds.put(segment.getId(), generatedId);
                            segmentFolder = app.model.Note.toBuilder(segmentFolder).setId(generatedId).build();
                        } else {
                            throw new SQLException("Unable to create new folder for legacy migration");
                        }
                    } else {
                        // Remember the found folder...
                        folderIds.put(segment.getId(), segmentFolder.getId());
                    }
                    parent = segmentFolder;
                }
            } else {
                // Use the already known folder
                parent = folders.findFolder(folderId);
                if (parent == null) {
                    parent = DirectoryTable.rootFolder;
                }
            }
        }

        // This is null, and unboxing throws, if the folder itself was never mapped.
        return (Long) folderIds.get(folder.getId());
    }

    /**
     * This must run after migrateNotes, because the default folder, the pinned note and the recent
     * notes all read the id maps.
     */
    public void migrateSettings() {
        if (!LegacyPrefs.exists(context)) {
            // No legacy preferences to migrate
            return;
        }

        LegacyPrefs prefs = LegacyPrefs.load(context);

        PrefsStore.edit(context)
                .putString(PreferenceKeys.rootName, getProfileTitle(context, prefs))
                .putBoolean(PreferenceKeys.pinAsOngoing, usesNotificationPin(prefs))
                .putBoolean(PreferenceKeys.nowpadEnabled, isNowpadEnabled(prefs))
                .putInt(PreferenceKeys.hotspotEdge, getTriggerMode(prefs))
                .putInt(PreferenceKeys.hotspotPosition, getTriggerPosition(prefs))
                .putInt(PreferenceKeys.hotspotLength, getTriggerSize(prefs))
                .putInt(PreferenceKeys.hotspotThickness, getRegionThickness(prefs))
                .putLong(PreferenceKeys.defaultFolder, defaultFolderId(prefs))
                .putString(PreferenceKeys.pinnedNote, getPinnedNoteId(prefs))
                .apply();

        restoreRecentNotes(prefs);

        restorePinnedNotification(prefs);

        startNowPad();
    }

    public void loadLegacyNotes() {
        notesTree = legacyData.loadRootFolder();
        if (notesTree == null) {
            // No legacy notes present...
            return;
        }

        boolean canDecrypt = CipherFactory.isAvailable();
        ImmutableList.Builder encryptedNotes = ImmutableList.builder();
        Stack stack = new Stack();

        pushChildren(stack, notesTree.getChildren(), notesTree);

        // Counts every node below the root, which gives the maximum passed to the progress
        // listener.
        if (notesTree.getChildren() != null) {
            totalNodes += notesTree.getChildren().size();
        }

        while (!stack.isEmpty()) {
            ContentItem node = (ContentItem) stack.pop();
            if (node.isFolder()) {
                List children = node.getChildren();
                if (children != null) {
                    pushChildren(stack, children, node);
                    totalNodes += children.size();
                }
            } else {
                LogEntry note = node.getNote();
                // Encrypted notes are collected only when a cipher is available to decrypt them.
                if (canDecrypt && note != null && note.isEncrypted()) {
                    // The note is encrypted so the user needs to provide its key
                    encryptedNotes.add(note);
                }
            }
        }

        this.encryptedNotes = encryptedNotes.build();
    }

    public void closeNotesDatabase() {
        if (notesDatabase != null) {
            notesDatabase.close();
        }
    }

    public List getEncryptedNotes() {
        return encryptedNotes;
    }

    public List getFailedNotes() {
        return failedNotes;
    }

    public int getTotalNodes() {
        return totalNodes;
    }

    public boolean hasEncryptedNotes() {
        return encryptedNotes != null && !encryptedNotes.isEmpty();
    }

    public boolean hasNotesToMigrate() {
        return (notesTree != null && notesTree.getChildren() != null && !notesTree.getChildren().isEmpty());
    }

    public boolean hasFailedNotes() {
        return failedNotes != null && !failedNotes.isEmpty();
    }

    /**
     * Opens the legacy data and creates a new notes database.
     */
    public void reset() {
        // reset must run before migrateNotes, because notesDatabase is created here.
        if (file != null) {
            legacyData.setDatabaseFile(file);
        }
        legacyData.open();
        notesDatabase = new NotesDatabase(context);
    }

    /**
     * Migrates all folders and notes of the legacy tree, collecting the ones that failed.
     */
    public void migrateNotes(ProgressListener listener) {
        if (!hasNotesToMigrate()) {
            return;
        }

        ImmutableList.Builder failedNotes = ImmutableList.builder();

        Stack stack = new Stack();
        // Parents were already linked by loadLegacyNotes, so null is passed to keep them as they
        // are.
        pushChildren(stack, notesTree.getChildren(), null);

        int processed = 0;

        while (!stack.isEmpty()) {
            ContentItem node = (ContentItem) stack.pop();
            processed++;

            if (listener != null) {
                listener.onProgress(processed, totalNodes);
            }

            if (node.isFolder()) {
                try {
                    createFolderTree(node);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    failedNotes.add(new Pair<>(node, e));
                }
                // Children are still traversed after a folder fails. Their notes then fail or fall
                // back through folderIdFor.
                pushChildren(stack, node.getChildren(), null);
            } else {
                LogEntry note = null;
                try {
                    note = legacyData.loadNote(node.getId(), true);
                    ContentItem parent = node.getParent();
                    // Carries over the key the user entered on the tree node, because the freshly
                    // loaded note lacks it.
                    note.setPassword(node.getNote().getPassword());
                    migrateNote(node.getId(), note, parent);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // Mark the note as failed...
                    node.setNote(note);
                    failedNotes.add(new Pair<>(node, e));
                }
            }
        }

        // Store the failed notes so the user can be informed about them
        this.failedNotes = failedNotes.build();
    }
}
