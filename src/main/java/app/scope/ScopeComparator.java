/*
 * Orders sign-in Scope objects by String.compareTo on their scope URIs, so the order is
 * case-sensitive, through one shared instance; any argument that is not a Scope raises
 * ClassCastException.
 */
package app.scope;

import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.Comparator;

public final class ScopeComparator implements Comparator {
    public static final ScopeComparator INSTANCE = new ScopeComparator();

    private ScopeComparator() {
    }

    @Override
    public final int compare(Object o1, Object o2) {
        Scope scope1 = (Scope) o1;
        Scope scope2 = (Scope) o2;
        Parcelable.Creator<GoogleSignInAccount> creator = GoogleSignInAccount.CREATOR;
        return scope1.getScopeUri().compareTo(scope2.getScopeUri());
    }
}
