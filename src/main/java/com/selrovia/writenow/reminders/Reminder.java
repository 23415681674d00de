/*
 * Models a pending reminder for one note: a note id, a delivery time and a mutable pair of option
 * flags. FACTORY.create fills in defaults for new reminders, while FACTORY.fromStorage rebuilds a
 * stored one from the JSON that optionsToJson wrote. The delivery time can be changed later
 * through setDeliveryTime, but nothing here changes the note id. isSame and Options.equals compare
 * by value, so an edited copy can be checked against the stored original.
 */
package com.selrovia.writenow.reminders;

import app.util.TimeUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.google.gson.Gson;

public final class Reminder {

    /**
     * Two independent flags, both false by default. The setters change an Options in place, so
     * edits reach storage only when optionsToJson is called again.
     */
    public static final class Options {
        private boolean stickyEnabled;
        private boolean highPriorityEnabled;

        public Options(boolean stickyEnabled, boolean highPriorityEnabled) {
            this.stickyEnabled = stickyEnabled;
            this.highPriorityEnabled = highPriorityEnabled;
        }

        /**
         * Default-argument constructor. Bit 1 of mask forces the first flag to false and bit 2
         * forces the second, so a mask of 3 yields Options(false, false) whatever the flag arguments
         * hold.
         */
        public /* synthetic */ Options(boolean stickyEnabled, boolean highPriorityEnabled, int mask, DefaultConstructorMarker defaultConstructorMarker) {
            this((mask & 1) != 0 ? false : stickyEnabled, (mask & 2) != 0 ? false : highPriorityEnabled);
        }

        /**
         * Each set bit in mask takes that flag from options instead of the argument. Mask 3 returns
         * an exact value copy, and mask 0 uses stickyEnabled and highPriorityEnabled as given.
         */
        public static /* synthetic */ Options copy$default(Options options, boolean stickyEnabled, boolean highPriorityEnabled, int mask, Object obj) {
            if ((mask & 1) != 0) {
                stickyEnabled = options.stickyEnabled;
            }
            if ((mask & 2) != 0) {
                highPriorityEnabled = options.highPriorityEnabled;
            }
            return options.copy(stickyEnabled, highPriorityEnabled);
        }

        public final Options copy(boolean stickyEnabled, boolean highPriorityEnabled) {
            return new Options(stickyEnabled, highPriorityEnabled);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Options)) {
                return false;
            }
            Options options = (Options) other;
            // Value equality over both flags, matching hashCode, so two separately built Options
            // with the same flags compare equal.
            return this.stickyEnabled == options.stickyEnabled && this.highPriorityEnabled == options.highPriorityEnabled;
        }

        public final boolean isHighPriorityEnabled() {
            return this.highPriorityEnabled;
        }

        public final boolean isStickyEnabled() {
            return this.stickyEnabled;
        }

        public final void setHighPriorityEnabled(boolean highPriorityEnabled) {
            this.highPriorityEnabled = highPriorityEnabled;
        }

        public final void setStickyEnabled(boolean stickyEnabled) {
            this.stickyEnabled = stickyEnabled;
        }

        @Override
        public int hashCode() {
            // Boolean.hashCode gives 1231 for true and 1237 for false. For example, stickyEnabled
            // true and highPriorityEnabled false give 1231 * 31 + 1237 = 39398.
            return (Boolean.hashCode(this.stickyEnabled) * 31) + Boolean.hashCode(this.highPriorityEnabled);
        }

        @Override
        public String toString() {
            return "Options(stickyEnabled=" + this.stickyEnabled + ", highPriorityEnabled=" + this.highPriorityEnabled + ")";
        }
    }

    public static final class Factory {
        private Factory() {
        }

        public /* synthetic */ Factory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Mask 6 sets bits 2 and 4, so both defaults apply: deliveryTime becomes TimeUtils.now()
         * plus 86,400,000, one day counted in milliseconds, and options has both flags off.
         */
        public final Reminder create(String noteId) {
            Intrinsics.checkNotNullParameter(noteId, "noteId");
            return new Reminder(noteId, 0L, null, 6, null);
        }

        /**
         * optionsJson is expected in the form optionsToJson produces. If Gson yields null, the
         * expression check throws instead of building a Reminder with null options.
         */
        public final Reminder fromStorage(String noteId, long deliveryTime, String optionsJson) {
            Intrinsics.checkNotNullParameter(noteId, "noteId");
            Intrinsics.checkNotNullParameter(optionsJson, "optionsJson");
            Options json = new Gson().fromJson(optionsJson, Options.class);
            Intrinsics.checkNotNullExpressionValue(json, "fromJson(...)");
            return new Reminder(noteId, deliveryTime, json);
        }
    }

    public static final Factory FACTORY = new Factory(null);
    public static final int ENTRY_SIZE = 8;
    private long deliveryTime;
    private String noteId;
    private final Options options;

    private Reminder(String noteId, long deliveryTime, Options options) {
        this.noteId = noteId;
        this.deliveryTime = deliveryTime;
        this.options = options;
    }

    /* synthetic */ Reminder(String noteId, long deliveryTime, Options options, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // Bit 2 of mask defaults deliveryTime and bit 4 defaults options. Bit 1 is never tested, so
        // noteId is always taken as passed.
        this(noteId, (mask & 2) != 0 ? TimeUtils.now() + 86400000 : deliveryTime, (mask & 4) != 0 ? new Options(false, false, 3, null) : options);
    }

    public /* synthetic */ Reminder(String noteId, long deliveryTime, Options options, DefaultConstructorMarker defaultConstructorMarker) {
        this(noteId, deliveryTime, options);
    }

    public final Reminder copy() {
        // Mask 3 makes copy$default take both flags from this reminder. The copy therefore gets
        // its own Options object with equal values, and later setter calls on one do not affect
        // the other.
        return new Reminder(noteId, deliveryTime, Options.copy$default(options, false, false, 3, null));
    }

    public final long getDeliveryTime() {
        return deliveryTime;
    }

    public final String getNoteId() {
        return noteId;
    }

    public final Options getOptions() {
        return options;
    }

    /**
     * Gson writes the two flag fields by name, which is the form fromStorage reads back from the
     * options column.
     */
    public final String optionsToJson() {
        String json = new Gson().toJson(options);
        Intrinsics.checkNotNullExpressionValue(json, "toJson(...)");
        return json;
    }

    /**
     * True only for a non-null reminder with an equal noteId, an identical deliveryTime and
     * value-equal options. A copy() result stays the same until either side is changed.
     */
    public final boolean isSame(Reminder other) {
        return other != null && Intrinsics.areEqual(noteId, other.noteId)
                && deliveryTime == other.deliveryTime
                && Intrinsics.areEqual(options, other.options);
    }

    public final void setDeliveryTime(long deliveryTime) {
        this.deliveryTime = deliveryTime;
    }
}
