/*
 * Hosts the settings screen. It shows a RecyclerView of row groups built by reflection from a list
 * of group classes, plus a title bar with an overflow menu for updates, feedback, migration,
 * privacy policy and about, and a promotion banner. Each group is constructed with the activity
 * and groupCallbacks, through which groups share the DisposableBag, the prefs, adapter refreshes
 * and startActivityForResult. Resume, pause and activity results are forwarded to every group in
 * list order. A background legacy-data check sets hasLegacyData, which only decides whether the
 * migration menu item appears. An intent extra can name a group to scroll to, on first launch or
 * on a new intent.
 */
package com.selrovia.writenow.settings;

import app.support.AppUpdater;
import app.support.FeedbackSender;

import app.util.AppVersion;
import app.util.Installation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import recycler.RowAdapter;

import app.manifest.ManifestDatabaseManager;
import app.promotion.PromotionController;
import app.legacy.LegacyDatabase;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import app.config.RemoteConfig;
import app.config.FeatureFlags;

import app.log.Logger;

import promobanner.PromotionBannerView;

import recycler.RecyclerHelper;

import tasks.AsyncTask;
import tasks.DisposableBag;

import rows.RowGroup;

import com.selrovia.writenow.R;
import com.selrovia.writenow.app.applock.settings.AppLockSettingsGroup;
import com.selrovia.writenow.app.promotion.PromotionSurface;
import com.selrovia.writenow.app.util.ui.PredictiveAnimationLinearLayoutManager;
import com.selrovia.writenow.cloud.settings.CloudBackupSettingsGroup;
import com.selrovia.writenow.legacy.migration.LegacyMigratorActivity;
import com.selrovia.writenow.settings.general.GeneralSettingsGroup;
import com.selrovia.writenow.settings.internal.InternalSettingsGroup;
import com.selrovia.writenow.settings.nowpad.NowPadSettingsGroup;
import com.selrovia.writenow.settings.privacy.PrivacySettingsGroup;
import com.selrovia.writenow.settings.security.SecuritySettingsGroup;
import com.selrovia.writenow.settings.storage.StorageSettingsGroup;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListModalExtension;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.selrovia.writenow.ui.titlebar.OverflowPopup;
import com.selrovia.writenow.ui.titlebar.TitleBar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.common.collect.ImmutableList;

import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Starts false and is set by the async checkLegacyData result. Until that result arrives, the
     * migration item shows only when feature flags are on.
     */
    private boolean hasLegacyData;
    private RowAdapter adapter;
    private ManifestDatabaseManager prefs;
    private DisposableBag asyncTasks;
    /**
     * RowGroup instances created in bindGroups. The field is null before that, and every lifecycle
     * forward below iterates it.
     */
    private List groups;
    private PromotionController promotionManager;
    private RecyclerView recyclerView;

    //region View Callbacks
    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Item ids 1 to 5 are the action codes that onToolbarAction switches on. Item 3 (migration) is
     * added only when feature flags are enabled or hasLegacyData is set.
     */
    private List buildToolbarMenu() {
        ImmutableList.Builder items = ImmutableList.builder();
        items.add(new OverflowPopup.PopupItem[]{
                OverflowPopup.createItem(1, R.string.action_check_update_text),
                OverflowPopup.createItem(2, R.string.action_more_feedback)
        });
        if (FeatureFlags.isEnabled() || hasLegacyData) {
            items.add(OverflowPopup.createItem(3, R.string.action_legacy_migrator));
        }
        items.add(new OverflowPopup.PopupItem[]{
                OverflowPopup.createItem(4, R.string.action_privacy_policy),
                OverflowPopup.createItem(5, R.string.action_about)
        });
        return items.build();
    }

    /**
     * Ids outside 1 to 5 match no case and do nothing.
     */
    private void onToolbarAction(int action) {
        switch (action) {
            case 1: {
                // The outcome of the update check arrives through updateCallback below.
                AppUpdater.checkForUpdate(getApplicationContext(), updateCallback);
                break;
            }
            case 2: {
                showFeedbackOptions();
                break;
            }
            case 3: {
                startActivity(LegacyMigratorActivity.createIntent(this, false));
                break;
            }
            case 4: {
                openPrivacyPolicy();
                break;
            }
            case 5: {
                showAbout();
                break;
            }
        }
    }

    /**
     * Year from the device calendar in the default time zone, used in the about text.
     */
    private String currentYear() {
        Calendar calendar = Calendar.getInstance();
        return String.valueOf(calendar.get(Calendar.YEAR));
    }

    private void showAbout() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.about_title);
        // The about string is formatted with the version name, the installation id and the year,
        // then parsed as HTML for display.
        dialog.setMessage(Html.fromHtml(getString(R.string.about_message,
                AppVersion.getVersionName(getApplicationContext()),
                Installation.getInstallationId(getApplicationContext()),
                currentYear())));
        dialog.setPositiveButton(R.string.action_ok, null);
        dialog.show();
    }

    private void showFeedbackOptions() {
        MessageDialog dialog = new MessageDialog(this);
        // Option ids 1 to 4 are the values that onMoreOptionSelected switches on.
        ImmutableList<ListOption> feedbackOptions = ImmutableList.of(
                ListOption.builder()
                        .id(1)
                        .icon(Icon.menu(Icon.STAR))
                        .title(getString(R.string.feedback_rate_play_store_title))
                        .subtitle(getString(R.string.feedback_rate_play_store_hint))
                        .build(),
                ListOption.builder()
                        .id(2)
                        .icon(Icon.menu(Icon.HINT))
                        .title(getString(R.string.action_newsletter_signup))
                        .subtitle(getString(R.string.feedback_news_hint))
                        .build(),
                ListOption.builder()
                        .id(3)
                        .icon(Icon.menu(Icon.WARNING_OUTLINE))
                        .title(getString(R.string.action_send_bug_report))
                        .subtitle(getString(R.string.feedback_bug_hint))
                        .build(),
                ListOption.builder()
                        .id(4)
                        .icon(Icon.menu(Icon.EMAIL))
                        .title(getString(R.string.action_contact_us))
                        .subtitle("support@company.example")
                        .build());
        dialog.setTitle(R.string.feedback_title);
        // The dialog is captured by the lambda so the selection handler can dismiss it.
        dialog.addContent(ListModalExtension.create(feedbackOptions, (option, extension) -> onMoreOptionSelected(dialog, option, extension)));
        dialog.show();
    }

    /**
     * The dialog is dismissed after any selection, including an id that no case handles.
     */
    private void onMoreOptionSelected(MessageDialog dialog, ListOption option, ListModalExtension extension) {
        switch (option.getId()) {
            case 1: {
                AppUpdater.openPlayStoreListing(this, false);
                break;
            }
            case 2: {
                FeedbackSender.showGeneralFeedbackForm(this);
                break;
            }
            case 3: {
                FeedbackSender.showBugReportForm(this);
                break;
            }
            case 4: {
                FeedbackSender.contactSupportByEmail(this);
                break;
            }
        }
        dialog.dismiss();
    }

    /**
     * Shown both when the update check fails and when no update is found. It has only a dismiss
     * button, with no callback.
     */
    private void showNoUpdate() {
        DialogHelper.showDialogWithCallback(this,
                R.string.dialog_no_update_title,
                R.string.dialog_no_update_message,
                R.string.action_dismiss,
                null);
    }

    private void openPrivacyPolicy() {
        Intent open = new Intent(Intent.ACTION_VIEW);
        // The policy URL is read from FeatureConfig each time this runs, not from a resource.
        open.setData(Uri.parse(RemoteConfig.getString("app_privacy_policy_url")));
        startActivity(open);
    }

    /**
     * Offers to install a downloaded update. The accept button calls AppUpdater.completeUpdate
     * with the same updateManager, and the cancel button has no listener.
     */
    private void confirmInstallUpdate(AppUpdateManager updateManager) {
        MessageDialog.ButtonCallback confirm = dialog -> AppUpdater.completeUpdate(updateManager);
        DialogHelper.showDialogWithListeners(this,
                R.string.update_downloaded_title,
                R.string.update_downloaded_message,
                R.string.update_downloaded_accept,
                confirm,
                R.string.update_downloaded_cancel,
                null);
    }
    //endregion

    private void setHasLegacyData(Boolean exists) {
        hasLegacyData = exists;
    }

    private Boolean checkLegacyData() {
        return LegacyDatabase.databaseExists(getApplicationContext());
    }

    /**
     * Does nothing when the adapter has no group with this id. It needs the adapter, so it must
     * run after bindGroups.
     */
    private void scrollToGroup(String groupId) {
        int index = adapter.indexOfGroup(groupId);
        if (index != RecyclerView.NO_POSITION) {
            recyclerView.scrollToPosition(index);
        }
    }

    /**
     * Groups are created before the adapter exists, so reloadGroup calls made during their
     * construction are skipped. Each group binds its rows before it is added, and the adapter is
     * attached last.
     */
    private void bindGroups(List groups) {
        this.groups = createGroups(groups);
        adapter = new RowAdapter(this);
        for (RowGroup group : (List<RowGroup>) this.groups) {
            group.bindRows();
            adapter.addGroup(group);
        }
        recyclerView.setAdapter(adapter);
    }

    /**
     * Each class needs a public constructor taking (Context, RowGroupArgs). A group whose
     * constructor is missing, inaccessible or throws is logged and left out, so the remaining
     * groups still load.
     */
    private List createGroups(List groups) {
        ImmutableList.Builder groupObjects = ImmutableList.builder();
        for (Class group : (List<Class>) groups) {
            try {
                groupObjects.add(((RowGroup) group.getConstructor(Context.class, RowGroup.RowGroupArgs.class)
                        .newInstance(SettingsActivity.this, groupCallbacks)));
            } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                Logger.error("SettingsActivity", "Error loading settings group: " + group.getName(), e);
            }
        }
        return groupObjects.build();
    }

    /**
     * The order here is the on-screen order. Cloud backup appears between app lock and storage
     * only when its shouldShow() allows it.
     */
    private List buildSettingsGroups() {
        ImmutableList.Builder items = ImmutableList.builder();
        // Initial views in user-preferences
        items
                .add(NowPadSettingsGroup.class)
                .add(GeneralSettingsGroup.class)
                .add(AppLockSettingsGroup.class);

        // Maybe Cloud-Backup settings
        if (CloudBackupSettingsGroup.shouldShow()) {
            items.add(CloudBackupSettingsGroup.class);
        }

        items
                .add(StorageSettingsGroup.class)
                .add(SecuritySettingsGroup.class)
                .add(PrivacySettingsGroup.class);

        // The development submenu last.
        if (FeatureFlags.isEnabled()) {
            items.add(InternalSettingsGroup.class);
        }
        return items.build();
    }

    private void handleIntent(Intent intent) {
        if (intent.hasExtra("scroll_to_group")) {
            scrollToGroup(intent.getStringExtra("scroll_to_group"));
        }
    }

    //region Startup
    public static Intent createIntent(Context context, Class group) {
        Intent intent = new Intent(context, SettingsActivity.class);
        // Stores the class's toString() value, which handleIntent later passes to scrollToGroup as
        // the group id.
        intent.putExtra("scroll_to_group", group.toString());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs and asyncTasks are created before bindGroups, because groups reach both through
        // groupCallbacks.
        prefs = new ManifestDatabaseManager(getApplicationContext());
        asyncTasks = new DisposableBag();
        setContentView(R.layout.activity_settings);
        // Initialize views
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.title_activity_settings);
        titleBar.setTitleEditable(false);
        titleBar.setBackButton(Icon.toolbar(Icon.BACK), R.string.action_back, this::onBackClicked);
        // The menu builder is passed as a method reference, so hasLegacyData is read whenever the title
        // bar calls it, not fixed at this point.
        titleBar.setOverflowMenu(2131165793, this::buildToolbarMenu, titleBarListener);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new PredictiveAnimationLinearLayoutManager(this));
        RecyclerHelper.apply(recyclerView,
                10,
                null);
        // Initialize promotion manager
        PromotionBannerView banner = new PromotionBannerView(this);
        promotionManager = PromotionController.create(getApplicationContext(),
                PromotionSurface.SETTINGS);
        // Every promotion refresh hides the banner's extension from the title bar.
        promotionManager.setCallback(new PromotionController.RefreshCallback() {
            @Override
            public void onRefresh() {
                titleBar.hideExtensionFor(banner);
            }
        });
        banner.setPromotion(promotionManager);
        // Groups must be bound before handleIntent runs, because scrolling looks up the group in
        // the adapter.
        bindGroups(buildSettingsGroups());
        // The legacy-data check runs through AsyncTask.create and its result sets hasLegacyData. The task
        // is added to asyncTasks so onDestroy disposes it.
        AsyncTask.create(this::checkLegacyData)
                .onSuccess(this::setHasLegacyData)
                .addTo(asyncTasks);
        handleIntent(getIntent());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to all groups, because groups start activities through groupCallbacks
        // and the activity does not record which group made the request.
        for (RowGroup group : (List<RowGroup>)groups) {
            group.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Promotions refresh on every resume, before the groups resume in list order.
        promotionManager.dispatchRefresh();
        for (RowGroup group : (List<RowGroup>)groups) {
            group.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (RowGroup group : (List<RowGroup>)groups) {
            group.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposes every task, including those groups added through groupCallbacks, before closing
        // the prefs the groups were given.
        asyncTasks.dispose();
        prefs.close();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Lets a relaunch of an existing instance scroll to a different group.
        handleIntent(intent);
    }

    /**
     * One instance is shared by every group. Its methods read adapter and groups, so reloadGroup
     * and refreshRows skip the adapter update while adapter is still null.
     */
    private final RowGroup.RowGroupArgs groupCallbacks = new RowGroup.RowGroupArgs() {
        @Override
        public void addTask(AsyncTask task) {
            asyncTasks.add(task);
        }

        @Override
        public void reloadGroup(RowGroup group) {
            if (adapter != null) {
                group.reloadRows();
                adapter.updateGroup(group);
            }
        }

        @Override
        public void refreshRows(boolean bindData) {
            // With bindData true, every group rebinds its rows first. Either way the adapter is
            // notified when it exists.
            if (bindData) {
                for (RowGroup group : (List<RowGroup>) groups) {
                    group.bindRows();
                }
            }
            if (adapter != null) {
                adapter.notifyDataChanged();
            }
        }

        @Override
        public DisposableBag getAsyncTasks() {
            return asyncTasks;
        }

        @Override
        public ManifestDatabaseManager getManifestDatabase() {
            return prefs;
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            SettingsActivity.this.startActivityForResult(intent, requestCode);
        }
    };

    private final OverflowPopup.OnItemSelectedListener titleBarListener = this::onToolbarAction;

    private final AppUpdater.UpdateCallback updateCallback = new AppUpdater.UpdateCallback() {
        @Override
        public void onUpdateDownloaded(AppUpdateManager updateManager, AppUpdateInfo info) {
            confirmInstallUpdate(updateManager);
        }

        @Override
        public void onUpdateAvailable(AppUpdateManager updateManager, AppUpdateInfo info) {
            // The update flow is started with request code 5555, and its result returns through
            // onActivityResult to the groups.
            AppUpdater.startUpdateFlow(SettingsActivity.this, updateManager, info, 5555);
        }

        @Override
        public void onCheckFailed() {
            showNoUpdate();
        }

        @Override
        public void onNoUpdate() {
            showNoUpdate();
        }
    };
    //endregion
}
