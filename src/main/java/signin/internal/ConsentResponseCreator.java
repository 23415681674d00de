package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class ConsentResponseCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.u(parcel);
        // Both fields stay null when missing from the parcel, and a null authCode makes the
        // response report Status.x.
        ArrayList scopes = null;
        String authCode = null;

        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.n(parcel);
            switch (SafeParcelReader.i(header)) {
                case 1:
                    scopes = SafeParcelReader.e(parcel, header);
                    break;
                case 2:
                    authCode = SafeParcelReader.d(parcel, header);
                    break;
                default:
                    // Fields with unknown ids are skipped so that newer payloads can still be
                    // read.
                    SafeParcelReader.t(parcel, header);
                    break;
            }
        }

        // Confirms the read position matches the declared end of this object.
        SafeParcelReader.h(parcel, end);
        return new ConsentResponse(scopes, authCode);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ConsentResponse[size];
    }

}
