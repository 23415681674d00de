/*
 * Immutable bundle of thirteen l1_2 text styles, one per named role, built by
 * AppTheme.createAppTextStyles from Android style resources. The constructor passes every argument
 * to o_2.e before storing it. equals, hashCode and toString all walk the fields in the same
 * declaration order.
 */
package app.theme;

import androidx.compose.ui.text.l1_2;

import c8.o_2;

public final class AppTextStyles {
    /**
     * Field order mirrors the constructor; since every parameter has the same type, swapping two
     * arguments compiles but swaps the roles.
     */
    private final l1_2 title;
    private final l1_2 titleInverse;
    private final l1_2 subhead;
    private final l1_2 subheadSecondary;
    private final l1_2 body1;
    private final l1_2 body1Secondary;
    private final l1_2 body2;
    private final l1_2 body2Secondary;
    private final l1_2 body2SecondaryInverse;
    private final l1_2 caption;
    private final l1_2 captionBold;
    private final l1_2 captionSecondary;
    private final l1_2 captionSecondaryBold;

    /**
     * Each argument goes to o_2.e with its parameter name, and all thirteen calls run before the
     * first field is assigned, so if any of them throws, no partly assigned instance exists.
     */
    public AppTextStyles(l1_2 title, l1_2 titleInverse, l1_2 subhead, l1_2 subheadSecondary, l1_2 body1, l1_2 body1Secondary, l1_2 body2, l1_2 body2Secondary, l1_2 body2SecondaryInverse, l1_2 caption, l1_2 captionBold, l1_2 captionSecondary, l1_2 captionSecondaryBold) {
        o_2.e(title, "title");
        o_2.e(titleInverse, "titleInverse");
        o_2.e(subhead, "subhead");
        o_2.e(subheadSecondary, "subheadSecondary");
        o_2.e(body1, "body1");
        o_2.e(body1Secondary, "body1Secondary");
        o_2.e(body2, "body2");
        o_2.e(body2Secondary, "body2Secondary");
        o_2.e(body2SecondaryInverse, "body2SecondaryInverse");
        o_2.e(caption, "caption");
        o_2.e(captionBold, "captionBold");
        o_2.e(captionSecondary, "captionSecondary");
        o_2.e(captionSecondaryBold, "captionSecondaryBold");
        this.title = title;
        this.titleInverse = titleInverse;
        this.subhead = subhead;
        this.subheadSecondary = subheadSecondary;
        this.body1 = body1;
        this.body1Secondary = body1Secondary;
        this.body2 = body2;
        this.body2Secondary = body2Secondary;
        this.body2SecondaryInverse = body2SecondaryInverse;
        this.caption = caption;
        this.captionBold = captionBold;
        this.captionSecondary = captionSecondary;
        this.captionSecondaryBold = captionSecondaryBold;
    }

    /**
     * Returns the stored instance itself, so every caller shares the same l1_2 object.
     */
    public final l1_2 getTitle() {
        return this.title;
    }

    /**
     * Returns early on identity, then requires the same type, then compares field pairs through
     * o_2.a from title down to captionSecondaryBold, stopping at the first mismatch.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return (other instanceof AppTextStyles) && o_2.a(this.title, ((AppTextStyles) other).title) && o_2.a(this.titleInverse, ((AppTextStyles) other).titleInverse) && o_2.a(this.subhead, ((AppTextStyles) other).subhead) && o_2.a(this.subheadSecondary, ((AppTextStyles) other).subheadSecondary) && o_2.a(this.body1, ((AppTextStyles) other).body1) && o_2.a(this.body1Secondary, ((AppTextStyles) other).body1Secondary) && o_2.a(this.body2, ((AppTextStyles) other).body2) && o_2.a(this.body2Secondary, ((AppTextStyles) other).body2Secondary) && o_2.a(this.body2SecondaryInverse, ((AppTextStyles) other).body2SecondaryInverse) && o_2.a(this.caption, ((AppTextStyles) other).caption) && o_2.a(this.captionBold, ((AppTextStyles) other).captionBold) && o_2.a(this.captionSecondary, ((AppTextStyles) other).captionSecondary) && o_2.a(this.captionSecondaryBold, ((AppTextStyles) other).captionSecondaryBold);
    }

    /**
     * Combines the fields' own hashCode values in declaration order as h * 31 + next, wrapping on
     * int overflow; with hashes 1, 2 and 3 in the first three fields the running value goes 1, 33,
     * 1026.
     */
    public int hashCode() {
        return (((((((((((((((((((((((this.title.hashCode() * 31) + this.titleInverse.hashCode()) * 31) + this.subhead.hashCode()) * 31) + this.subheadSecondary.hashCode()) * 31) + this.body1.hashCode()) * 31) + this.body1Secondary.hashCode()) * 31) + this.body2.hashCode()) * 31) + this.body2Secondary.hashCode()) * 31) + this.body2SecondaryInverse.hashCode()) * 31) + this.caption.hashCode()) * 31) + this.captionBold.hashCode()) * 31) + this.captionSecondary.hashCode()) * 31) + this.captionSecondaryBold.hashCode();
    }

    /**
     * Copies each field into a local and then concatenates, so each style appears through its own
     * toString in the fixed field order.
     */
    public String toString() {
        l1_2 title = this.title;
        l1_2 titleInverse = this.titleInverse;
        l1_2 subhead = this.subhead;
        l1_2 subheadSecondary = this.subheadSecondary;
        l1_2 body1 = this.body1;
        l1_2 body1Secondary = this.body1Secondary;
        l1_2 body2 = this.body2;
        l1_2 body2Secondary = this.body2Secondary;
        l1_2 body2SecondaryInverse = this.body2SecondaryInverse;
        l1_2 caption = this.caption;
        l1_2 captionBold = this.captionBold;
        l1_2 captionSecondary = this.captionSecondary;
        l1_2 captionSecondaryBold = this.captionSecondaryBold;
        return "AppTextStyles(title=" + title + ", titleInverse=" + titleInverse + ", subhead=" + subhead + ", subheadSecondary=" + subheadSecondary + ", body1=" + body1 + ", body1Secondary=" + body1Secondary + ", body2=" + body2 + ", body2Secondary=" + body2Secondary + ", body2SecondaryInverse=" + body2SecondaryInverse + ", caption=" + caption + ", captionBold=" + captionBold + ", captionSecondary=" + captionSecondary + ", captionSecondaryBold=" + captionSecondaryBold + ")";
    }
}
