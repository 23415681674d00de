package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import app.connection.m0_2;

import d7.a_2;
import d7.b_2;

/**
 * Parcelable request passed to SignInServiceProxy.signIn; field 1 is the version code and field 2
 * the wrapped request.
 */
public final class AccountRequest extends a_2 {

    public static final Parcelable.Creator<AccountRequest> CREATOR = new AccountRequestCreator();

    final int versionCode;
    final m0_2 request;

    AccountRequest(int versionCode, m0_2 request) {
        this.versionCode = versionCode;
        this.request = request;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = b_2.a(parcel);
        b_2.i(parcel, 1, this.versionCode);
        // Field ids must stay in step with AccountRequestCreator.
        b_2.m(parcel, 2, this.request, flags, false);
        b_2.b(parcel, header);
    }

}
