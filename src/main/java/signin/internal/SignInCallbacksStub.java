package signin.internal;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import o7.c_2;

public abstract class SignInCallbacksStub extends o7.b_2 implements SignInCallbacks {

    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    // Only the account resolution callback is forwarded; the other transactions are read and ignored.
    @Override
    protected final boolean o0(int what, Parcel data, Parcel reply, int flags) {
        switch (what) {
            case 3:
                z6.b_2 connectionResult = (z6.b_2) c_2.a(data, z6.b_2.CREATOR);
                SignInResponse response = (SignInResponse) c_2.a(data,
                                                                 SignInResponse.CREATOR);
                c_2.b(data);
                break;

            case 4:
                Status status = (Status) c_2.a(data, Status.CREATOR);
                c_2.b(data);
                break;

            case 6:
                status = (Status) c_2.a(data, Status.CREATOR);
                c_2.b(data);
                break;

            case 7:
                status = (Status) c_2.a(data, Status.CREATOR);
                GoogleSignInAccount account = (GoogleSignInAccount) c_2.a(data,
                                                                          GoogleSignInAccount.CREATOR);
                c_2.b(data);
                break;

            case 8:
                AccountResult accountResult =
                        (AccountResult) c_2.a(data, AccountResult.CREATOR);
                c_2.b(data);
                this.onAccountResolved(accountResult);
                break;

            case 9:
                ConsentResponse consentResponse = (ConsentResponse) c_2.a(data,
                                                                          ConsentResponse.CREATOR);
                c_2.b(data);
                break;

            default:
                return false;
        }

        // A reply without an exception is written for every recognised code, including the ones
        // that are ignored.
        reply.writeNoException();
        return true;
    }

}
