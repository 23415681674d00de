/*
 * Parcelable result holding a version code, a ConnectionResult and zav account data, with getters
 * for the last two. writeToParcel writes them as fields 1, 2 and 3, and AccountResultCreator reads
 * the same ids back.
 */
package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.zav;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class AccountResult extends AbstractSafeParcelable {

    public static final Parcelable.Creator<AccountResult> CREATOR = new AccountResultCreator();

    final int versionCode;
    private final ConnectionResult connectionResult;
    private final zav accountData;

    AccountResult(int versionCode, ConnectionResult connectionResult, zav accountData) {
        this.versionCode = versionCode;
        this.connectionResult = connectionResult;
        this.accountData = accountData;
    }

    public final ConnectionResult getConnectionResult() {
        return connectionResult;
    }

    public final zav getAccountData() {
        return accountData;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.versionCode);
        // With writeNull false, a null connectionResult or accountData writes no field, so the
        // creator leaves that value null.
        SafeParcelWriter.writeParcelable(parcel, 2, this.connectionResult, flags, false);
        SafeParcelWriter.writeParcelable(parcel, 3, this.accountData, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }

}
