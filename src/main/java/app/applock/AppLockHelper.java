/*
 * Static helpers that read and write the app-lock preferences through PrefsStore and build the
 * lock-screen intents through AppLockActivity.Companion. The lock counts as enabled while a PIN
 * hash is stored. isLockExpired combines that with the stored timeout and the timestamp written by
 * recordBackgroundTime to decide whether the lock screen is due. reset returns every lock field to its
 * empty state in one edit.
 */
package app.applock;

import android.content.Context;
import android.content.Intent;

import preferences.PrefsStore;

import kotlin.jvm.internal.Intrinsics;

import com.selrovia.writenow.app.applock.bypass.BypassNotifier;
import com.selrovia.writenow.app.applock.surface.AppLockActivity;

import preferences.PreferenceKeys;

public final class AppLockHelper {
  public static final AppLockHelper INSTANCE = new AppLockHelper();

  private AppLockHelper() {}

  /**
   * Clears the PIN hash, zeroes the attempt counters, the lockout and every lock timestamp, and
   * turns device auth off, then cancels all bypass notifications. The stored timeout is left
   * unchanged.
   */
  public static void reset(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    PrefsStore.edit(context)
      .putString(PreferenceKeys.pinHash, null)
      .putInt(PreferenceKeys.pinLength, 0)
      .putBoolean(PreferenceKeys.deviceAuthEnabled, false)
      .putInt(PreferenceKeys.failedAttempts, 0)
      .putLong(PreferenceKeys.failedAttemptsStartTimestamp, 0L)
      .putLong(PreferenceKeys.lockoutUntilTimestamp, 0L)
      .putLong(PreferenceKeys.timedBypassRequestedTimestamp, 0L)
      .putLong(PreferenceKeys.lastUnlockTimestamp, 0L)
      .putLong(PreferenceKeys.lastBackgroundTimestamp, 0L)
      .apply();
    BypassNotifier.INSTANCE.cancelAll(context);
  }

  public static Intent lockIntent(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    return AppLockActivity.Companion.createLockedIntentPlain(context);
  }

  public static Intent unlockIntent(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    return AppLockActivity.Companion.createLockedIntent(context);
  }

  public static Intent setupIntent(Context context, boolean enableDeviceAuth) {
    Intrinsics.checkNotNullParameter(context, "context");
    return AppLockActivity.Companion.createSetupIntent(context, enableDeviceAuth);
  }

  public static Intent verifyIntent(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    return AppLockActivity.Companion.createLockedIntentFinishOnCancel(context);
  }

  /**
   * Reads the same key that recordBackgroundTime writes, and this is the time isLockExpired measures
   * elapsed time from.
   */
  public static long getLastBackgroundTime(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    return PrefsStore.getLong(context, PreferenceKeys.lastBackgroundTimestamp);
  }

  public static long getLockTimeout(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    return PrefsStore.getLong(context, PreferenceKeys.timeoutDurationMs);
  }

  public static boolean isLockEnabled(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    // Lock state depends only on whether a PIN hash is stored; pinLength and deviceAuthEnabled
    // play no part here.
    return PrefsStore.getString(context, PreferenceKeys.pinHash) != null;
  }

  public static boolean isBypassEnabled(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    // Bypass needs both an enabled lock and the obscureContentEnabled flag. With no PIN hash it is
    // false whatever that flag holds.
    return isLockEnabled(context)
      && PrefsStore.getBoolean(context, PreferenceKeys.obscureContentEnabled);
  }

  public static boolean isLockExpired(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    // A disabled lock never expires, so callers can use this without checking isLockEnabled first.
    if (!isLockEnabled(context)) return false;
    long timeout = getLockTimeout(context);
    // A timeout of zero makes the lock due on every check.
    if (timeout == 0L) return true;
    long lastBackground = getLastBackgroundTime(context);
    // A zero timestamp, as left by reset or before recordBackgroundTime has ever run, also counts as
    // expired.
    if (lastBackground == 0L) return true;
    // Example: with a timeout of 60000 and a stored time of 1000, the lock is not expired at 60999
    // and is expired from 61000 on, because the comparison is inclusive.
    return System.currentTimeMillis() - lastBackground >= timeout;
  }

  public static boolean isUnlockSuccessful(int resultCode) {
    return resultCode == 4;
  }

  public static boolean isSetupSuccessful(int resultCode) {
    return resultCode == 2;
  }

  public static void recordUnlockTime(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    PrefsStore.edit(context)
      .putLong(PreferenceKeys.lastUnlockTimestamp, System.currentTimeMillis())
      .apply();
  }

  /**
   * AppLockLifecycle calls this when the last counted activity stops, and isLockExpired measures
   * the timeout from the stored time.
   */
  public static void recordBackgroundTime(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    PrefsStore.edit(context)
      .putLong(PreferenceKeys.lastBackgroundTimestamp, System.currentTimeMillis())
      .apply();
  }

  /**
   * The value is in milliseconds, and zero makes isLockExpired report expiry on every check.
   */
  public static void setLockTimeout(Context context, long timeoutMillis) {
    Intrinsics.checkNotNullParameter(context, "context");
    PrefsStore.edit(context)
      .putLong(PreferenceKeys.timeoutDurationMs, timeoutMillis)
      .apply();
  }
}
