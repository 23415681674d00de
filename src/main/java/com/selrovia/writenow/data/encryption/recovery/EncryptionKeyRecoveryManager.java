/*
 * Runs a two-stage recovery of a note's encryption key that is kept as a lockbox secret.
 * startRecovery checks eligibility and has the caller show an authentication prompt. On success it
 * stores the note ID, alias and request time in preferences and posts a "started" notice.
 * loadRecoveryRecord derives the state of that single stored record from the request time, so the
 * record reads as pending, then active, then expired. While it is active, requestRecovery prompts
 * again, and completeRecovery clears the record and passes the lockbox secret to the callback.
 * Failures reach onFailure with code 1 (not eligible or not active), 2 (authentication failed or
 * errored) or 3 (security channel blocked).
 */
package com.selrovia.writenow.data.encryption.recovery;

import app.lockbox.Lockbox;

import app.util.TimeUtils;

import android.content.Context;
import androidx.biometric.BiometricManager;

import preferences.PrefsStore;

import com.selrovia.writenow.R;
import com.selrovia.writenow.data.encryption.LockedEncryptionParams;
import com.google.common.base.Preconditions;

import app.telemetry.AnalyticsEvents;

import app.config.RemoteConfig;

import auth.AuthPrompt;

import preferences.PreferenceKeys;

public class EncryptionKeyRecoveryManager {

    /**
     * Result of checkEligibility; startRecovery proceeds only on RECOVERY_ELIGIBLE, and every
     * other value fails with code 1.
     */
    public enum Eligibility {
        NOT_RECOVERABLE,
        OTHER_RECOVERY_PENDING,
        RECOVERY_ELIGIBLE,
        RECOVERY_IN_PROGRESS
    }

    /**
     * Never stored; loadRecoveryRecord computes it from the request timestamp each time a record
     * is read.
     */
    public enum State {
        PENDING,
        ACTIVE,
        EXPIRED
    }

    /**
     * prompt receives an authCallback whose methods call back into this manager, so the caller must
     * show the prompt for either recovery stage to continue.
     */
    public interface RecoveryCallback {
        void prompt(
            AuthPrompt.PromptInfo promptInfo,
            AuthPrompt.Callback authCallback
        );

        /**
         * Receives null from startRecovery, because the request has only been recorded, and the
         * lockbox secret from completeRecovery.
         */
        void onRecovered(String encryptionKey);

        void onFailure(int errorCode);
    }

    private final Context context;
    /**
     * Opened in the constructor and closed by closeKeyStore; hasSecret and getSecret go through
     * it.
     */
    private final Lockbox keyStore;

    /**
     * Removes all three keys in one edit, so loadRecoveryRecord returns null afterwards, and then
     * cancels the notification and both alarms.
     */
    static void clearRecoveryState(
        Context context
    ) {
        PrefsStore.edit(context)
            .remove(PreferenceKeys.keyRecoveryId)
            .remove(PreferenceKeys.keyRecoveryLockboxAlias)
            .remove(PreferenceKeys.keyRecoveryRequestedTimestamp)
            .apply();

        EncryptionKeyRecoveryNotifier.cancelRecoveryNotices(context);
    }

    public static void clearRecoveryIfMatches(
        Context context,
        LockedEncryptionParams encryptionKey
    ) {
        // Throws if the key is null or cleared, because getLockboxAlias checks both.
        String alias = getLockboxAlias(encryptionKey);
        if (
            !alias.isEmpty() &&
                alias.equals(
                    PrefsStore.getString(
                        context,
                        PreferenceKeys.keyRecoveryLockboxAlias
                    )
                )
        ) {
            clearRecoveryState(context);
        }
    }

    /**
     * A key the user unlocked with its password needs no recovery any more, so a recovery
     * running for it is cleared.
     */
    public static void onKeyUnlocked(Context context, LockedEncryptionParams encryptionKey) {
        clearRecoveryIfMatches(context, encryptionKey);
    }

    // Returns the key's lockbox alias, or an empty string if it has none
    private static String getLockboxAlias(LockedEncryptionParams encryptionKey) {
        // Guava throws NullPointerException for a null key and IllegalArgumentException for a
        // cleared one.
        Preconditions.checkArgument(
            !Preconditions.checkNotNull(encryptionKey).isCleared()
        );

        char[] aliasChars = encryptionKey.getBackupAlias();
        // A key with no alias gives an empty string, which every caller treats as "not
        // recoverable" or "no match".
        return aliasChars != null ? new String(aliasChars) : "";
    }

    /**
     * Returns a populated {@link RecoveryInfo} if a previous recovery record is available and contains
     * all required values, or null
     */
    static RecoveryInfo loadRecoveryRecord(Context context) {
        String lockboxAlias = PrefsStore.getString(
            context, PreferenceKeys.keyRecoveryLockboxAlias);
        if (lockboxAlias == null) {
            return null;
        }

        long requestedMs = PrefsStore.getLong(context, PreferenceKeys.keyRecoveryRequestedTimestamp);
        String noteId = PrefsStore.getString(context, PreferenceKeys.keyRecoveryId);
        // All three values must be present; a missing note ID or a timestamp of zero or less means
        // there is no usable record.
        if (noteId == null || requestedMs <= 0) {
            return null;
        }

        // Pending for 12 hours after the request, then active until 24 hours after it
        long activeMs = requestedMs + 43200000L;
        long expiredMs = requestedMs + 86400000L;

        // Example: requestedMs = 1,000,000 gives activeMs = 43,201,000 and expiredMs = 86,401,000,
        // so now = 50,000,000 yields ACTIVE.
        State state;
        long now = TimeUtils.now();
        if (now < activeMs) {
            state = State.PENDING;
        } else if (now < expiredMs) {
            state = State.ACTIVE;
        } else {
            state = State.EXPIRED;
        }
        return new RecoveryInfo(noteId, lockboxAlias, state, activeMs, expiredMs);
    }

    // Returns the note ID associated with this key
    private static String getNoteId(LockedEncryptionParams encryptionKey) {
        // Same null and cleared checks as getLockboxAlias; a key without a note ID gives an empty
        // string.
        Preconditions.checkArgument(
            !Preconditions.checkNotNull(encryptionKey).isCleared()
        );

        char[] noteIdCharArray = encryptionKey.getBackupId();
        return noteIdCharArray != null ? new String(noteIdCharArray) : "";
    }

    public static EncryptionKeyRecoveryManager newInstance(Context context) {
        return new EncryptionKeyRecoveryManager(context);
    }

    private EncryptionKeyRecoveryManager(Context context) {
        this.context = context;
        // Each instance opens its own lockbox, which closeKeyStore closes.
        this.keyStore = Lockbox.create(context);
    }

    private boolean isRecoverable(String lockboxAlias) {
        // The feature flag is tested first, so the lockbox is not queried while the feature is
        // off.
        return RemoteConfig.getBoolean(
            "app_encryption_key_recovery_enabled"
        ) && !lockboxAlias.isEmpty() && keyStore.hasSecret(lockboxAlias);
    }

    /**
     * Both startRecovery and requestRecovery show this same prompt.
     */
    private AuthPrompt.PromptInfo buildAuthPrompt() {
        return new AuthPrompt.PromptInfo.Builder()
            .setTitle(context.getString(R.string.encryption_key_recovery_auth_title))
            .setDescription(
                context.getString(R.string.encryption_key_recovery_auth_description_holdsake)
            )
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL).build();
    }

    /**
     * Writes the single record with the current time, replacing any earlier record; if the key
     * lacks a note ID or alias, nothing is stored and no notice is posted.
     */
    private void storeRecoveryRequest(LockedEncryptionParams encryptionKey) {
        char[] noteIdChars = encryptionKey.getBackupId();
        char[] aliasChars = encryptionKey.getBackupAlias();
        if (noteIdChars == null || aliasChars == null) {
            return;
        }
        String noteId = new String(noteIdChars);

        PrefsStore.edit(context)
            .putString(
                PreferenceKeys.keyRecoveryId,
                noteId
            ).putString(
                PreferenceKeys.keyRecoveryLockboxAlias,
                new String(aliasChars)
            ).putLong(
                PreferenceKeys.keyRecoveryRequestedTimestamp,
                TimeUtils.now()
            ).apply();

        // Re-reads the record just written to get the derived active and expiry times. It is null
        // when the alias or note ID is an empty string, and then no notice is posted.
        RecoveryInfo recoveryRecord = findMatchingRecord(encryptionKey);
        if (recoveryRecord != null) {
            EncryptionKeyRecoveryNotifier.showRecoveryStarted(
                context,
                noteId,
                recoveryRecord.getActiveFrom(),
                recoveryRecord.getActiveUntil()
            );
        }
    }

    /**
     * Closes the lockbox opened in the constructor; later calls on this instance use the closed
     * store.
     */
    public void closeKeyStore() {
        keyStore.close();
    }

    /**
     * Trace: not recoverable gives NOT_RECOVERABLE; no record or an expired one gives
     * RECOVERY_ELIGIBLE; a pending or active record gives RECOVERY_IN_PROGRESS if its alias
     * matches this key, otherwise OTHER_RECOVERY_PENDING. Only the alias is compared, not the note
     * ID.
     */
    public Eligibility checkEligibility(LockedEncryptionParams encryptionKey) {
        String lockboxAlias = getLockboxAlias(encryptionKey);
        if (!isRecoverable(lockboxAlias)) {
            return Eligibility.NOT_RECOVERABLE;
        }

        RecoveryInfo recoveryRecord = loadRecoveryRecord(context);
        if (recoveryRecord == null) {
            return Eligibility.RECOVERY_ELIGIBLE;
        }
        if (recoveryRecord.getState() == State.EXPIRED) {
            return Eligibility.RECOVERY_ELIGIBLE;
        }
        return (lockboxAlias.equals(recoveryRecord.getLockboxAlias())) ?
            Eligibility.RECOVERY_IN_PROGRESS :
            Eligibility.OTHER_RECOVERY_PENDING;
    }

    /**
     * @return the recovery record of this key, if one exists for its alias and note ID.
     */
    public RecoveryInfo findMatchingRecord(
        LockedEncryptionParams encryptionKey
    ) {
        String lockboxAlias = getLockboxAlias(encryptionKey);
        String noteId = getNoteId(encryptionKey);
        // Both values must be non-empty; a record matches only when its alias and its note ID both
        // equal the key's.
        if (lockboxAlias.isEmpty() || noteId.isEmpty()) {
            return null;
        }

        RecoveryInfo recoveryRecord = loadRecoveryRecord(context);
        if (recoveryRecord == null
            || !lockboxAlias.equals(recoveryRecord.getLockboxAlias())
            || !noteId.equals(recoveryRecord.getNoteId())) {
            return null;
        }
        return recoveryRecord;
    }

    /**
     * Second stage: proceeds only while this key's record is ACTIVE. On authentication success it
     * calls completeRecovery, which repeats the checks, so a record that expires while the prompt
     * is open still fails with code 1.
     */
    public void requestRecovery(
        LockedEncryptionParams encryptionKey,
        RecoveryCallback callback
    ) {
        String alias = getLockboxAlias(encryptionKey);
        if (alias.isEmpty()) {
            callback.onFailure(1);
            return;
        }

        RecoveryInfo recoveryInfo = findMatchingRecord(encryptionKey);
        if (recoveryInfo == null
            || recoveryInfo.getState() != State.ACTIVE) {
            callback.onFailure(1); // We aren't in recovery mode
            return;
        }

        AuthPrompt.PromptInfo promptInfo = buildAuthPrompt();
        AuthPrompt.Callback authCallback = new AuthPrompt.Callback() {
            @Override
            public void onSuccess(AuthPrompt.Choice result) {
                completeRecovery(encryptionKey, callback);
            }

            @Override
            public void onCancel() {
                callback.onFailure(2);
            }

            @Override
            public void onError(int errorCode, CharSequence errString) {
                callback.onFailure(2);
            }
        };
        callback.prompt(promptInfo, authCallback);
    }

    public void completeRecovery(
        LockedEncryptionParams encryptionKey,
        RecoveryCallback callback
    ) {
        String alias = getLockboxAlias(encryptionKey);
        if (alias.isEmpty()) {
            callback.onFailure(1);
            return;
        }

        RecoveryInfo recoveryInfo = findMatchingRecord(encryptionKey);
        if (recoveryInfo == null
            || recoveryInfo.getState() != State.ACTIVE) {
            callback.onFailure(1); // We aren't in recovery mode
            return;
        }
        // Checked before the record is cleared, so a blocked channel leaves the record in place
        // for a later attempt.
        if (EncryptionKeyRecoveryNotifier.isSecurityChannelBlocked(context)) {
            // Recovery needs the security notification channel
            callback.onFailure(3);
            return;
        }

        // Clears the record and its notices before the secret is handed out; recoveryInfo was
        // already read, so its alias is still available for the lookup.
        clearRecoveryIfMatches(context, encryptionKey);

        callback.onRecovered(
            keyStore.getSecret(recoveryInfo.getLockboxAlias())
        );

        AnalyticsEvents.logEncryptionKeyRecovered(context);
    }

    /**
     * Every path calls back, so a null callback is rejected up front.
     */
    public void startRecovery(
        LockedEncryptionParams encryptionKey,
        RecoveryCallback callback
    ) {
        Preconditions.checkNotNull(callback);

        // A key whose own recovery is pending or active is also refused here with code 1.
        if (checkEligibility(encryptionKey) != Eligibility.RECOVERY_ELIGIBLE) {
            callback.onFailure(1);
            return;
        }

        AuthPrompt.PromptInfo promptInfo = buildAuthPrompt();
        AuthPrompt.Callback authCallback = new AuthPrompt.Callback() {
            @Override
            public void onSuccess(AuthPrompt.Choice result) {
                // Checked after authentication but before anything is stored, so no record is
                // written while the channel is blocked.
                if (EncryptionKeyRecoveryNotifier.isSecurityChannelBlocked(context)) {
                    // Recovery needs the security notification channel
                    callback.onFailure(3);

                    return;
                }

                // Records the request and posts the started notice with the active time.
                storeRecoveryRequest(encryptionKey);
                callback.onRecovered(null);
            }

            @Override
            public void onCancel() {
                callback.onFailure(2);
            }

            @Override
            public void onError(int errorCode, CharSequence errString) {
                callback.onFailure(2);
            }
        };

        callback.prompt(promptInfo, authCallback);
    }
}
