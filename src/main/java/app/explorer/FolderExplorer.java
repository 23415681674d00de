/*
 * Navigates a folder tree stored in the notes database, one folder at a time. openEntity, goUp,
 * reload, reloadRoot, setRoot and setSortMode with reload all go through loadEntityById, whose
 * background task resolves the folder, lists its children with the current sort and filter flags
 * and rebuilds the breadcrumb path before the listener is told. currentEntity, children and
 * breadcrumbs are written on that task and read by getters and listener calls afterwards. pause
 * and resume register the change receiver, whose broadcasts trigger a reload, and while paused the
 * listener receives no calls although loads still run.
 */
package app.explorer;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.model.Note;
import app.notes.db.DirectoryTable;
import app.notes.db.NotesDatabase;
import app.telemetry.CrashLog;

import com.selrovia.writenow.R;
import com.selrovia.writenow.data.EntityActionBroadcast;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import preferences.PreferenceKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import receiver.ChangeReceiver;

import tasks.AsyncTask;
import tasks.DisposableBag;

import preferences.PrefsStore;

public class FolderExplorer {

    private final Context context;
    /**
     * Created in the constructor, closed by close and exposed through getRepository.
     */
    private final NotesDatabase repository;
    /**
     * Both background tasks, loading and folder creation, run in this bag.
     */
    private final DisposableBag scheduler;

    private final ChangeReceiver changeReceiver;

    /**
     * Root checks everywhere compare ids only, never object identity.
     */
    private Note rootEntity = DirectoryTable.rootFolder;
    /**
     * When null, getRootName falls back to the stored preference and then the default string.
     */
    private String rootName;
    private boolean foldersOnly;
    private boolean includeTrash;
    /**
     * Passed unchanged to listFolderChildren on every load; starts at 2.
     */
    private int sortMode = 2;

    /**
     * Changed only by setCurrentById, during a load.
     */
    private Note currentEntity = rootEntity;
    /**
     * Null until the first load completes.
     */
    private List<Note> children;
    /**
     * Null until the first load; afterwards an immutable list that starts with the root.
     */
    private List<Note> breadcrumbs;

    private boolean paused;

    private Listener listener;


    /**
     * The change receiver gets its listener here but stays unregistered until resume is called.
     */
    public FolderExplorer(Context context, DisposableBag scheduler) {
        this.context = context;
        this.repository = new NotesDatabase(context);
        this.scheduler = scheduler;

        this.changeReceiver = ChangeReceiver.create(context);
        changeReceiver.setListener((intent, action) -> onEntityChanged(intent, action));
    }


    // Logic (background thread)
    private Optional<Note> createFolder(String name) {
        // Returns absent both when the name already exists under the current folder and when
        // upsertFolder returns -1, so onFolderCreated shows the same already-exists toast for
        // either case.
        final DirectoryTable entityDao = repository.directoryTable();
        // Check folder with given name already exists in this location
        if (entityDao.folderNameExists(name, currentEntity.getId())) {
            return Optional.absent();
        } else {
            // The parent is whichever folder is current when the background task runs, not when
            // createNewFolder was called.
            Note entity = Note.newBuilder()
                    .setType(2)
                    .setParentId(currentEntity.getId())
                    .setLabel(name)
                    .build();
            long ret = entityDao.upsertFolder(entity);
            if (ret != -1) {
                // The note is rebuilt with the id returned by upsertFolder, so openEntity in
                // onFolderCreated loads the stored folder.
                entity = Note.toBuilder(entity).setId(ret).build();
                return Optional.of(entity);
            } else {
                return Optional.absent();
            }
        }
    }

    /**
     * Order matters because fetchChildren and rebuildBreadcrumbs both read currentEntity; if
     * setCurrentById throws, neither runs, the fields stay unchanged and the failure reaches
     * onLoadFailed. The absent return value only signals completion.
     */
    private Optional<Boolean> loadFolder(long id) {
        setCurrentById(id);
        fetchChildren();
        rebuildBreadcrumbs();
        return Optional.absent();
    }

    // Callbacks
    private void onEntityChanged(Intent intent, EntityActionBroadcast.Action action) {
        // Any broadcast action reloads the current folder; the intent and action are not
        // inspected.
        reload();
    }

    private void onFolderCreated(Optional<Note> result) {
        hideLoading();
        if (result.isPresent()) {
            Note newFolder = result.get();
            // Opens the new folder, then broadcasts an UPDATED action carrying its id.
            openEntity(newFolder);

            EntityActionBroadcast.broadcastFolderAction(
                    context,
                    EntityActionBroadcast.Action.UPDATED,
                    newFolder.getId()
            );
        } else {
            Toast
                    .makeText(context, R.string.new_folder_already_exists, Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void onFolderLoaded(Optional<Boolean> loaded) {
        notifyLoaded();
    }

    /**
     * Logs the failure locally and to Crashlytics, then shows a load-error toast.
     */
    private void onLoadFailed(Throwable throwable) {
        CrashLog.logWithThrowable("EntityExplorer", "Failed to load", throwable);
        FirebaseCrashlytics.getInstance().recordException(throwable);
        Toast
                .makeText(context, R.string.entity_explorer_load_error, Toast.LENGTH_LONG)
                .show();
    }


    // Logic
    public void pause() {
        paused = true;
        changeReceiver.unregister();
    }

    public void resume() {
        paused = false;
        changeReceiver.register();
    }


    public void loadEntityById(final long id) {
        // Passes showLoading to onSlow with 1000 ms; success goes to onFolderLoaded and failures
        // to onLoadFailed.
        AsyncTask.fromCallable(() -> loadFolder(id))
                .onSlow(1000L, () -> showLoading())
                .onError(ex -> onLoadFailed(ex))
                .onSuccess(loaded -> onFolderLoaded(loaded))
                .runIn(scheduler);
    }

    public void openEntity(Note entity) {
        loadEntityById(entity.getId());
    }

    public void goUp() {
        // At the root this does nothing; otherwise the current folder's parent id is loaded.
        if (!isAtRoot()) {
            Note parent = getCurrentEntity();
            loadEntityById(parent.getParentId());
        }
    }

    public void reloadRoot() {
        openEntity(rootEntity);
    }

    public void setRoot(Note rootEntity) {
        // The new root is loaded immediately, so the current folder and breadcrumbs follow it.
        this.rootEntity = rootEntity;
        reloadRoot();
    }

    public void reload() {
        loadEntityById(currentEntity.getId());
    }

    private void setCurrentById(long id) {
        // An id equal to the root's returns rootEntity as is, without a query; any other id is
        // looked up with findFolder.
        Note currentEntity = id == rootEntity.getId()
                ? rootEntity
                : repository.directoryTable().findFolder(id);
        // A missing id fails the check and keeps the folder that was current.
        Preconditions.checkNotNull(currentEntity, "Can't find DirectoryEntity with id " + id);
        this.currentEntity = currentEntity;
    }

    private void fetchChildren() {
        Preconditions.checkNotNull(currentEntity);
        // Reads sort mode and filter flags as they are when the task runs, so setters called
        // before a load apply to it.
        this.children = repository.listFolderChildren(
                currentEntity.getId(),
                sortMode,
                foldersOnly,
                includeTrash
        );
        Preconditions.checkNotNull(
                this.children,
                "Unable to fetchFolder children of directory with id " + currentEntity.getId()
        );
    }

    public void setSortMode(int sortMode, boolean reload) {
        // With reload false, the new mode takes effect at the next load.
        this.sortMode = sortMode;
        if(reload) reload();
    }

    public void setFoldersOnly(boolean foldersOnly) {
        // Takes effect at the next load; no reload is triggered.
        this.foldersOnly = foldersOnly;
    }

    public void setIncludeTrash(boolean includeTrash) {
        // Takes effect at the next load; no reload is triggered.
        this.includeTrash = includeTrash;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setRootName(String rootName) {
        this.rootName = rootName;
    }

    public void close() {
        // Unregisters the receiver before closing the database.
        pause();
        repository.close();
    }

    public void createNewFolder(String folderName) {
        // The result goes to onFolderCreated, which hides the loading indicator.
        AsyncTask.fromCallable(() -> createFolder(folderName))
                .onSlow(1000L, () -> showLoading())
                .onSuccess(created -> onFolderCreated(created))
                .runIn(scheduler);
    }

    /**
     * Walks parent ids from the current folder up to the root and returns a root-first list; the
     * walk stops at the root id, at a missing parent, or at a folder whose parent id is its own
     * id, which ends an otherwise endless loop. For current C under B under root R, the loop
     * collects [C, B], R is appended and the reversed result is [R, B, C].
     */
    private void rebuildBreadcrumbs() {
        Preconditions.checkNotNull(currentEntity);
        final List<Note> breadcrumbs = new ArrayList<>();
        breadcrumbs.add(currentEntity);
        if (currentEntity.getId() == rootEntity.getId()) {
            this.breadcrumbs = ImmutableList.copyOf(breadcrumbs);
            return;
        }
        Note entity = currentEntity;
        while (true) {
            if (entity.getId() == rootEntity.getId()) {
                break;
            }
            entity = repository.directoryTable().findFolder(entity.getParentId());
            if (entity == null ||
                    entity.getId() == rootEntity.getId() ||
                    entity.getId() == entity.getParentId()) {
                break;
            }
            breadcrumbs.add(entity);
        }
        // The root is appended even when the walk stopped at a missing parent, so after reversing
        // the list always begins with the root.
        breadcrumbs.add(rootEntity);
        Collections.reverse(breadcrumbs);
        this.breadcrumbs = ImmutableList.copyOf(breadcrumbs);
    }


    // UI
    private void showLoading() {
        if (listener != null && !paused) {
            listener.onLoadingChanged(true);
        }
    }

    private void hideLoading() {
        if (listener != null && !paused) listener.onLoadingChanged(false);
    }

    /**
     * Hides the loading indicator, then hands the listener the current folder and its children.
     */
    private void notifyLoaded() {
        hideLoading();
        if (listener != null && !paused) {
            listener.onContentsChanged(currentEntity, children);
        }
    }


    // Getters & setters
    public NotesDatabase getRepository() {
        return repository;
    }

    public Note getCurrentEntity() {
        return Preconditions.checkNotNull(currentEntity);
    }

    /**
     * At the root the configured or stored root name is shown instead of the folder's label.
     */
    public String getCurrentName() {
        if (isAtRoot()) {
            return getRootName();
        } else {
            return currentEntity.getLabel();
        }
    }

    public boolean isAtRoot() {
        return currentEntity.getId() == rootEntity.getId();
    }


    public List<Note> getBreadcrumbs() {
        return breadcrumbs;
    }

    public String getDisplayName(Note entity) {
        if (entity.getId() == rootEntity.getId()) return getRootName();
        else return entity.getLabel();
    }

    public String getRootName() {
        // An explicit name wins, then the rootName preference, then the default_root_name string.
        return (rootName != null)
                ? rootName
                : PrefsStore.getString(context, PreferenceKeys.rootName, context.getString(R.string.default_root_name));
    }

    public int getSortMode() {
        return sortMode;
    }

    public boolean isFoldersOnly() {
        return foldersOnly;
    }

    /**
     * Both callbacks are made only while the explorer is not paused.
     */
    public interface Listener {
        void onLoadingChanged(boolean isLoading);

        void onContentsChanged(Note parent, List<Note> children);
    }
}
