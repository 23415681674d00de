package com.selrovia.writenow.legacy.data;

/**
 * Preference keys used by the legacy application.
 */
public enum LegacyPrefKeys {
    NOWPAD_ENABLED,

    TRIGGER_REGION,

    REGION_THICKNESS,

    PIN_NOTIFICATION_METHOD,

    DISABLE_SCREEN_TIMEOUT,

    DEFAULT_FOLDER,

    /**
     * Current profile name
     */
    PROFILE_NAME,

    EXPORT_INCLUDE_TIME,

    EXPORT_REPLACE_INVALID_CHARACTERS,

    /**
     * Note ids of the five most recent notes
     */
    RECENT_NOTE_1,
    RECENT_NOTE_2,
    RECENT_NOTE_3,
    RECENT_NOTE_4,
    RECENT_NOTE_5,

    PINNED_NOTE_ID,

    /**
     * Entries separated by ` (backtick character), each starting with the notification id
     * followed by a comma
     */
    PINNED_NOTES,

    RECOVERED_NOTE_ID,

    WIDGET_IDENTIFIERS,

    WIDGETS_TRANSPARENT, WIDGETS_INVERT_COLORS, WIDGETS_TRANSPARENCY,

    LAST_UPDATE_CHECK,

    UPDATE_INFO, LAST_UPDATE_REMINDER

}
