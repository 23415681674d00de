/*
 * Pairs a GoogleSignInAccount with its Status so the pair can be returned wherever a Result is
 * expected. Neither value is checked, so either may be null.
 */
package signin.account;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.api.Result;

/**
 * data class for holding+providing a {@code GoogleSignInAccount} together with its {@code Status}
 */
public class SignInResult implements Result {

    private final GoogleSignInAccount account;
    private final Status status;

    public SignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    public GoogleSignInAccount getAccount() {
        return account;
    }

    @Override
    public Status getStatus() {
        return status;
    }

}
