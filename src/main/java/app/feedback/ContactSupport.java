/*
 * Collects support messages from users and sends them to cloud functions, or hands the user to an
 * email app. showContactDialog builds a dialog with email, message and optional no-reply fields;
 * validateAndSubmit checks them and passes the text to a SubmitCallback, which for the two
 * ready-made dialogs goes through sendWithProgress. sendWithProgress shows progress, calls
 * sendFeedback, and wraps the caller's ResultCallback so the progress dialog is closed and a toast
 * shown on either outcome. Both callable senders turn the task result into a ResultCallback call
 * via toTaskListener and remember the user's email in preferences for the next dialog.
 */
package app.feedback;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.icon.Icon;
import com.google.common.collect.ImmutableMap;
import com.google.firebase.functions.z_2;

import app.dialog.ModalDialog;
import app.dialog.ProgressDialog;
import app.ui.picker.CheckBoxItem;
import app.ui.picker.InputField;

import app.graphics.ColorIconUtils;

import preferences.PreferenceKeys;

import app.util.AppVersion;
import util.CloudFunctions;
import app.util.Installation;
import util.Validators;

import preferences.PrefsStore;

public abstract class ContactSupport {

    /**
     * When non-null, gets exactly one of these calls per completed cloud call, chosen by
     * toTaskListener.
     */
    public interface ResultCallback {
        void onSuccess();
        void onError();
    }

    public interface SubmitCallback {
        /**
         * On email submit
         *
         * @param email user's email
         * @param message user's message
         */
        void onSubmit(@Nullable String email, @NonNull String message);
    }

    /**
     * Sends through sendWithProgress with source General and no caller callback, so only the
     * toasts report the outcome.
     */
    private static void sendProblemReport(Context context, @Nullable String email, String message) {
        sendWithProgress(context,
                email,
                message,
                "General",
                null);
    }

    /**
     * Same path and arguments as sendProblemReport; only the dialog that calls it differs.
     */
    private static void sendFeedbackMessage(Context context, @Nullable String email, String message) {
        sendWithProgress(context,
                email,
                message,
                "General",
                null);

    }

    /**
     * Checking the box disables and empties the email field, so the address cannot be typed while
     * no-reply is chosen.
     */
    private static void onNoReplyToggled(InputField emailField, CompoundButton buttonView, boolean isChecked) {
        emailField.getEditText().setEnabled(!isChecked);
        if (isChecked) {
            emailField.getEditText().setText(null);
        }
    }

    private static void dismissDialog(ModalDialog dialog, ModalDialog view) {
        dialog.dismiss();
    }

    private static void validateAndSubmit(
            InputField emailField,
            InputField messageField,
            CheckBoxItem noReplyCheckbox,
            Context context,
            SubmitCallback callback,
            ModalDialog dialog,
            ModalDialog clickedDialog) {
        String email = emailField.getText();
        String message = messageField.getText();
        // Checks run in order and stop at the first failure, so one click marks at most one field;
        // the email test is skipped only while no-reply is ticked.
        if (noReplyCheckbox.isChecked() == false && Validators.isValidEmail(email) == false) {
            InputField.setIcon(emailField, ColorIconUtils.tint(
                    context.getResources(),
                    Icon.inputField(Icon.WARNING),
                    UiColor.RED
            ));
        } else if (TextUtils.isEmpty(message) == true) {
            InputField.setIcon(messageField, ColorIconUtils.tint(
                    context.getResources(),
                    Icon.inputField(Icon.WARNING),
                    UiColor.RED
            ));
        } else {
            // Only a valid form reaches this branch, the one place that closes the dialog, since
            // showContactDialog turned off dismiss-on-click.
            if (callback != null) {
                callback.onSubmit(email, message);
            }
            dialog.dismiss();
        }
    }

    private static w7.b_2 toTaskListener(ResultCallback callback) {
        // Any result other than a non-null z_2 whose a() equals success, including an exception
        // thrown by o() or the casts, falls through to onError.
        return task -> {
            // A null callback makes the listener a no-op.
            if (callback != null) {
                try {
                    z_2 result = (z_2) task.o();
                    if (result != null && "success".equals((String) result.a())) {
                        callback.onSuccess();
                        return null;
                    }
                } catch (Exception e) {
                    // Unknown issue with functions call
                }
                callback.onError();
            }
            return null;
        };
    }

    /**
     * ACTION_SENDTO with a mailto: URI limits the choice to email apps; the subject reads as app
     * name then version, e.g. AppName (2.4.1).
     */
    public static void sendEmail(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contactus@company.example"});
        StringBuilder subject = new StringBuilder();
        subject.append(context.getString(R.string.app_name));
        subject.append(" (");
        subject.append(AppVersion.getVersionName(context));
        subject.append(")");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject.toString());
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Shown when no installed app handles the mailto intent, instead of letting the
            // exception escape.
            Toast.makeText(context, R.string.contact_no_email_client, Toast.LENGTH_SHORT).show();
        }
    }

    private static void saveContactEmail(Context context, String email) {
        // Null or empty emails leave the stored address unchanged, so a no-reply submission keeps
        // the previous address for prefilling.
        if (TextUtils.isEmpty(email) == false) {
            PrefsStore.edit(context)
                    .putString(PreferenceKeys.feedbackEmail, email)
                    .apply();
        }
    }

    public static void sendErrorReport(
            Context context,
            @Nullable String email,
            @Nullable String comments,
            @Nullable String activity,
            @NonNull String stacktrace,
            ResultCallback callback) {
        // Newlines become <br/> so the stack trace keeps its line breaks when shown as HTML. Null
        // optional fields are sent as empty strings.
        CloudFunctions.getInstance(context).k("sendErrorReportCallable")
                .a(ImmutableMap.builder()
                        .put("email", email != null ? email : "")
                        .put("comments", comments != null ? comments : "")
                        .put("clientVersion", AppVersion.getVersionName(context))
                        .put("installationId", Installation.getInstallationId(context))
                        .put("source", activity != null ? activity : "")
                        .put("errorMessage", stacktrace.replace("\n", "<br/>"))
                        .build())
                .l(toTaskListener(callback));

        // Runs right after the call is started, not on its result, so the email is saved even when
        // sending fails.
        saveContactEmail(context, email);
    }

    public static void sendFeedback(
            Context context,
            @Nullable String email,
            @Nullable String comments,
            @Nullable String activity,
            ResultCallback callback
    ) {
        // Unlike sendErrorReport, the text goes under message and no installation id is sent.
        CloudFunctions.getInstance(context).k("sendFeedbackCallable")
                .a(ImmutableMap.builder()
                        .put("email", email != null ? email : "")
                        .put("message", comments != null ? comments : "")
                        .put("clientVersion", AppVersion.getVersionName(context))
                        .put("source", activity != null ? activity : "")
                        .build())
                .l(toTaskListener(callback));

        saveContactEmail(context, email);
    }

    public static void sendWithProgress(
            Context context,
            @Nullable String email,
            @Nullable String message,
            @Nullable String activity,
            @Nullable ResultCallback callback) {
        // A null message sends nothing and never calls callback.
        if (message != null) {
            final ProgressDialog progressDialog = new ProgressDialog(context);
            // Without a window to attach to, a toast stands in for the progress dialog.
            if (progressDialog.hasWindow()) {
                progressDialog.setMessage(R.string.contact_sending);
                progressDialog.show();
            } else {
                Toast.makeText(context, R.string.contact_sending, Toast.LENGTH_SHORT).show();
            }
            // Wraps the caller's callback so the toast and dialog cleanup happen first; isShowing
            // covers the toast-only case where the dialog was never shown.
            ResultCallback proxyCallback = new ResultCallback() {
                @Override
                public void onError() {
                    Toast.makeText(context, R.string.contact_send_error, Toast.LENGTH_LONG).show();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (callback != null) {
                        callback.onError();
                    }
                }

                @Override
                public void onSuccess() {
                    Toast.makeText(context, R.string.contact_sent, Toast.LENGTH_SHORT).show();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            };
            sendFeedback(context,
                    email,
                    message,
                    activity,
                    proxyCallback);
        }
    }

    public static void showContactDialog(
            Context context,
            int title,
            int message,
            int messageHint,
            int positiveButton,
            @Nullable String messageInitialValue,
            boolean hideNoReplyOption,
            SubmitCallback callback) {
        // Prefills the last address saved by saveContactEmail.
        String email = PrefsStore.getString(context, PreferenceKeys.feedbackEmail);
        InputField emailView = InputField.create(email, context.getString(R.string.contact_email_hint), InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        InputField messageView = InputField.create(messageInitialValue, context.getString(messageHint), InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        if (TextUtils.isEmpty(email)) {
            messageView.setAutoFocus(false);
        }

        // Created even when hidden, because validateAndSubmit reads it; hidden, the user cannot
        // tick it, so the email check cannot be turned off from the dialog.
        CheckBoxItem noReplyCheckbox = CheckBoxItem.of(context.getString(R.string.contact_no_reply));

        ModalDialog dialog = new ModalDialog(context);
        dialog.setTitle(title);
        dialog.setMessageText(Html.fromHtml(context.getString(message)));
        dialog.addContent(emailView);
        dialog.addContent(messageView);
        if (hideNoReplyOption == false) {
            dialog.addContent(noReplyCheckbox);
        }
        // Keeps the dialog open after a button press so a failed validation leaves the fields for
        // correction; validateAndSubmit and dismissDialog close it themselves.
        dialog.setDismissOnClick(false);
        dialog.setPositiveButton(positiveButton, (view) ->
                validateAndSubmit(emailView, messageView, noReplyCheckbox, context, callback, dialog, view));
        dialog.setNegativeButton(R.string.button_cancel, (view) ->
                dismissDialog(dialog, view));
        dialog.show();
        InputField.focus(messageView);
        InputField.setupInput(emailView);
        InputField.setupInput(messageView);
        if (hideNoReplyOption == false) {
            // Don't allow reply via email if no-reply box is checked
            noReplyCheckbox.getCheckBox().setOnCheckedChangeListener((buttonView, isChecked) -> ContactSupport.onNoReplyToggled(emailView, buttonView, isChecked));
        }
    }

    public static void showReportProblemDialog(Context context) {
        showContactDialog(context,
                R.string.contact_report_problem_title,
                R.string.contact_report_problem_message,
                R.string.contact_report_problem_hint,
                R.string.button_send,
                null,
                true, // Hide the no-reply option
                (email, message) -> sendProblemReport(context, email, message));
    }

    /**
     * Shows the no-reply box, so feedback may be sent without an email.
     */
    public static void showFeedbackDialog(Context context) {
        showContactDialog(context,
                R.string.contact_feedback_title,
                R.string.contact_feedback_message,
                R.string.contact_feedback_hint,
                R.string.button_send,
                null,
                false,
                (email, message) -> sendFeedbackMessage(context, email, message));
    }

}
