/*
 * Search screen for the home fragment. Typing in the editable title bar restarts a 300 ms
 * countdown, and when it ends the query runs as an AsyncTask whose result replaces the shared
 * adapter's items; an empty query loads recent notes instead. A new search or recent load cancels
 * the task held in searchTask before replacing it, and each task is passed to the listener through
 * notifyResult. Results form up to two sections, folders and then notes, each with a header row
 * and filtered by the include-trash preference. Exit cancels the timer and the task and hides the
 * keyboard.
 */
package app.home.mode;

import com.selrovia.writenow.R;
import com.selrovia.writenow.app.home.HomeFragment;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.surface.SurfaceModalParams;
import com.selrovia.writenow.ui.titlebar.TitleBar;

import android.text.TextUtils;
import android.view.View;

import com.google.common.collect.ImmutableList;

import java.util.List;

import db.EntryTable;
import app.notes.db.NotesDatabase;
import app.notes.db.NotesTable;
import app.ui.item.CheckableItem;
import app.ui.item.EntityItem;
import app.ui.item.IntRangeItem;
import app.ui.item.SelectableItem;
import app.model.Attachment;
import app.model.Note;
import preferences.PreferenceKeys;
import app.util.CountdownTimer;
import app.util.KeyboardUtil;

import tasks.AsyncTask;

import preferences.PrefsStore;

public class SearchMode extends HomeMode  {
    private final View.OnClickListener clearListener = this::onClearClick;
    /**
     * Debounce timer shared with the input listener; cancelled on every text change and on exit.
     */
    private final CountdownTimer timer = CountdownTimer.create();
    private final TitleBar.TitleBarInputListener inputListener = new TitleBar.TitleBarInputListener() {
        // Latest text seen by onTextChanged; search() reads it when the timer fires, so the text
        // present after the last 300 ms pause is what gets searched.
        private String query;
        private final CountdownTimer.OnFinishListener tick = this::search;

        private void search() {
            startSearch(query);
        }

        @Override
        public void onFocus() {
            // Not handled
        }

        @Override
        public void onTextChanged(String text) {
            query = text;
            // Cancel first so a pending search for older text never runs; typing "a" and then "ab"
            // within 300 ms starts one search, for "ab".
            timer.cancel();
            // Empty text skips the timer and shows recent notes at once; the right button is
            // enabled only while text is present.
            if (text.isEmpty()) {
                loadRecent();
                getTitleBar().setRightButtonEnabled(false);
            } else {
                timer.startWith(300L, tick);
                getTitleBar().setRightButtonEnabled(true);
            }
        }
    };

    private final NotesDatabase dataSource;
    private AsyncTask searchTask;

    public SearchMode(HomeFragment fragment, ModeListener listener) {
        super(fragment, listener);
        dataSource = fragment.getNotesDatabase();
    }

    /**
     * Returns a recent header followed by one CheckableItem per note; when getRecent gives null or
     * nothing the list is empty, so a header never appears alone.
     */
    private ImmutableList recentItems() {
        ImmutableList.Builder<SelectableItem> items = ImmutableList.builder();
        List<Note> notes = dataSource.getRecent();
        if (notes != null && !notes.isEmpty()) {
            items.add(new IntRangeItem(R.string.home_search_section_recent, Icon.listSection(Icon.RECENT)));
            for (Note note : notes) {
                items.add(new CheckableItem(note.getAttachment(), note.isTrashed()));
            }
        }
        return items.build();
    }

    private void showItems(ImmutableList items) {
        getStore().setItems(items);
    }

    private void onClearClick(View v) {
        getTitleBar().setTitle("");
    }

    /**
     * Any exception in the lookups yields an empty list instead of propagating, so a failed search
     * shows no rows.
     */
    private ImmutableList searchItems(String query) {
        try {
            NotesTable notesTable = dataSource.getNotesTable();
            EntryTable entriesTable = dataSource.getEntryTable();
            List<Note> folders = entriesTable.searchFolders(query);
            List<Attachment> notes = notesTable.searchNotes(query);
            // When the show-trashed setting is off, trashed folders and trashed notes are
            // skipped.
            boolean visible = PrefsStore.getBoolean(getFragment().getContext(), PreferenceKeys.includeTrashInSearch);
            ImmutableList.Builder<SelectableItem> items = ImmutableList.builder();
            if (folders != null && !folders.isEmpty()) {
                ImmutableList.Builder<EntityItem> section = ImmutableList.builder();
                for (Note folder : folders) {
                    if (!visible && folder.isTrashed()) {
                        continue;
                    }
                    section.add(new EntityItem(folder));
                }
                ImmutableList<EntityItem> items2 = section.build();
                // The header is added only when a folder survives the filter; with the preference
                // off and two folders found, one of them trashed, this gives a header plus one
                // row.
                if (!items2.isEmpty()) {
                    items.add(new IntRangeItem(R.string.home_search_section_folders, Icon.listSection(Icon.FOLDER_OUTLINE)));
                    items.addAll(items2);
                }
            }
            if (notes != null && !notes.isEmpty()) {
                ImmutableList.Builder<CheckableItem> section = ImmutableList.builder();
                for (Attachment note : notes) {
                    // Trash state is looked up per note by ID, one query for each result.
                    boolean trashed = entriesTable.isTrashed(note.getNoteId());
                    if (!visible && trashed) {
                        continue;
                    }
                    section.add(new CheckableItem(note, trashed));
                }
                ImmutableList<CheckableItem> items2 = section.build();
                // As with folders, the notes header appears only over at least one surviving note.
                if (!items2.isEmpty()) {
                    items.add(new IntRangeItem(R.string.home_search_section_notes, Icon.listSection(Icon.NOTE_OUTLINE)));
                    items.addAll(items2);
                }
            }
            return items.build();
        } catch (Exception ignored) { }
        return ImmutableList.of();
    }

    private void showSearchResults(ImmutableList results) {
        getStore().setItems(results);
    }

    private void onBackClick(View view) {
        hide();
    }

    private void loadRecent() {
        // Cancels the previous task before storing and reporting the new one, the same order
        // startSearch follows.
        cancelSearch();
        notifyResult(searchTask = AsyncTask.of(this::recentItems)
                .then(this::showItems));
    }

    private void cancelSearch() {
        if (searchTask != null) {
            searchTask.cancel();
        }
    }

    /**
     * Confirm skips the debounce and reads the title directly, so a query runs at once.
     */
    private void submitSearch() {
        String query = getTitleBar().getTitle();
        if (query.isEmpty()) {
            loadRecent();
        } else {
            startSearch(query);
        }
    }

    private void startSearch(String query) {
        if (searchTask != null) {
            searchTask.cancel();
        }
        // searchTask always refers to the newest request, which is the one later cancels act on.
        searchTask = AsyncTask.of(() -> searchItems(query))
                .then(this::showSearchResults);
        notifyResult(searchTask);
    }

    private void setupTitleBar() {
        TitleBar titleBar = getTitleBar();
        titleBar.setTitleEditable(true);
        titleBar.setTitleHint(R.string.home_search_hint);
        titleBar.setTitle("");
        titleBar.setNavigation(Icon.toolbar(Icon.BACK), R.string.label_close, this::onBackClick);
        // Zeros and a null listener leave this mode with no action button configured.
        titleBar.setAction(0, 0, null);
        titleBar.setClearAction(Icon.titleBar(Icon.CLOSE), R.string.label_clear_input, clearListener);
        // The input listener is attached before show, and the right button starts disabled to
        // match the empty title.
        titleBar.setInputListener(inputListener);
        titleBar.setRightButtonEnabled(false);
        titleBar.show();
    }

    @Override
    protected void onCreateContent() {
        notifyColors(
                UiColor.ACCENT_ESCAPE.value(),
                UiColor.ACCENT_ESCAPE_DARK.value(),
                UiColor.WASH_ESCAPE.value()
        );
        setupTitleBar();
        // Runs after the title is cleared, so the list shown matches the empty query.
        loadRecent();
    }

    @Override
    protected void onExit() {
        // The timer is cancelled before the task so a pending tick cannot start a new search after
        // exit.
        timer.cancel();
        cancelSearch();
        if (getFragment().getCurrentFocus() != null) {
            KeyboardUtil.hideKeyboard(getFragment().getCurrentFocus());
        }
    }

    @Override
    public boolean canSelect() {
        return true;
    }

    @Override
    public boolean onConfirm() {
        // Always consumes confirm; an empty title loads recent notes instead of searching.
        submitSearch();
        return true;
    }

    @Override
    public SurfaceModalParams getModalParams() {
        // Prompt for an empty list depends on whether a query is typed: one string for no query,
        // another for a query with no results.
        return SurfaceModalParams.builder()
                .setIconResId(Icon.modal(Icon.SEARCH))
                .setPrompt(getFragment().getString(getTitleBar().getTitle().isEmpty()
                        ? R.string.home_explorer_empty_search_null
                        : R.string.home_explorer_empty_search))
                .build();
    }

    @Override
    public boolean onItemClick(SelectableItem item) {
        // Leaves search only when the query is empty, that is when the tapped row came from the
        // recent list; false leaves the click unconsumed.
        if (TextUtils.isEmpty(getTitleBar().getTitle())) {
            hide();
        }
        return false;
    }

    @Override
    public boolean onItemLongPress(SelectableItem item) {
        // Consumes long presses without acting on them.
        return true;
    }
}
