/*
 * Decides when to ask the user to rate the app and shows that question, keeping all state in one
 * stored timestamp. The timestamp reads 0 when unset, holds the time the prompt is counted from,
 * or -1 once the user picked an answer. shouldShowPrompt starts the clock on its first call and
 * reports true once the remote-configured number of days has passed; showPrompt restarts the
 * clock, and a choice in the dialog sets -1 and sends a liker to the store page and a disliker to
 * the feedback form.
 */
package app.feedback;

import android.content.Context;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.selrovia.writenow.ui.modal.extension.ListOptionsSection;
import com.google.common.collect.ImmutableList;

import app.config.RemoteConfig;
import app.dialog.DialogHelper;
import app.dialog.ModalDialog;
import app.telemetry.AnalyticsEvents;

import preferences.PreferenceKeys;

import app.util.TimeUtils;

import preferences.PrefsStore;

public abstract class ReviewPrompt {

    /**
     * Removing the key returns to the unset state, so if the remote flag is turned back on the
     * next check restarts the clock instead of showing at once.
     */
    private static void resetPromptState(Context context) {
        PrefsStore.edit(context)
                .remove(PreferenceKeys.reviewReminderTimestamp)
                .apply();
    }

    private static long getPromptDelayMillis() {
        // Converts configured days to milliseconds; 86400000 is the milliseconds in a day, so 3
        // days gives 259200000.
        return RemoteConfig.getLong("app_feedback_prompt_show_after_days") * 86400000L;
    }

    private static void openPlayStore(Context context, ModalDialog dialog) {
        AppStore.openStoreListing(context, true);
    }

    private static void openFeedbackForm(Context context, ModalDialog dialog) {
        ContactSupport.showFeedbackDialog(context);
    }

    private static void onOptionSelected(Context context, ModalDialog dialog, ListOption option, ListOptionsSection section) {
        // Don't show again
        setPromptDismissed(context);
        // Ids 1 and 2 match the like and dislike options built in showPrompt; any other id only
        // dismisses.
        switch (option.getItemId()) {
            case 1:
                AnalyticsEvents.logFeedback(context, true);
                DialogHelper.showDialogWithButtons(
                        context,
                        R.string.home_review_like_title,
                        R.string.home_review_like_message,
                        R.string.button_sure,
                        clickedDialog -> openPlayStore(context, clickedDialog),
                        R.string.button_not_now,
                        null
                );
                break;
            case 2:
                AnalyticsEvents.logFeedback(context, false);
                DialogHelper.showDialogWithButtons(
                        context,
                        R.string.home_review_dislike_title,
                        R.string.home_review_dislike_message,
                        R.string.button_sure,
                        clickedDialog -> openFeedbackForm(context, clickedDialog),
                        R.string.button_not_now,
                        null
                );
                break;

        }
        dialog.dismiss();
    }

    private static void setPromptDismissed(Context context) {
        PrefsStore.edit(context)
                .putLong(PreferenceKeys.reviewReminderTimestamp, -1)
                .apply();
    }

    private static void storePromptShown(Context context) {
        PrefsStore.edit(context)
                .putLong(PreferenceKeys.reviewReminderTimestamp, TimeUtils.now())
                .apply();
    }

    public static boolean shouldShowPrompt(Context context) {
        // Never show the prompt if it is disabled in the remote config
        if (RemoteConfig.getBoolean("app_feedback_prompt_enabled") == false) {
            resetPromptState(context);
            return false;
        }

        long promptTime = PrefsStore.getLong(context, PreferenceKeys.reviewReminderTimestamp);
        if (promptTime == 0) {
            // Nothing stored yet. Store current time without showing the prompt
            storePromptShown(context);
            return false;
        }

        // The user has previously answered
        if (promptTime == -1) {
            return false;
        }

        // Example: with a delay of 7 days and a stored time T, this turns true from T + 604800000
        // ms on.
        return TimeUtils.now() >= promptTime + getPromptDelayMillis();
    }

    public static void showPrompt(Context context) {
        // Store that the prompt has been shown
        storePromptShown(context);
        // Show the feedback prompt
        ModalDialog dialog = new ModalDialog(context);
        dialog.setTitle(R.string.home_review_prompt_title);
        dialog.setMessage(R.string.home_review_prompt_message);

        // The section's listener gets the selected option and forwards it with this dialog so
        // onOptionSelected can close it.
        dialog.addContents(ListOptionsSection.create(ImmutableList.of(
                ListOption.builder()
                        .setItemId(1)
                        .setIcon(Icon.menu(Icon.LIKE))
                        .setTitle(context.getString(R.string.home_review_prompt_like_label))
                        .build(),
                ListOption.builder()
                        .setItemId(2)
                        .setIcon(Icon.menu(Icon.DISLIKE))
                        .setTitle(context.getString(R.string.home_review_prompt_dislike_label))
                        .build()
        ), (listOption, listOptionsSection) -> ReviewPrompt.onOptionSelected(context, dialog, listOption, listOptionsSection)));

        // Not now has no listener, so the timestamp keeps the show time just stored and the prompt
        // returns after another full delay.
        dialog.setPositiveButton(R.string.button_not_now, null);
        dialog.show();
    }

}
