/*
 * Drives the home screen: a list of notes and folders, a title bar with chips or a promotion
 * banner under it, a floating add button, and a queue of popover banners for results and updates.
 * Data flows from an FolderExplorer through dataListener into the adapter. User actions on
 * rows, the title bar menu and dialogs come back through the listener fields into the presenter,
 * NoteListener or a new activity. While a BaseModal mode (search, selection, trash) is shown, it
 * can swap in its own presenter, recolor the screen and intercept clicks and back presses. Closing
 * it restores the main presenter, the home title bar and the saved scroll position. Every
 * asynchronous task is added to one DisposableBag, which onDestroy disposes.
 */
package com.selrovia.writenow.app.home;

import app.export.ExportMenu;
import app.export.UriHelper;

import app.home.modal.BaseModal;
import app.home.modal.SearchModal;
import app.home.modal.SelectionModal;
import app.home.modal.TrashModal;

import app.notes.menu.NoteActions;
import notes.NoteAdapter;
import app.notes.menu.NoteListener;

import app.settings.PrefsFlag;

import app.util.TimeUtils;

import android.app.Activity;
import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.appcompat.widget.TooltipCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.app.applock.surface.AppLockTestActivity;
import com.selrovia.writenow.app.composer.ComposerActivity;
import com.selrovia.writenow.app.exports.snapshot.SnapshotImportActivity;
import com.selrovia.writenow.app.nux.NuxActivity;
import com.selrovia.writenow.app.plus.shop.PlusShopActivity;
import com.selrovia.writenow.app.promotion.PromotionSurface;
import com.selrovia.writenow.app.util.ui.PredictiveAnimationLinearLayoutManager;
import com.selrovia.writenow.legacy.LegacyState;
import com.selrovia.writenow.legacy.migration.LegacyMigratorActivity;
import com.selrovia.writenow.reminders.Reminder;
import com.selrovia.writenow.reminders.RemindersExplorer;
import com.selrovia.writenow.reminders.ReminderUpsell;
import com.selrovia.writenow.settings.SettingsActivity;
import com.selrovia.writenow.ui.banner.popover.PopoverBanner;
import com.selrovia.writenow.ui.banner.popover.PopoverBannerConfig;
import com.selrovia.writenow.ui.banner.popover.PopoverBannerQueue;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListModalExtension;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.selrovia.writenow.ui.modal.surface.SurfaceModal;
import com.selrovia.writenow.ui.modal.surface.SurfaceModalParams;
import com.selrovia.writenow.ui.titlebar.OverflowPopup;
import com.selrovia.writenow.ui.titlebar.TitleBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.common.collect.ImmutableList;

import app.dialog.MessageDialog;
import app.dialog.TextEntryDialog;
import app.manifest.ManifestDatabaseManager;
import app.overlay2.OverlayPermissionUtil;
import app.torvitor.PlusEntitlementManager;
import app.promotion.PromotionController;
import promobanner.PromotionBannerView;
import app.support.AppUpdater;
import app.support.FeedbackPrompt;
import app.ui.chips.ChipsScrollView;
import app.ui.dialog.CheckBoxItem;
import app.ui.dialog.OptionListPanel;
import preferences.Preference;
import preferences.PreferenceKeys;
import app.explorer.FolderExplorer;
import app.ui.item.CheckableItem;
import app.ui.item.EntityItem;
import app.ui.item.SelectableItem;
import app.model.Attachment;
import app.model.Note;
import app.model.Typed;
import app.config.FeatureFlags;
import app.content.AudioContent;
import app.content.ChecklistContent;
import app.ui.util.EdgeEffects;
import app.legacy.migration.LegacyMigrationBanners;
import app.settings.RootNameHelper;
import recycler.RecyclerHelper;
import tasks.AsyncTask;
import tasks.DisposableBag;
import preferences.PrefsStore;

import java.util.List;

/**
 * Only one BaseModal is current at a time. Most UI decisions first ask hasActiveMode(), which
 * needs currentMode to be non-null and also shown.
 */
public class HomeFragment extends Fragment {
    /**
     * Default background of the home view. resetView animates back to it, and animateBackground
     * falls back to it when the background is not a plain color.
     */
    private static final int washColor = UiColor.WASH.value();

    private FolderExplorer dataModel;
    /**
     * Holds the main presenter only while a mode's own sheet presenter is installed in dataModel.
     * It is null at all other times, so restoreDataModel acts at most once per swap.
     */
    private FolderExplorer previousDataModel;
    private PromotionController promotion;
    private NoteListener selection;
    private NoteAdapter adapter;
    private TitleBar titleBar;
    private RecyclerView recyclerView;
    private FloatingActionButton fab;
    private ChipsScrollView chipGroup;
    private PromotionBannerView promoBanner;
    private SurfaceModal surfaceModal;
    private DisposableBag taskRunner;
    private PopoverBannerQueue popoverHost;
    /**
     * Set when the update flow is started from the available-update banner and read later in
     * onActivityResult to continue the install.
     */
    private AppUpdateManager pendingUpdate;
    private BaseModal currentMode;
    /**
     * Saved list position and row offset from saveScroll. It is consumed and cleared by the next
     * restoreScroll, so it is applied at most once.
     */
    private Pair<Integer, Integer> scrollState = null;
    /**
     * Optional outside observer of theme changes, set through setListener. It may be null, so
     * every call site checks it.
     */
    private ScrollListener listener;

    /**
     * Callbacks from the current mode. They keep the fragment's shared state (data model, fab,
     * title bar, colors) in step with the mode's life.
     */
    private final BaseModal.Listener modeListener = new BaseModal.Listener() {
        @Override
        public void onTaskSubmitted(AsyncTask task) {
            taskRunner.add(task);
        }
        @Override
        public void onModalOpened(BaseModal mode) {
            // The scroll position is saved before the presenter is swapped, because the swap
            // brings new data into the same RecyclerView and the main list's position would
            // otherwise be lost.
            saveScroll();
            hideFab();
            switchDataModel();
            updateBars();
        }
        @Override
        public void onColorsChanged(int accentColor, int secondaryColor, int backgroundColor) {
            applyTheme(accentColor, secondaryColor, backgroundColor);
        }
        @Override
        public void onModalFinished() {
            resetView();
        }
        @Override
        public void onModalClosed(BaseModal mode) {
            // Clears currentMode only if the closing mode is still the current one. A mode
            // replaced through setMode may report closing after its successor is already set, and
            // the successor must not be dropped.
            if (currentMode == mode)
                currentMode = null;
            showFab();
            // Order matters here: the main presenter comes back before the title bar and bars are
            // rebuilt, so both read the home folder state. refreshData then reloads it, since it
            // was paused while the mode ran.
            restoreDataModel();
            setupTitleBar();
            updateBars();
            refreshData();
        }
    };

    private final OverflowPopup.OnItemSelectedListener menuListener = (id) ->
        onMenuItemSelected(id)
    ;
    /**
     * Single sink for whichever presenter is currently in dataModel. switchDataModel points the
     * mode's sheet at it too.
     */
    private final FolderExplorer.Listener dataListener = new FolderExplorer.Listener() {
        @Override
        public void onContentsChanged(Note folder, List items) {
            applyItems(items);
            updateTitle();
            // With a mode shown the mode is told through onHidden and the saved scroll is left
            // alone. It is restored only once data arrives with no mode shown.
            if (hasActiveMode()) {
                currentMode.onHidden();
            }
            else {
                restoreScroll();
            }
        }
        // A load in progress shows the progress-only surface modal, and the end of the load resets
        // it.
        @Override
        public void onLoadingChanged(boolean show) {
            if (show)
                showDefaultModal();
            else
                dismissModal();
        }
    };
    /**
     * Results of note operations run through NoteListener, reported mostly as popover banners.
     * Finishing an operation ends any selection mode that started it.
     */
    private final NoteListener.Callback selectionListener = new NoteListener.Callback() {
        @Override
        public void onMoved(int count, int total, Note folder) {
            if (isSelectionActive())
                clearMode();

            // A full move (for example 3 of 3) gives a success banner whose action opens the
            // target folder. A partial move (for example 2 of 3) gives a warning that shows both
            // total and count, with no action.
            if (count == total) {
                getPopoverHost()
                    .show(PopoverBannerConfig.builder()
                        .setStyle(PopoverBanner.Style.SUCCESS)
                        .setIconRes(Icon.banner(Icon.SUCCESS))
                        .setTitle(String.format(requireContext().getResources().getQuantityString(R.plurals.note_move_result_success, total), total, dataModel.getDisplayName(folder)))
                        .setMessage(getString(R.string.note_open_folder))
                        .setClickListener((view) -> onOpenFolder(folder, view))
                        .build());
            }
            else {
                getPopoverHost()
                    .show(PopoverBannerConfig.builder()
                        .setStyle(PopoverBanner.Style.WARNING)
                        .setIconRes(Icon.banner(Icon.WARNING_OUTLINE))
                        .setTitle(String.format(getString(R.string.note_move_result_partialfailTitle), folder.getLabel()))
                        .setMessage(String.format(getString(R.string.note_move_result_partialfailMessage), total, count))
                        .build());
            }
        }
        @Override
        public void onRemoved(int count, int total) {
            if (isSelectionActive())
                clearMode();

            getPopoverHost().show(PopoverBannerConfig.builder()
                .setStyle(PopoverBanner.Style.WARNING)
                .setIconRes(Icon.banner(Icon.TRASH))
                .setTitle(String.format(requireContext().getResources().getQuantityString(R.plurals.note_undo_trash_success, total), total))
                .setMessage(getString(R.string.undo))
                .setClickListener((view) -> onOpenTrash(view))
                .build());
        }
        @Override
        public void onReminderSet(Reminder reminder) {
            getPopoverHost()
                .show(PopoverBannerConfig.builder()
                    .setIconRes(Icon.menu(Icon.BELL))
                    .setStyle(PopoverBanner.Style.SUCCESS)
                    .setTitle(getString(R.string.reminder_set))
                    .setMessage(TimeUtils.formatDateTime(reminder.getDeliveryTime()))
                    .build());
        }
        @Override
        public void onReminderFailed() {
            getPopoverHost()
                .show(PopoverBannerConfig.builder()
                    .setIconRes(Icon.menu(Icon.UNAVAILABLE))
                    .setStyle(PopoverBanner.Style.WARNING)
                    .setTitle(getString(R.string.feature_disabled))
                    .build());
        }
        @Override
        public void onMoveResult(boolean success) {
            if (success)
            {
                getPopoverHost()
                    .show(PopoverBannerConfig.builder()
                        .setStyle(PopoverBanner.Style.SUCCESS)
                        .setIconRes(Icon.banner(Icon.SUCCESS))
                        .setTitle(getString(R.string.note_move_immediate_title))
                        .build());
            }
            else {
                showWarning(R.string.note_moved_immediate_failtitle, R.string.note_moved_immediate_failmessage);
            }
        }
        @Override
        public void onItemSelected(Typed item) {
            // A row that the adapter cannot map to the item is ignored. Otherwise selection mode
            // is entered first if needed, and the row is handed to it.
            SelectableItem itemView = adapter.rowFor(item);
            if (itemView == null)
                return;

            if (!isSelectionActive())
                enterSelectionMode();

            isModeHandling(itemView);
        }
        private void onOpenFolder(Note folder, View view) {
            dataModel.openEntity(folder);
        }
        private void onOpenTrash(View view) {
            enterTrashMode();
        }
    };
    /**
     * Result of LegacyState.checkMigrationStatus, sent on to onLegacyResult.
     */
    private final LegacyState.LegacyResultCallback legacyListener = (result) ->
        onLegacyResult(result)
    ;
    /**
     * Popover ids 1 and 2 belong to the available and ready banners. When no update is found, both
     * are cancelled by id so a stale prompt does not stay queued.
     */
    private final AppUpdater.UpdateCallback updateListener = new AppUpdater.UpdateCallback() {
        @Override
        public void onCheckFailed() {
        }
        @Override
        public void onNoUpdate() {
            getPopoverHost().cancelById(1);
            getPopoverHost().cancelById(2);
        }
        @Override
        public void onUpdateDownloaded(AppUpdateManager manager, AppUpdateInfo info) {
            showUpdateReady(manager);
        }
        @Override
        public void onUpdateAvailable(AppUpdateManager manager, AppUpdateInfo info) {
            showUpdateAvailable(manager, info);
        }
    };
    /**
     * Callback for the reminder chooser opened by openReminders. The picked-reminder banner uses the
     * reminder's hash as its id.
     */
    private final RemindersExplorer.ReminderCallback reminderListener = new RemindersExplorer.ReminderCallback() {
        @Override
        public void onPicked(Reminder reminder) {
            popoverHost
                .show(PopoverBannerConfig.builder()
                    .setBannerId(reminder.hashCode())
                    .setIconRes(Icon.menu(Icon.BELL))
                    .setStyle(PopoverBanner.Style.SUCCESS)
                    .setTitle(getString(R.string.reminder_set))
                    .setMessage(TimeUtils.formatDateTime(reminder.getDeliveryTime()))
                    .setClickListener((view) -> onOpenReminders(view))
                    .build());
        }
        @Override
        public void onDismissed() {
            popoverHost
                .show(PopoverBannerConfig.builder()
                    .setIconRes(Icon.menu(Icon.UNAVAILABLE))
                    .setStyle(PopoverBanner.Style.WARNING)
                    .setTitle(getString(R.string.feature_disabled))
                    .build());
        }
        @Override
        public MessageDialog getDialog() {
            return new MessageDialog(requireContext());
        }
        @Override
        public void onResult(Intent intent) {
            startActivity(intent);
        }
        private void onOpenReminders(View view) {
            openReminders();
        }
    };
    /**
     * Watches only the workStatus and workIsRunning keys and refreshes the promotion on either. It
     * is registered in onResume and unregistered in onPause.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = PrefsStore.listen(
        (pref) -> refreshPromotion(pref),
        PreferenceKeys.workStatus,
        PreferenceKeys.workIsRunning);
    /**
     * Row click handling for the adapter. A shown mode gets the first chance to consume each click
     * or long click before the default action runs.
     */
    private final NoteAdapter.Listener rowListener = new NoteAdapter.Listener() {
        @Override
        public void onNoteClicked(CheckableItem note) {
            if (isModeHandling(note))
                return;
            openComposerFor(note.getItem());
        }
        @Override
        public void onFolderClicked(EntityItem folder) {
            if (isModeHandling(folder))
                return;
            dataModel.openEntity(folder.getEntity());
            // Opening a folder from the list also ends any mode, so a mode never stays attached to
            // the folder that was just left.
            clearMode();
        }
        @Override
        public void onEmptyChanged(boolean empty) {
            setModalVisible(empty);
        }
        @Override
        public boolean onFolderLongClicked(EntityItem folder) {
            if (isModeHandlingLongClick(folder))
                return true;
            NoteActions.showFolderMenu(requireContext(), selection, dataModel.getCurrentEntity(), folder.getEntity());
            return true;
        }
        @Override
        public boolean onNoteLongClicked(CheckableItem note) {
            if (isModeHandlingLongClick(note))
                return true;
            NoteActions.openNoteMenu(requireContext(), selection, dataModel.getCurrentEntity(), note.getItem());
            return true;
        }
    };

    /**
     * Lets a host follow the mode colors: onColorsApplied carries the secondary and background
     * colors of a mode theme, and onReset marks the return to the default look.
     */
    public interface ScrollListener {
        void onReset();
        void onColorsApplied(int secondaryColor, int backgroundColor);
    }
    public ManifestDatabaseManager getDataSnapshot() {
        return new ManifestDatabaseManager(requireContext());
    }
    public PopoverBannerQueue getPopoverHost() {
        return popoverHost;
    }
    public FolderExplorer getDataModel() {
        return dataModel;
    }
    public DisposableBag getTaskRunner() {
        return taskRunner;
    }
    public void setListener(ScrollListener scrollListener) {
        listener = scrollListener;
    }
    /**
     * Jumps back to the first row with no offset.
     */
    public void resetScroll() {
        scrollTo(0, 0);
    }
    public NoteAdapter getAdapter() {
        return adapter;
    }
    public TitleBar getTitleBar() {
        return titleBar;
    }
    public NoteListener getSelection() {
        return selection;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.taskRunner = new DisposableBag();
        this.dataModel = new FolderExplorer(requireContext(), taskRunner);
        this.dataModel.setListener(dataListener);
        this.dataModel.setSortMode(PrefsStore.getInt(requireContext(), PreferenceKeys.sortMethod), false);
        this.selection = new NoteListener(requireContext(), taskRunner);
        this.selection.setCallback(selectionListener);
    }

    /**
     * Turns the migration check result into a banner, a migration screen or the NuX screen. It
     * returns early if getContext() yields null, so no action is taken in that case.
     */
    private void onLegacyResult(LegacyState.Result mode) {
        Context context = getContext();
        if (context == null)
            return;

        switch (mode) {
            case SHOULD_OFFER_MIGRATION:
                getPopoverHost().show(LegacyMigrationBanners.reminderBanner(context));
                break;
            case SHOULD_WARN_POSSIBLE_MIGRATION_PROBLEM:
                getPopoverHost().show(LegacyMigrationBanners.warningBanner(context));
                break;
            case SHOULD_OPEN_MIGRATION:
                // The NuX is marked completed before the migrator starts, so a later NOTHING
                // result does not start the NuX screen.
                PrefsFlag.markNuxCompleted(context);
                startActivity(LegacyMigratorActivity.createIntent(context, true));
                break;
            case NOTHING:
                if (PrefsFlag.shouldShowNux(context)) {
                    startActivity(new Intent(context, NuxActivity.class));
                }
                break;
        }
    }

    private void refreshPromotion(Preference pref) {
        PromotionController.sendRefresh(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View home = inflater.inflate(R.layout.home, container, false);
        home.setBackgroundColor(washColor);

        this.chipGroup = new ChipsScrollView(requireContext());
        this.chipGroup.setOnChipClickListener((id) -> {
            onChipClicked(id);
        });
        this.promoBanner = new PromotionBannerView(requireContext());
        this.promotion = PromotionController.create(requireContext(), PromotionSurface.HOME);
        this.promotion.setCallback(new PromotionController.RefreshCallback() {
            @Override
            public void onRefresh() {
                updateBars();
            }
        });
        this.promoBanner.setPromotion(promotion);
        this.titleBar = home.findViewById(R.id.home_titlebar);
        this.titleBar.setExtensionBarListener(() -> onExtensionBarClicked());
        this.setupTitleBar();

        this.recyclerView = home.findViewById(R.id.home_grid);
        this.recyclerView.setLayoutManager(new PredictiveAnimationLinearLayoutManager(getActivity()));

        this.adapter = new NoteAdapter();
        this.adapter.setListener(rowListener);

        // With a null item animator, list changes are applied without RecyclerView's default item
        // animations.
        this.recyclerView.setItemAnimator(null);
        this.recyclerView.setAdapter(adapter);
        RecyclerHelper.apply(recyclerView, 14, null);

        this.fab = home.findViewById(R.id.home_fab);
        this.fab.setOnClickListener((view) -> {
            onFabClicked(view);
        });
        // show the content description as the tooltip
        TooltipCompat.setTooltipText(fab, this.fab.getContentDescription());

        // The banner queue exists only from this point. Banners enqueued through getPopoverHost
        // rely on the view having been created.
        this.popoverHost = new PopoverBannerQueue((ViewGroup) home.findViewById(R.id.home_bannerhost));

        return home;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        taskRunner.dispose();
        dataModel.close();
        if (previousDataModel != null)
            previousDataModel.close();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();
        dataModel.resume();
        checkLegacy();
        OverlayPermissionUtil.tryStart(requireContext());
        promotion.register();
        promotion.dispatchRefresh();
        PrefsStore.getPreferences(requireContext()).registerOnSharedPreferenceChangeListener(prefsListener);
    }

    public void clearScrollState() {
        scrollState = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        dataModel.pause();
        promotion.unregister();
        PrefsStore.getPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(prefsListener);
    }

    /**
     * Returns true when the press was consumed. A shown mode may consume it itself; otherwise the
     * mode is closed. With no mode, the folder moves up one level. At the root it returns false so
     * the caller can handle it.
     */
    public boolean handleBack() {
        if (hasActiveMode()) {
            if (currentMode != null && currentMode.handleBack())
                return true;
            clearMode();
            return true;
        }

        if (!dataModel.isAtRoot()) {
            dataModel.goUp();
            return true;
        }

        return false;
    }

    /**
     * Converts the presenter's entries to rows for the adapter, then refreshes the extension bar,
     * because chips depend on the current items.
     */
    public void applyItems(List items) {
        adapter.setItems(toListItems(items));
        updateBars();
    }

    /**
     * Builds an immutable list of EntityItem or CheckableItem in the same order as the entries. An empty
     * input gives an empty list.
     */
    private List toListItems(List items) {
        ImmutableList.Builder builder = ImmutableList.builder();
        for (Note entry : (List<Note>) items) {
            // type 2 entries are folders
            if (entry.getType() == 2)
                builder.add(new EntityItem(entry));
            else
                builder.add(new CheckableItem(entry.getAttachment(), entry.isTrashed()));
        }
        return builder.build();
    }

    /**
     * Restores the home title bar: read-only title, search and new-folder buttons, and the
     * overflow menu. It also hides the extension, so it is called again after every mode closes.
     */
    private void setupTitleBar() {
        titleBar.setInputListener(null);
        titleBar.setTitleEditable(false);
        titleBar.setTitleClickListener((view) -> onTitleClicked(view));
        titleBar.setBackButton(Icon.titleBar(Icon.SEARCH), R.string.note_search, (view) -> onSearchClicked(view));
        titleBar.setLeftButton(Icon.titleBar(Icon.NEW_FOLDER), R.string.foldermenu_createnew, (view) -> onNewFolderClicked(view));
        titleBar.setOverflowMenu(2131165793, () -> buildTitleBarActions(), menuListener);
        titleBar.hideExtension();
        updateTitle();
    }

    private void hideFab() {
        fab.hide();
    }

    private void showFab() {
        fab.show();
    }

    private void onAddClicked() {
        // If showNewNoteTypes is set, a chooser of note types is shown. Otherwise a plain note
        // (type 1) is created at once in the current folder.
        if (PrefsStore.getBoolean(requireContext(), PreferenceKeys.showNewNoteTypes)) {
            showAddOptions();
        }
        else {
            launchComposer(1);
        }
    }

    private void showAddOptions() {
        MessageDialog dialog = new MessageDialog(requireContext());
        ImmutableList<ListOption> options = ImmutableList.of(
            ListOption.builder()
                .id(1)
                .icon(Icon.menu(Icon.FILE))
                .label(getString(R.string.id_menu_create_new_note))
                .build(),
            ListOption.builder()
                .id(2)
                .icon(Icon.menu(Icon.CHECKLIST))
                .label(getString(R.string.id_menu_create_new_checklist))
                .build(),
            ListOption.builder()
                .id(3)
                .icon(Icon.menu(Icon.MIC_OUTLINE))
                .label(getString(R.string.id_menu_create_new_recording))
                .build(),
            ListOption.builder()
                .id(4)
                .icon(Icon.menu(Icon.FOLDER_OUTLINE))
                .label(getString(R.string.id_menu_create_new_folder))
                .build());
        dialog.setTitle(R.string.id_menu_create_new);
        // The chooser is passed to onAddOptionSelected, which dismisses it after handling any
        // option.
        dialog.addContent(ListModalExtension.create(options, (option, m) ->
            onAddOptionSelected(dialog, option, m)
        ));
        dialog.show();
    }

    /**
     * The stored sort value encodes the field as its absolute value (1 modified, 3 created, 2
     * title) and descending order as a negative sign. For example, -3 checks "created" and also
     * checks "descending".
     */
    private void showSortMenu() {
        int sort = dataModel.getSortMode();
        ImmutableList<ListOption> options = ImmutableList.of(
            ListOption.builder()
                .id(1)
                .label(getString(R.string.sort_by_modified))
                .setChecked(Math.abs(sort) == 1)
                .build(),
            ListOption.builder()
                .id(3)
                .label(getString(R.string.sort_by_created))
                .setChecked(Math.abs(sort) == 3)
                .build(),
            ListOption.builder()
                .id(2)
                .label(getString(R.string.sort_by_title))
                .setChecked(Math.abs(sort) == 2)
                .build());
        OptionListPanel optionsCopy = OptionListPanel.create(options);

        boolean foldersLastState = PrefsStore.getBoolean(requireContext(), PreferenceKeys.sortFolderLast);
        CheckBoxItem foldersLast = CheckBoxItem.create(getString(R.string.sort_folders_last), foldersLastState);
        CheckBoxItem descending = CheckBoxItem.create(getString(R.string.sort_descending), sort < 0);

        MessageDialog dialog = new MessageDialog(requireContext());
        dialog.setTitle(R.string.sortorder_title);
        dialog.addContent(optionsCopy);
        dialog.addFooterContent(foldersLast);
        dialog.addFooterContent(descending);

        // onSortOptionSelected reads the radio panel and both checkboxes only when the button is
        // pressed. Toggling them before that changes nothing.
        dialog.setNegativeButton(2131886170, (d) ->
            onSortOptionSelected(optionsCopy, descending, foldersLast, d)
        );
        dialog.show();
    }

    /**
     * Runs on every onResume: the migration status check, the update check (only when auto update check
     * is enabled), and a feedback prompt if one is due.
     */
    private void checkLegacy() {
        LegacyState.checkMigrationStatus(requireContext(), legacyListener);

        if (AppUpdater.isAutoUpdateCheckEnabled()) {
            AppUpdater.checkForUpdate(requireContext(), updateListener);
        }

        if (FeedbackPrompt.shouldShowFeedbackPrompt(requireContext())) {
            FeedbackPrompt.show(requireContext());
        }
    }

    /**
     * When a mode is shown and supplies its own modal params, those are shown. Otherwise the
     * default repositioning message with a pencil icon is shown.
     */
    private void setModalVisible(boolean visible) {
        if (!visible) {
            dismissModal();
        }
        else {
            if (hasActiveMode()) {
                SurfaceModalParams cfg = currentMode.getModalParams();
                if (cfg != null) {
                    showModal(cfg);
                    return;
                }
            }
            showModal(SurfaceModalParams.builder()
                .setIconRes(Icon.modal(Icon.PENCIL))
                .setMessage(getString(R.string.note_repositioning_created))
                .build());
        }
    }

    private boolean isModeBusy() {
        return hasActiveMode() && currentMode.canClose();
    }

    private void showDefaultModal() {
        showModal(SurfaceModalParams.builder().setProgressVisible(true).build());
    }

    /**
     * The modal is inflated lazily from a ViewStub on first use. A ViewStub can inflate only once,
     * so the result is kept and reused.
     */
    private void showModal(SurfaceModalParams options) {
        if (surfaceModal == null) {
            ViewStub stub = getView().findViewById(R.id.surface_modal_stub);
            surfaceModal = (SurfaceModal) stub.inflate();
        }
        surfaceModal.show(options);
    }

    private void dismissModal() {
        if (surfaceModal != null)
            surfaceModal.reset();
    }

    /**
     * The previous mode is dismissed before the new one is stored and shown, so two modes are
     * never current together.
     */
    private void setMode(BaseModal mode) {
        clearMode();
        currentMode = mode;
        mode.show();
    }

    /**
     * currentMode is set to null even if dismiss triggers onModalClosed; the identity check there
     * makes the order harmless.
     */
    private void clearMode() {
        if (currentMode != null) {
            currentMode.dismiss();
        }
        currentMode = null;
    }

    /**
     * Returns true only when a shown mode takes the click. With no mode, the caller goes on to its
     * default action.
     */
    private boolean isModeHandling(SelectableItem item) {
        return hasActiveMode() && currentMode.onItemClicked(item);
    }

    private boolean isModeHandlingLongClick(SelectableItem item) {
        return hasActiveMode() && currentMode.onItemLongClicked(item);
    }

    private boolean hasActiveMode() {
        return currentMode != null && currentMode.isShown();
    }

    private boolean isSearchActive() {
        return (currentMode instanceof SearchModal) && currentMode.isShown();
    }

    private void enterSearchMode() {
        setMode(new SearchModal(this, modeListener));
    }

    private boolean isSelectionActive() {
        return (currentMode instanceof SelectionModal) && currentMode.isShown();
    }

    private void enterSelectionMode() {
        setMode(new SelectionModal(this, modeListener));
    }

    private void enterTrashMode() {
        setMode(new TrashModal(this, modeListener));
    }

    private void switchDataModel() {
        // The swap happens only if the mode offers a sheet presenter. The main one is paused and
        // kept in previousDataModel, and the sheet is given dataListener so its data reaches the
        // same adapter.
        if (hasActiveMode() && currentMode != null && currentMode.getSheet() != null) {
            dataModel.pause();
            previousDataModel = dataModel;
            dataModel = currentMode.getSheet();
            dataModel.setListener(dataListener);
            dataModel.resume();
        }
    }

    private void restoreDataModel() {
        // Without a prior swap this does nothing. With one, it pauses the sheet presenter, puts
        // the main presenter back, resumes it, and clears the saved reference.
        if (previousDataModel != null) {
            if (dataModel != null) {
                dataModel.pause();
                dataModel = previousDataModel;
                dataModel.resume();
            }
            previousDataModel = null;
        }
    }

    private void refreshData() {
        // the active mode may take over reloading
        if (hasActiveMode() && currentMode.onShowing())
            return;
        dataModel.reload();
    }

    private void onExtensionBarClicked() {
        if (promotion.isVisible())
            return;
        promoBanner.dismiss();
    }

    /**
     * Recolors the title bar, chips, overscroll effect and background for the mode. The first call
     * stores the original edge effect factory in a view tag, and later calls keep it rather than
     * overwriting it with a colored one.
     */
    private void applyTheme(int accentColor, int secondaryColor, int backgroundColor) {
        titleBar.animateToColor(accentColor);
        chipGroup.selectColor(accentColor);
        if (recyclerView.getTag(R.id.previous_edge_effect_tag) == null)
            recyclerView.setTag(R.id.previous_edge_effect_tag, recyclerView.getEdgeEffectFactory());
        recyclerView.setEdgeEffectFactory(EdgeEffects.createEdgeFactory(accentColor));
        animateBackground(backgroundColor);
        if (listener != null)
            listener.onColorsApplied(secondaryColor, backgroundColor);
    }

    /**
     * Undoes applyTheme. The saved edge effect factory is put back and its tag cleared, so the
     * next theme change saves the default again.
     */
    private void resetView() {
        titleBar.resetBackgroundColor();
        chipGroup.resetSelectedColor();
        RecyclerView.EdgeEffectFactory prevEdgeEffect = (RecyclerView.EdgeEffectFactory) recyclerView.getTag(R.id.previous_edge_effect_tag);
        if (prevEdgeEffect != null) {
            recyclerView.setEdgeEffectFactory(prevEdgeEffect);
            recyclerView.setTag(R.id.previous_edge_effect_tag, null);
        }
        animateBackground(washColor);
        if (listener != null)
            listener.onReset();
    }

    /**
     * A running color animation is cancelled first so that two animators do not write the
     * background at once. The new one starts from the current plain color, or from washColor if
     * the background is not a ColorDrawable, and runs for 250 ms.
     */
    private void animateBackground(int endColor) {
        View home = getView();
        Animator currentAnimator = (Animator) home.getTag(R.id.animating_color_tag);
        if (currentAnimator != null && currentAnimator.isRunning()) {
            currentAnimator.cancel();
        }
        Drawable bg = home.getBackground();
        int startColor = (bg instanceof ColorDrawable) ?
            ((ColorDrawable)bg).getColor() : washColor;
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        animator.setDuration(250);
        animator.addUpdateListener((animation) -> {
           home.setBackgroundColor((int)animation.getAnimatedValue());
        });
        animator.start();
        // The animator is kept on the view so that the next call can find and cancel it.
        home.setTag(R.id.animating_color_tag, animator);
    }

    private void restoreScroll() {
        if (scrollState == null)
            return;
        scrollTo(scrollState.first, scrollState.second);
        scrollState = null;
    }

    private void saveScroll() {
        // Saves the first visible position and the top pixel offset of that row. It saves nothing if
        // there is no position or the row has no view, and it works only with a
        // LinearLayoutManager.
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) lm;
            int position = llm.findFirstVisibleItemPosition();
            View view = llm.findViewByPosition(position);
            if (position != RecyclerView.NO_POSITION && view != null)
                scrollState = Pair.create(position, view.getTop());
        }
    }

    private void scrollTo(int position, int offset) {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            ((LinearLayoutManager)lm).scrollToPositionWithOffset(position, offset);
        }
    }

    private void refreshChips() {
        // No chips are built if the presenter has no items yet. Ids 0 and 1 are labeled with the
        // presenter's root name instead of the entry name.
        List items = dataModel.getBreadcrumbs();
        if (items == null)
            return;
        ImmutableList.Builder builder = ImmutableList.builder();
        for (Note item : (List<Note>) items) {
            String name = item.getId() != 0L && item.getId() != 1L ?
                item.getLabel() :
                dataModel.getRootName();
            builder.add(ChipsScrollView.Chip.of(item.getId(), name));
        }
        this.chipGroup.setChips(builder.build());
        // disable chips if a selection is in progress
        if (isSelectionActive()) {
            this.chipGroup.disableChips();
        }
        else {
            this.chipGroup.enableChips();
        }
    }

    /**
     * Picks the title bar extension. At the root with no mode, it shows the promotion banner if
     * the promotion is visible. During search, it shows nothing. Inside a folder, it shows freshly
     * built chips. In every other case, it hides the extension.
     */
    private void updateBars() {
        if (dataModel.isAtRoot() && !hasActiveMode()) {
            if (promotion.isVisible())
                titleBar.showExtension(promoBanner);
            else
                titleBar.hideExtension();
        }
        else {
            if (isSearchActive()) {
                titleBar.hideExtension();
            }
            else if (!dataModel.isAtRoot()) {
                refreshChips();
                titleBar.showExtension(chipGroup);
            }
            else {
                titleBar.hideExtension();
            }
        }
    }

    private void updateTitle() {
        // Guarded for a null titleBar, which is the state before the view is created.
        if (titleBar != null && !isModeBusy())
            titleBar.setTitle(dataModel.getCurrentName());
    }

    /**
     * Ignored while a mode is shown. At the root it calls showRootNameDialog; inside a folder it opens
     * the rename dialog for the current folder.
     */
    private void handleTitleClick() {
        if (hasActiveMode())
            return;

        if (dataModel.isAtRoot())
            showRootNameDialog();
        else
            NoteActions.showRenameDialog(requireContext(), selection, dataModel.getCurrentEntity());
    }

    /**
     * The item ids here must match the cases in onMenuItemSelected. Reminders (4) appears only with
     * reminders enabled or Plus active, manage Plus (8) only with Plus active, and app lock (9)
     * only when its flag is on.
     */
    private static List buildTitleBarActions() {
        ImmutableList.Builder builder = ImmutableList.builder();

        builder.add(new OverflowPopup.PopupItem[] {
            OverflowPopup.createItem(1, R.string.sort_order),
            OverflowPopup.createItem(2, R.string.select)
        });

        if (FeatureFlags.isRemindersEnabled() || PlusEntitlementManager.isPlusActive()) {
            builder.add(OverflowPopup.createItem(4, R.string.import_title));
        }

        builder.add(new OverflowPopup.PopupItem[] {
            OverflowPopup.createItem(3, R.string.trash),
            OverflowPopup.createItem(5, R.string.exportbtn),
            OverflowPopup.createItem(6, R.string.id_menu_import_snapshot),
            OverflowPopup.createItem(7, R.string.settings)
        });

        if (PlusEntitlementManager.isPlusActive()) {
            builder.add(OverflowPopup.createItem(8, R.string.id_menu_plus_manage));
        }

        if (FeatureFlags.isAppLockEnabled()) {
            builder.add(OverflowPopup.createItem(9, R.string.id_menu_app_lock));
        }

        return builder.build();
    }

    /**
     * When the root-name dialog is dismissed, the title is refreshed through onDismissed.
     */
    private void showRootNameDialog() {
        RootNameHelper
            .showRootNameDialog(requireContext())
            .setOnDismissListener((di) -> onDismissed(di));
    }

    private void exportData() {
        ExportMenu.showExportOptions(requireContext(), taskRunner, dataModel.getCurrentEntity());
    }

    private void showNewFolderDialog() {
        TextEntryDialog
            .configure(new MessageDialog(requireContext()), dataModel)
            .show();
    }

    /**
     * With reminders enabled, it opens the reminder chooser on the current manifest and reports
     * through reminderListener. Otherwise it shows the upsell.
     */
    private void openReminders() {
        if (FeatureFlags.isRemindersEnabled()) {
            RemindersExplorer.showReminderChooser(requireContext(), getDataSnapshot(), getTaskRunner(), reminderListener);
        }
        else {
            ReminderUpsell.show(requireContext(), this::startActivity);
        }
    }

    /**
     * Banner id 1, cancelled by onNoUpdate. Its action starts the update flow, whose result
     * returns to onActivityResult under APP_UPDATE_REQCODE. It does nothing if getContext() yields null.
     */
    private void showUpdateAvailable(AppUpdateManager manager, AppUpdateInfo info) {
        if (getContext() == null)
            return;
        getPopoverHost()
            .show(PopoverBannerConfig.builder()
                .setBannerId(1)
                .setStyle(PopoverBanner.Style.INFO)
                .setIconRes(Icon.banner(Icon.INFO))
                .setTitle(getString(R.string.update_available))
                .setMessage(getString(R.string.update_available_hint))
                .setClickListener((view) -> requestUpdateInstall(manager, info, view))
                .setDuration(10 * 1000) // 10s
                .build());
    }

    private void requestUpdateInstall(AppUpdateManager manager, AppUpdateInfo info, View clickedView) {
        // The manager is stored before the flow starts, because onActivityResult needs it once the
        // flow reports back.
        pendingUpdate = manager;
        AppUpdater.startUpdateFlow(getActivity(), manager, info, APP_UPDATE_REQCODE);
    }

    private void installUpdate(AppUpdateManager manager) {
        // Registers an install-state listener. Once the install is downloaded, it shows the
        // ready banner and unregisters that same listener. A failed or cancelled install also
        // unregisters it.
        manager.registerListener(new InstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(InstallState state) {
                if (state.installStatus() == InstallStatus.DOWNLOADED) {
                    showUpdateReady(manager);
                    manager.unregisterListener(this);
                }
                else if (state.installStatus() == InstallStatus.FAILED
                        || state.installStatus() == InstallStatus.CANCELED) {
                    manager.unregisterListener(this);
                }
            }
        });
    }

    /**
     * Banner id 2, also cancelled by onNoUpdate. Its action asks AppUpdater to complete the update
     * with the given manager.
     */
    private void showUpdateReady(AppUpdateManager manager) {
        if (getContext() == null)
            return;
        getPopoverHost()
            .show(PopoverBannerConfig.builder()
                .setBannerId(2)
                .setStyle(PopoverBanner.Style.SUCCESS)
                .setIconRes(Icon.banner(Icon.SUCCESS))
                .setTitle(getString(R.string.update_ready))
                .setMessage(getString(R.string.update_ready_hint))
                .setClickListener((view) -> AppUpdater.completeUpdate(manager))
                .setDuration(10 * 1000) // 10s
                .build());
    }

    private void openDocumentPicker() {
        // Asks for any openable, local-only document of any MIME type. The chosen document comes
        // back to onActivityResult under OPEN_DOCUMENT_REQCODE.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setType("*/*");
        try {
            startActivityForResult(intent, OPEN_DOCUMENT_REQCODE);
        }
        catch(ActivityNotFoundException e) {
            showWarning(R.string.browser_not_found_title, R.string.browser_not_found_message);
        }
    }

    private void launchComposer(int type) {
        // Types 1, 2 and 3 create a plain note, a checklist and a recording in the current folder.
        // Any other type returns without starting anything.
        long currentFolder = dataModel.getCurrentEntity().getId();
        Intent intent = null;
        switch (type) {
            case 1:
                intent = ComposerActivity.newCreateBuilder(requireContext())
                    .setParentFolderId(currentFolder)
                    .getIntent();
                break;
            case 2:
                intent = ComposerActivity.newCreateBuilder(requireContext())
                    .setParentFolderId(currentFolder)
                    .setPendingContentClass(ChecklistContent.class)
                    .getIntent();
                break;
            case 3:
                intent = ComposerActivity.newCreateBuilder(requireContext())
                    .setParentFolderId(currentFolder)
                    .setPendingContentClass(AudioContent.class)
                    .getIntent();
                break;
            default: return;
        }
        startActivity(intent);
    }

    private void openComposerFor(Attachment note) {
        Intent intent =
            ComposerActivity.newLoadBuilder(requireContext())
                .setLoadNoteId(note.getNoteId())
                .getIntent();

        startActivity(intent);
    }

    private void handleIncomingIntent(Intent intent) {
        Uri uri = intent.getData();
        // A URI that UriHelper says it can import goes straight to the composer for the current
        // folder. Any other non-null URI is routed by its display name, and a null URI gets a
        // warning.
        if (UriHelper.canImportUri(requireContext(), uri)) {
            startActivity(ComposerActivity.createImportIntent(requireContext(), uri, dataModel.getCurrentEntity().getId()));
        }
        else if (uri != null) {
            // The display name is read through a task added to taskRunner, and its result picks
            // the destination in handleDocument.
            AsyncTask
                .fromCallable(() -> readDisplayName(uri))
                .onResult((name) -> handleDocument(uri, (String) name))
                .addTo(taskRunner);
        }
        else {
            showWarning(R.string.browser_no_content_title, 0);
        }
    }

    private String readDisplayName(Uri uri) {
        return UriHelper.getDisplayName(requireContext(), uri);
    }

    /**
     * Routing is by name only: a WNX name opens in the composer, a snapshot name opens the
     * snapshot import, and anything else shows a warning with no message.
     */
    private void handleDocument(Uri uri, String documentTitle) {
        if (UriHelper.isWnxName(documentTitle)) {
            startActivity(ComposerActivity
                .newLoadBuilder(requireContext())
                .setLoadNoteUri(uri)
                .getIntent());
        }
        else if (UriHelper.isSnapshotName(documentTitle)) {
            startActivity(SnapshotImportActivity.createIntent(requireContext(), uri));
        }
        else {
            showWarning(R.string.browser_no_content_title, 0);
        }
    }

    private void showWarning(int title, int message) {
        // A message id of 0 means title only. No message is set in that case.
        PopoverBannerConfig.Builder builder = PopoverBannerConfig.builder()
            .setStyle(PopoverBanner.Style.WARNING)
            .setIconRes(Icon.banner(Icon.WARNING_OUTLINE))
            .setTitle(getString(title));
        if (message != 0)
            builder.setMessage(getString(message));
        getPopoverHost().show(builder.build());
    }

    private void onFabClicked(View view) {
        onAddClicked();
    }

    private void onAddOptionSelected(MessageDialog dialog, ListOption option, ListModalExtension extension) {
        // Options 1 to 3 match the type codes of launchComposer, and 4 opens the new-folder
        // dialog. The dialog is dismissed whatever the option.
        switch (option.getId()) {
            case 1:
            case 2:
            case 3:
                launchComposer(option.getId());
                break;
            case 4:
                showNewFolderDialog();
                break;
        }
        dialog.dismiss();
    }

    private void onTitleClicked(View view) {
        handleTitleClick();
    }

    private void onSearchClicked(View view) {
        enterSearchMode();
    }

    private void onNewFolderClicked(View view) {
        showNewFolderDialog();
    }

    private void onDismissed(DialogInterface di) {
        updateTitle();
    }

    private void onChipClicked(long id) {
        dataModel.loadEntityById(id);
    }

    private void onSortOptionSelected(OptionListPanel panel, CheckBoxItem descending, CheckBoxItem foldersLast, MessageDialog dialog) {
        // Without a selected field nothing is stored or applied, including the checkboxes. With
        // "title" (2) and descending checked, -2 is saved and applied.
        ListOption option = panel.getSelectedOption();
        if (option != null) {
            int sortOrder = option.getId() * (descending.isChecked() ? -1 : 1);
            PrefsStore
                .edit(requireContext())
                .putInt(PreferenceKeys.sortMethod, sortOrder)
                .putBoolean(PreferenceKeys.sortFolderLast, foldersLast.isChecked())
                .apply();
            dataModel.setSortMode(sortOrder, true);
        }
    }

    /**
     * Request codes that tell apart the document picker result from the update flow result in
     * onActivityResult.
     */
    private static final int OPEN_DOCUMENT_REQCODE = 4444;
    private static final int APP_UPDATE_REQCODE = 5555;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK is dropped for both request codes. A cancelled update flow
        // therefore never reaches installUpdate.
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            case OPEN_DOCUMENT_REQCODE:
                if (data == null)
                    break;
                handleIncomingIntent(data);
                break;
            case APP_UPDATE_REQCODE:
                if (pendingUpdate != null)
                    installUpdate(pendingUpdate);
                break;
        }
    }

    /**
     * Cases follow the ids from buildTitleBarActions. An id with no case is ignored.
     */
    private void onMenuItemSelected(int id) {
        switch (id) {
            case 1:
                showSortMenu();
                return;
            case 2:
                enterSelectionMode();
                return;
            case 3:
                enterTrashMode();
                return;
            case 4:
                openReminders();
                return;
            case 5:
                exportData();
                return;
            case 6:
                openDocumentPicker();
                return;
            case 7:
                Intent intent = new Intent(requireContext(), SettingsActivity.class);
                startActivity(intent);
                return;
            case 8:
                startActivity(PlusShopActivity.createIntent(requireContext(), "home_upgrade_to_plus"));
                break;
            case 9:
                startActivity(AppLockTestActivity.Companion.createIntent(requireContext()));
                break;
        }
    }
}
