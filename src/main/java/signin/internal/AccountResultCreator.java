package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import app.connection.o0_2;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AccountResultCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.u(parcel);
        // Absent fields leave version zero and both objects null, so callers must allow for null
        // getters.
        int versionCode = 0;
        z6.b_2 connectionResult = null;
        o0_2 accountData = null;

        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.n(parcel);
            switch (SafeParcelReader.i(header)) {
                case 1:
                    versionCode = SafeParcelReader.p(parcel, header);
                    break;
                case 2:
                    connectionResult = SafeParcelReader.c(parcel, header, z6.b_2.CREATOR);
                    break;
                case 3:
                    accountData = SafeParcelReader.c(parcel, header, o0_2.CREATOR);
                    break;
                default:
                    // Skipping unknown ids keeps the reader compatible with payloads that add
                    // fields.
                    SafeParcelReader.t(parcel, header);
                    break;
            }
        }

        // Verifies the read position equals the end recorded in the header.
        SafeParcelReader.h(parcel, end);
        return new AccountResult(versionCode, connectionResult, accountData);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AccountResult[size];
    }

}
