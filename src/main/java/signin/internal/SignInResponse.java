package signin.internal;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import a7.e_2;
import d7.a_2;
import d7.b_2;

public final class SignInResponse extends a_2 implements e_2 {

    public static final Parcelable.Creator<SignInResponse> CREATOR = new SignInResponseCreator();

    final int versionCode;
    private int resultCode;
    private Intent data;

    SignInResponse(int versionCode, int resultCode, Intent data) {
        this.versionCode = versionCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public final Status c() {
        // A result code of zero maps to Status.t; any other value maps to Status.x.
        return this.resultCode == 0 ? Status.t : Status.x;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flag) {
        int version = this.versionCode;
        // Fields are written with ids 1 to 3, which must match the ids read in
        // SignInResponseCreator.
        int header = b_2.a(parcel);
        b_2.i(parcel, 1, version);
        b_2.i(parcel, 2, this.resultCode);
        b_2.m(parcel, 3, this.data, flag, false);
        b_2.b(parcel, header);
    }
}
