/*
 * Receives binder transactions for the callback interface named in the constructor and dispatches
 * them by transaction code. Codes 3, 4, 6, 7, 8 and 9 have their arguments read from data and are
 * answered with an exception-free reply; any other code returns false. Subclasses supply
 * onAccountResolved.
 */
package signin.internal;

import android.os.Parcel;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import com.google.android.gms.internal.base.zac;

public abstract class SignInCallbacksStub extends com.google.android.gms.internal.base.zab implements SignInCallbacks {

    public SignInCallbacksStub() {
        // The descriptor must equal the one the remote caller uses, or incoming transactions will
        // not be matched to this stub.
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    // Only the account resolution callback is forwarded; the other transactions are read and ignored.
    @Override
    protected final boolean zaa(int what, Parcel data, Parcel reply, int flags) {
        switch (what) {
            case 3:
                ConnectionResult connectionResult = (ConnectionResult) zac.zaa(data, ConnectionResult.CREATOR);
                SignInResponse response = (SignInResponse) zac.zaa(data,
                                                                 SignInResponse.CREATOR);
                zac.zab(data);
                break;

            case 4:
                Status status = (Status) zac.zaa(data, Status.CREATOR);
                zac.zab(data);
                break;

            case 6:
                status = (Status) zac.zaa(data, Status.CREATOR);
                zac.zab(data);
                break;

            case 7:
                status = (Status) zac.zaa(data, Status.CREATOR);
                GoogleSignInAccount account = (GoogleSignInAccount) zac.zaa(data,
                                                                          GoogleSignInAccount.CREATOR);
                zac.zab(data);
                break;

            case 8:
                AccountResult accountResult =
                        (AccountResult) zac.zaa(data, AccountResult.CREATOR);
                zac.zab(data);
                this.onAccountResolved(accountResult);
                break;

            case 9:
                ConsentResponse consentResponse = (ConsentResponse) zac.zaa(data,
                                                                          ConsentResponse.CREATOR);
                zac.zab(data);
                break;

            // Returning false reports the code as not handled, and nothing is written to reply.
            default:
                return false;
        }

        // Marks the reply as successful before true tells the caller the transaction was handled.
        reply.writeNoException();
        return true;
    }

}
