/*
 * Builds the default title for a new note from the title-style preference: blank, or the current
 * date or date and time in one of three TimeUtils formats. getTitleStyle reads and parses the
 * stored style, and formatTitle turns a style into text. TitleStyle also carries the string
 * resource used to label each choice.
 */
package com.selrovia.writenow.composer.util;

import app.util.TimeUtils;

import android.content.Context;

import com.selrovia.writenow.R;

import preferences.PrefsStore;

import preferences.PreferenceKeys;

public abstract class NewNoteTitleCreator {

    /**
     * The stored value must match an enum constant name exactly; any other name gives BLANK.
     */
    public static TitleStyle getTitleStyle(Context context) {
        try {
            String style = PrefsStore.getString(context, PreferenceKeys.newNoteTitle);
            return TitleStyle.valueOf(style);

        } catch (IllegalArgumentException e) {
            // Illegal value specified for preference
            return TitleStyle.BLANK;
        }
    }

    public static String createTitle(Context context) {
        return formatTitle(getTitleStyle(context));
    }

    /**
     * The default label shares the BLANK branch, so any style not listed yields an empty title.
     * The date styles read the clock at call time.
     */
    public static String formatTitle(TitleStyle titleStyle) {
        String base;

        switch (titleStyle) {
            default:
            case BLANK:
                base = "";
                break;
            case DATE:
                base = TimeUtils.formatDate(TimeUtils.now());
                break;
            case DATE_TIME:
                base = TimeUtils.formatDateAndTime(TimeUtils.now());
                break;
            case DATE_TIME_FULL:
                base = TimeUtils.formatDateTime(TimeUtils.now());
                break;
        }

        return base;
    }

    public static enum TitleStyle {
        BLANK(R.string.pref_new_note_title_blank),
        DATE(R.string.pref_new_note_title_date),
        DATE_TIME(R.string.pref_new_note_title_date_and_time),
        DATE_TIME_FULL(R.string.pref_new_note_title_date_time);

        /**
         * String resource labeling this style among the preference choices.
         */
        private final int mLabelRes;

        private TitleStyle(int LabelRes) {
            mLabelRes = LabelRes;
        }

        public int getLabelRes() {
            return mLabelRes;
        }
    }
    
}
