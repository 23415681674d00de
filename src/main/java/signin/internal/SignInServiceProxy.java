package signin.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import o7.a_2;
import o7.c_2;

public final class SignInServiceProxy extends a_2 {

    SignInServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.signin.internal.ISignInService");
    }

    /**
     * Sends the request and the callback binder as transaction 12; the result arrives later
     * through onAccountResolved.
     */
    public final void signIn(AccountRequest accountRequest,
                             SignInCallbacks callbacks) throws RemoteException {
        Parcel parcel = this.d();
        c_2.c(parcel, accountRequest);
        c_2.d(parcel, callbacks);
        this.g(12, parcel);
    }
}
