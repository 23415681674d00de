/*
 * Reports the outcome of storing a lockbox secret as an eligibility value plus, on success, the
 * stored entry. ofSecret always pairs the entry with AVAILABLE. getSecret() returns null for every
 * result built by ofEligibility.
 */
package app.lockbox;

import com.selrovia.writenow.data.lockbox.LockboxEligibility;

public class EligibilityResult {
    private final LockboxEligibility eligibility;
    private final Secret secret;

    private EligibilityResult(LockboxEligibility eligibility, Secret secret) {
        this.eligibility = eligibility;
        this.secret = secret;
    }

    static EligibilityResult ofEligibility(final LockboxEligibility eligibility) {
        return new EligibilityResult(eligibility, null);
    }

    static EligibilityResult ofSecret(final Secret secret) {
        return new EligibilityResult(LockboxEligibility.AVAILABLE, secret);
    }

    public LockboxEligibility getEligibility() {
        return eligibility;
    }

    public Secret getSecret() {
        return secret;
    }

    public boolean isAvailable() {
        return eligibility == LockboxEligibility.AVAILABLE;
    }
}
