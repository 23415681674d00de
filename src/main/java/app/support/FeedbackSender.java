/*
 * Collects feedback through a validated form and sends it, or an error report, to a named backend
 * callable, reporting the outcome through SendResultCallback. The form hands its input to a
 * FormSubmitListener. The public form entry points wire that listener to sendFeedbackWithDialog,
 * which shows progress, calls sendFeedback and then shows a result toast. Each send also saves a
 * non-empty email in preferences, and showFeedbackForm reads it back to prefill the next form.
 * contactSupportByEmail is a separate path that hands off to an email app.
 */
package app.support;

import app.graphics.ColorIconUtils;
import app.dialog.MessageDialog;
import app.dialog.ProgressDialog;
import app.ui.dialog.CheckBoxItem;
import app.ui.dialog.TextInputPanel;
import app.util.AppVersion;
import app.util.FunctionsProvider;
import app.util.Installation;
import app.util.TextFormatter;

import com.google.firebase.functions.HttpsCallableResult;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Toast;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.icon.Icon;
import com.google.common.collect.ImmutableMap;

import preferences.PreferenceKeys;

import com.google.android.gms.tasks.Continuation;

import preferences.PrefsStore;


public abstract class FeedbackSender {
    /**
     * A call counts as a success only when its result's data equals "success". A null result, any
     * other value, or an exception from task.getResult() all end in onFailure. With a null
     * callback the listener does nothing.
     */
    private static Continuation<HttpsCallableResult, Object> toResultListener(SendResultCallback callback) {
        return task -> {
            if (callback != null) {
                try {
                    HttpsCallableResult result = task.getResult();
                    if (result != null && "success".equals(result.getData())) {
                        callback.onSuccess();
                        return null;
                    }
                } catch (Exception ignored) {
                }
                callback.onFailure();
            }
            return null;
        };
    }

    public static void contactSupportByEmail(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // The mailto: data limits handlers to apps for that scheme, and the subject puts the
        // version in parentheses after the app name so the message identifies the build.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " (" + AppVersion.getVersionName(context) + ")");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without an email app, a short toast is shown and no exception escapes.
            Toast.makeText(context, R.string.error_no_email_apps_installed, Toast.LENGTH_SHORT).show();
        }
    }

    private static void rememberEmail(Context context, String email) {
        // Null or empty emails, as from anonymous sends, are not saved, so a previously saved
        // address survives.
        if (!TextUtils.isEmpty(email)) {
            PrefsStore.edit(context).putString(PreferenceKeys.feedbackEmail, email).apply();
        }
    }

    public static void sendErrorReport(Context context, String email, String comments, String source, String errorMessage, final SendResultCallback callback) {
        // Guava's ImmutableMap rejects null values, so email and comments fall back to "". Source,
        // version and installation id must be non-null, and errorMessage must be non-null because
        // replace is called on it. Newlines become <br/> so line breaks survive when the report is
        // shown as HTML.
        FunctionsProvider.createFunctions(context).getHttpsCallable("sendErrorReportCallable")
                .call(ImmutableMap.builder()
                        .put("email", email != null ? email : "")
                        .put("comments", comments != null ? comments : "")
                        .put("clientVersion", AppVersion.getVersionName(context))
                        .put("installationId", Installation.getInstallationId(context))
                        .put("source", source)
                        .put("errorMessage", errorMessage.replace("\n", "<br/>"))
                        .build())
                .continueWith(toResultListener(callback));
        // The email is saved as soon as the call is dispatched, whatever its outcome.
        rememberEmail(context, email);
    }

    public static void sendFeedback(Context context, String email, String message, String source, final SendResultCallback callback) {
        // Same payload shape as the error report but without an installation id, and here source
        // also falls back to "".
        FunctionsProvider.createFunctions(context).getHttpsCallable("sendFeedbackCallable")
                .call(ImmutableMap.builder()
                        .put("email", email != null ? email : "")
                        .put("message", message != null ? message : "")
                        .put("clientVersion", AppVersion.getVersionName(context))
                        .put("source", source != null ? source : "")
                        .build())
                .continueWith(toResultListener(callback));
        rememberEmail(context, email);
    }

    public static void sendFeedbackWithDialog(Context context, String email, String message, String source, final SendResultCallback callback) {
        // A null message does nothing: nothing is sent and the callback is never called.
        if (message != null) {
            final ProgressDialog progressDialog = new ProgressDialog(context);
            // When the progress dialog can't attach, a toast stands in, and the result handlers
            // only dismiss the dialog if it is showing.
            if (progressDialog.isAttached()) {
                progressDialog.setMessageResId(R.string.message_sending);
                progressDialog.show();
            } else {
                Toast.makeText(context, R.string.message_sending, Toast.LENGTH_SHORT).show();
            }

            // Wraps the caller's callback: first the toast, then the dismiss, then forwarding to
            // the callback, which may be null.
            sendFeedback(context, email, message, source, new SendResultCallback() {
                @Override
                public void onSuccess() {
                    Toast.makeText(context, R.string.message_sending_success, Toast.LENGTH_SHORT).show();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onFailure() {
                    Toast.makeText(context, R.string.message_sending_failure, Toast.LENGTH_LONG).show();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            });
        }
    }

    public static void showFeedbackForm(Context context, int title, int description, int messageHint, int sendButtonString, String lastMessage, boolean emailRequired, final FormSubmitListener listener) {
        String savedEmail = PrefsStore.getString(context, PreferenceKeys.feedbackEmail);

        // The field is prefilled with the email saved by the last send, if any.
        final TextInputPanel emailField = TextInputPanel.create(savedEmail, context.getString(R.string.generic_e_mail), InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final TextInputPanel messageField = TextInputPanel.create(lastMessage, context.getString(messageHint), InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        if (TextUtils.isEmpty(savedEmail)) {
            messageField.setInputEnabled(false);
        }
        final CheckBoxItem checkBoxItem = CheckBoxItem.create(context.getString(R.string.generic_anonymous));

        final MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(Html.fromHtml(context.getString(description)));
        dialog.addContent(emailField);
        dialog.addContent(messageField);
        // With emailRequired the anonymous box is never added, so the user can't tick it and a
        // valid email is the only way past validation.
        if (!emailRequired) {
            dialog.addContent(checkBoxItem);
        }
        // Send must not close the dialog by itself, so that a failed validation can flag a field
        // while the form stays open.
        dialog.setDismissOnButton(false);
        dialog.setPositiveButton(sendButtonString, d -> {
            // Email is checked before message, so when both are bad only the email field gets the
            // red warning icon.
            String emailAddress = emailField.getInputText();
            String message = messageField.getInputText();

            // Validation
            if (checkBoxItem.isChecked() || TextFormatter.isEmailAddress(emailAddress)) {
                if (!TextUtils.isEmpty(message)) {
                    // Trigger listener
                    if (listener != null) {
                        // For an anonymous send, the email handed over is the text of the field
                        // that ticking the box cleared.
                        listener.onSubmit(emailAddress, message);
                    }
                    dialog.dismiss();
                } else {
                    TextInputPanel.setTrailingDrawable(messageField,
                            ColorIconUtils.tint(context.getResources(),
                                    Icon.inputField(Icon.WARNING), UiColor.RED));
                }
            } else {
                TextInputPanel.setTrailingDrawable(emailField,
                        ColorIconUtils.tint(context.getResources(),
                                Icon.inputField(Icon.WARNING), UiColor.RED));
            }
        });
        dialog.setNegativeButton(R.string.option_cancel, d -> dialog.dismiss());
        dialog.show();

        TextInputPanel.makeMultiline(messageField);
        TextInputPanel.watchText(emailField);
        TextInputPanel.watchText(messageField);

        if (!emailRequired) {
            // Ticking the box disables and clears the email field; unticking only re-enables it,
            // so the address must be typed again.
            checkBoxItem.getCheckBox().setOnCheckedChangeListener((buttonView, isChecked) -> {
                emailField.getInputView().setEnabled(!isChecked);
                if (isChecked) {
                    emailField.getInputView().setText(null);
                }
            });
        }
    }

    public static void showBugReportForm(final Context context) {
        // The bug report form demands an email; both forms tag the send as "General" and pass no
        // callback, relying on the toasts.
        showFeedbackForm(context, R.string.feedback_report_bug_title, R.string.feedback_report_bug_message, R.string.feedback_issue_description, R.string.generic_send, null, true, (email, message) -> sendFeedbackWithDialog(context, email, message, "General", null));
    }

    public static void showGeneralFeedbackForm(final Context context) {
        showFeedbackForm(context, R.string.feedback_title, R.string.feedback_message, R.string.feedback_message_hint, R.string.generic_send, null, false, (email, message) -> sendFeedbackWithDialog(context, email, message, "General", null));
    }

    public interface FormSubmitListener {
        void onSubmit(String email, String message);
    }

    public interface SendResultCallback {
        void onSuccess();

        void onFailure();
    }
}
