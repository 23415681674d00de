/*
 * Provides a debug settings screen for inspecting and overriding app state. It lists raw shared
 * preferences and remote config values, and each opens an editor that writes back typed values or
 * per-key overrides. It can also trigger a remote config fetch, store a host and port pair for a
 * cloud functions endpoint, and show or flip the Plus entitlement through an override. Rows are
 * keyed by integer IDs: loadRows builds them and bindRow fills in values read at bind time. While
 * the screen is resumed, a receiver registered with EntitlementBroadcaster refreshes the rows on
 * entitlement broadcasts, and onResume also schedules a purchase refresh.
 */
package com.selrovia.writenow.settings.internal;

import app.config.RemoteConfig;

import app.util.TimeUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import preferences.PrefsStore;

import com.selrovia.writenow.R;
import com.selrovia.writenow.app.billing.BillingSkuState;
import com.selrovia.writenow.app.billing.PurchaseManager;
import com.selrovia.writenow.ui.modal.extension.ListModalExtension;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.android.billingclient.api.Purchase;
import com.google.common.collect.ImmutableList;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import rows.RowGroup;
import rows.SectionRow;
import rows.SettingsRow;

import rowbuilder.RowAction;
import rowbuilder.RowBuilder;
import rowbuilder.ToggleState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.dialog.MessageDialog;

import app.ui.dialog.CheckBoxItem;
import app.ui.dialog.TextInputPanel;

import app.ui.helpers.Clipboard;

import app.torvitor.EntitlementBroadcaster;
import app.torvitor.PlusEntitlementManager;

import preferences.PreferenceKeys;

public class InternalSettingsGroup extends RowGroup {
    public InternalSettingsGroup(Context context, RowGroup.RowGroupArgs args) {
        super(context, args);
    }

    @Override
    public List<SettingsRow> loadRows() {
        // Rows appear in this order; the raw preferences and remote config rows carry fixed text
        // and an action widget, while the last four are filled in again by bindRow.
        return ImmutableList.of(
                SectionRow.of(getString(R.string.settings_internal_section_debug), 0),

                RowBuilder.create(ROW_RAW_PREFERENCES)
                        .edit()
                        .title(getString(R.string.settings_internal_preferences_title))
                        .subtitle(getString(R.string.settings_internal_preferences_subtitle))
                        .setWidget(RowAction.create())
                        .onClick(this::onPreferencesRowClick)
                        .build(),

                RowBuilder.create(ROW_REMOTE_CONFIGS)
                        .edit()
                        .title(getString(R.string.settings_internal_remote_config_title))
                        .subtitle(getString(R.string.settings_internal_remote_config_subtitle))
                        .setWidget(RowAction.create())
                        .onClick(this::onRemoteConfigRowClick)
                        .build(),

                RowBuilder.create(ROW_FLAGS)
                        .edit()
                        .title(getString(R.string.settings_internal_flags_title))
                        .subtitle(getString(R.string.settings_internal_flags_subtitle))
                        .onClick(this::onFeatureFlagRowClick)
                        .build(),

                RowBuilder.create(ROW_PLUS_OVERRIDE)
                        .edit()
                        .title(getString(R.string.settings_internal_entitlement_title))
                        .subtitle(getString(R.string.na))
                        .onClick(this::onOverrideRowClick)
                        .build(),

                RowBuilder.create(ROW_ENTITLEMENT)
                        .edit()
                        .title("Write Now Plus Entitlement Override")
                        .subtitle(getEntitlementStateText())
                        .setWidget(ToggleState.of(isEntitlementGranted()))
                        .onClick(this::onEntitlementToggleRowClick)
                        .build(),

                RowBuilder.create(ROW_BILLING_STATUS)
                        .edit()
                        .title(getString(R.string.settings_internal_plus_entitlement_details))
                        .build()
        );
    }

    @Override
    protected void bindRow(int rowId, RowBuilder builder) {
        // ROW_FLAGS is bound to the time of the last remote config reload; the raw preferences and
        // remote config rows have no case and keep their loadRows content.
        switch(rowId) {
            case ROW_BILLING_STATUS:
                addBillingStatusRow(builder);
                break;
            case ROW_FLAGS:
                addOverrideTimestampRow(builder);
                break;
            case ROW_ENTITLEMENT:
                addEntitlementStateRow(builder);
                break;
            case ROW_PLUS_OVERRIDE:
                addEntitlementOverrideRow(builder);
                break;
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so entitlement broadcasts rebind the
     * rows only while the screen is resumed.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    private void addBillingStatusRow(RowBuilder builder) {
        final Purchase purchase = PlusEntitlementManager.getPurchase();
        String status;
        // Without a purchase, the status only tells a SKU known to be unowned apart from every
        // other state.
        if(purchase == null) {
            status = PlusEntitlementManager.getSkuState() == BillingSkuState.UNOWNED ? "NOT_OWNED" : "UNKNOWN";
        } else {
            // Purchase state codes: 1 = purchased, 2 = pending
            switch (purchase.getPurchaseState()) {
                // State 0 and any code outside 0 to 2 both show UNSPECIFIED.
                case 0:
                    status = "UNSPECIFIED";
                    break;
                case 2:
                    status = "PENDING";
                    break;
                case 1:
                    status = "PURCHASED";
                    break;
                default:
                    status = "UNSPECIFIED";
            }
        }
        // A null or empty order ID or token is shown as the n/a string, so the message always gets
        // all three values.
        final String orderId = purchase == null ? null : purchase.getOrderId();
        final String purchaseToken = purchase == null ? null : purchase.getPurchaseToken();
        final String message = getString(
                R.string.settings_internal_billing_status_message,
                status,
                TextUtils.isEmpty(orderId) ? getString(R.string.na) : orderId,
                TextUtils.isEmpty(purchaseToken) ? getString(R.string.na) : purchaseToken
        );
        // The subtitle is HTML-escaped and each newline becomes a br tag, so a < in the message
        // shows literally and lines stay separate; a tap copies the unescaped message.
        builder.edit()
                .subtitle(TextUtils.htmlEncode(message).replace("\n", "<br/>"))
                .onClick((view) -> copyTextToClipboard(message, view))
                .build();
    }

    private void addEntitlementOverrideRow(RowBuilder builder) {
        final String host = PrefsStore.getString(getContext(), PreferenceKeys.cloudFunctionsEndpointHost);
        final int port = PrefsStore.getInt(getContext(), PreferenceKeys.cloudFunctionsEndpointPort);
        // A null host or port -1 means no override, which is the same pair
        // clearEntitlementOverride writes; otherwise the subtitle reads host:port, so a stored
        // port 8080 shows as the host followed by :8080.
        if(host == null || port == -1) {
            builder.edit()
                    .subtitle(getString(R.string.na))
                    .build();
        } else {
            builder.edit()
                    .subtitle(host + ":" + port)
                    .build();
        }
    }

    private void addEntitlementStateRow(RowBuilder builder) {
        builder.edit()
                .subtitle(getEntitlementStateText())
                .setWidget(ToggleState.of(isEntitlementGranted()))
                .build();

    }

    private void addOverrideTimestampRow(RowBuilder builder) {
        final long timestamp = PrefsStore.getLong(getContext(), PreferenceKeys.remoteConfigsLastReloaded);
        builder.edit()
                .subtitle(getString(R.string.settings_internal_flags_subtitle, timestamp == -1 ? "(never)" : TimeUtils.formatDateTime(timestamp)))
                .build();
    }

    private String getEntitlementStateText() {
        // readShopFlag decides the source: when it is set, the stored override value is reported,
        // and when it is clear, the real entitlement is. isEntitlementGranted applies the same
        // rule, so the text and the toggle agree.
        final boolean useOverride = PlusEntitlementManager.readShopFlag(getContext());
        return useOverride ? "Override active: " + (PlusEntitlementManager.isShopEnabled(getContext()) ? "Granted" : "Revoked") : "Actual: " + (PlusEntitlementManager.isEntitled() ? "Granted" : "Not granted");
    }

    private List buildRemoteConfigOptions() {
        // Keys come from FirebaseRemoteConfig.getAll(), while values come from
        // RemoteConfig.getString, so an overridden key shows its live value in the overridden
        // subtitle. Options keep the map's iteration order and use the key's hashCode as their id.
        final Map<String, ?> configs = FirebaseRemoteConfig.getInstance().getAll();
        final ImmutableList.Builder<ListOption> optionsBuilder = ImmutableList.builder();
        for(Map.Entry<String, ?> entry : configs.entrySet()) {
            final String key = entry.getKey();
            final String liveValue = RemoteConfig.getString(key);
            final boolean isOverridden = RemoteConfig.hasOverride(key);
            optionsBuilder.add(ListOption.builder()
                    .id(key.hashCode())
                    .title(key)
                    .subtitle(isOverridden ? getString(R.string.settings_internal_remote_config_subtitle_overridden, liveValue) : liveValue)
                    .build()
            );
        }
        return optionsBuilder.build();
    }

    private List buildPreferenceOptions() {
        final SharedPreferences preferences = PrefsStore.getPreferences(getContext());
        final List<ListOption> options = new ArrayList<>();
        // Reads the full SharedPreferences map, so every stored key is listed, including ones this
        // screen never writes.
        for(Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();
            String timestamp = "";
            // Only Long values whose key contains timestamp, in any letter case, get a formatted
            // date appended in parentheses; other values show as String.valueOf prints them.
            if(value instanceof Long && key.toLowerCase().contains("timestamp")) {
                timestamp = " (" + TimeUtils.formatDateTime(Long.parseLong(String.valueOf(value))) + ")";
            }
            options.add(ListOption.builder()
                    .id(key.hashCode())
                    .title(key)
                    .subtitle(value + timestamp)
                    .build()
            );
        }
        // Sorted by key with String.compareTo, which is case-sensitive, so keys starting with an
        // uppercase letter come before lowercase ones.
        Collections.sort(options, (a, b) -> a.getTitle().compareTo(b.getTitle()));
        return options;
    }

    private boolean isEntitlementGranted() {
        final boolean useOverride = PlusEntitlementManager.readShopFlag(getContext());
        return useOverride ? PlusEntitlementManager.isShopEnabled(getContext()) : PlusEntitlementManager.isEntitled();
    }

    private void copyTextToClipboard(String message, View view) {
        Clipboard.copyText(getContext(), message);
        Toast.makeText(getContext(), R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    private void onPreferencesRowClick(View view) {
        showPreferencesDialog();
    }

    private void onRemoteConfigRowClick(View view) {
        showRemoteConfigDialog();
    }

    private void onFeatureFlagRowClick(View view) {
        showFeatureFlagDialog();
    }

    private void onOverrideRowClick(View view) {
        showEntitlementOverrideDialog();
    }

    private void onEntitlementToggleRowClick(View view) {
        toggleEntitlementOverride();
    }

    private void onDebugFlagChanged(boolean flagValue) {
        // Shows the value passed back by the fetch callback, then rebinds the rows, including the
        // last-reload time.
        Toast.makeText(getContext(), getString(R.string.settings_internal_plus_entitlement_override_flag_changed, String.valueOf(flagValue)), Toast.LENGTH_LONG).show();
        refresh();
    }

    private void saveEntitlementOverride(TextInputPanel hostInput, TextInputPanel portInput, MessageDialog dialog) {
        // Nothing is saved unless both fields have text; host and port go into one edit so they
        // are applied together.
        if(!hostInput.getInputText().isEmpty() && !portInput.getInputText().isEmpty()) {
            PrefsStore.edit(getContext())
                    .putString(PreferenceKeys.cloudFunctionsEndpointHost, hostInput.getInputText())
                    .putInt(PreferenceKeys.cloudFunctionsEndpointPort, Integer.parseInt(portInput.getInputText()))
                    .apply();
            refresh();
        }
    }

    private void clearEntitlementOverride(MessageDialog dialog) {
        // Writes the null host and -1 port that the row and the override dialog read as unset.
        PrefsStore.edit(getContext())
                .putString(PreferenceKeys.cloudFunctionsEndpointHost, null)
                .putInt(PreferenceKeys.cloudFunctionsEndpointPort, -1)
                .apply();
        refresh();
    }

    private void onRemoteConfigOptionSelected(final MessageDialog dialog, ListOption option, ListModalExtension modalExtension) {
        // The option title is the key itself, so it is passed straight to the editor before the
        // list dialog is closed.
        showRemoteConfigEditor(option.getTitle());
        dialog.dismiss();
    }

    private void onPreferenceOptionSelected(final MessageDialog dialog, ListOption option, ListModalExtension modalExtension) {
        // Same flow as the remote config list: the title is the preference key.
        showPreferenceEditor(option.getTitle());
        dialog.dismiss();
    }

    private void savePreferenceValue(Object current, String key, TextInputPanel inputPanel, MessageDialog dialog) {
        // The type of the stored value decides how the text is parsed, so a key keeps its type.
        // For a Boolean, any text other than true, ignoring case, saves false. Types outside these
        // five are left unchanged, but apply still runs.
        SharedPreferences.Editor editor = PrefsStore.getPreferences(getContext()).edit();
        try {
            if (current instanceof String) {
                // A String is stored exactly as typed, including empty text.
                editor.putString(key, inputPanel.getInputText());
            } else if (current instanceof Integer) {
                editor.putInt(key, Integer.parseInt(inputPanel.getInputText()));
            } else if (current instanceof Long) {
                editor.putLong(key, Long.parseLong(inputPanel.getInputText()));
            } else if (current instanceof Float) {
                editor.putFloat(key, Float.parseFloat(inputPanel.getInputText()));
            } else if (current instanceof Boolean) {
                editor.putBoolean(key, Boolean.parseBoolean(inputPanel.getInputText()));
            }
            editor.apply();
        } catch(NumberFormatException ex) {
            Toast.makeText(getContext(), R.string.settings_internal_parse_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void showFeatureFlagDialog() {
        // Starts a remote config fetch; onDebugFlagChanged shows the callback value in a toast and
        // refreshes the rows.
        RemoteConfig.fetch(getContext(), (flag) -> onDebugFlagChanged(flag));
    }

    private void showEntitlementOverrideDialog() {
        final String currentHost = PrefsStore.getString(getContext(), PreferenceKeys.cloudFunctionsEndpointHost);
        final int currentPort = PrefsStore.getInt(getContext(), PreferenceKeys.cloudFunctionsEndpointPort);
        // Unset values (a null host or port -1) prefill as empty fields, so an override can be
        // entered from scratch.
        final TextInputPanel hostInput = TextInputPanel.create(currentHost == null ? "" : currentHost, getString(R.string.settings_internal_plus_entitlement_override_host_key), 1);
        hostInput.setInputEnabled(true);
        final TextInputPanel portInput = TextInputPanel.create(currentPort == -1 ? "" : String.valueOf(currentPort), getString(R.string.settings_internal_plus_entitlement_override_port_key), 2);
        final MessageDialog dialog = new MessageDialog(getContext());
        dialog.setTitle(R.string.settings_internal_entitlement_title);
        dialog.addContents(hostInput, portInput);
        // Apply saves only when both fields are filled; Remove clears the override regardless of
        // what was typed.
        dialog.setPositiveButton(R.string.action_apply, (d) -> saveEntitlementOverride(hostInput, portInput, d));
        dialog.setNegativeButton(R.string.action_remove, this::clearEntitlementOverride);
        dialog.show();
    }

    private void showRemoteConfigDialog() {
        final MessageDialog dialog = new MessageDialog(getContext());
        dialog.setTitle(R.string.settings_internal_remote_config_title);
        dialog.setPositiveButton(R.string.action_close, null);
        // The list is rebuilt from current values each time the dialog opens; choosing a key opens
        // its editor and closes this list.
        dialog.addContent(ListModalExtension.create(buildRemoteConfigOptions(), (o, modalExtension) -> onRemoteConfigOptionSelected(dialog, o, modalExtension)));
        dialog.show();
    }

    private void showRemoteConfigEditor(final String key) {
        String defaultValue = RemoteConfig.getRemoteString(key);
        String liveValue = RemoteConfig.getString(key);
        String value = (String) RemoteConfig.getDefaults(getContext()).get(key);
        boolean overridden = RemoteConfig.hasOverride(key);
        // The field starts empty unless the key is overridden, in which case it holds the live
        // value.
        final TextInputPanel inputPanel = TextInputPanel.create(overridden ? liveValue : "", defaultValue, InputType.TYPE_CLASS_TEXT);
        inputPanel.setInputEnabled(false);
        final CheckBoxItem override = CheckBoxItem.create(getString(R.string.settings_internal_remote_config_override_subtitle), overridden);
        final MessageDialog dialog = new MessageDialog(getContext());
        dialog.setTitle(R.string.settings_internal_remote_config_value_dialog_title);
        // The message shows the key and its in-app default from RemoteConfig.getDefaults.
        dialog.setMessage(Html.fromHtml(getString(R.string.settings_internal_remote_config_value_dialog_subtitle, key, value)));
        dialog.addContents(inputPanel, override);
        // Apply with the box checked stores the field text as an override, even if it is empty;
        // with the box unchecked it removes any override for the key.
        dialog.setPositiveButton(R.string.action_apply, (d) -> {
            if(override.isChecked()) {
                RemoteConfig.putOverride(key, inputPanel.getInputText());
            } else {
                RemoteConfig.removeOverride(key);
            }
        });
        dialog.setNegativeButton(R.string.action_cancel, null);
        dialog.show();
        // The field is enabled only for an overridden key, matching the checkbox's initial state.
        inputPanel.getInputView().setEnabled(overridden);
        // Checking the box enables the field and fills it with the live value, selected and
        // focused for overwriting; unchecking disables and clears it, so apply then removes the
        // override.
        override.getCheckBox().setOnCheckedChangeListener((button, checked) -> {
            if(checked) {
                inputPanel.getInputView().setEnabled(true);
                inputPanel.getInputView().setText(liveValue);
                inputPanel.getInputView().selectAll();
                inputPanel.getInputView().requestFocus();
            } else {
                inputPanel.getInputView().setEnabled(false);
                inputPanel.getInputView().setText("");
            }
        });
    }

    private void showPreferencesDialog() {
        final MessageDialog dialog = new MessageDialog(getContext());
        dialog.setTitle(R.string.settings_internal_preferences_title);
        // The close button has no action of its own; edits happen in the per-key editor opened by
        // tapping a row.
        dialog.setPositiveButton(R.string.action_close, null);
        dialog.addContent(ListModalExtension.create(buildPreferenceOptions(), (option, modalExtension) -> onPreferenceOptionSelected(dialog, option, modalExtension)));
        dialog.show();
    }

    private void showPreferenceEditor(String key) {
        final SharedPreferences preferences = PrefsStore.getPreferences(getContext());
        final Object value = preferences.getAll().get(key);
        // Integer, Long and Float values get the numeric input class; everything else, including
        // String and Boolean, is edited as text.
        final int inputType = (value instanceof Integer || value instanceof Long || value instanceof Float) ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT;
        final TextInputPanel inputPanel = TextInputPanel.create(String.valueOf(value), String.valueOf(value), inputType);
        inputPanel.setInputEnabled(false);
        final MessageDialog dialog = new MessageDialog(getContext());
        dialog.setTitle(R.string.settings_internal_preferences_dialog_title);
        dialog.setMessage(Html.fromHtml(getString(R.string.settings_internal_preferences_dialog_subtitle, key, value.getClass().getSimpleName())));
        dialog.addContents(inputPanel);
        // value is captured when the editor opens, so parsing uses the type shown in the message
        // even if the preference changes in the meantime.
        dialog.setPositiveButton(R.string.action_apply, (d) -> savePreferenceValue(value, key, inputPanel, d));
        dialog.setNegativeButton(R.string.action_cancel, null);
        dialog.show();
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume so the receiver is not kept after the screen
        // pauses.
        EntitlementBroadcaster.instance.unregisterEntitlementReceiver(getContext(), refreshReceiver);
    }

    @Override
    public void onResume() {
        EntitlementBroadcaster.instance.registerEntitlementReceiver(getContext(), refreshReceiver);
        // Refreshes on resume to pick up changes made while paused, then schedules a purchase
        // refresh with PurchaseManager.
        refresh();
        PurchaseManager.scheduleRefresh(getContext());
    }

    private void toggleEntitlementOverride() {
        final boolean isEntitled = isEntitlementGranted();
        // Passes true and the opposite of the state isEntitlementGranted reports now, whether that
        // state came from the override or the real entitlement, then rebinds the rows.
        PlusEntitlementManager.saveEntitlement(getContext(), true, !isEntitled);
        refresh();
        refresh();
    }

    /**
     * Row IDs shared by loadRows and bindRow; they must be distinct but do not set the display
     * order.
     */
    private static final int ROW_PLUS_OVERRIDE = 4;
    private static final int ROW_FLAGS = 3;
    private static final int ROW_ENTITLEMENT = 5;
    private static final int ROW_BILLING_STATUS = 6;

    private static final int ROW_REMOTE_CONFIGS = 2;
    private static final int ROW_RAW_PREFERENCES = 1;
}
