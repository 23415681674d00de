/*
 * Search mode of the home screen. It turns the title bar into an editable query field and fills
 * the host list through the controller. An empty query shows recently opened notes; a non-empty
 * one runs a debounced folder-and-note search against the fragment's data snapshot. Both paths
 * build an ImmutableList in an AsyncTask stored in pending, which is cancelled before each new
 * submission and on close. Trashed results are dropped unless the INCLUDE_TRASH_IN_SEARCH
 * preference is set.
 */
package app.home.modal;

import app.util.KeyboardUtil;
import android.text.TextUtils;
import android.view.View;

import com.selrovia.writenow.app.home.HomeFragment;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.surface.SurfaceModalParams;
import com.selrovia.writenow.ui.titlebar.TitleBar;
import com.google.common.collect.ImmutableList;

import app.manifest.DirectoryTable;
import app.manifest.ManifestDatabaseManager;
import app.notes.db.NotesTable;

import app.ui.item.EntityItem;
import app.ui.item.CheckableItem;
import app.ui.item.IntRangeItem;
import app.ui.item.SelectableItem;

import app.model.Note;
import app.model.Attachment;

import preferences.PrefsStore;

import preferences.PreferenceKeys;

import tasks.AsyncTask;

import app.util.CountdownTimer;

import java.util.AbstractCollection;
import java.util.List;

public class SearchModal extends BaseModal {

    /**
     * Captured once from the fragment at construction; both list builders read it.
     */
    private final ManifestDatabaseManager repository;
    /**
     * Most recent list-building task, or null before the first submission.
     */
    private AsyncTask pending;
    private final View.OnClickListener clickListener = SearchModal.this::clearTitle;
    private final CountdownTimer timer = CountdownTimer.create();
    /**
     * Debounces typing so a search starts only after input pauses.
     */
    private final TitleBar.InputListener inputWatcher = new TitleBar.InputListener() {

        private String currentText;
        // The timer callback reads currentText when it fires, so it searches the latest text
        // rather than the text at scheduling time.
        private final CountdownTimer.OnFinishListener onFinish = this::runSearch;

        private void runSearch() {
            search(currentText);
        }

        // Every change cancels the pending timer. Example: typing "a", "ab" and "abc" less than
        // 300 ms apart leaves one search for "abc", 300 ms after the last key. Clearing the text
        // loads recent notes at once and disables the right button.
        @Override
        public void onTitleChanged(String text) {
            currentText = text;
            timer.cancel();
            if (text.isEmpty()) {
                loadRecent();
                getTitleBar().setRightButtonEnabled(false);
            } else {
                // Search only after typing has paused
                timer.startWith(300L, onFinish);
                getTitleBar().setRightButtonEnabled(true);
            }
        }

        // Submit does nothing; searching relies only on the timer.
        @Override
        public void onSubmit() {

        }
    };

    public SearchModal(HomeFragment fragment, Listener listener) {
        super(fragment, listener);
        this.repository = fragment.getDataSnapshot();
    }

    /**
     * The section header is added only when there is at least one recent note; each note keeps its
     * entry's trashed flag.
     */
    private ImmutableList buildRecentList() {
        ImmutableList.Builder display = ImmutableList.builder();
        List<Note> recent = repository.getAllNotes();
        if (recent != null && !recent.isEmpty()) {
            display.add(new IntRangeItem(2131886641,
                    Icon.listSection(Icon.RECENT)));
            for (Note entry : recent) {
                display.add(new CheckableItem(entry.getAttachment(), entry.isTrashed()));
            }
        }
        return display.build();
    }

    private void submitRecent(ImmutableList result) {
        getController().setItems(result);
    }

    private void clearTitle(View clickedView) {
        getTitleBar().setTitle("");
    }

    /**
     * Folders come first, then notes, each under its own header. A header appears only if
     * something survives the trash filter. Example: with trash excluded and three matching folders
     * all trashed, no folder header is added. Any exception yields an empty list instead of
     * failing the task.
     */
    private ImmutableList searchItems(String text) {
        try {
            NotesTable noteTable = repository.getNoteTable();
            DirectoryTable directoryTable = repository.getDirectoryTable();
            List<Note> folders = directoryTable.searchFolders(text);
            List<Attachment> notes = noteTable.searchNotes(text);

            // Check preferences if trashed items should be searched too
            boolean includeTrashed = PrefsStore.getBoolean(getFragment().getContext(), PreferenceKeys.includeTrashInSearch);

            ImmutableList.Builder display = ImmutableList.builder();
            if (folders != null && !folders.isEmpty()) {
                ImmutableList.Builder folderDisplay = ImmutableList.builder();
                for (Note entry : folders) {
                    if (!includeTrashed && entry.isTrashed()) continue;
                    EntityItem item = new EntityItem(entry);
                    folderDisplay.add(item);
                }
                AbstractCollection collected = folderDisplay.build();
                if (!collected.isEmpty()) {
                    // Only add folders section if there are any items
                    display.add(new IntRangeItem(2131886639,
                            Icon.listSection(Icon.FOLDER_OUTLINE)));
                    display.addAll(collected);
                }
            }

            if (notes != null && !notes.isEmpty()) {
                ImmutableList.Builder noteDisplay = ImmutableList.builder();
                for (Attachment note : notes) {
                    // A note counts as trashed when the directory table's isNoteTrashed returns true for
                    // its id.
                    boolean trashed = directoryTable.isNoteTrashed(note.getNoteId());
                    if (!includeTrashed && trashed) continue;
                    CheckableItem item = new CheckableItem(note, trashed);
                    noteDisplay.add(item);
                }
                AbstractCollection collected = noteDisplay.build();
                if (!collected.isEmpty()) {
                    // Only add notes section if there are any items
                    display.add(new IntRangeItem(2131886640,
                            Icon.listSection(Icon.NOTE_OUTLINE)));
                    display.addAll(collected);
                }
            }
            return display.build();
        } catch (Exception e) {
            return ImmutableList.of();
        }
    }

    private void submitResults(ImmutableList result) {
        getController().setItems(result);
    }

    private void onCloseClicked(View clickedView) {
        dismiss();
    }

    /**
     * Cancels any running search first so it is replaced by the recent list.
     */
    private void loadRecent() {
        cancelPending();
        submitTask(pending = AsyncTask.of(this::buildRecentList)
                .onResult(this::submitRecent));
    }

    private void cancelPending() {
        if (pending != null) {
            pending.cancel();
        }
    }

    /**
     * Rebuilds the list for whatever the title currently holds; used when the modal is shown
     * again.
     */
    private void searchOrRecent() {
        String query = getTitleBar().getTitle();
        if (query.isEmpty()) {
            loadRecent();
        } else {
            search(query);
        }
    }

    private void search(String text) {
        if (pending != null) {
            pending.cancel();
        }
        submitTask(pending = AsyncTask.of(() -> searchItems(text))
                .onResult(this::submitResults));
    }

    /**
     * Clears the left button and keeps the right button disabled until text is typed; editing
     * starts last, after the input listener is attached.
     */
    private void setupTitleBar() {
        TitleBar bar = getTitleBar();
        bar.setTitleEditable(true);
        bar.setTitleHint(2131886638);
        bar.setTitle("");
        bar.setBackButton(Icon.toolbar(Icon.BACK), 2131886698, SearchModal.this::onCloseClicked);
        bar.setLeftButton(0, 0, null);
        bar.setMenuButton(Icon.titleBar(Icon.CLOSE), 2131886697, clickListener);
        bar.setInputListener(inputWatcher);
        bar.setRightButtonEnabled(false);
        bar.startEditing();
    }

    /**
     * The message depends on whether the query field is empty when the host asks.
     */
    @Override
    public SurfaceModalParams getModalParams() {
        return SurfaceModalParams.builder()
                .setIconRes(Icon.modal(Icon.SEARCH))
                .setMessage(getFragment().getString(getTitleBar().getTitle().isEmpty() ?
                        2131886610 :
                        2131886609))
                .build();
    }

    @Override
    public boolean onShowing() {
        searchOrRecent();
        return true;
    }

    /**
     * An empty query means the list shows recent notes, so a click closes the modal; returning
     * false lets the host open the item in both cases.
     */
    @Override
    public boolean onItemClicked(SelectableItem item) {
        if (TextUtils.isEmpty(getTitleBar().getTitle())) {
            // User clicked on a recently opened item
            dismiss();
        }
        return false;
    }

    /**
     * Consumes long-press with no action, so the host's handling is suppressed in search.
     */
    @Override
    public boolean onItemLongClicked(SelectableItem item) {
        return true;
    }

    @Override
    public boolean canClose() {
        return true;
    }

    @Override
    protected void onOpen() {
        applyColors(UiColor.ACCENT_ESCAPE.value(), UiColor.ACCENT_ESCAPE_DARK.value(), UiColor.WASH_ESCAPE.value());

        setupTitleBar();

        loadRecent();

        refreshHost();
    }

    /**
     * Stops the tracked task and hides the keyboard when the fragment has an input view.
     */
    @Override
    protected void onClose() {
        timer.cancel();
        cancelPending();
        if (getFragment().getView() != null) {
            KeyboardUtil.hideKeyboard(getFragment().getView());
        }
    }
}
