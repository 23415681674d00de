/*
 * Carries notes, folders and settings from the legacy database and preferences into the current
 * data store. A caller creates it and calls reset to open the legacy reader and the manifest
 * database. It then calls scanNotes to link, count and collect encrypted entries, migrateAll to
 * copy every folder and note, and pushWidgetConfig to map old settings. Legacy ids are translated
 * to new ones through folderIds and noteIds. migrateAll fills these tables, and the settings pass
 * reads them. Failed entries are collected with their exceptions instead of stopping the run, and
 * close releases the manifest database.
 */
package com.selrovia.writenow.legacy.migration;

import com.selrovia.writenow.data.DataStore;
import com.selrovia.writenow.data.encryption.CipherFactory;
import com.selrovia.writenow.data.encryption.UserKeyType;
import com.selrovia.writenow.data.notification.PinnedNoteNotifications;
import com.selrovia.writenow.datamanagement.Key;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import entries.DirectoryEntry;
import entries.Note;
import legacymodel.LegacyFolder;
import legacymodel.LegacyNote;
import app.legacy.LegacyCrypto;
import app.legacy.LegacyDatabaseReader;
import app.legacy.LegacyPrefs;
import app.manifest.DirectoryTable;
import app.manifest.ManifestDatabaseManager;
import notedata.NoteContent;
import notedata.NoteContentFactory;
import notedata.NoteEditor;
import app.overlay2.OverlayPermissionUtil;
import preferences.PreferenceKeys;
import preferences.PrefsStore;

import android.content.Context;
import android.database.SQLException;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class LegacyMigrationManager {

    public interface MigrationProgressListener {
        void onProgress(int current, int max);
    }

    private final Context context;
    /**
     * Source of the legacy folder tree and note bodies; reset opens it, reading backupFile when
     * that is set.
     */
    private final LegacyDatabaseReader legacyPrefsStore;

    /**
     * When non-null, reset points the legacy reader at this file before opening it.
     */
    private File backupFile;
    /**
     * Created by reset. resolveFolderId and the recent and pinned restores need it, and close
     * releases it.
     */
    private ManifestDatabaseManager noteManager;

    /**
     * Counts every entry below the root, folders and notes alike, and is the max given to the
     * progress listener. scanNotes adds to it without clearing it first.
     */
    private int noteCount;
    private LegacyFolder rootFolder;
    private List encryptedNotes;
    private List failedNotes;

    /**
     * Legacy folder id to new folder id as a Long; legacy id 1 maps to 0.
     */
    private final SparseArray folderIds;
    /**
     * Legacy note id to new note id as a String, filled by migrateNote and read when restoring
     * settings, recents and pins.
     */
    private final SparseArray noteIds;

    // MARK: Init

    private LegacyMigrationManager(Context context) {
        this.folderIds = new SparseArray();
        this.noteIds = new SparseArray();

        this.context = context;
        this.legacyPrefsStore = new LegacyDatabaseReader(context);
    }

    // MARK: Operations

    public void pushWidgetConfig() {
        // With no legacy preferences there is nothing to carry over, so preferences, recents, pins
        // and the widget are left untouched.
        if (!LegacyPrefs.exists(context)) {
            return;
        }

        LegacyPrefs legacyPrefs = LegacyPrefs.load(context);

        // Call after migrateAll, because the default folder and pinned note lookups read folderIds
        // and noteIds. While those tables are empty, the lookups give 0 and the empty string.
        PrefsStore
            .from(context)
            .putString(PreferenceKeys.rootName, getProfileTitle(context, legacyPrefs))
            .putBoolean(PreferenceKeys.pinAsOngoing, isPinNotificationEnabled(legacyPrefs))
            .putBoolean(PreferenceKeys.nowpadEnabled, isNowpadEnabled(legacyPrefs))
            .putInt(PreferenceKeys.hotspotEdge, getLayoutMode(legacyPrefs))
            .putInt(PreferenceKeys.hotspotPosition, getOffsetPercent(legacyPrefs))
            .putInt(PreferenceKeys.hotspotLength, getAlpha(legacyPrefs))
            .putInt(PreferenceKeys.hotspotThickness, getRegionThickness(legacyPrefs))
            .putLong(PreferenceKeys.defaultFolder, getDefaultFolderId(legacyPrefs))
            .putString(PreferenceKeys.pinnedNote, getPinnedNoteId(legacyPrefs))
            .apply();

        // These also use noteManager, so reset must have run.
        restoreRecentNotes(legacyPrefs);
        restorePinnedNotes(legacyPrefs);
        refreshWidget();
    }

    public void scanNotes() {
        // With a null root nothing is scanned, and the count and the encrypted list keep their
        // earlier values.
        rootFolder = legacyPrefsStore.loadRoot();

        if (rootFolder == null) {
            return;
        }

        // Without an available cipher no note is listed as encrypted, so hasEncryptedNotes stays
        // false.
        boolean hasEncryption = CipherFactory.isAvailable();
        ImmutableList.Builder<LegacyNote> encryptedNotes = ImmutableList.builder();

        Stack stack = new Stack();
        // Links each root child to the root as its parent; collectAncestors later walks these
        // links, and migrateAll does not set them again.
        pushChildren(stack, rootFolder.getChildren(), rootFolder);
        noteCount += rootFolder.getChildren().size();

        // Depth-first walk with an explicit stack. Notes are checked for encryption, and folders
        // push their children with themselves as parent and add them to the count. Example: a root
        // holding one folder with two notes gives 1 + 2 = 3.
        while (!stack.isEmpty()) {
            LegacyFolder currentFolder = (LegacyFolder) stack.pop();

            if (!currentFolder.isFolder()) {
                LegacyNote note = currentFolder.getNote();

                if (note != null && note.isEncrypted() && hasEncryption) {
                    encryptedNotes.add(note);
                }

                continue;
            }

            List children = currentFolder.getChildren();

            if (children != null) {
                pushChildren(stack, children, currentFolder);
                noteCount += children.size();
            }
        }

        this.encryptedNotes = encryptedNotes.build();
    }

    public void close() {
        if (noteManager != null) {
            noteManager.close();
        }
    }

    /**
     * Null until scanNotes has found a root.
     */
    public List getEncryptedNotes() {
        return encryptedNotes;
    }

    /**
     * Null until migrateAll runs; each element is a Pair of the failed entry and its exception.
     */
    public List getFailedNotes() {
        return failedNotes;
    }

    public int getNoteCount() {
        return noteCount;
    }

    public boolean hasEncryptedNotes() {
        return encryptedNotes != null && !encryptedNotes.isEmpty();
    }

    public boolean hasNotes() {
        return rootFolder != null && rootFolder.getChildren() != null && !rootFolder.getChildren().isEmpty();
    }

    public boolean hasFailures() {
        return failedNotes != null && !failedNotes.isEmpty();
    }

    /**
     * Must run before migrateAll and pushWidgetConfig so the reader is open and noteManager
     * exists.
     */
    public void reset() {
        if (backupFile != null) {
            legacyPrefsStore.setDatabaseFile(backupFile);
        }

        legacyPrefsStore.open();
        noteManager = new ManifestDatabaseManager(context);
    }

    /**
     * Walks in the same depth-first order as scanNotes and reports progress once per popped entry,
     * so counter reaches noteCount when scanNotes ran once on this tree.
     */
    public void migrateAll(MigrationProgressListener progressListener) {
        if (!hasNotes()) {
            return;
        }

        ImmutableList.Builder<Pair<LegacyFolder, Exception>> failedNotesBuilder = ImmutableList.builder();
        Stack stack = new Stack();
        int counter = 0;

        // A null parent keeps the links set by scanNotes, so scanNotes must have run on this tree
        // first.
        pushChildren(stack, rootFolder.getChildren(), null);

        while (!stack.isEmpty()) {
            LegacyFolder currentFolder = (LegacyFolder) stack.pop();

            counter++;

            if (progressListener != null) {
                progressListener.onProgress(counter, noteCount);
            }

            if (!currentFolder.isFolder()) {
                LegacyNote note = null;

                try {
                    // The body is loaded fresh from the database. Only the password is copied from
                    // the scanned note object, so a password set on that object carries over.
                    note = legacyPrefsStore.loadNote(currentFolder.getId(), true);
                    note.setPassword(currentFolder.getNote().getPassword());
                    migrateNote(currentFolder.getId(), note, currentFolder.getParent());
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    // Attaches whatever was loaded, possibly null, so the failure list can show
                    // the note.
                    currentFolder.setNote(note);
                    failedNotesBuilder.add(new Pair<>(currentFolder, ex));
                }

                continue;
            }

            // Folders are created even when empty. A failure here is recorded, but the children
            // are still pushed, and their notes retry the lookup through getFolderId.
            try {
                resolveFolderId(currentFolder);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                failedNotesBuilder.add(new Pair<>(currentFolder, ex));
            }

            pushChildren(stack, currentFolder.getChildren(), null);
        }

        this.failedNotes = failedNotesBuilder.build();
    }

    // MARK: Helpers

    private void migrateNote(int oldId, LegacyNote oldNote, LegacyFolder parentFolder) throws Exception {
        // Each note gets its own DataStore. The editor must exist after createNote, or the method
        // throws before anything is written.
        DataStore dataStore = new DataStore(context);
        try {
            dataStore.createNote();

            NoteEditor editor = dataStore.getEditor();
            NoteContent content = null;

            if (editor == null) {
                throw new IllegalStateException("Failed to migrate note (" + oldId + ") because it could not be loaded");
            }

            editor.setTitle(oldNote.getTitle());
            editor.setCreatedDate(oldNote.getCreatedDate());
            editor.setModifiedDate(oldNote.getModifiedDate());
            editor.applyMetadata();

            // Try and load content
            if (oldNote.isEncrypted()) {
                String passwordHash = oldNote.getPassword();

                // Without a password the encrypted payload and its metadata are kept as they are.
                // Because content is then non-null, the load below is skipped.
                if (TextUtils.isEmpty(passwordHash)) {
                    // Content is not migrateable
                    content = NoteContentFactory.createEncrypted(oldNote.getType(), oldNote.getContent(), oldNote.getEncryptionMeta());

                    editor.setContents(ImmutableList.of(content));
                } else {
                    // With a password the body is decrypted in place and the password is added as a
                    // user key. If decrypt returns null, the body is left as it was and goes through
                    // the loader below.
                    String decryptedText = LegacyCrypto.decrypt(oldNote.getContent(), passwordHash);

                    if (decryptedText != null) {
                        oldNote.setContent(decryptedText);

                        // Add password to user keys
                        dataStore.getUserKeys().attach(editor.getKeyHolder());
                        dataStore.getUserKeys().reset();
                        dataStore.getUserKeys().addKey(passwordHash, UserKeyType.PASSWORD);
                    }
                }
            }

            // Load content if not already loaded and store it in selected note data manager
            if (content == null) {
                // Types 1, 2 and 3 give text, checklist and audio content; any other type gives null,
                // stored as an empty contents list.
                content = loadNoteContent(dataStore, oldNote.getType(), oldNote.getContent());
            }

            editor.setContents(content == null ? ImmutableList.of() : ImmutableList.of(content));

            // Fetch and save to note manager
            dataStore.setFolderId(getFolderId(parentFolder));

            boolean isSuccess = dataStore.commit();

            if (!isSuccess) {
                throw new Exception("Unable to commit note data manager for legacy note");
            }

            // Recorded only after a successful commit.
            noteIds.put(oldId, editor.getId());
        } finally {
            dataStore.close();
        }
    }

    public static LegacyMigrationManager create(Context context) {
        return new LegacyMigrationManager(context);
    }

    /**
     * Pushes in list order, so the last child is popped first; a null parentFolder leaves existing
     * parent links unchanged.
     */
    private static void pushChildren(Stack stack, List notes, LegacyFolder parentFolder) {
        if (notes == null) {
            return;
        }

        Iterator i = notes.iterator();

        while (i.hasNext()) {
            LegacyFolder folder = (LegacyFolder) i.next();

            if (parentFolder != null) {
                folder.setParent(parentFolder);
            }

            stack.push(folder);
        }
    }

    public static NoteContent loadNoteContent(DataStore dataStore, int contentType, String contentPath) throws IOException {
        switch (contentType) {
            case 1:
                return LegacyMigrationParser.parseTextContent(contentPath);
            case 2:
                return LegacyMigrationParser.parseChecklist(contentPath);
            case 3:
                return LegacyMigrationParser.loadAudioAsset(dataStore, contentPath);
            default:
                break;
        }

        return null;
    }

    /**
     * Adds recents from RECENT_NOTE_5 down to RECENT_NOTE_1, so RECENT_NOTE_1 is added last. An
     * unset key reads -1, which is skipped unless that id is mapped.
     */
    private void restoreRecentNotes(LegacyPrefs legacyPrefs) {
        Key[] keys = {
            Key.RECENT_NOTE_5,
            Key.RECENT_NOTE_4,
            Key.RECENT_NOTE_3,
            Key.RECENT_NOTE_2,
            Key.RECENT_NOTE_1
        };

        for (Key key: keys) {
            int oldId = legacyPrefs.getInt(key, -1);
            String newId = (String) noteIds.get(oldId, null);

            if (newId != null) {
                noteManager.recentsTable().addRecent(newId);
            }
        }
    }

    private void restorePinnedNotes(LegacyPrefs legacyPrefs) {
        // Entries are split on backticks and fields on commas, and the first field minus 600 is
        // the legacy id, so "605,x" gives id 5. An empty or malformed entry throws while parsing
        // and is skipped by the catch, as is any failure showing the notification.
        String[] pins = legacyPrefs.getString(Key.PINNED_NOTES, "").split("`");

        for (String pin: pins) {
            try {
                String[] tokens = pin.split(",");
                int oldId = (Integer.parseInt(tokens[0])) - 600;
                String newId = (String) noteIds.get(oldId, null);

                if (newId != null) {
                    Note note = noteManager.notesTable().getNote(newId);

                    if (note != null) {
                        PinnedNoteNotifications.showPinnedNote(context, note);
                    }
                }
            } catch (Exception ex) {
                // Ignored
            }
        }
    }

    private long getDefaultFolderId(LegacyPrefs legacyPrefs) {
        int oldId = legacyPrefs.getInt(Key.DEFAULT_FOLDER, -1);

        // An unset or unmapped default folder falls back to 0.
        return (Long) folderIds.get(oldId, (long) 0);
    }

    /**
     * Example: trigger region 5 gives edge 3 and, through getOffsetPercent, position 50. Region 10
     * gives edge 2, position 0 and length 100 from getAlpha. Any region outside 4 to 10 gives edge
     * 1.
     */
    private static int getLayoutMode(LegacyPrefs legacyPrefs) {
        int triggerRegion = legacyPrefs.getInt(Key.TRIGGER_REGION, 1);

        switch (triggerRegion) {
            case 4:
            case 5:
            case 6:
                return 3;
            case 7:
            case 8:
            case 9:
            case 10:
                return 2;
            default:
                return 1;
        }
    }

    private static int getAlpha(LegacyPrefs legacyPrefs) {
        int triggerRegion = legacyPrefs.getInt(Key.TRIGGER_REGION, 1);

        if (triggerRegion == 10) {
            return 100;
        }

        return 33;
    }

    /**
     * Regions 2, 5 and 8 give 50, and 3, 6 and 9 give 100. All others, including the default 1,
     * give 0.
     */
    private static int getOffsetPercent(LegacyPrefs legacyPrefs) {
        int triggerRegion = legacyPrefs.getInt(Key.TRIGGER_REGION, 1);

        switch (triggerRegion) {
            case 2:
            case 5:
            case 8:
                return 50;
            case 3:
            case 6:
            case 9:
                return 100;
            default:
                return 0;
        }
    }

    private static int getRegionThickness(LegacyPrefs legacyPrefs) {
        return legacyPrefs.getInt(Key.REGION_THICKNESS, 50);
    }

    private static boolean isPinNotificationEnabled(LegacyPrefs legacyPrefs) {
        // Method 2, also the default when unset, turns pinning as ongoing on; any other value
        // turns it off.
        return (legacyPrefs.getInt(Key.PIN_NOTIFICATION_METHOD, 2) == 2);
    }

    private String getPinnedNoteId(LegacyPrefs legacyPrefs) {
        int oldId = legacyPrefs.getInt(Key.PINNED_NOTE_ID, -1);

        // An unset (-1) or unmapped id gives the empty string.
        return oldId != -1 ? (String) noteIds.get(oldId, "") : "";
    }

    private static String getProfileTitle(Context context, LegacyPrefs legacyPrefs) {
        String name = legacyPrefs.getString(Key.PROFILE_NAME, null);

        // An empty name falls back to a string resource; otherwise a name N becomes "N's Notes".
        if (TextUtils.isEmpty(name)) {
            return context.getString(2131886419);
        }

        return name + "'s Notes";
    }

    private static boolean isNowpadEnabled(LegacyPrefs legacyPrefs) {
        // Counts as enabled when unset, since the default is 1.
        return legacyPrefs.getInt(Key.NOWPAD_ENABLED, 1) == 1;
    }

    private void refreshWidget() {
        OverlayPermissionUtil.tryStart(context);
    }

    /**
     * Walks from the outermost ancestor below id 1 down to this folder. At each level it reuses a
     * mapped id, or else finds a folder with the same name under the current parent, or else
     * inserts one of type 2. Example: for root, A, B with nothing mapped, A is found or created
     * under the root, then B under A, and both ids are cached.
     */
    private long resolveFolderId(LegacyFolder legacyFolder) {
        Stack hierarchy = collectAncestors(legacyFolder);
        DirectoryTable manager = noteManager.directoryTable();
        DirectoryEntry parentFolder = DirectoryTable.rootFolder;

        while (!hierarchy.isEmpty()) {
            LegacyFolder currentFolder = (LegacyFolder) hierarchy.pop();
            Long id = (Long) folderIds.get(currentFolder.getId());

            if (id == null) {
                if (currentFolder.getId() == 1) {
                    folderIds.put(currentFolder.getId(), 0L);
                    continue;
                }

                // Matching by name under the same parent reuses an existing folder instead of
                // adding a second one.
                DirectoryEntry existingFolder = manager.findFolder(currentFolder.getName(), parentFolder.getId(), false);

                if (existingFolder == null) {
                    existingFolder = DirectoryEntry
                            .builder()
                            .setType(2)
                            .setParentId(parentFolder.getId())
                            .setName(currentFolder.getName())
                            .build();

                    long newId = manager.insertFolder(existingFolder);

                    // A negative insert id means no row was written; throwing leaves this level
                    // and its descendants unmapped.
                    if (newId < 0) {
                        throw new SQLException("Unable to create new folder for legacy migration");
                    }

                    folderIds.put(currentFolder.getId(), newId);

                    // Rebuilt with the new id so the next level uses it as its parent.
                    existingFolder = DirectoryEntry.builderFrom(existingFolder).setId(newId).build();
                } else {
                    folderIds.put(currentFolder.getId(), existingFolder.getId());
                }

                parentFolder = existingFolder;
            } else {
                // A mapped id whose folder can no longer be read falls back to the root as parent
                // for the next level.
                parentFolder = manager.getFolder(id);

                if (parentFolder == null) {
                    parentFolder = DirectoryTable.rootFolder;
                }
            }
        }

        // Unboxes the cached id; the walk above has mapped every level, including this folder.
        return (Long) folderIds.get(legacyFolder.getId());
    }

    private long getFolderId(LegacyFolder legacyFolder) {
        // Legacy id 1 maps to 0 without a database lookup.
        if (legacyFolder.getId() == 1) {
            return 0;
        }

        Long folderId = (Long) folderIds.get(legacyFolder.getId());

        if (folderId != null) {
            return folderId;
        }

        return resolveFolderId(legacyFolder);
    }

    /**
     * The folder itself is pushed first and the outermost ancestor below id 1 last, so popping
     * yields them top-down. Every parent chain must reach id 1.
     */
    private Stack collectAncestors(LegacyFolder legacyFolder) {
        Stack ancestors = new Stack();
        LegacyFolder currentFolder = legacyFolder;

        while (currentFolder.getId() != 1) {
            ancestors.push(currentFolder);
            currentFolder = currentFolder.getParent();
        }

        return ancestors;
    }
}
