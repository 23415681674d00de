/*
 * Keeps a PIN lock entirely in shared preferences: a salted, iterated SHA-256 hash of the PIN, its
 * length, a biometric flag and failure-tracking counters. setPin and clearPin write the whole set
 * in one batch and reset the counters. attemptUnlock first forgets stale failures and refuses
 * while a lockout is active, then verifies the PIN and either resets the counters or records one
 * more failure. Because all state is read from PrefsStore, separate instances built on the same
 * context see the same PIN and the same lockout.
 */
package com.selrovia.writenow.app.applock.surface;

import android.content.Context;

import preferences.Preference;
import preferences.PreferenceKeys;
import preferences.PrefsStore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

public final class PinLockManager {
    private final Context context;
    public static final int MAX_PIN_LENGTH = 8;
    public static final Companion Companion = new Companion();
    
    public PinLockManager(Context context) {
        this.context = context;
    }
    
    public final boolean hasPin() {
        // Any stored string counts as a PIN, even one that verifyPin would later reject as
        // malformed.
        return PrefsStore.getString(context, PreferenceKeys.pinHash) != null;
    }
    
    public final long getLastFailureTime() {
        return PrefsStore.getLong(context, PreferenceKeys.failedAttemptsStartTimestamp);
    }
    
    public final boolean isBiometricEnabled() {
        return PrefsStore.getBoolean(context, PreferenceKeys.deviceAuthEnabled);
    }
    
    public final void setPin(String pin, boolean isBiometricEnabled) {
        String encoded = encodePin(pin);
        // A single editor writes the new hash along with cleared failure, last-failure and lockout
        // values, so a new PIN never inherits an old lockout.
        PrefsStore.edit(context).putString(PreferenceKeys.pinHash, encoded)
                .putInt(PreferenceKeys.pinLength, pin.length())
                .putBoolean(PreferenceKeys.deviceAuthEnabled, isBiometricEnabled)
                .putInt(PreferenceKeys.failedAttempts, 0).putLong(PreferenceKeys.failedAttemptsStartTimestamp, 0L)
                .putLong(PreferenceKeys.lockoutUntilTimestamp, 0L).apply();
    }
    
    public final void clearPin() {
        // Writes the same set of keys as setPin, with every value blanked.
        PrefsStore.edit(context).putString(PreferenceKeys.pinHash, null).putInt(PreferenceKeys.pinLength, 0)
                .putBoolean(PreferenceKeys.deviceAuthEnabled, false)
                .putInt(PreferenceKeys.failedAttempts, 0).putLong(PreferenceKeys.failedAttemptsStartTimestamp, 0L)
                .putLong(PreferenceKeys.lockoutUntilTimestamp, 0L).apply();
    }
    
    public final int getFailedAttempts() {
        return PrefsStore.getInt(context, PreferenceKeys.failedAttempts);
    }
    
    public final boolean attemptUnlock(String pin) {
        // Old failures are dropped before the lockout check, so a failure from more than 30
        // minutes ago does not add to the count that recordFailure builds on.
        clearExpiredLockout();
        if (isLockedOut()) {
            return false;
        }
        String stored = PrefsStore.getString(context, PreferenceKeys.pinHash);
        // With no PIN stored the call fails without counting a failure.
        if (stored == null) {
            return false;
        }
        boolean matches = verifyPin(pin, stored);
        if (matches) {
            resetFailures();
            return matches;
        }
        recordFailure();
        return matches;
    }
    
    private final void recordFailure() {
        // Example: four earlier failures make attempts 5, so the lockout ends 1,800,000 ms (30
        // minutes) from now. Both branches store the last-failure time, and clearExpiredLockout
        // measures its window from it.
        int attempts = getFailedAttempts() + 1;
        long now = System.currentTimeMillis();
        // Five failures lock the PIN for 30 minutes
        if (attempts >= 5) {
            PrefsStore.edit(context).putInt(PreferenceKeys.failedAttempts, attempts)
                    .putLong(PreferenceKeys.failedAttemptsStartTimestamp, now)
                    .putLong(PreferenceKeys.lockoutUntilTimestamp, now + 1800000L).apply();
            return;
        }
        PrefsStore.edit(context).putInt(PreferenceKeys.failedAttempts, attempts)
                .putLong(PreferenceKeys.failedAttemptsStartTimestamp, now).apply();
    }
    
    public final void resetFailures() {
        PrefsStore.edit(context).putInt(PreferenceKeys.failedAttempts, 0)
                .putLong(PreferenceKeys.failedAttemptsStartTimestamp, 0L).putLong(PreferenceKeys.lockoutUntilTimestamp, 0L)
                .apply();
    }
    
    public final long getLockoutUntil() {
        return PrefsStore.getLong(context, PreferenceKeys.lockoutUntilTimestamp);
    }
    
    public final boolean isLockedOut() {
        long lockoutUntil = PrefsStore.getLong(context, PreferenceKeys.lockoutUntilTimestamp);
        long now = System.currentTimeMillis();
        // A lockout that has passed is cleared here together with the failure count and the
        // last-failure time, so this query has side effects. A stored 0 means no lockout, because
        // now < 0 is false.
        if (now >= lockoutUntil && lockoutUntil > 0L) {
            clearLockout();
            return false;
        }
        return now < lockoutUntil;
    }
    
    public final int getRemainingAttempts() {
        clearExpiredLockout();
        // The result is clamped at zero. Example: three recent failures leave 5 - 3 = 2 attempts.
        return Math.max(5 - getFailedAttempts(), 0);
    }
    
    private final void clearExpiredLockout() {
        // The 30-minute window runs from the most recent recorded failure, not the first. Nothing
        // is done while the count is zero.
        if (getFailedAttempts() != 0) {
            Preference.LongPreference lastFailureKey = PreferenceKeys.failedAttemptsStartTimestamp;
            long lastFailure = PrefsStore.getLong(context, lastFailureKey);
            // Failures older than 30 minutes are forgotten
            if (lastFailure != 0L && System.currentTimeMillis() - lastFailure >= 1800000L) {
                PrefsStore.edit(context).putInt(PreferenceKeys.failedAttempts, 0).putLong(lastFailureKey, 0L)
                        .apply();
            }
        }
    }
    
    public final void clearLockout() {
        PrefsStore.edit(context).putLong(PreferenceKeys.lockoutUntilTimestamp, 0L)
                .putInt(PreferenceKeys.failedAttempts, 0).putLong(PreferenceKeys.failedAttemptsStartTimestamp, 0L)
                .apply();
    }
    
    public final Integer getPinLength() {
        int length = PrefsStore.getInt(context, PreferenceKeys.pinLength);
        // A length of 0, as written by clearPin, is reported as null.
        if (length > 0) {
            return length;
        }
        return null;
    }
    
    private final byte[] newSalt() {
        SecureRandom random = new SecureRandom();
        // A fresh 16-byte salt is made on every setPin, so the same PIN stored twice gives
        // different strings.
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return salt;
    }
    
    // Stored as "<salt hex>:<hash hex>"
    private final String encodePin(String pin) {
        byte[] salt = newSalt();
        // The round count must equal the one verifyPin uses, or no PIN will ever match.
        byte[] hash = deriveHash(pin, salt, 10000);
        return toHex(salt) + ":" + toHex(hash);
    }
    
    private final boolean verifyPin(String pin, String stored) {
        // The limit of -1 keeps empty trailing parts. Anything other than exactly one colon fails,
        // and attemptUnlock then records that as a failure.
        String[] parts = stored.split(":", -1);
        if (parts.length != 2) {
            return false;
        }
        // Non-hex text in the stored value makes parseInt throw out of attemptUnlock.
        byte[] salt = hexToBytes(parts[0]);
        byte[] hash = hexToBytes(parts[1]);
        return Arrays.equals(deriveHash(pin, salt, 10000), hash);
    }
    
    // Iterated SHA-256 over the PIN followed by the hex salt
    private final byte[] deriveHash(String pin, byte[] salt, int rounds) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The salt enters as hex text rather than raw bytes. Only the first round hashes the
            // PIN text; each later round hashes the 32-byte digest from the round before.
            byte[] bytes = (pin + toHex(salt)).getBytes(StandardCharsets.UTF_8);
            for (int round = 0; round < rounds; round++) {
                bytes = digest.digest(bytes);
            }
            return bytes;
        } catch (Throwable thrown) {
            // Exceptions from getInstance propagate as they are, not wrapped.
            throw rethrow(thrown);
        }
    }
    
    private final byte[] hexToBytes(String hex) {
        // An odd-length string gives its last byte from a single digit. Example: "abc" becomes two
        // bytes, 0xab and 0x0c.
        byte[] result = new byte[(hex.length() + 1) / 2];
        for (int index = 0; index < result.length; index++) {
            int start = index * 2;
            String chunk = hex.substring(start, Math.min(start + 2, hex.length()));
            // The cast wraps values above 127. Example: "ff" parses as 255 and is stored as byte
            // -1.
            result[index] = (byte) Integer.parseInt(chunk, 16);
        }
        return result;
    }
    
    private final String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) {
            builder.append(formatByte(value));
        }
        return builder.toString();
    }
    
    private static final CharSequence formatByte(byte value) {
        // A byte formatted with %x is printed unsigned, so -1 gives "ff". Every byte becomes
        // exactly two characters, which hexToBytes relies on.
        return String.format("%02x", value);
    }
    
    // Rethrows without wrapping, checked exceptions included
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site. The RuntimeException return type
        // lets callers write throw rethrow(...), although this method never returns normally.
        throw (T) thrown;
    }
    
    public static final class Companion {
        
        /**
         * The private constructor limits the class to the single static Companion instance.
         */
        private Companion() {
        }
    }
}
