/*
 * Orders Scope objects lexicographically by their scope URI strings and exposes one shared
 * instance behind a private constructor. Because the Comparator is raw, both arguments are cast,
 * and a non-Scope argument throws ClassCastException.
 */
package signin.account;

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
        Scope first = (Scope) o1;
        Scope second = (Scope) o2;
        // The creator value is read but not used; ordering depends only on getScopeUri().
        Parcelable.Creator<GoogleSignInAccount> creator = GoogleSignInAccount.CREATOR;
        return first.getScopeUri().compareTo(second.getScopeUri());
    }

}
