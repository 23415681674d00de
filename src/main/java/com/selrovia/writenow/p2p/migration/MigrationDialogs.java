/*
 * Builds the modal dialogs of the migration wizard and returns each user choice through one
 * ResultCallback. The value's type depends on the dialog: null from the retry dialog, a Boolean
 * from the error and code-confirmation dialogs, ReceiverParams from the method chooser and Mode
 * from the mode chooser, and callers cast it to match. All methods are static and the class is
 * abstract, so it only groups these helpers.
 */
package com.selrovia.writenow.p2p.migration;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.InputType;

import com.selrovia.writenow.R;
import com.selrovia.writenow.p2p.base.Mode;
import com.selrovia.writenow.p2p.base.ReceiverParams;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListModalExtension;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.google.common.collect.ImmutableList;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import app.ui.dialog.TextInputPanel;

import app.graphics.ColorIconUtils;

abstract class MigrationDialogs {

    interface ResultCallback {
        void onResult(Object value);
    }

    /**
     * Only confirming calls back, always with null. The back button has no listener, so that path
     * never reaches the callback.
     */
    static void showStopTransferDialog(Context context, ResultCallback callback) {
        DialogHelper.showDialogWithListeners(context, R.string.dialog_migrator_retry_title, R.string.dialog_migrator_retry_message, R.string.bn_confirm,
                _blank -> callback.onResult(null),
                R.string.bn_back,
                null);
    }

    /**
     * The four error dialogs differ only in their texts; all of them share showSimpleDialog's
     * retry and exit results.
     */
    static void showConnectionFailedDialog(Context context, ResultCallback callback) {
        showSimpleDialog(context, R.string.migration_error_connection_failed, R.string.migration_error_connection_failed_details, callback);
    }

    static void showDisconnectedDialog(Context context, ResultCallback callback) {
        showSimpleDialog(context, R.string.migration_error_disconnected, R.string.migration_error_disconnected_details, callback);
    }

    static void showPermissionDeniedDialog(Context context, ResultCallback callback) {
        showSimpleDialog(context, R.string.migration_error_permission_denied, R.string.migration_error_permission_denied_details, callback);
    }

    static void showWrongModeDialog(Context context, ResultCallback callback) {
        showSimpleDialog(context, R.string.migration_error_wrong_mode, R.string.migration_error_wrong_mode_details, callback);
    }

    /**
     * Asks the user to type the code shown on the other device. It reports true only when the text
     * matches confirmationCode exactly, and false on cancel.
     */
    static void showReplaceConfirmDialog(Context context, String deviceName, String confirmationCode, ReceiverParams receiverParams, ResultCallback callback) {
        TextInputPanel input = TextInputPanel.create(null, context.getString(R.string.migration_confirm_user_hint), InputType.TYPE_CLASS_NUMBER);
        Drawable trailingDrawable = ColorIconUtils.tint(context.getResources(), Icon.inputField(Icon.WARNING), UiColor.RED);

        String actionDescription;
        // Methods other than MERGE and REPLACE leave the action description empty in the message.
        switch (receiverParams.getMethod()) {
            case MERGE:   actionDescription = context.getString(R.string.migration_confirm_user_merge); break;
            case REPLACE: actionDescription = context.getString(R.string.migration_confirm_user_replace); break;
            default:      actionDescription = ""; break;
        }

        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(R.string.migration_confirm_user_title);
        //noinspection deprecation
        dialog.setMessage(Html.fromHtml(context.getString(R.string.migration_confirm_user_details, deviceName, actionDescription)));
        dialog.addContent(input);
        // Buttons don't dismiss the dialog on their own, so a wrong code keeps it open; each
        // handler dismisses it after reporting.
        dialog.setDismissOnButton(false);
        dialog.setPositiveButton(R.string.migration_confirm_user_confirm, v_ -> {
            // The typed code has to match the one shown on the other device
            if (!input.getInputText().equals(confirmationCode)) {
                // For example, with confirmationCode "4821", typing "4812" only shows the red
                // warning icon, and nothing is reported.
                TextInputPanel.setTrailingDrawable(input, trailingDrawable);
                return;
            }
            callback.onResult(true);
            dialog.dismiss();
        });
        dialog.setNegativeButton(R.string.bn_cancel, v_ -> {
            callback.onResult(false);
            dialog.dismiss();
        });
        // Not cancelable, so the dialog ends only through one of its two buttons.
        dialog.setCancelable(false);
        dialog.show();

        // Input is capped at the code's length, for example 4 characters for "4821".
        TextInputPanel.setMaxLength(input, confirmationCode.length());
        TextInputPanel.watchText(input);
    }

    /**
     * Option ids 3 and 4 map to MERGE and REPLACE, so the option titled restore produces REPLACE.
     * Both pass false as the second ReceiverParams argument.
     */
    static void showMethodChooser(Context context, ResultCallback callback) {
        ImmutableList<ListOption> options = ImmutableList.of(
                ListOption.builder()
                        .setId(3)
                        .setIcon(Icon.menu(Icon.MERGE))
                        .setTitle(context.getString(R.string.migration_merge_method_title))
                        .setDescription(context.getString(R.string.migration_merge_method_details))
                        .build(),
                ListOption.builder()
                        .setId(4)
                        .setIcon(Icon.menu(Icon.RESTORE))
                        .setTitle(context.getString(R.string.migration_restore_method_title))
                        .setDescription(context.getString(R.string.migration_restore_method_details))
                        .build()
        );

        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(R.string.migration_method_chooser_title);
        dialog.setMessageResId(R.string.migration_method_chooser_details);
        dialog.addContents(ListModalExtension.create(options, (option, view) -> {
            switch (option.getId()) {
                case 3:
                    callback.onResult(ReceiverParams.of(ReceiverParams.Method.MERGE, false));
                    break;
                case 4:
                    callback.onResult(ReceiverParams.of(ReceiverParams.Method.REPLACE, false));
                    break;
            }
            // Dismisses after any pick; an id other than 3 or 4 dismisses without calling back.
            dialog.dismiss();
        }));
        dialog.setPositiveButton(R.string.bn_cancel, null);
        dialog.show();
    }

    static void showModeChooser(Context context, ResultCallback callback) {
        ImmutableList<ListOption> options = ImmutableList.of(
                ListOption.builder()
                        .setId(1)
                        .setIcon(Icon.menu(Icon.DOWNLOAD))
                        .setTitle(context.getString(R.string.migration_receiver_title))
                        .setDescription(context.getString(R.string.migration_receiver_details))
                        .build(),
                ListOption.builder()
                        .setId(2)
                        .setIcon(Icon.menu(Icon.UPLOAD))
                        .setTitle(context.getString(R.string.migration_sender_title))
                        .setDescription(context.getString(R.string.migration_sender_details))
                        .build()
        );

        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(R.string.migration_mode_chooser_title);
        dialog.addContent(ListModalExtension.create(options, (option, view) -> {
            // Any id other than 2, including the receiver option 1, gives Mode.RECEIVER.
            callback.onResult(option.getId() == 2 ? Mode.SENDER : Mode.RECEIVER);
            dialog.dismiss();
        }));
        dialog.setPositiveButton(R.string.bn_cancel, null);
        dialog.show();
    }

    /**
     * Retry reports true and Exit reports false. Since cancel is disabled, one of the two is
     * always chosen.
     */
    private static void showSimpleDialog(Context context, int titleResId, int detailsResId, ResultCallback callback) {
        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(titleResId);
        dialog.setMessageResId(detailsResId);
        dialog.setPositiveButton(R.string.bn_retry, v -> callback.onResult(true));
        dialog.setNegativeButton(R.string.bn_exit, v -> callback.onResult(false));
        dialog.setCancelable(false);
        dialog.show();
    }
}
