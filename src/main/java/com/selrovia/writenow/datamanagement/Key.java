package com.selrovia.writenow.datamanagement;

/**
 * Preference keys used by the legacy application.
 */
public enum Key {
    FIRST_TIME_SETUP,

    INSTALL_DATE,

    NOWPAD_ENABLED,

    TRIGGER_REGION,

    REGION_THICKNESS,

    PIN_NOTIFICATION_METHOD,

    DISABLE_SCREEN_TIMEOUT,

    DEFAULT_FOLDER,

    DEFAULT_NOTE_TYPE,

    SHAKE_TO_CLEAR,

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

    UPDATE_INFO, LAST_UPDATE_REMINDER,

    /**
     * 1 while a one-time message or reminder is still to be shown, 0 once dismissed
     */
    ASSET_NOTE_PASSWORD_DISCLAIMER_MESSAGE, WIDGET_TIP_MESSAGE, REMIND_FEEDBACK,
    FOLDER_GO_BACK_TIP_MESSAGE, IMPORT_TIP_MESSAGE

}
