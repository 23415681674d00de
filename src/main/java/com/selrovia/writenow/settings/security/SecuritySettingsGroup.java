/*
 * Builds the security section: a toggle that allows encryption key backup and a row for wiping
 * encryption keys. The toggle's state lives in PrefsStore under
 * PreferenceKeys.allowEncryptionKeyBackup. Turning it on writes true at once. Turning it off first
 * asks for confirmation, then clears the stored encryption keys on a background task and writes
 * false. Every change ends with refresh, so bindRow reads the preference again.
 */
package com.selrovia.writenow.settings.security;

import android.content.Context;
import android.view.View;

import preferences.PrefsStore;

import com.selrovia.writenow.R;
import com.selrovia.writenow.data.encryption.EncryptionKeyStore;
import com.selrovia.writenow.ui.icon.Icon;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import rows.RowGroup;
import rows.SectionRow;
import rows.SettingsRow;

import rowbuilder.RowBuilder;
import rowbuilder.ToggleState;

import preferences.PreferenceKeys;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import tasks.AsyncTask;

import java.util.List;

public class SecuritySettingsGroup extends RowGroup {
    private static final int ROW_ALLOW_ENCRYPTION = 1;
    private static final int ROW_WIPE_KEYS = 2;

    public SecuritySettingsGroup(Context context, RowGroup.RowGroupArgs args) {
        super(context, args);
    }

    @Override
    public List<SettingsRow> loadRows() {
        return ImmutableList.of(SectionRow.of(getString(R.string.title_security), Icon.listSection(Icon.SECURITY)),
                RowBuilder.create(ROW_ALLOW_ENCRYPTION).edit()
                        .title(getString(R.string.label_allow_encryption)).subtitle(getString(R.string.description_allow_encryption))
                        .onClick(this::onToggleClicked).build(),
                RowBuilder.create(ROW_WIPE_KEYS).edit()
                        .title(getString(R.string.label_wipe_encryption_keys))
                        .onClick(this::onWipeClicked).build());
    }

    @Override
    protected void bindRow(int id, RowBuilder row) {
        // Only the toggle row is rebound; the wipe row and the section header keep what loadRows
        // gave them.
        switch (id) {
            case ROW_ALLOW_ENCRYPTION:
                bindKeyBackupToggle(row);
                break;
        }
    }

    private void bindKeyBackupToggle(RowBuilder row) {
        boolean enabled = isKeyBackupAllowed();
        ToggleState state = ToggleState.of(enabled);
        row.edit().setWidget(state).build();
    }

    private void onToggleClicked(View v) {
        toggleKeyBackup();
    }

    private void onWipeClicked(View v) {
        showWipeConfirm();
    }

    private boolean isKeyBackupAllowed() {
        // Both binding and the click handler read the toggle state here, so the toggle always
        // shows whatever was last written.
        return PrefsStore.getBoolean(getContext(), PreferenceKeys.allowEncryptionKeyBackup);
    }

    private void toggleKeyBackup() {
        // Disabling is the only direction that asks first. The cancel button has no listener, so
        // cancelling leaves the preference unchanged.
        if (isKeyBackupAllowed()) {
            DialogHelper.showDialogWithListeners(getContext(), R.string.title_disable_encryption,
                    R.string.message_disable_encryption, R.string.label_disallow,
                    this::onDisableConfirmed, R.string.cancel, null);
        } else {
            PrefsStore.edit(getContext())
                    .putBoolean(PreferenceKeys.allowEncryptionKeyBackup, true).apply();
            refresh();
        }
    }

    private void onDisableConfirmed(MessageDialog dialog) {
        // The key clear runs on the AsyncTask, while the preference is written and the row
        // refreshed right away without waiting for the task to finish.
        AsyncTask.of(this::clearEncryptionData).execute();
        PrefsStore.edit(getContext())
                .putBoolean(PreferenceKeys.allowEncryptionKeyBackup, false).apply();
        refresh();
    }

    private Optional clearEncryptionData() {
        // Empties the encryption key store for this context and commits; the absent value only
        // serves as the task's result.
        EncryptionKeyStore.create(getContext()).removeKey().commit();
        return Optional.absent();
    }

    private void showWipeConfirm() {
        // Shows the wipe title and message; okay clears the stored encryption keys, cancel does
        // nothing.
        DialogHelper.showDialogWithListeners(getContext(), R.string.label_wipe_encryption_keys,
                R.string.message_wipe_encryption_keys, R.string.okay,
                this::onWipeConfirmed, R.string.cancel, null);
    }

    private void onWipeConfirmed(MessageDialog dialog) {
        AsyncTask.of(this::clearEncryptionData).execute();
    }
}
