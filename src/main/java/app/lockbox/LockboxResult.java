/*
 * Carries the outcome of storing a secret. A failure holds the eligibility reason and no entry,
 * while a success holds the stored entry with AVAILABLE, which is what isAvailable tests.
 */
package app.lockbox;

import com.selrovia.writenow.data.lockbox.LockboxEligibility;

public class LockboxResult {
  private final LockboxEligibility eligibility;
  private final LockboxEntry entry;

  private LockboxResult(LockboxEligibility eligibility, LockboxEntry entry) {
    this.eligibility = eligibility;
    this.entry = entry;
  }

  static LockboxResult failure(LockboxEligibility eligibility) {
    return new LockboxResult(eligibility, null);
  }

  static LockboxResult success(LockboxEntry entry) {
    return new LockboxResult(LockboxEligibility.AVAILABLE, entry);
  }

  public LockboxEligibility getEligibility() {
    return eligibility;
  }

  public LockboxEntry getEntry() {
    return entry;
  }

  public boolean isAvailable() {
    return eligibility == LockboxEligibility.AVAILABLE;
  }
}
