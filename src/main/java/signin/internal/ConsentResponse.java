package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

import a7.e_2;
import d7.a_2;
import d7.b_2;

public final class ConsentResponse extends a_2 implements e_2 {

    public static final Parcelable.Creator<ConsentResponse> CREATOR =
            new ConsentResponseCreator();

    private final List scopes;
    private final String authCode;

    public ConsentResponse(List scopes, String authCode) {
        this.scopes = scopes;
        this.authCode = authCode;
    }

    @Override
    public final Status c() {
        // Success depends only on whether an auth code is present, never on the scope list.
        return this.authCode != null ? Status.t : Status.x;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        List scopeList = this.scopes;
        int header = b_2.a(parcel);
        // Field ids 1 and 2 must match those read in ConsentResponseCreator.
        b_2.o(parcel, 1, scopeList, false);
        b_2.n(parcel, 2, this.authCode, false);
        b_2.b(parcel, header);
    }

}
