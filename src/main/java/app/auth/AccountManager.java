/*
 * Links the Google account whose Drive holds the cloud backups. authorize asks for the drive.file
 * scope and answers with the granted result, or with a PendingIntent when the user must consent
 * first, whose result handleResult reads. saveCredential records the account in preferences, and
 * the backup code reads it back through getLinkedAccount. Authorization goes through the sign-in
 * stand-in (googleauth.LocalGoogleAuth), as Google Play services can't run here.
 */
package app.auth;

import android.accounts.Account;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import googleauth.LocalGoogleAuth;
import preferences.PreferenceKeys;
import preferences.PrefsStore;

import java.util.Collections;

public abstract class AccountManager {

    public interface AuthCallback {
        void onCredential(AuthorizationResult credential);

        void onResolution(PendingIntent pendingIntent);

        void onFailure(Exception e);
    }

    public interface IntentResultCallback {
        void onCredential(AuthorizationResult credential);

        void onFailure(Exception e);
    }

    public static void authorize(Activity activity, AuthCallback cb) {
        AuthorizationRequest request = AuthorizationRequest.builder()
                .setRequestedScopes(Collections.singletonList(new Scope("https://www.googleapis.com/auth/drive.file")))
                .build();
        LocalGoogleAuth.getAuthorizationClient(activity).authorize(request)
                .addOnSuccessListener(activity, result -> {
                    if (result.hasResolution()) {
                        cb.onResolution(result.getPendingIntent());
                    } else {
                        cb.onCredential(result);
                    }
                })
                .addOnFailureListener(activity, cb::onFailure);
    }

    public static void handleResult(Activity activity, Intent data, IntentResultCallback cb) {
        try {
            cb.onCredential(LocalGoogleAuth.getAuthorizationClient(activity).getAuthorizationResultFromIntent(data));
        } catch (Exception e) {
            cb.onFailure(e);
        }
    }

    public static void saveCredential(Context context, AuthorizationResult credential) {
        GoogleSignInAccount account = credential.toGoogleSignInAccount();
        String name = account == null ? null : account.getEmail();
        PrefsStore.edit(context)
                .putBoolean(PreferenceKeys.accountLinked, name != null)
                .putString(PreferenceKeys.accountLabel, name == null ? "" : name)
                .commit();
    }

    public static boolean isAccountLinked(Context context) {
        return PrefsStore.getBoolean(context, PreferenceKeys.accountLinked)
                && !TextUtils.isEmpty(PrefsStore.getString(context, PreferenceKeys.accountLabel));
    }

    /**
     * Null when no account is linked.
     */
    public static Account getLinkedAccount(Context context) {
        return isAccountLinked(context)
                ? new Account(PrefsStore.getString(context, PreferenceKeys.accountLabel), "com.google")
                : null;
    }

    public static void signOut(Context context) {
        PrefsStore.edit(context)
                .remove(PreferenceKeys.accountLinked)
                .remove(PreferenceKeys.accountLabel)
                .commit();
    }
}
