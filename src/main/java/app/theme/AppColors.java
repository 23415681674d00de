/*
 * Immutable holder for thirteen colors stored as long values, built by AppTheme.createAppColors
 * and read back through a few getters. Equality, hashing and text output cover all thirteen fields
 * in the same declaration order, and each per-field step goes through o0_2 rather than plain long
 * arithmetic. Outside code can create instances only through the public constructor, which
 * forwards to the private one that assigns the fields.
 */
package app.theme;

import c8.h_2;

import e0.o0_2;

public final class AppColors {
    /**
     * Fields mirror the constructor parameters by position; since all are long, swapping two
     * arguments still compiles and silently swaps the colors.
     */
    private final long primary;
    private final long primaryDark;
    private final long wash;
    private final long cardWash;
    private final long bodyPrimary;
    private final long bodyPrimaryInverse;
    private final long bodySecondary;
    private final long bodySecondaryInverse;
    private final long bodyTertiary;
    private final long bodyTertiaryInverse;
    private final long accent;
    private final long accentDark;
    private final long error;

    /**
     * The trailing h_2 parameter is never read, only making this signature distinct from the
     * private one; AppTheme passes null for it.
     */
    public AppColors(long primary, long primaryDark, long wash, long cardWash, long bodyPrimary, long bodyPrimaryInverse, long bodySecondary, long bodySecondaryInverse, long bodyTertiary, long bodyTertiaryInverse, long accent, long accentDark, long error, h_2 defaultConstructorMarker) {
        this(primary, primaryDark, wash, cardWash, bodyPrimary, bodyPrimaryInverse, bodySecondary, bodySecondaryInverse, bodyTertiary, bodyTertiaryInverse, accent, accentDark, error);
    }

    public final long getAccent() {
        return this.accent;
    }

    public final long getBodyPrimary() {
        return this.bodyPrimary;
    }

    public final long getBodySecondary() {
        return this.bodySecondary;
    }

    public final long getCardWash() {
        return this.cardWash;
    }

    public final long getError() {
        return this.error;
    }

    /**
     * Compares the fields pairwise through o0_2.l in declaration order and returns false at the
     * first pair that fails, so error is reached only after the twelve others match.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AppColors)) {
            return false;
        }
        AppColors appColors = (AppColors) other;
        if (!o0_2.l(this.primary, appColors.primary)) {
            return false;
        }
        if (!o0_2.l(this.primaryDark, appColors.primaryDark)) {
            return false;
        }
        if (!o0_2.l(this.wash, appColors.wash)) {
            return false;
        }
        if (!o0_2.l(this.cardWash, appColors.cardWash)) {
            return false;
        }
        if (!o0_2.l(this.bodyPrimary, appColors.bodyPrimary)) {
            return false;
        }
        if (!o0_2.l(this.bodyPrimaryInverse, appColors.bodyPrimaryInverse)) {
            return false;
        }
        if (!o0_2.l(this.bodySecondary, appColors.bodySecondary)) {
            return false;
        }
        if (!o0_2.l(this.bodySecondaryInverse, appColors.bodySecondaryInverse)) {
            return false;
        }
        if (!o0_2.l(this.bodyTertiary, appColors.bodyTertiary)) {
            return false;
        }
        if (!o0_2.l(this.bodyTertiaryInverse, appColors.bodyTertiaryInverse)) {
            return false;
        }
        if (!o0_2.l(this.accent, appColors.accent)) {
            return false;
        }
        if (!o0_2.l(this.accentDark, appColors.accentDark)) {
            return false;
        }
        return o0_2.l(this.error, appColors.error);
    }

    public final long getPrimary() {
        return this.primary;
    }

    /**
     * Folds the o0_2.r value of each field into a chain of h * 31 + next in declaration order,
     * wrapping on int overflow; if every r value were 1, the running value would go 1, 32, 993,
     * 30784. A field added to equals must be added here too, so that equal objects keep equal
     * hashes.
     */
    public int hashCode() {
        return (((((((((((((((((((((((o0_2.r(this.primary) * 31) + o0_2.r(this.primaryDark)) * 31) + o0_2.r(this.wash)) * 31) + o0_2.r(this.cardWash)) * 31) + o0_2.r(this.bodyPrimary)) * 31) + o0_2.r(this.bodyPrimaryInverse)) * 31) + o0_2.r(this.bodySecondary)) * 31) + o0_2.r(this.bodySecondaryInverse)) * 31) + o0_2.r(this.bodyTertiary)) * 31) + o0_2.r(this.bodyTertiaryInverse)) * 31) + o0_2.r(this.accent)) * 31) + o0_2.r(this.accentDark)) * 31) + o0_2.r(this.error);
    }

    /**
     * Each color is rendered through o0_2.s rather than as a raw long, in the same order as the
     * constructor parameters.
     */
    public String toString() {
        return "AppColors(primary=" + o0_2.s(this.primary) + ", primaryDark=" + o0_2.s(this.primaryDark) + ", wash=" + o0_2.s(this.wash) + ", cardWash=" + o0_2.s(this.cardWash) + ", bodyPrimary=" + o0_2.s(this.bodyPrimary) + ", bodyPrimaryInverse=" + o0_2.s(this.bodyPrimaryInverse) + ", bodySecondary=" + o0_2.s(this.bodySecondary) + ", bodySecondaryInverse=" + o0_2.s(this.bodySecondaryInverse) + ", bodyTertiary=" + o0_2.s(this.bodyTertiary) + ", bodyTertiaryInverse=" + o0_2.s(this.bodyTertiaryInverse) + ", accent=" + o0_2.s(this.accent) + ", accentDark=" + o0_2.s(this.accentDark) + ", error=" + o0_2.s(this.error) + ")";
    }

    /**
     * Assigns every field exactly once with no checks, so any long is accepted for each color.
     */
    private AppColors(long primary, long primaryDark, long wash, long cardWash, long bodyPrimary, long bodyPrimaryInverse, long bodySecondary, long bodySecondaryInverse, long bodyTertiary, long bodyTertiaryInverse, long accent, long accentDark, long error) {
        this.primary = primary;
        this.primaryDark = primaryDark;
        this.wash = wash;
        this.cardWash = cardWash;
        this.bodyPrimary = bodyPrimary;
        this.bodyPrimaryInverse = bodyPrimaryInverse;
        this.bodySecondary = bodySecondary;
        this.bodySecondaryInverse = bodySecondaryInverse;
        this.bodyTertiary = bodyTertiary;
        this.bodyTertiaryInverse = bodyTertiaryInverse;
        this.accent = accent;
        this.accentDark = accentDark;
        this.error = error;
    }
}
