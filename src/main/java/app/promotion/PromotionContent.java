/*
 * Describes a fixed promotion: an icon given as an int or as a nullable Integer, a title, a
 * message and up to two PromotionAction buttons. Each button holds a label, a dismiss-on-tap flag
 * and a click listener. Instances come from Companion.builder(), whose Builder starts from
 * defaults, takes values through chained setters and copies them into a new PromotionContent on
 * build. Actions come from PromotionAction.Companion.create.
 */
package app.promotion;

import android.view.View;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PromotionContent {
    public static final int MAX_ITEMS = 8;
    public static final Companion Companion = new Companion(null);
    /**
     * Plain int icon value; it is 0 when never set through the builder.
     */
    private final int iconRes;
    private final String title;
    private final String message;
    private final PromotionAction primaryAction;
    private final PromotionAction secondaryAction;
    /**
     * Nullable counterpart of iconRes; here null, rather than 0, marks the value as unset.
     */
    private final Integer iconResId;

    /**
     * Private, so only the builder or the marker bridge below can construct an instance; all
     * fields are final and never change afterwards.
     */
    private PromotionContent(int iconRes, String title, String message, PromotionAction primaryAction, PromotionAction secondaryAction, Integer iconResId) {
        this.iconRes = iconRes;
        this.title = title;
        this.message = message;
        this.primaryAction = primaryAction;
        this.secondaryAction = secondaryAction;
        this.iconResId = iconResId;
    }

    public /* synthetic */ PromotionContent(int iconRes, String title, String message, PromotionAction primaryAction, PromotionAction secondaryAction, Integer iconResId, DefaultConstructorMarker marker) {
        this(iconRes, title, message, primaryAction, secondaryAction, iconResId);
    }

    public final int getIconRes() {
        return this.iconRes;
    }

    public final Integer getIconResId() {
        return this.iconResId;
    }

    public final String getMessage() {
        return this.message;
    }

    public final PromotionAction getPrimaryAction() {
        return this.primaryAction;
    }

    public final PromotionAction getSecondaryAction() {
        return this.secondaryAction;
    }

    public final String getTitle() {
        return this.title;
    }

    public static final class Companion {
        public final Builder builder() {
            // Mask 63 is 1+2+4+8+16+32, so every argument takes its default: iconRes 0, an empty
            // title and message, and null actions and iconResId. The passed placeholder values and
            // the null marker are ignored.
            return new Builder(0, null, null, null, null, null, 63, null);
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Mutable: each setter overwrites one field and returns the same Builder, so calls chain and
     * the last value set for a field wins.
     */
    public static final class Builder {
        private int iconRes;
        private String title;
        private String message;
        private PromotionAction primaryAction;
        private PromotionAction secondaryAction;
        private Integer iconResId;

        public Builder(int iconRes, String title, String message, PromotionAction primaryAction, PromotionAction secondaryAction, Integer iconResId) {
            this.iconRes = iconRes;
            this.title = title;
            this.message = message;
            this.primaryAction = primaryAction;
            this.secondaryAction = secondaryAction;
            this.iconResId = iconResId;
        }

        // Each bit of mask selects the default value for the matching argument
        public Builder(int iconRes, String title, String message, PromotionAction primaryAction, PromotionAction secondaryAction, Integer iconResId, int mask, DefaultConstructorMarker marker) {
            // For example, mask 5 (1+4) replaces iconRes with 0 and message with an empty string
            // but keeps title and the other passed values.
            this((mask & 1) != 0 ? 0 : iconRes, (mask & 2) != 0 ? "" : title, (mask & 4) != 0 ? "" : message, (mask & 8) != 0 ? null : primaryAction, (mask & 16) != 0 ? null : secondaryAction, (mask & 32) != 0 ? null : iconResId);
        }

        public final Builder setIconRes(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        /**
         * Boxes the int into the nullable field; once set, the builder has no way to reset it to
         * null.
         */
        public final Builder setIconResId(int iconResId) {
            this.iconResId = iconResId;
            return this;
        }

        public final Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public final Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public final Builder setPrimaryAction(PromotionAction primaryAction) {
            this.primaryAction = primaryAction;
            return this;
        }

        /**
         * Passes the current references rather than copies, so calling build again after more
         * setters gives a separate instance and earlier ones keep their values. secondaryAction
         * keeps its constructor value, which is null when the builder came from
         * Companion.builder().
         */
        public final PromotionContent build() {
            return new PromotionContent(this.iconRes, this.title, this.message, this.primaryAction, this.secondaryAction, this.iconResId, null);
        }
    }

    /**
     * Holds a label, a dismissOnTap flag and a click listener, all fixed at construction and
     * exposed only through getters.
     */
    public static final class PromotionAction {
        public static final int MAX_ITEMS = 8;
        public static final Companion Companion = new Companion(null);
        private final String label;
        private final boolean dismissOnTap;
        private final View.OnClickListener listener;

        private PromotionAction(String label, boolean dismissOnTap, View.OnClickListener listener) {
            this.label = label;
            this.dismissOnTap = dismissOnTap;
            this.listener = listener;
        }

        public /* synthetic */ PromotionAction(String label, boolean dismissOnTap, View.OnClickListener listener, DefaultConstructorMarker marker) {
            this(label, dismissOnTap, listener);
        }

        public final View.OnClickListener getListener() {
            return this.listener;
        }

        public final boolean isDismissOnTap() {
            return this.dismissOnTap;
        }

        public final String getLabel() {
            return this.label;
        }

        public static final class Companion {
            /**
             * Public way to build an action besides the marker constructor; arguments are stored
             * as given, with no null checks.
             */
            public final PromotionAction create(String label, boolean dismissOnTap, View.OnClickListener listener) {
                return new PromotionAction(label, dismissOnTap, listener, null);
            }

            private Companion() {
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }
        }
    }
}
