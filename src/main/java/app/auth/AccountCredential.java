/*
 * The OAuth credential of the linked Google account, authorising Drive requests for the given
 * scopes. Its token comes from the sign-in stand-in (googleauth.LocalGoogleAuth), as Google Play
 * services' GoogleAuthUtil can't run here.
 */
package app.auth;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import googleauth.LocalGoogleAuth;

import java.io.IOException;
import java.util.Collection;

public class AccountCredential extends GoogleAccountCredential {

    private AccountCredential(Context context, String scope) {
        super(context, scope);
    }

    public static AccountCredential forScopes(Context context, Collection<String> scopes) {
        return new AccountCredential(context, "oauth2:" + String.join(" ", scopes));
    }

    @Override
    public String getToken() throws IOException, GoogleAuthException {
        return LocalGoogleAuth.getToken(getContext(), getSelectedAccount(), getScope());
    }
}
