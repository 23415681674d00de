/*
 * Parcelable result carrying a list of scope strings and an auth code, written as fields 1 and 2
 * with no version field. Its status depends only on the auth code, so the scope list plays no part
 * in success or cancellation.
 */
package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ConsentResponse extends AbstractSafeParcelable implements Result {

    public static final Parcelable.Creator<ConsentResponse> CREATOR =
            new ConsentResponseCreator();

    private final List scopes;
    private final String authCode;

    public ConsentResponse(List scopes, String authCode) {
        this.scopes = scopes;
        this.authCode = authCode;
    }

    @Override
    public final Status getStatus() {
        // A response built with scopes but a null auth code still reports RESULT_CANCELED.
        return this.authCode != null ? Status.RESULT_SUCCESS : Status.RESULT_CANCELED;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // With writeNull false, a null list or string writes no field, and the creator then leaves
        // it null.
        SafeParcelWriter.writeStringList(parcel, 1, this.scopes, false);
        SafeParcelWriter.writeString(parcel, 2, this.authCode, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }

}
