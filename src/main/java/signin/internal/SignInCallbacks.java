/*
 * Binder callback interface with a single method, called with the AccountResult once an account is
 * resolved.
 */
package signin.internal;

import android.os.IInterface;

public interface SignInCallbacks extends IInterface {

    void onAccountResolved(AccountResult result);

}
