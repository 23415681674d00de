/*
 * Immutable value pairing a timed-bypass state with two timestamps, pendingUntil and
 * eligibleUntil. Equality, hashing and the text form all cover the same three fields, so two
 * instances built from equal inputs compare and hash alike.
 */
package com.selrovia.writenow.app.applock.bypass;

public final class AppLockTimedBypassInfo {
    private final AppLockTimedBypassManager.State state;
    private final long pendingUntil;
    private final long eligibleUntil;
    
    public AppLockTimedBypassInfo(AppLockTimedBypassManager.State state, long pendingUntil, long eligibleUntil) {
        this.state = state;
        this.pendingUntil = pendingUntil;
        this.eligibleUntil = eligibleUntil;
    }
    
    public final AppLockTimedBypassManager.State getState() {
        return state;
    }
    
    public final long getPendingUntil() {
        return pendingUntil;
    }
    
    public final long getEligibleUntil() {
        return eligibleUntil;
    }
    
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AppLockTimedBypassInfo)) {
            return false;
        }
        AppLockTimedBypassInfo info = (AppLockTimedBypassInfo) other;
        // The state is compared by reference with !=, and the two longs by value.
        if (state != info.state) {
            return false;
        }
        if (pendingUntil != info.pendingUntil) {
            return false;
        }
        return eligibleUntil == info.eligibleUntil;
    }
    
    @Override
    public int hashCode() {
        // Fields are combined with multiplier 31 in declaration order. State must be non-null,
        // because its hashCode is called directly.
        return (state.hashCode() * 31 + Long.hashCode(pendingUntil)) * 31 + Long.hashCode(eligibleUntil);
    }
    
    @Override
    public String toString() {
        // The timestamps are printed as raw long values, with no formatting.
        return "AppLockTimedBypassInfo(state=" + state + ", pendingUntil=" + pendingUntil + ", eligibleUntil="
                + eligibleUntil + ")";
    }
}
