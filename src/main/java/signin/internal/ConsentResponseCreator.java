/*
 * Rebuilds a ConsentResponse by reading SafeParcel fields up to the end position that the object
 * header gives. Id 1 becomes the scope list, id 2 the auth code, and other ids are skipped.
 */
package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class ConsentResponseCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Both fields stay null when missing from the parcel, and a null authCode makes the
        // response report Status.RESULT_CANCELED.
        ArrayList scopes = null;
        String authCode = null;

        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    // createStringList returns an ArrayList, which matches the local's type.
                    scopes = SafeParcelReader.createStringList(parcel, header);
                    break;
                case 2:
                    authCode = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }

        // Fails unless the parcel position equals the end found from the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ConsentResponse(scopes, authCode);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ConsentResponse[size];
    }

}
