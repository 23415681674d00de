/*
 * Stand-in for Google Play services' account authorization (Identity's AuthorizationClient and
 * GoogleAuthUtil's OAuth tokens), which need the Play services app and Google's servers and can't
 * run here. authorize() grants the requested scopes at once, without a consent screen, for the
 * device's first Google account (or a local one when the device has none), and getToken() hands a
 * bearer token that the local Drive stand-in (stubs/localdrive) accepts. No real token is issued.
 */
package googleauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public final class LocalGoogleAuth {
    private static final String LOCAL_ACCOUNT = "writenow.user@localhost";

    private LocalGoogleAuth() {
    }

    public static AuthorizationClient getAuthorizationClient(Context context) {
        return new Client(context.getApplicationContext());
    }

    public static String getToken(Context context, Account account, String scope) {
        return "local-" + Integer.toHexString((account.name + " " + scope).hashCode());
    }

    static Account defaultAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0] : new Account(LOCAL_ACCOUNT, "com.google");
    }

    private static final class Client implements AuthorizationClient {
        private final Context context;

        Client(Context context) {
            this.context = context;
        }

        @Override
        public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
            Account account = request.getAccount() != null ? request.getAccount() : defaultAccount(context);
            List<String> scopes = new ArrayList<>();
            for (Scope scope : request.getRequestedScopes()) {
                scopes.add(scope.getScopeUri());
            }
            String token = getToken(context, account, "oauth2:" + String.join(" ", scopes));
            return Tasks.forResult(new AuthorizationResult(null, token, null, scopes,
                    GoogleSignInAccount.fromAccount(account), null));
        }

        @Override
        public AuthorizationResult getAuthorizationResultFromIntent(Intent intent) {
            // authorize() never asks for a resolution, so no result intent comes back here.
            throw new IllegalStateException("The sign-in stand-in has no consent screen");
        }

        @Override
        public ApiKey getApiKey() {
            return null;
        }
    }
}
