/*
 * Client-side proxy for the binder named by the sign-in service descriptor. signIn writes the
 * AccountRequest and then the callbacks into a parcel from zaa and hands it to zad with code 12,
 * so the argument order must match what the service reads.
 */
package signin.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.base.zac;

public final class SignInServiceProxy extends com.google.android.gms.internal.base.zaa {

    SignInServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.signin.internal.ISignInService");
    }

    public final void signIn(AccountRequest accountRequest,
                             SignInCallbacks callbacks) throws RemoteException {
        Parcel parcel = this.zaa();
        zac.zac(parcel, accountRequest);
        zac.zad(parcel, callbacks);
        this.zad(12, parcel);
    }
}
