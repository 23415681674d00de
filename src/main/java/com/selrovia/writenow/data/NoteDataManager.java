/*
 * Opens, edits and saves notes that live on storage as compressed archives. Loading streams a
 * source (a file or a Uri) into a Stage sandbox, decompresses it, and reads encryption.json. The
 * note is then either initialized at once, or the manager waits in ENCRYPTED until unlock() or
 * setKeyPassword() and then decryptAndLoad() run. initialize() binds the content file, assets
 * directory and encryption file to their managers, builds the Note and reads its content into it.
 * save() writes the content, purges unreferenced assets, optionally encrypts a copy of the tree,
 * compresses it back to the source and updates the database tables. The integer state gates calls:
 * loading needs UNINITIALIZED, saving needs OPEN, and close() moves to CLOSED for good.
 */
package com.selrovia.writenow.data;

import android.content.Context;
import android.text.TextUtils;

import com.selrovia.writenow.data.encryption.CipherFactory;
import com.selrovia.writenow.data.encryption.EncryptionFileManager;
import com.selrovia.writenow.data.encryption.EncryptionKeyStore;
import com.selrovia.writenow.data.encryption.EncryptionParams;
import com.selrovia.writenow.data.encryption.LockedEncryptionParams;
import com.selrovia.writenow.data.encryption.UserKeyType;
import com.selrovia.writenow.data.notification.NotificationPrefs;
import com.selrovia.writenow.data.notification.PinnedNoteNotifications;
import com.selrovia.writenow.legacy.migration.LegacyMigrator;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.encryption.files.DirectoryCipher;

import asset.Attachment;

import app.content.AudioContent;
import app.content.ImageContent;
import app.content.LegacyEncryptedContent;
import app.content.Note;
import app.content.NoteContent;
import app.content.TextContent;

import app.notes.db.DirectoryTable;
import app.notes.db.NotesDatabase;
import app.notes.db.NotesTable;
import app.notes.db.RecentNotesTable;

import app.file.FileCompressor;
import app.file.FileUtils;

import app.export.UriHelper;

import app.legacy.LegacyCrypto;

import app.lockbox.EligibilityResult;


import preferences.PreferenceKeys;

import preferences.PrefsStore;

import app.stage.Stage;
import app.stage.StageManager;

import app.telemetry.CrashLog;

import app.data.trash.EntryTrashHelper;

import app.util.AppVersion;
import app.util.RandomStrings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;

/**
 * NoteDataManager class that is responsible for opening and saving notes by
 * initializing and coordinating the AssetsManager, ContentFileManager and
 * EncryptionFileManager helper classes, and the in-memory representation
 * of a note via its Note model object.
 *
 * An object can be in one of various States:
 * UNINITIALIZED
 * - No note has been loaded or created yet.
 * INITIALIZING
 * - The note archive is extracted to a Stage directory and its contents are initialized.
 * ENCRYPTED
 * - A note has been extracted and encryption params were found; the note has to be
 *  unlocked before it can be loaded.
 * OPEN
 * - Note has been fully initialized and contents have been read into memory.
 * SAVING_FILE
 * - State when save() writes the in-memory Note data to the content file,
 *  and packages the extracted directory back to a note file.
 * CLOSED
 * - The object holds no bound file reference; Note, AssetManager,
 *  ContentFileManager, EncryptionFileManager objects are released.
 */
public class NoteDataManager {
    /**
     * Entry names inside an extracted note root; loadFromSource and initialize create them on
     * demand with FileUtils.ensureFile and ensureDirectory, so an archive lacking one still opens.
     */
    private static final String CONTENT_FILE = "content.json";
    private static final String ASSETS_DIR = "assets";
    private static final String ENCRYPTION_FILE = "encryption.json";


    private final Context appContext;
    private final int versionCode;
    private final File notesDir;
    /**
     * The three file managers are created once here and reused; each is bound to a concrete path
     * only when initialize() runs for the current note root.
     */
    private final AssetManager assetsManager;
    private final ContentFileManager contentFileManager;
    private final EncryptionFileManager encryptionFileManager;
    /**
     * The database and its tables are opened in the constructor and closed in close(), so one
     * instance serves a single note's lifetime.
     */
    private final NotesDatabase database;
    private final NotesTable notesTable;
    private final DirectoryTable directoryTable;
    private final RecentNotesTable recentNotesTable;

    /**
     * encryptionKey is the locked key read from the archive, or a placeholder from
     * getEncryptionKey(); encryptionParams is the unlocked working copy that save() encrypts with.
     * close() destroys and clears both.
     */
    private Note note;
    private EncryptionParams encryptionParams;
    private LockedEncryptionParams encryptionKey;

    /**
     * stage owns the sandbox directory and noteRoot is the note's directory inside it. The failure
     * paths and close() pass stage to finishStage.
     */
    private Stage stage;
    private File noteRoot;
    private File contentFile;
    private File assetsDir;
    private File encryptionFile;
    /**
     * source is both where the archive is read from and where save() writes it back. unsaved is
     * set by createNoteFile and cleared by a load or by the first content write.
     */
    private StorageLocation source;
    private boolean unsaved;
    private boolean notifyOnSave;
    /**
     * Parent folder id written to the directory table on save; 0 means no parent.
     */
    private long parentId;

    /**
     * Holds one of the state constants declared at the end of the class.
     */
    private int state;

    public NoteDataManager(Context context) {
        this.appContext = context.getApplicationContext();
        versionCode = AppVersion.getVersionCode(context);
        // Starting in UNINITIALIZED is what lets the first loadFromSource or createNewNote call
        // pass its state check.
        setState(UNINITIALIZED);
        notesDir = AppStoragePaths.getNotesDir(context);
        assetsManager = new AssetManager();
        contentFileManager = new ContentFileManager();
        encryptionFileManager = new EncryptionFileManager();
        database = new NotesDatabase(context);
        notesTable = database.noteTable();
        directoryTable = database.directoryTable();
        recentNotesTable = database.recentNotesTable();
        parentId = 0;
    }

    /**
     * Only ensures the notes directory and points source at a not-yet-written archive path such as
     * notes/note-<hex>.wnx. It returns the name without its extension, e.g. "note-<hex>". On an
     * IOException it returns null and leaves source unchanged.
     */
    private String createNoteFile() {
        try {
            FileUtils.ensureDirectory(notesDir);
            String randName = generateUniqueName();
            String noteName = FileUtils.joinWithDash("note", randName);
            File file = getNoteArchiveFile(appContext, noteName);
            source = StorageLocation.ofFile(file);
            unsaved = true;
            return noteName;
        } catch (IOException e) {
            // An empty message; the throwable carries the detail.
            CrashLog.logWithThrowable(TAG, "", e);
        }
        return null;
    }

    private void setState(int state) {
        this.state = state;
    }

    private void broadcastAction(EntityActionBroadcast.Action action) {
        if (this.note != null) {
            // Does nothing when no Note has been built, so listeners only ever get a real note id.
            EntityActionBroadcast.broadcastNoteAction(appContext, action, this.note.getNoteId());
        }
    }

    private String generateUniqueName() {
        String name = null;
        // list() returns null when the directory is missing; this is treated as an empty listing.
        String[] entry = this.notesDir.list();
        final ImmutableList<String> existing = entry == null
                ? ImmutableList.<String>of() : ImmutableList.copyOf(entry);
        // Because name starts as null, the loop always draws at least once. It then keeps drawing
        // 16-character hex strings while the "note-" form of the candidate appears in the listing.
        while (name == null || existing.contains(noteNameFor(name))) {
            name = RandomStrings.hexString(16);
        }
        return name;
    }

    public static File getNotesFile(Context context, String name) {
        return new File(AppStoragePaths.getNotesDir(context), name);
    }

    public static File getNoteArchiveFile(Context context, String name) {
        // Adds the wnx extension before the name is resolved against the notes directory.
        name = FileUtils.addExtension(name, "wnx");
        return getNotesFile(context, name);
    }

    private String noteNameFor(String name) {
        return FileUtils.joinWithDash("note", name);
    }

    /**
     * Initializes an extracted note on storage; loads from content file into Note model,
     * and initializes the AssetsManager instance.
     */
    private void initialize(File noteRoot) {
        // Validate state
        if (getState() == OPEN || getState() == CLOSED) {
            // Only OPEN and CLOSED are rejected; the load paths reach here in INITIALIZING, after
            // moving out of UNINITIALIZED.
            CrashLog.log(TAG, "Initialize failed, NoteDataManager already initialized, state: "
                    + getState());
            return;
        }

        try {
            // A missing or non-directory root clears noteRoot and leaves the state untouched,
            // which is the failure signal that callers read.
            if (noteRoot == null || !noteRoot.exists() || !noteRoot.isDirectory()) {
                this.noteRoot = null;
                CrashLog.log(TAG, "Initialize failed, invalid File provided for initialization");
                return;
            }
            this.noteRoot = noteRoot;

            // Ensure content file and assets directory exist
            contentFile = FileUtils.ensureFile(new File(noteRoot, CONTENT_FILE));
            // The assets manager is initialized before the Note is built, because the Note
            // constructor receives assetsManager.
            assetsDir = FileUtils.ensureDirectory(new File(noteRoot, ASSETS_DIR));

            // Initialize assets manager
            assetsManager.initialize(assetsDir);
            if (!assetsManager.isInitialized()) {
                CrashLog.log(TAG, "Initialize failed, unable to initialize AssetsManager");
                return;
            }

            // Initialize content file manager
            contentFileManager.initialize(contentFile);
            if (!contentFileManager.isInitialized()) {
                CrashLog.log(TAG, "Initialize failed, unable to initialize ContentFileManager");
                return;
            }

            // loadFromSource has already set and initialized this file; only a new note created by
            // createNewNote reaches this branch with it unset.
            if (encryptionFile == null) {
                // Not yet set when the note was not loaded from a source
                encryptionFile = FileUtils.ensureFile(new File(this.noteRoot, ENCRYPTION_FILE));
            }
            // Skips a second initialize when loadFromSource already bound the encryption file.
            if (!encryptionFileManager.isInitialized()) {
                encryptionFileManager.initialize(encryptionFile);
            }

            // Create the Note objects
            note = new Note(noteRoot.getName(), versionCode, appContext.getResources(), assetsManager);
            // getEncryptionKey() creates a placeholder when no key was read, so a new or plain
            // note is marked unencrypted, while a key read from the archive marks it encrypted.
            note.setEncrypted(!getEncryptionKey().isPlaceholder());
            // Only archives under the notes directory get a relative file name. An unsaved new
            // note is not added to the recent list until save() runs.
            if (isInNotesDir()) {
                note.setFileName(FileUtils.relativePath(notesDir, source.getFile()));
                if (!isUnsaved()) {
                    recentNotesTable.touchRecentNote(note.getNoteId());
                }
            }

            // Content is read last, into the fully constructed Note.
            contentFileManager.readContent(note);
        } catch (Exception e) {
            // Any exception returns early with the state unchanged, so finishLoad and
            // createNewNote see a state other than OPEN and treat it as failure.
            CrashLog.logWithThrowable(TAG, "Initialize failed, error:", e);
            return;
        }
        // close() can run while initialization is under way; the CLOSED state is then kept rather
        // than overwritten with OPEN.
        if (getState() == CLOSED) {
            CrashLog.log(TAG, "Initialization aborted, state is CLOSED");
        } else {
            setState(OPEN);
        }
        broadcastAction(EntityActionBroadcast.Action.OPENED);
    }

    /**
     * Called once the Stage has extracted the note files into a directory sandbox
     * and are ready for initialization.
     */
    private int finishLoad() {
        // Throws IllegalStateException outside INITIALIZING; this is why decryptAndLoad resets the
        // state before calling here.
        Preconditions.checkState(this.getState() == INITIALIZING, "State is: " + getState());
        initialize(this.noteRoot);
        if (getState() == OPEN) {
            // The content came from an existing archive, so there is nothing new to save yet.
            unsaved = false;
            // FILE_ERROR stays the result when the Note is null or its load state is not 1, 2 or
            // 3. For example, load state 1 gives OK, 2 gives 6 and 3 gives 9.
            int loadState = FILE_ERROR;
            if (note != null) {
                // Map the note's own load state to a load result
                switch (note.getLoadState()) {
                    case 1:
                        loadState = OK;
                        break;
                    case 2:
                        loadState = 6;
                        break;
                    case 3:
                        loadState = 9;
                        break;
                }
            }
            return loadState;
        } else {
            CrashLog.log(TAG, "Load failed, unable to initialize root");
            // The sandbox is discarded on failure, and the state remains INITIALIZING.
            StageManager.getInstance(appContext).finishStage(stage);
            return FILE_ERROR;
        }
    }

    /**
     * Primary call to open a note from a storage location. The following
     * performs decompression of a note Archive file to a subdirectory, and initializes
     * it in memory.
     *
     * @see Stage
     */
    public int loadFromSource(StorageLocation source) {
        // Validate state
        if (getState() != UNINITIALIZED) {
            // Each instance loads at most one note; any state other than UNINITIALIZED is refused.
            CrashLog.log(TAG, "Load failed, NoteDataManager already initialized, state: "
                    + getState());
            return FILE_ERROR;
        }

        // Validate source
        this.source = source;
        // The source is opened before the state changes, so a null stream returns NOT_FOUND while
        // still in UNINITIALIZED and a retry stays possible.
        InputStream input = this.source.openInput(appContext);
        if (input == null) {
            return NOT_FOUND;
        }
        setState(INITIALIZING);

        // importName names the root directory inside the stage. For example, "note-ab12.wnx"
        // becomes root "note-ab12", which initialize later uses as the note id. A source with
        // neither a file nor a Uri gets a random hex name.
        String importName;
        if (this.source.hasFile()) {
            importName = source.getFile().getName();
        } else if (this.source.hasUri()) {
            importName = UriHelper.getDisplayName(appContext, source.getUri());
        } else {
            importName = generateUniqueName();
        }

        // Create Stage
        StageManager stageManager = StageManager.getInstance(appContext);
        stage = stageManager.createStage();
        if (stage == null) {
            CrashLog.log(TAG, "Load failed, unable to obtain Stage");
            try {
                // The stream is closed by hand here because the try-with-resources below is never
                // reached.
                input.close();
            } catch (IOException e) {
                CrashLog.logWithThrowable(TAG, "", e);
            }
            setState(UNINITIALIZED);
            return FILE_ERROR;
        }

        // try-with-resources closes the input on every later exit, including the early returns
        // inside the switch.
        try (InputStream in = input) {
            final String noteName = FileUtils.removeExtension(importName);
            File outFile = new File(stage.getFile(), noteName);
            this.noteRoot = outFile;
            boolean decompressed = FileCompressor.decompressStream(in, outFile);
            if (!decompressed) {
                throw new IOException("Load failed, failed decompress WNX file");
            }

            // Check for encryption file, load into encryption params
            encryptionFile = FileUtils.ensureFile(new File(noteRoot, ENCRYPTION_FILE));
            encryptionFileManager.initialize(encryptionFile);
            if (!encryptionFileManager.isInitialized()) {
                CrashLog.log(TAG, "EncryptionFileManager failed to load, encryption.json is"
                        + " probably missing");
            }

            EncryptionFileManager.FileLoadResult result = encryptionFileManager.loadEncryptionParams(versionCode);
            // No result is treated as an unencrypted note and loaded directly.
            if (result == null) {
                return finishLoad();
            }

            // Only status 1 with real, non-placeholder params keeps the key and moves to
            // ENCRYPTED, then falls out to return UNLOCK. Statuses 2 and 3 return 9 and 6 without
            // running finishLoad, status 4 gives FILE_ERROR, and any other status loads as plain.
            switch (result.status) {
                case 1:
                    if (result.params == null || result.params.isPlaceholder()) {
                        return finishLoad();
                    }
                    encryptionKey = result.params;
                    state = ENCRYPTED;
                    break;
                case 2:
                    return 9;
                case 3:
                    return 6;
                case 4:
                    return FILE_ERROR;
                default:
                    return finishLoad();
            }
        } catch (Exception e) {
            // On any exception the sandbox is dropped and the error goes to both the crash log and
            // Crashlytics. A FileNotFoundException maps to NOT_FOUND and any other exception to
            // FILE_ERROR.
            stageManager.finishStage(stage);
            CrashLog.logWithThrowable(TAG, "", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return e instanceof FileNotFoundException ? NOT_FOUND : FILE_ERROR;
        }
        // Reached only through the status 1 branch that sets ENCRYPTED; the caller must unlock and
        // then call decryptAndLoad.
        return UNLOCK;
    }

    public int loadFromFile(File sourceFile) {
        // A null, missing or directory path is reported as NOT_FOUND before any state change.
        if (sourceFile == null || !sourceFile.exists() || sourceFile.isDirectory()) {
            return NOT_FOUND;
        }
        return loadFromSource(StorageLocation.ofFile(sourceFile));
    }

    public int loadByName(String noteName) {
        // resolveNoteFile also sets parentId from the directory table, so a later save keeps the
        // folder.
        File sourceFile = resolveNoteFile(noteName);
        return sourceFile == null ? NOT_FOUND : loadFromFile(sourceFile);
    }


    /**
     * Converts each attachment by type; other types and null conversions are dropped, and a null
     * array yields an empty list. Audio and image items are given assetsManager, bound to the
     * current note's assets directory. The items are returned, not added to the Note.
     */
    public List createContentItems(Attachment... attachments) {
        if (attachments == null) {
            return ImmutableList.of();
        }
        ImmutableList.Builder<Object> builder = ImmutableList.builder();
        for (Attachment attachment : attachments) {
            NoteContent content = null;
            switch (attachment.getType()) {
                case TEXT:
                    content = TextContent.fromImportSource(attachment);
                    break;
                case AUDIO:
                    content = AudioContent.fromImportSource(appContext, assetsManager, attachment);
                    break;
                case IMAGE:
                    content = ImageContent.fromImportSource(appContext, assetsManager, attachment);
                    break;
            }
            if (content != null) {
                builder.add(content);
            }
        }
        return builder.build();
    }

    /**
     * Closes the NoteDataManager. A note that has been saved before is moved to Trash
     * first; a note that was never saved is only closed.
     *
     * @return true if the note was never saved or was moved to Trash
     */
    public boolean trashAndClose() {
        // A saved note is sent to Trash here; the result is true only
        // when it was actually trashed.
        boolean trashed = false;
        // A note flagged unsaved was never written to an archive, so it is only closed.
        if (isUnsaved()) {
            close();
            return true;
        }
        if (this.note != null) {
            // Trashing is looked up by note id; close() runs whether or not it succeeds.
            if (EntryTrashHelper.trashByName(database, this.note.getNoteId(), true)) {
                trashed = true;
            }
        }
        close();
        return trashed;
    }

    public boolean createNewNote() {
        // Validate state
        if (getState() != UNINITIALIZED) {
            CrashLog.log(TAG, "New failed, NoteDataManager already initialized, state: "
                    + getState());
            return false;
        }
        setState(INITIALIZING);

        StageManager stageManager = StageManager.getInstance(appContext);
        stage = stageManager.createStage();
        // On this path the state stays INITIALIZING and no sandbox exists to clean up.
        if (stage == null) {
            CrashLog.log(TAG, "New failed, failed to obtain Stage");
            return false;
        }

        try {
            // Create directory structure
            String noteFileName = createNoteFile();
            if (noteFileName == null) {
                return false;
            }
            // The root is named after the archive base name, so the note id built in initialize
            // matches the archive file.
            File root = new File(stage.getFile(), noteFileName);
            root.mkdir();

            initialize(root);
            // initialize() reports failure only through the state, so the check is turned into an
            // exception to reach the stage cleanup in the catch.
            if (getState() != OPEN) {
                CrashLog.log(TAG, "New failed, unable to initialize root or aborted");
                throw new Exception();
            }
        } catch (Exception e) {
            stageManager.finishStage(stage);
            CrashLog.logWithThrowable(TAG, "", e);
            return false;
        }
        return true;
    }

    public int decryptAndLoad() {
        // Both checks throw unless a key was read and then unlocked through unlock() or
        // setKeyPassword().
        Preconditions.checkNotNull(encryptionKey);
        Preconditions.checkState(encryptionKey.isUnlocked());
        try {
            // The extracted tree is decrypted in place before the content file is read.
            DirectoryCipher.decryptTree(this.encryptionKey, this.noteRoot);
            this.encryptionParams = EncryptionParams.copyOf(encryptionKey);
            // The working params are copied first, then the key is destroyed, so only
            // encryptionParams holds key material afterwards.
            this.encryptionKey.destroy();
            setState(INITIALIZING);
            return finishLoad();
        } catch (Exception e) {
            CrashLog.logWithThrowable(TAG, "Decryption error", e);
            // A decryption failure leaves the state ENCRYPTED, and the sandbox is kept.
            return DECRYPT_ERROR;
        }
    }
    
    /**
     * Side effect: also sets parentId from the note's directory entry, or to 0 when it has
     * none, so a later save keeps the note under the same parent.
     */
    public File resolveNoteFile(String fileName) {
        // Looks up the notes table by name; the stored file name is resolved against the notes
        // directory. When there is no entry it returns null and leaves parentId unchanged.
        app.model.Attachment entry = notesTable.getNote(fileName);
        if (entry == null) {
            return null;
        }
        File sourceFile = new File(AppStoragePaths.getNotesDir(appContext), entry.getFileName());
        app.model.Note dirEntry = this.directoryTable.findNote(fileName);
        if (dirEntry == null) {
            this.parentId = 0L;
        } else {
            this.parentId = dirEntry.getParentId();
        }
        return sourceFile;
    }

    public boolean moveToFolder(long parentId) {
        // Throws if no note is open. Returns false when the note has no directory entry or when
        // moveItem reports -1; this.parentId is not updated here.
        app.model.Note entry = this.database.directoryTable().findNote(Preconditions.checkNotNull(this.note).getNoteId());
        if (entry == null) {
            return false;
        }
        return EntryTrashHelper.moveItem(this.database, entry, parentId) != -1;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public void refreshAndSetParentId(long parentId) {
        // For a source outside the notes directory, such as a Uri, the source is repointed to a
        // fresh archive in the notes directory and the note gets the new id, so the next save
        // writes a copy there. createNoteFile also marks the note unsaved.
        if (!isInNotesDir()) {
            String noteName = createNoteFile();
            if (note != null && !TextUtils.isEmpty(noteName)) {
                note.setNoteId(FileUtils.removeExtension(noteName));
                note.setFileName(FileUtils.relativePath(notesDir, this.source.getFile()));
            }
        }
        setParentId(parentId);
    }

    public void setNotifyOnSave(boolean notifyOnSave) {
        // When true, save() shows the pinned-note notification even if the note is not pinned.
        this.notifyOnSave = notifyOnSave;
    }

    public boolean isNotifyOnSave() {
        return notifyOnSave;
    }

    /**
     * Tries to unlock the encryption key of an encrypted note with the given password.
     *
     * @return whether the key was unlocked
     */
    public boolean unlock(String password) {
        Preconditions.checkState(getState() == ENCRYPTED);
        Preconditions.checkNotNull(encryptionKey);
        boolean decrypted = false;

        // An empty password or an already unlocked key returns false without trying, so callers
        // should check isUnlocked separately.
        if (!TextUtils.isEmpty(password) && !encryptionKey.isUnlocked()) {
            decrypted = encryptionKey.tryUnlock(password);
        }
        return decrypted;
    }

    public boolean migrateLegacyContent(String passphrase) {
        Preconditions.checkState(getState() == OPEN);
        Preconditions.checkNotNull(passphrase);
        // A note without a legacy block needs no migration and succeeds at once.
        LegacyEncryptedContent legacyContent = getLegacyBlock();
        if (legacyContent == null) {
            return true;
        }
        try {
            // Decrypt content
            String data = LegacyCrypto.decrypt(legacyContent.getData(), passphrase);
            if (data == null) {
                throw new IllegalStateException("Unable to decrypt legacy data");
            }

            NoteContent newContent = LegacyMigrator.createNoteContent(this,
                    legacyContent.getLegacyType(), data);
            // The migrated content replaces the legacy block at the same index, keeping the order
            // of the contents.
            Preconditions.checkNotNull(note).getContents().set(
                    note.getContents().indexOf(legacyContent),
                    newContent);
            // Setting the passphrase as the user key makes the next save encrypt the note. Without
            // cipher support the method still returns true but sets no key.
            if (CipherFactory.isAvailable()) {
                getEncryptionParams().setUserKey(passphrase, UserKeyType.PASSWORD);
            } else {
                CrashLog.log(TAG, "Warning, encryption not supported on this device, note can't"
                        + " be saved");
            }
            return true;
        } catch (Exception e) {
            CrashLog.logWithThrowable(TAG, "Unable to decrypt and convert legacy content", e);
            return false;
        }
    }

    public void setKeyPassword(String password) {
        Preconditions.checkState(getState() == ENCRYPTED);
        Preconditions.checkNotNull(encryptionKey);
        // Unlocks from an encoded key string rather than a password; there is no return value, so
        // success shows only through the key's state.
        encryptionKey.unlockWithEncodedKey(password);
    }

    /**
     * Probes writability without changing the target: a file's own flag, or a Uri opened for
     * appending and closed again.
     */
    public boolean canWriteSource() {
        // With no source bound, the note is reported as not writable.
        if (this.source != null) {
            if (this.source.hasFile()) {
                return this.source.getFile().canWrite();
            }
            try {
                OutputStream output = appContext.getContentResolver().openOutputStream(this.source.getUri(), "wa");
                boolean canWrite = output != null;
                if (output != null) {
                    output.close();
                }
                return canWrite;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Resets NoteDataManager to empty state;
     * all other fields are cleared but state == CLOSED.
     */
    public void close() {
        // Repeated calls do nothing. CLOSED is set first so an initialize() still running sees it
        // and keeps it.
        if (getState() == CLOSED) {
            return;
        }
        setState(CLOSED);
        // Dropping the stage deletes the sandbox, including any edits not yet saved.
        StageManager.getInstance(appContext).finishStage(stage);
        stage = null;
        // Sent before note is cleared, because broadcastAction needs the note id.
        broadcastAction(EntityActionBroadcast.Action.CLOSED);
        if (encryptionParams != null) {
            encryptionParams.destroy();
        }
        database.close();

        source = null;
        note = null;
        encryptionParams = null;
        encryptionKey = null;
        noteRoot = null;
        contentFile = null;
        encryptionFile = null;
        assetsDir = null;
    }

    /**
     * Call to compress and save the note data to its source. The object must be
     * in OPEN state.
     *
     * If a save succeeds, the notes tables are updated, along with a broadcast for
     * the save action.
     */
    public boolean save() {
        // These checks throw when nothing has been loaded, before the state is even looked at.
        Preconditions.checkNotNull(note);
        Preconditions.checkNotNull(stage);
        if (getState() != OPEN || contentFileManager == null) {
            return false;
        }
        // SAVING_FILE makes isLoading() true; every exit below sets the state back to OPEN.
        state = SAVING_FILE;
        try {
            if (noteRoot == null || !noteRoot.isDirectory()) {
                CrashLog.log(TAG, "Commit failed, unable to find note root, Stage may have been"
                        + " deleted");
                state = OPEN;
                return false;
            }

            // A new note with no title and no contents is not written, and it stays unsaved.
            if (TextUtils.isEmpty(note.getTitle()) && note.getContents().isEmpty()
                    && unsaved) {
                // Do not save empty buffer
                CrashLog.log(TAG, "Nothing to save for new note");
                state = OPEN;
                return false;
            }

            // Encryption applies only when working params exist and hold a user key, as set by
            // migrateLegacyContent or through getEncryptionParams().
            boolean encrypt = encryptionParams != null
                    && encryptionParams.hasUserKey();

            // ### NOTE CONTENT FILE ###
            note.setEncrypted(encrypt);
            // Flush in-memory Note content to content file
            contentFileManager.writeContent(note);
            // Cleared as soon as the content file is written, even if a later step fails.
            unsaved = false;

            // Go through assets directory; delete any files that are not referenced
            // by a NoteContent object on save
            Set<String> referenced = note.getReferencedAssetIds();
            File assetRoot = assetsManager.getResourceFile();
            if (!assetRoot.exists() || !assetRoot.isDirectory()) {
                CrashLog.log(TAG, "Unable to purge leaked assets because assets directory not found");
            } else {
                File[] assetFiles = assetRoot.listFiles();
                if (assetFiles != null) {
                    for (File file : assetFiles) {
                        // Asset files are matched by name without extension; for example,
                        // "ab12.png" is kept only if "ab12" is in the referenced set.
                        String hashName = FileUtils.removeExtension(file.getName());
                        if (!referenced.contains(hashName)) {
                            CrashLog.log(TAG, "Deleting leaked asset file: " + file.getName());
                            FileUtils.deleteRecursively(file);
                        }
                    }
                }
            }

            // ### STAGE ZIP ARCHIVE ###
            if (source == null) {
                // Content has already been written to the sandbox, but nothing is archived without
                // a target.
                CrashLog.log(TAG, "Commit failed, target file is null or cannot be written to");
                state = OPEN;
                return false;
            }
            if (source.hasFile()) {
                // Only file targets need their parent directory created; Uri targets are left to
                // the content resolver.
                FileUtils.ensureDirectory(source.getFile().getParentFile());
            }

            // if encrypted with password
            File finalRoot = noteRoot;
            if (encrypt) {
                // ### ENCRYPTION FILE ###
                encryptionParams.setTitle(note.getTitle());
                boolean committed = encryptionParams.commit();
                if (!committed) {
                    CrashLog.log(TAG, "Failed to commit encryption params");
                }
                // When a backup is requested, the key is stored under the note id. On success, the
                // backup id, alias and timestamp are recorded in the params before the encryption
                // file is saved, so they are included in it; otherwise any stored key for this
                // note is deleted.
                if (encryptionParams.isBackupRequested()) {
                    EncryptionKeyStore store = EncryptionKeyStore.create(appContext);
                    EligibilityResult result = store.storeKey(note.getNoteId(), encryptionParams);
                    if (result.isAvailable() && result.getSecret() != null
                                && result.getSecret().getAlias() != null) {
                        // Record backup entries in the encryption params
                        encryptionParams.setBackupId(note.getNoteId());
                        encryptionParams.setBackupAlias(result.getSecret().getAlias());
                        encryptionParams.setTimestamp(result.getSecret().getTimestamp());
                    } else {
                        CrashLog.log(TAG, "Lockbox failed to back up key, reason: "
                                + result.getEligibility());
                    }
                    store.commit();
                } else {
                    EncryptionKeyStore.create(appContext).deleteKey(note.getNoteId()).commit();
                }

                // A failed encryption file write stops the save before anything is archived.
                if (!encryptionFileManager.saveEncryptionParams(encryptionParams)) {
                    CrashLog.log(TAG, "Failed to save encryption file, cannot continue saving");
                    state = OPEN;
                    return false;
                }
                // ### ENCRYPTED NOTE ROOT -> ENCRYPTED ARCHIVE ###
                finalRoot = DirectoryCipher.encryptTree(this.encryptionParams, stage.getFile(), this.noteRoot);

                // Replace the params with a fresh copy and destroy the old one
                EncryptionParams copy = encryptionParams;
                // The copy replaces the params, and the old object is destroyed, so later saves
                // use the copy.
                encryptionParams = EncryptionParams.copyOf(encryptionParams);
                copy.destroy();
            } else {
                // An unencrypted save removes any backed-up key and the encryption file, so the
                // archive carries no leftover params.
                EncryptionKeyStore.create(appContext).deleteKey(note.getNoteId()).commit();

                encryptionFileManager.deleteEncryptionFile();
            }

            // ### Write out ###
            boolean wroteNote = false;
            // A null stream fails the save; the stream is closed by try-with-resources on every
            // exit.
            try (OutputStream output = source.openOutput(appContext)) {
                if (output == null) {
                    state = OPEN;
                    return false;
                }
                wroteNote = FileCompressor.compressToStream(finalRoot, output);
                if (!wroteNote) {
                    CrashLog.log(TAG, "Commit failed, unable to compress root to target directory");
                    state = OPEN;
                    return false;
                }
            }

            // Encrypted note root, no longer needed
            if (encrypt) {
                // The encrypted tree is only needed for compression and is deleted afterwards.
                FileUtils.deleteRecursively(finalRoot);
            }

            // ### NOTES TABLE UPSERT ###
            if (isInNotesDir()) {
                // Only archives under the notes directory are indexed. The directory entry with
                // parentId is written only after the notes table upsert succeeds, and the recent
                // list is touched either way.
                boolean upsertNote = notesTable.upsertSyncNote(note);
                if (upsertNote) {
                    boolean upsertDirEntry = directoryTable.upsertNote(note.getNoteId(), parentId);
                    if (!upsertDirEntry) {
                        CrashLog.log(TAG, "Upsert to DirectoryTable failed");
                    }
                } else {
                    CrashLog.log(TAG, "Upsert to NotesTable failed, will not upsert to"
                            + " DirectoryTable");
                }
                recentNotesTable.touchRecentNote(note.getNoteId());
            }

            state = OPEN;
            broadcastAction(EntityActionBroadcast.Action.UPDATED);

            // ### NOTIFICATION ###
            if (NotificationPrefs.contains(appContext,
                    PinnedNoteNotifications.idFor(note.getNoteId())) || notifyOnSave) {
                PinnedNoteNotifications.showNoteContent(appContext, note);
            }
        } catch (Exception e) {
            // Any exception is logged and recorded, the state returns to OPEN, and the save
            // reports failure.
            CrashLog.logWithThrowable(TAG, "", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            state = OPEN;
            return false;
        }
        return true;
    }

    public LegacyEncryptedContent getLegacyBlock() {
        // Returns only the first legacy block; a Note must be loaded.
        for (NoteContent content: note.getContents()) {
            if (content instanceof LegacyEncryptedContent) {
                return (LegacyEncryptedContent) content;
            }
        }
        return null;
    }

    public AssetManager getAssetsManager() {
        return assetsManager;
    }

    public LockedEncryptionParams getEncryptionKey() {
        if (encryptionKey == null) {
            // encryptionKey is initially set if user is attempting to open
            // encrypted note
            encryptionKey = LockedEncryptionParams.createPlaceholder();
        }
        return encryptionKey;
    }

    public EncryptionParams getEncryptionParams() {
        if (encryptionParams == null) {
            // Created lazily, with backup requested according to the allowEncryptionKeyBackup
            // preference.
            encryptionParams = EncryptionParams.create();
            encryptionParams.setBackupRequested(
                    PrefsStore.getBoolean(appContext, PreferenceKeys.allowEncryptionKeyBackup));
        }
        return encryptionParams;
    }

    public NotesDatabase getDatabase() {
        return database;
    }

    public Note getNote() {
        return note;
    }

    public long getParentId() {
        return parentId;
    }

    public int getState() {
        return state;
    }
    
    public StorageLocation getSource() {
        return source;
    }

    public boolean isLoading() {
        // True while a load or a save is in progress.
        return getState() == INITIALIZING || getState() == SAVING_FILE;
    }

    public boolean isInDirectoryTable() {
        return note != null && directoryTable.findNote(note.getNoteId()) != null;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    public boolean isInNotesDir() {
        // A prefix test on absolute paths; for example, files/notes/note-ab12.wnx under
        // files/notes returns true, while a Uri source returns false.
        return source != null && source.hasFile()
                && source.getFile().getAbsolutePath().startsWith(notesDir.getAbsolutePath());
    }

    private static final String TAG = "NoteDataManager";

    // Note states
    public static final int UNINITIALIZED = 1;
    public static final int INITIALIZING = 2;
    public static final int ENCRYPTED = 3; // unlock
    public static final int OPEN = 4; // load, save
    public static final int SAVING_FILE = 5;
    public static final int CLOSED = 6;

    // Load results
    public static final int OK = 1;
    public static final int UNLOCK = 2;
    public static final int FILE_ERROR = 4;
    public static final int NOT_FOUND = 5;
    public static final int DECRYPT_ERROR = 7;
}
