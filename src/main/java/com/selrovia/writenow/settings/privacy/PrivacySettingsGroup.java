/*
 * Builds the privacy section of a settings list: a section header and two toggle rows whose values
 * come from PrivacyPrefs. loadRows creates the fixed rows and their click handlers, and bindRow
 * later fills each row's toggle, subtitle and enabled state by id. A click flips the stored
 * preference and calls refresh, and bindRow then reads the new value back, so PrivacyPrefs is the
 * only state the rows show.
 */
package com.selrovia.writenow.settings.privacy;

import android.content.Context;
import android.view.View;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.icon.Icon;
import com.google.common.collect.ImmutableList;

import app.config.FeatureFlags;

import rows.RowGroup;
import rows.SectionRow;
import rows.SettingsRow;

import rowbuilder.RowBuilder;
import rowbuilder.ToggleState;

import app.telemetry.AnalyticsEvents;

import preferences.PreferenceKeys;
import preferences.PrefsStore;

import java.util.List;

public class PrivacySettingsGroup extends RowGroup {
    /**
     * Row ids shared by loadRows and bindRow; they only need to be distinct within this group.
     */
    private static final int ROW_CRASH_REPORTING = 1;
    private static final int ROW_ANALYTICS = 2;

    public PrivacySettingsGroup(Context context, RowGroup.RowGroupArgs args) {
        super(context, args);
    }

    @Override
    public List<SettingsRow> loadRows() {
        return ImmutableList.of(
                SectionRow.of(getString(R.string.title_privacy), Icon.listSection(Icon.PRIVACY)),
                RowBuilder.create(ROW_CRASH_REPORTING).edit()
                        .title(getString(R.string.label_crash_reporting)).subtitle(getString(R.string.description_crash_reporting))
                        .onClick(v -> onCrashReportingClicked(v)).build(),
                RowBuilder.create(ROW_ANALYTICS).edit()
                        .title(getString(R.string.label_analytics)).subtitle(getString(R.string.description_analytics))
                        .onClick(v -> onUsageStatsClicked(v)).build()
        );
    }

    @Override
    protected void bindRow(int id, RowBuilder row) {
        // Ids without a case, such as the section header, keep what loadRows gave them.
        switch (id) {
            case ROW_CRASH_REPORTING:
                bindCrashReportingToggle(row);
                break;
            case ROW_ANALYTICS:
                bindUsageStatsToggle(row);
                break;
        }
    }

    private void bindCrashReportingToggle(RowBuilder row) {
        // When FeatureFlags.isEnabled() is true, the row is disabled and shows
        // description_disabled. The toggle is built with the same enabled value, so the control,
        // the text and the toggle agree.
        boolean enabled = !FeatureFlags.isEnabled();
        String subtitle = FeatureFlags.isEnabled()
                ? getString(R.string.description_disabled)
                : getString(R.string.description_crash_reporting);

        ToggleState state = ToggleState.of(PrefsStore.getBoolean(getContext(), PreferenceKeys.crashReportingEnabled), enabled);

        row.edit().subtitle(subtitle).setWidget(state).enabled(enabled).build();
    }

    private void bindUsageStatsToggle(RowBuilder row) {
        boolean enabled = !FeatureFlags.isEnabled();
        String subtitle = getString(
                FeatureFlags.isEnabled() ? R.string.description_disabled : R.string.description_analytics);

        ToggleState state = ToggleState.of(PrefsStore.getBoolean(getContext(), PreferenceKeys.usageReportingEnabled), enabled);
        row.edit().subtitle(subtitle).setWidget(state).enabled(enabled).build();
    }

    private void onCrashReportingClicked(View v) {
        // Reads the current value and writes its negation, so each click inverts it; refresh then
        // rebinds the row from the new value.
        AnalyticsEvents.setCrashReportingEnabled(getContext(), !PrefsStore.getBoolean(getContext(), PreferenceKeys.crashReportingEnabled));
        refresh();
    }

    private void onUsageStatsClicked(View v) {
        AnalyticsEvents.setUsageStatsEnabled(getContext(), !PrefsStore.getBoolean(getContext(), PreferenceKeys.usageReportingEnabled));
        refresh();
    }
}
