/*
 * Rebuilds an AccountRequest from a SafeParcel. It validates the object header to find where the
 * object ends, then reads field headers up to that position and dispatches on each field id. A
 * field the parcel lacks keeps its default of 0 or null.
 */
package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.zat;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AccountRequestCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int versionCode = 0;
        zat request = null;

        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    request = SafeParcelReader.createParcelable(parcel, header, zat.CREATOR);
                    break;
                default:
                    // Skipping unknown ids lets a parcel that carries extra fields still be read.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }

        // Fails if the reads did not stop exactly at the end found from the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new AccountRequest(versionCode, request);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AccountRequest[size];
    }

}
