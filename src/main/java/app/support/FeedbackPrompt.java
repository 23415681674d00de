/*
 * Decides when to ask the user whether they enjoy the app, and runs that two-step dialog.
 * Everything hangs on one stored long: 0 means no clock has started, -1 means the user answered
 * and is never asked again, and any other value is the time the clock last started.
 * shouldShowFeedbackPrompt reads that value and may seed it. show restarts the clock as soon as
 * the prompt appears, and switches the value to -1 once an option is picked.
 */
package app.support;

import app.telemetry.AnalyticsEvents;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.util.TimeUtils;

import android.content.Context;

import preferences.PrefsStore;

import app.config.RemoteConfig;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListModalExtension;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.google.common.collect.ImmutableList;

import preferences.PreferenceKeys;

public abstract class FeedbackPrompt {
    private static void clearPromptKey(Context context) {
        PrefsStore.edit(context).remove(PreferenceKeys.reviewReminderTimestamp).apply();
    }

    private static long getPromptDelayMillis() {
        // The config value is in whole days at 86,400,000 ms per day, so a value of 3 gives a
        // delay of 259,200,000 ms.
        return TimeUtils.ONE_DAY * RemoteConfig.getLong("app_feedback_prompt_show_after_days");
    }

    private static void markPromptDismissed(Context context) {
        PrefsStore.edit(context).putLong(PreferenceKeys.reviewReminderTimestamp, -1L).apply();
    }

    private static void markPromptShown(Context context) {
        PrefsStore.edit(context).putLong(PreferenceKeys.reviewReminderTimestamp, TimeUtils.now()).apply();
    }

    public static boolean shouldShowFeedbackPrompt(Context context) {
        if (!RemoteConfig.getBoolean("app_feedback_prompt_enabled")) {
            // Turning the feature off wipes the stored value, so any earlier clock start or answer
            // is forgotten.
            clearPromptKey(context);
            return false;
        } else {
            long promptShownTimestampMillis = PrefsStore.getLong(context, PreferenceKeys.reviewReminderTimestamp);
            // The first check only starts the clock and returns false, so the prompt can first
            // appear one full delay after this call.
            if (promptShownTimestampMillis == 0) {
                markPromptShown(context);
                return false;
            } else if (promptShownTimestampMillis == -1) {
                return false;
            } else {
                // Example: a clock started at 1,000 with a 1-day delay returns true from
                // 86,401,000 onward.
                return TimeUtils.now() >= promptShownTimestampMillis + getPromptDelayMillis();
            }
        }
    }

    public static void show(final Context context) {
        // Restarting the clock before showing means that closing with the No thanks button, which
        // leaves a time stored, brings the prompt back after another full delay.
        markPromptShown(context);
        final MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(R.string.dialog_enjoying_the_app_title);
        dialog.setMessageResId(R.string.dialog_enjoying_the_app_message);
        dialog.addContents(ListModalExtension.create(ImmutableList.of(
                ListOption.builder().setId(1).setIcon(Icon.menu(Icon.LIKE)).setTitle(context.getString(R.string.option_yes)).build(),
                ListOption.builder().setId(2).setIcon(Icon.menu(Icon.DISLIKE)).setTitle(context.getString(R.string.option_no)).build()
        ), (option, optionView) -> {
            // Either answer ends prompting for good, and this is recorded before the follow-up
            // dialog opens.
            markPromptDismissed(context);
            switch (option.getId()) {
                case 1: {
                    AnalyticsEvents.logFeedback(context, true);
                    // Yes leads to an offer to open the store listing; true is passed for the
                    // new-task flag because this context need not be an Activity.
                    DialogHelper.showDialogWithListeners(
                            context,
                            R.string.dialog_rate_the_app_title,
                            R.string.dialog_rate_the_app_message,
                            R.string.option_sure,
                            dialogInterface -> AppUpdater.openPlayStoreListing(context, true),
                            R.string.option_no_thanks,
                            null);
                    break;
                }
                case 2: {
                    AnalyticsEvents.logFeedback(context, false);
                    // No leads to an offer of the general feedback form instead.
                    DialogHelper.showDialogWithListeners(
                            context,
                            R.string.dialog_give_feedback_title,
                            R.string.dialog_give_feedback_message,
                            R.string.option_sure,
                            dialogInterface -> FeedbackSender.showGeneralFeedbackForm(context),
                            R.string.option_no_thanks,
                            null);
                    break;
                }
            }
            // The prompt closes after the follow-up dialog has been requested, so only the
            // follow-up stays on screen.
            dialog.dismiss();
        }));
        dialog.setPositiveButton(R.string.option_no_thanks, null);
        dialog.show();
    }
}
