package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import app.connection.m0_2;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AccountRequestCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.u(parcel);
        // A missing field leaves version zero and request null.
        int versionCode = 0;
        m0_2 request = null;

        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.n(parcel);
            switch (SafeParcelReader.i(header)) {
                case 1:
                    versionCode = SafeParcelReader.p(parcel, header);
                    break;
                case 2:
                    request = SafeParcelReader.c(parcel, header, m0_2.CREATOR);
                    break;
                default:
                    // Unknown field ids are skipped rather than rejected.
                    SafeParcelReader.t(parcel, header);
                    break;
            }
        }

        // Checks that parsing ended exactly at this object's boundary.
        SafeParcelReader.h(parcel, end);
        return new AccountRequest(versionCode, request);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AccountRequest[size];
    }

}
