/*
 * Shows the system authentication prompt (biometric or device credential) through
 * androidx.biometric.BiometricPrompt. Used by the composer hosts, the NowPad's prompt delegate
 * and the encryption key recovery. A cancel by the user reaches onCancel, any other error
 * onError with its code and message, and a success onSuccess.
 */
package auth;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

public class AuthPrompt {

    public interface Callback {
        void onError(int code, CharSequence message);

        void onCancel();

        void onSuccess(Choice choice);
    }

    /**
     * The successful outcome of a prompt.
     */
    public static class Choice {
        private final int authenticationType;

        Choice(int authenticationType) {
            this.authenticationType = authenticationType;
        }

        public int getAuthenticationType() {
            return authenticationType;
        }
    }

    public static class PromptInfo {
        private final CharSequence title;
        private final CharSequence subtitle;
        private final CharSequence description;
        private final int allowedAuthenticators;

        private PromptInfo(Builder builder) {
            title = builder.title;
            subtitle = builder.subtitle;
            description = builder.description;
            allowedAuthenticators = builder.allowedAuthenticators;
        }

        public CharSequence title() {
            return title;
        }

        public CharSequence subtitle() {
            return subtitle;
        }

        public CharSequence description() {
            return description;
        }

        public int allowedAuthenticators() {
            return allowedAuthenticators;
        }

        public static class Builder {
            private CharSequence title;
            private CharSequence subtitle;
            private CharSequence description;
            private int allowedAuthenticators;

            public Builder setTitle(CharSequence title) {
                this.title = title;
                return this;
            }

            public Builder setSubtitle(CharSequence subtitle) {
                this.subtitle = subtitle;
                return this;
            }

            public Builder setDescription(CharSequence description) {
                this.description = description;
                return this;
            }

            public Builder setAllowedAuthenticators(int allowedAuthenticators) {
                this.allowedAuthenticators = allowedAuthenticators;
                return this;
            }

            public PromptInfo build() {
                return new PromptInfo(this);
            }
        }
    }

    private final BiometricPrompt prompt;

    public AuthPrompt(FragmentActivity activity, Executor executor, Callback callback) {
        prompt = new BiometricPrompt(activity, executor, new Listener(callback));
    }

    public AuthPrompt(Fragment fragment, Executor executor, Callback callback) {
        prompt = new BiometricPrompt(fragment, executor, new Listener(callback));
    }

    public void authenticate(PromptInfo info) {
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(info.title() != null ? info.title() : "")
                .setSubtitle(info.subtitle())
                .setDescription(info.description());
        int authenticators = info.allowedAuthenticators();
        if (authenticators != 0) {
            builder.setAllowedAuthenticators(authenticators);
        }
        // Without the device credential the prompt needs its own cancel button.
        if ((authenticators & BiometricManager.Authenticators.DEVICE_CREDENTIAL) == 0) {
            builder.setNegativeButtonText(cancelLabel());
        }
        prompt.authenticate(builder.build());
    }

    private static CharSequence cancelLabel() {
        return android.content.res.Resources.getSystem().getString(android.R.string.cancel);
    }

    private static final class Listener extends BiometricPrompt.AuthenticationCallback {
        private final Callback callback;

        Listener(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            if (errorCode == BiometricPrompt.ERROR_USER_CANCELED
                    || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                    || errorCode == BiometricPrompt.ERROR_CANCELED) {
                callback.onCancel();
            } else {
                callback.onError(errorCode, errString);
            }
        }

        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            callback.onSuccess(new Choice(result.getAuthenticationType()));
        }
    }
}
