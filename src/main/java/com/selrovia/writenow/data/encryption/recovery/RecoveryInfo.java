package com.selrovia.writenow.data.encryption.recovery;

/**
 * Immutable snapshot of a stored request; the state is computed when it is loaded and does not
 * change as time passes.
 */
public class RecoveryInfo {

    private final String primaryKey;
    private final String secondaryKey;
    private final EncryptionKeyRecoveryManager.State state;
    private final long activeFrom;
    private final long activeUntil;

    RecoveryInfo(final String primaryKey,
                 final String secondaryKey,
                 final EncryptionKeyRecoveryManager.State state,
                 final long activeFrom,
                 final long activeUntil) {
        this.primaryKey = primaryKey;
        this.secondaryKey = secondaryKey;
        this.state = state;
        this.activeFrom = activeFrom;
        this.activeUntil = activeUntil;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public String getSecondaryKey() {
        return secondaryKey;
    }

    public EncryptionKeyRecoveryManager.State getState() {
        return state;
    }

    public long getActiveFrom() {
        return activeFrom;
    }

    public long getActiveUntil() {
        return activeUntil;
    }
}
