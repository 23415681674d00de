/*
 * Rebuilds a SignInResponse by reading SafeParcel field headers until the end position from the
 * object header. Ids 1, 2 and 3 fill the version code, the result code and the Intent, and unknown
 * ids are skipped.
 */
package signin.internal;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInResponseCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int versionCode = 0;
        // If field 2 is absent, resultCode stays 0, and SignInResponse.getStatus then reports
        // RESULT_SUCCESS.
        int resultCode = 0;
        Intent data = null;

        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    resultCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    data = SafeParcelReader.createParcelable(parcel, header, Intent.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }

        // Fails unless reading stopped exactly at the object's end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new SignInResponse(versionCode, resultCode, data);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SignInResponse[size];
    }
}
