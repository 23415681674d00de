/*
 * Shows an authentication prompt from an activity on behalf of NowPadService. createIntent
 * flattens the prompt's title, subtitle, description and allowed authenticators into extras. Once
 * the service is bound, these are rebuilt into PromptInfo and passed to
 * AuthPrompt.authenticate. Each outcome binds the service again and reports to it: deliverResult
 * for errors, cancelPendingCallback for cancel, deliverPendingChoice for success. It then hides
 * the NowPad and finishes.
 */
package com.selrovia.writenow.nowpad.delegate;

import android.content.Context;
import android.content.Intent;

import com.selrovia.writenow.nowpad.NowPadService;

import auth.AuthPrompt;

import androidx.core.content.ContextCompat;

public class BiometricPromptDelegateActivity extends NowPadDelegate {

    public static Intent createIntent(Context context, AuthPrompt.PromptInfo promptInfo) {
        Intent intent = new Intent(context, BiometricPromptDelegateActivity.class);
        intent.putExtra("title", promptInfo.title());
        intent.putExtra("subtitle", promptInfo.subtitle());
        intent.putExtra("description", promptInfo.description());
        intent.putExtra("allowedAuthenticators", promptInfo.allowedAuthenticators());
        // NEW_TASK allows launch from a non-activity context, and CLEAR_TASK makes each prompt
        // start in a fresh task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    protected void onServiceReady(NowPadService service, Intent startIntent) {
        // Rebuilt from the extras written by createIntent. Missing strings arrive as null, and a
        // missing allowedAuthenticators extra reads as 0 and is passed to the builder unchanged.
        final AuthPrompt.PromptInfo promptInfo = new AuthPrompt.PromptInfo.Builder()
                .setTitle(startIntent.getStringExtra("title"))
                .setSubtitle(startIntent.getStringExtra("subtitle"))
                .setDescription(startIntent.getStringExtra("description"))
                .setAllowedAuthenticators(startIntent.getIntExtra("allowedAuthenticators", 0))
                .build();

        AuthPrompt authPrompt = new AuthPrompt(this, ContextCompat.getMainExecutor(this),
                new AuthPrompt.Callback() {
                    @Override
                    public void onError(int code, CharSequence message) {
                        // Prompt callbacks can arrive after the binding from onServiceReady was
                        // released, so each one binds the service again before reporting.
                        withService(service -> deliverError(code, message, service));
                    }

                    @Override
                    public void onCancel() {
                        withService(service -> deliverCancel(service));
                    }

                    @Override
                    public void onSuccess(AuthPrompt.Choice result) {
                        withService(service -> deliverSuccess(result, service));
                    }

                    private void deliverError(int code, CharSequence message, NowPadService service) {
                        // The prompt's error code and message go to the service exactly as
                        // received.
                        service.deliverResult(code, message);
                        finishDelegate(BiometricPromptDelegateActivity.this, service);
                    }

                    private void deliverCancel(NowPadService service) {
                        service.cancelPendingCallback();
                        finishDelegate(BiometricPromptDelegateActivity.this, service);
                    }

                    private void deliverSuccess(AuthPrompt.Choice result, NowPadService service) {
                        service.deliverPendingChoice(result);
                        finishDelegate(BiometricPromptDelegateActivity.this, service);
                    }
                });

        authPrompt.authenticate(promptInfo);
    }

    /**
     * Takes the activity explicitly, because the anonymous callback calls it with
     * BiometricPromptDelegateActivity.this.
     */
    static void finishDelegate(BiometricPromptDelegateActivity delegateActivity, NowPadService service) {
        delegateActivity.resumeAndFinish(service);
    }

    private void resumeAndFinish(NowPadService service) {
        // Passes true to resumeNowPad, as the result paths in the other delegates do; only the
        // permission timeout passes false.
        service.resumeNowPad(true);
        finish();
    }
}
