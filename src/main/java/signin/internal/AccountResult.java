package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import app.connection.o0_2;

/**
 * Result delivered through onAccountResolved, carrying a connection result and account data,
 * either of which may be null if absent from the parcel.
 */
public final class AccountResult extends d7.a_2 {

    public static final Parcelable.Creator<AccountResult> CREATOR = new AccountResultCreator();

    final int versionCode;
    private final z6.b_2 connectionResult;
    private final o0_2 accountData;

    AccountResult(int versionCode, z6.b_2 connectionResult, o0_2 accountData) {
        this.versionCode = versionCode;
        this.connectionResult = connectionResult;
        this.accountData = accountData;
    }

    public final z6.b_2 getConnectionResult() {
        return connectionResult;
    }

    public final o0_2 getAccountData() {
        return accountData;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = d7.b_2.a(parcel);
        // Ids 1 to 3 must match those read in AccountResultCreator.
        d7.b_2.i(parcel, 1, this.versionCode);
        d7.b_2.m(parcel, 2, this.connectionResult, flags, false);
        d7.b_2.m(parcel, 3, this.accountData, flags, false);
        d7.b_2.b(parcel, header);
    }

}
