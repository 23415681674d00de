/*
 * Decides whether this device can hold lockbox secrets. It also offers two probes that
 * LockboxStore uses when creating a key: StrongBox support and root detection.
 */
package app.lockbox;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.biometric.BiometricManager;

import com.scottyab.rootbeer.RootBeer;

import com.selrovia.writenow.data.encryption.CipherFactory;
import com.selrovia.writenow.data.lockbox.LockboxEligibility;

import app.util.AppVersion;

public abstract class LockboxEligibilityChecker {

    /**
     * Checks run in a fixed order and the first failure is returned: app version, then cipher,
     * then keystore, then authentication. A device with biometrics but no usable keystore still
     * gets KEYSTORE_UNAVAILABLE. A device with neither a usable authenticator nor a secure lock
     * screen gets UNAVAILABLE.
     */
    @SuppressWarnings("WeakerAccess")
    public static LockboxEligibility checkEligibility(Context context) {
        if (!AppVersion.isSupported()) {
            return LockboxEligibility.VERSION_NOT_SUPPORTED;
        } else if (!CipherFactory.isAvailable()) {
            return LockboxEligibility.ALGORITHM_NOT_SUPPORT;
        } else if (!KeyStoreManager.getInstance().isAvailable()) {
            return LockboxEligibility.KEYSTORE_UNAVAILABLE;
        } else {
            // Weak or strong biometrics, or the device credential (0x80FF);
            // a result of 0 means the user can authenticate.
            final int requiredAuthenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
            final BiometricManager authManager = BiometricManager.from(context);
            if (authManager.canAuthenticate(requiredAuthenticators) == BiometricManager.BIOMETRIC_SUCCESS) {
                return LockboxEligibility.AVAILABLE;
            }
            // Otherwise the device must at least be secured with a lock screen
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            return keyguardManager != null && keyguardManager.isDeviceSecure()
                    ? LockboxEligibility.AVAILABLE
                    : LockboxEligibility.UNAVAILABLE;
        }
    }

    static boolean hasStrongBox(Context context) {
        // Short-circuits below API 28, so the StrongBox feature is only queried on P and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE);
    }

    static boolean isRooted(Context context) {
        // A new RootBeer helper is built on each call, so nothing is cached between checks.
        final RootBeer helper = new RootBeer(context);
        return helper.isRooted();
    }
}
