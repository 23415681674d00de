/*
 * Builds the two popover banners for the legacy data migration and the dialogs that open when they
 * are tapped. The warning banner opens a dialog with four options about problems. The reminder
 * banner opens a Continue/Close dialog with a "don't remind" checkbox. Choices are saved in
 * PrefsStore: the problems path writes legacyState and the reminder path writes legacyCanRemind.
 * Both paths can launch LegacyMigratorActivity.
 */
package app.legacy.migration;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.Nullable;

import com.selrovia.writenow.R;
import com.selrovia.writenow.legacy.migration.LegacyMigratorActivity;
import com.selrovia.writenow.ui.banner.popover.PopoverBanner;
import com.selrovia.writenow.ui.banner.popover.PopoverBannerConfig;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.google.common.collect.ImmutableList;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.dialog.ModalDialog;
import app.support.FeedbackSender;
import preferences.PreferenceKeys;
import preferences.PrefsStore;
import app.ui.dialog.CheckBoxItem;
import app.ui.picker.OptionList;

public abstract class LegacyMigrationBanners {

    /**
     * The id 41 and duration -1 are passed to the builder unchanged. A tap ignores the view and
     * opens showProblemsDialog.
     */
    public static PopoverBannerConfig warningBanner(Context context) {
        return PopoverBannerConfig.builder()
                .setBannerId(41)
                .setIconRes(Icon.banner(Icon.WARNING_OUTLINE))
                .setStyle(PopoverBanner.Style.WARNING)
                .setTitle(context.getString(R.string.legacy_migrator_possible_problem_warning))
                .setMessage(context.getString(R.string.legacy_migrator_possible_problem_warning_subtitle))
                .setDuration(-1L)
                .setClickListener((view) -> onWarningBannerClick(context, view))
                .build();
    }

    /**
     * Same layout as the warning banner but with id 40 and INFO style. A tap opens
     * showReminderDialog.
     */
    public static PopoverBannerConfig reminderBanner(Context context) {
        return PopoverBannerConfig.builder()
                .setBannerId(40)
                .setIconRes(Icon.banner(Icon.MIGRATE))
                .setStyle(PopoverBanner.Style.INFO)
                .setTitle(context.getString(R.string.legacy_migrator_reminder))
                .setMessage(context.getString(R.string.legacy_migrator_reminder_subtitle))
                .setDuration(-1L)
                .setClickListener((view) -> onReminderBannerClick(context, view))
                .build();
    }

    private static void onWarningBannerClick(Context context, @Nullable View view) {
        showProblemsDialog(context);
    }

    private static void onReminderBannerClick(Context context, @Nullable View view) {
        showReminderDialog(context);
    }

    /**
     * Runs when Continue is pressed. The dialog was built with setDismissOnClick(false), so with
     * no option selected nothing happens and the dialog stays open. Ids 1 to 3 first mark the
     * problems as seen, then show an acknowledgement, open the bug report form, or start the
     * migrator again. Id 4 matches no case, so it only closes the dialog and leaves legacyState
     * unchanged.
     */
    private static void onProblemOptionSelected(OptionList options, Context context, ModalDialog dialog,
                                                ModalDialog clickedDialog) {
        if (options.getSelectedOption() != null) {
            switch (options.getSelectedOption().getItemId()) {
                case 1:
                    markProblemsSeen(context);
                    DialogHelper.showDialogWithCallback(
                            context,
                            R.string.legacy_migrator_possible_problem_warning_dialog_title,
                            R.string.legacy_migrator_possible_problem_warning_option_acknowledge_message,
                            R.string.button_got_it,
                            null);
                    break;

                case 2:
                    markProblemsSeen(context);
                    FeedbackSender.showBugReportForm(context);
                    break;

                case 3:
                    markProblemsSeen(context);
                    Intent intent = new Intent(context, LegacyMigratorActivity.class);
                    context.startActivity(intent);
                    break;
            }
            // Dismiss runs for every selected option, after that option's action has been started.
            dialog.dismiss();
        }
    }

    /**
     * Stores the inverse of the checkbox. Checking "don't remind" writes legacyCanRemind = false;
     * leaving it unchecked writes true. The preference is applied before the migrator activity is
     * started.
     */
    private static void onReminderMigrateClick(Context context, CheckBoxItem checkBox, MessageDialog dialog) {
        PrefsStore.edit(context)
                .putBoolean(PreferenceKeys.legacyCanRemind, !checkBox.isChecked()).apply();

        Intent intent = LegacyMigratorActivity.createIntent(context, false);
        context.startActivity(intent);
    }

    /**
     * The Close path records the same checkbox choice but starts nothing.
     */
    private static void onReminderDismissClick(Context context, CheckBoxItem checkBox, MessageDialog dialog) {
        PrefsStore.edit(context)
                .putBoolean(PreferenceKeys.legacyCanRemind, !checkBox.isChecked()).apply();
    }

    /**
     * Writes the fixed value 7 to legacyState. Options 1 to 3 call this before their action;
     * option 4 never does.
     */
    private static void markProblemsSeen(Context context) {
        PrefsStore.edit(context).putInt(PreferenceKeys.legacyState, 7).apply();
    }

    /**
     * The item ids 1 to 4 here must match the cases in onProblemOptionSelected, which reads the
     * selected option when Continue is pressed.
     */
    public static void showProblemsDialog(Context context) {
        OptionList options = OptionList.create(ImmutableList.of(
                ListOption.builder()
                        .setItemId(1)
                        .setTitle(context.getString(R.string.legacy_migrator_possible_problem_warning_option_acknowledge))
                        .build(),
                ListOption.builder()
                        .setItemId(2)
                        .setTitle(context.getString(R.string.legacy_migrator_possible_problem_warning_option_support))
                        .build(),
                ListOption.builder()
                        .setItemId(3)
                        .setTitle(context.getString(R.string.legacy_migrator_possible_problem_warning_option_migrate_try_again))
                        .build(),
                ListOption.builder()
                        .setItemId(4)
                        .setTitle(context.getString(R.string.legacy_migrator_possible_problem_warning_option_ignore))
                        .build()
        ));

        ModalDialog dialog = new ModalDialog(context);
        dialog.setTitle(R.string.legacy_migrator_possible_problem_warning_dialog_title);
        dialog.setMessage(R.string.legacy_migrator_possible_problem_warning_dialog_message);
        // Keeps the dialog open on Continue, so onProblemOptionSelected decides when to dismiss
        // it.
        dialog.setDismissOnClick(false);
        dialog.addContent(options);
        dialog.setPositiveButton(R.string.button_continue,
                (clickedDialog) -> onProblemOptionSelected(options, context, dialog, clickedDialog));
        dialog.show();
    }

    /**
     * One CheckBoxItem instance goes into the dialog and is captured by both listeners. Whichever
     * button is pressed reads the state the user left the checkbox in.
     */
    public static void showReminderDialog(Context context) {
        CheckBoxItem checkBox = CheckBoxItem.create(context.getString(R.string.dont_remind_again));

        DialogHelper.showDialogWithListeners(context,
                R.string.legacy_migrator_reminder_dialog_title,
                R.string.legacy_migrator_reminder_dialog_message,
                R.string.button_continue,
                (dialog) -> onReminderMigrateClick(context, checkBox, dialog),
                R.string.button_close,
                (dialog) -> onReminderDismissClick(context, checkBox, dialog),
                checkBox);
    }
}
