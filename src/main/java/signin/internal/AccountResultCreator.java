/*
 * Reads an AccountResult back from a SafeParcel by looping over field headers until the end
 * position taken from the object header. Ids 1, 2 and 3 fill the version code, the
 * ConnectionResult and the zav data. Any other id is skipped, and missing fields stay 0 or null.
 */
package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.zav;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AccountResultCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int versionCode = 0;
        ConnectionResult connectionResult = null;
        zav accountData = null;

        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    connectionResult = SafeParcelReader.createParcelable(parcel, header, ConnectionResult.CREATOR);
                    break;
                case 3:
                    accountData = SafeParcelReader.createParcelable(parcel, header, zav.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }

        // Ensures the loop consumed exactly the object's bytes before the result is built.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new AccountResult(versionCode, connectionResult, accountData);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AccountResult[size];
    }

}
