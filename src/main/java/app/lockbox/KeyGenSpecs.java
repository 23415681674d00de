/*
 * Hands out a keystore key-generation spec builder for a given alias and purpose flags. The
 * annotation restricts callers to API 23 and above.
 */
package app.lockbox;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;

import androidx.annotation.RequiresApi;

public abstract class KeyGenSpecs {
    @RequiresApi(Build.VERSION_CODES.M)
    public static KeyGenParameterSpec.Builder newBuilder(String keystoreAlias, int purposes) {
        return new KeyGenParameterSpec.Builder(keystoreAlias, purposes);
    }
}
