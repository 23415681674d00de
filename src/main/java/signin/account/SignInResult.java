package signin.account;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import a7.e_2;

/**
 * data class for holding+providing a {@code GoogleSignInAccount} together with its {@code Status}
 */
public class SignInResult implements e_2 {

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
    public Status c() {
        return status;
    }

}
