/*
 * Holds one note's recovery record as final values: note id, lockbox alias, recovery state, and
 * the start and end of its active window. Values are set once in the constructor and only read
 * through getters.
 */
package com.selrovia.writenow.data.encryption.recovery;

public class RecoveryInfo {

    private final String noteId;
    private final String lockboxAlias;
    private final EncryptionKeyRecoveryManager.State state;
    private final long activeFrom;
    private final long activeUntil;

    /**
     * Package-private, so only code in this package creates instances; arguments are stored as
     * given, with no null or range checks.
     */
    RecoveryInfo(final String noteId,
                 final String lockboxAlias,
                 final EncryptionKeyRecoveryManager.State state,
                 final long activeFrom,
                 final long activeUntil) {
        this.noteId = noteId;
        this.lockboxAlias = lockboxAlias;
        this.state = state;
        this.activeFrom = activeFrom;
        this.activeUntil = activeUntil;
    }

    public String getNoteId() {
        return noteId;
    }

    public String getLockboxAlias() {
        return lockboxAlias;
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
