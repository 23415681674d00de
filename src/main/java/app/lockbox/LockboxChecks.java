/*
 * Decides whether the lockbox can be used on this device. It checks app version, cipher support
 * and keystore access in that order and returns the first failing reason. Past those checks it
 * needs either biometric authentication or a secure lock screen. Two helpers report StrongBox
 * hardware and root status for Lockbox.
 */
package app.lockbox;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

import app.util.AppVersion;

import androidx.biometric.BiometricManager;

import com.selrovia.writenow.data.encryption.CipherFactory;
import com.selrovia.writenow.data.lockbox.LockboxEligibility;

import com.scottyab.rootbeer.RootBeer;

public abstract class LockboxChecks {
  public static LockboxEligibility getEligibility(Context context) {
    if (!AppVersion.isSupported()) {
      return LockboxEligibility.VERSION_NOT_SUPPORTED;
    }
    if (!CipherFactory.isAvailable()) {
      return LockboxEligibility.ALGORITHM_NOT_SUPPORT;
    }
    if (!KeyStoreManager.getInstance().isAvailable()) {
      return LockboxEligibility.KEYSTORE_UNAVAILABLE;
    }
    // A result of 0 from canAuthenticate with these flags counts as usable; otherwise a secure
    // keyguard is still enough.
    if (BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS) {
      return LockboxEligibility.AVAILABLE;
    }
    KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService("keyguard");
    if (keyguardManager != null && keyguardManager.isDeviceSecure()) {
      return LockboxEligibility.AVAILABLE;
    }
    return LockboxEligibility.UNAVAILABLE;
  }

  static boolean hasStrongBox(Context context) {
    // Below API 28 the StrongBox feature is never checked and false is returned.
    if (Build.VERSION.SDK_INT < 28) {
      return false;
    }
    return context.getPackageManager().hasSystemFeature("android.hardware.strongbox_keystore");
  }

  static boolean isDeviceRooted(Context context) {
    return new RootBeer(context).isRooted();
  }
}
