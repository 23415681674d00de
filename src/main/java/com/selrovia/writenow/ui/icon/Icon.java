/*
 * Catalog of app icons, each holding drawable ids for up to three sizes (18, 24 and 48 dp), with 0
 * marking a size the icon lacks. The static helpers name where an icon is shown, map that place to
 * a size, then ask the private get for the id. When the size is missing, debug builds throw. Other
 * builds report the problem to Crashlytics and fall back to another size, so callers always
 * receive some drawable id in those builds.
 */
package com.selrovia.writenow.ui.icon;

import app.util.AppVersion;
import com.selrovia.writenow.R;

public enum Icon {

    /**
     * Arguments are the 18, 24 and 48 dp drawable ids in that order; 0 means that size is absent.
     */
    ADD(0, R.drawable.ic_add_24dp, 0),
    ADD_CIRCLE(0, R.drawable.ic_add_circle_24dp, 0),
    BACK(0, R.drawable.ic_back_24dp, 0),
    BACKSPACE(0, R.drawable.ic_backspace_24dp, 0),
    BACKUP(0, R.drawable.ic_backup_24dp, 0),
    BELL(0, R.drawable.ic_bell_24dp, 0),
    BRIEFCASE(0, R.drawable.ic_briefcase_24dp, 0),
    CALENDAR(0, R.drawable.ic_calendar_24dp, 0),
    CAMERA(0, R.drawable.ic_camera_24dp, 0),
    CHECK(0, R.drawable.ic_check_24dp, 0),
    CHECK_ALL(0, R.drawable.ic_check_all_24dp, 0),
    CHECKED_LIST(0, R.drawable.ic_checked_list_24dp, 0),
    CHECKLIST(R.drawable.ic_checklist_18dp, R.drawable.ic_checklist_24dp, 0),
    CHEVRON(R.drawable.ic_chevron_18dp, 0, 0),
    CLIPBOARD(0, R.drawable.ic_clipboard_24dp, 0),
    CLOCK(0, R.drawable.ic_clock_24dp, 0),
    CLOSE(0, R.drawable.ic_close_24dp, 0),
    CLOUD(0, R.drawable.ic_cloud_24dp, 0),
    COLLAPSE(0, R.drawable.ic_collapse_24dp, 0),
    COPY(0, R.drawable.ic_copy_24dp, 0),
    CROP_ROTATE(0, R.drawable.ic_crop_rotate_24dp, 0),
    CUT(0, R.drawable.ic_cut_24dp, 0),
    DIALPAD(0, R.drawable.ic_dialpad_24dp, 0),
    DISLIKE(0, R.drawable.ic_dislike_24dp, 0),
    DONE(0, R.drawable.ic_done_24dp, 0),
    DOWN(0, R.drawable.ic_down_24dp, 0),
    DOWNLOAD(0, R.drawable.ic_download_24dp, 0),
    EMAIL(0, R.drawable.ic_email_24dp, 0),
    EMPTY_TRASH(0, R.drawable.ic_empty_trash_24dp, 0),
    EXPAND(0, R.drawable.ic_expand_24dp, 0),
    EXPORT(0, R.drawable.ic_export_24dp, 0),
    FILE(0, R.drawable.ic_file_24dp, 0),
    FINGERPRINT(0, R.drawable.ic_fingerprint_24dp, 0),
    FLIP(0, R.drawable.ic_flip_24dp, 0),
    FOLDER(R.drawable.ic_folder_18dp, 0, 0),
    FOLDER_OUTLINE(0, R.drawable.ic_folder_outline_24dp, 0),
    GRID(0, R.drawable.ic_grid_24dp, 0),
    HELP(0, R.drawable.ic_help_24dp, 0),
    HINT(0, R.drawable.ic_hint_24dp, 0),
    IMAGE(0, R.drawable.ic_image_24dp, 0),
    IMAGE_RESIZE(0, R.drawable.ic_image_resize_24dp, 0),
    INFO(0, R.drawable.ic_info_24dp, 0),
    LIKE(0, R.drawable.ic_like_24dp, 0),
    LOCK(R.drawable.ic_lock_18dp, R.drawable.ic_lock_24dp, 0),
    LOCK_CLOCK(0, R.drawable.ic_lock_clock_24dp, 0),
    LOCK_OFF(0, R.drawable.ic_lock_off_24dp, 0),
    LOCK_OFF_OUTLINE(0, R.drawable.ic_lock_off_outline_24dp, 0),
    LOCK_OUTLINE(0, R.drawable.ic_lock_outline_24dp, R.drawable.ic_lock_outline_48dp),
    MERGE(0, R.drawable.ic_merge_24dp, 0),
    MIC(R.drawable.ic_mic_18dp, R.drawable.ic_mic_24dp, 0),
    MIC_OUTLINE(0, R.drawable.ic_mic_outline_24dp, 0),
    MIGRATE(0, R.drawable.ic_migrate_24dp, 0),
    MORE_HORIZONTAL(0, R.drawable.ic_more_horizontal_24dp, 0),
    MORE_VERTICAL(0, R.drawable.ic_more_vertical_24dp, 0),
    NEW_FOLDER(0, R.drawable.ic_new_folder_24dp, 0),
    NOTE(R.drawable.ic_note_18dp, 0, 0),
    NOTE_OUTLINE(0, R.drawable.ic_note_outline_24dp, 0),
    PALETTE(0, R.drawable.ic_palette_24dp, 0),
    PENCIL(0, R.drawable.ic_pencil_24dp, R.drawable.ic_pencil_48dp),
    PENCIL_OUTLINE(0, R.drawable.ic_pencil_outline_24dp, 0),
    PIN(0, R.drawable.ic_pin_24dp, 0),
    PRIVACY(0, R.drawable.ic_privacy_24dp, 0),
    RECENT(0, R.drawable.ic_recent_24dp, 0),
    REMOVE_OUTLINE(0, R.drawable.ic_remove_outline_24dp, 0),
    RESTORE(0, R.drawable.ic_restore_24dp, 0),
    ROTATE_CLOCKWISE(0, R.drawable.ic_rotate_clockwise_24dp, 0),
    ROTATE_COUNTER_CLOCKWISE(0, R.drawable.ic_rotate_counter_clockwise_24dp, 0),
    SD_CARD(0, R.drawable.ic_sd_card_24dp, 0),
    SEARCH(0, R.drawable.ic_search_24dp, R.drawable.ic_search_48dp),
    SECURITY(0, R.drawable.ic_security_24dp, 0),
    SELECT_ALL(0, R.drawable.ic_select_all_24dp, 0),
    SETTINGS(0, R.drawable.ic_settings_24dp, 0),
    SKETCH(0, R.drawable.ic_sketch_24dp, 0),
    SORT(0, R.drawable.ic_sort_24dp, 0),
    SORT_ALPHABETICAL(0, R.drawable.ic_sort_alphabetical_24dp, 0),
    SQUARE_RATIO(0, R.drawable.ic_square_ratio_24dp, 0),
    STAR(0, R.drawable.ic_star_24dp, 0),
    STORAGE(0, R.drawable.ic_storage_24dp, 0),
    SUCCESS(0, R.drawable.ic_success_24dp, 0),
    TEXT(0, R.drawable.ic_text_24dp, 0),
    TIPS(0, R.drawable.ic_tips_24dp, 0),
    TRASH(0, R.drawable.ic_trash_24dp, 0),
    TRASH_OUTLINE(0, R.drawable.ic_trash_outline_24dp, R.drawable.ic_trash_outline_48dp),
    UNAVAILABLE(0, R.drawable.ic_unavailable_24dp, R.drawable.ic_unavailable_48dp),
    UP(0, R.drawable.ic_up_24dp, 0),
    UPLOAD(0, R.drawable.ic_upload_24dp, 0),
    VALID(R.drawable.ic_valid_18dp, 0, 0),
    WARNING(R.drawable.ic_warning_18dp, 0, 0),
    WARNING_OUTLINE(0, R.drawable.ic_warning_outline_24dp, 0);

    /**
     * Zero in any of these is the absent marker checked by get; a nonzero value is returned
     * unchanged.
     */
    private final int mRes18;
    private final int mRes24;
    private final int mRes48;

    Icon(int res18, int res24, int res48) {
        this.mRes18 = res18;
        this.mRes24 = res24;
        this.mRes48 = res48;
    }

    /**
     * Only LOCK_OUTLINE, PENCIL, SEARCH, TRASH_OUTLINE and UNAVAILABLE have a 48 dp drawable; any
     * other icon here takes the fallback path in get.
     */
    public static int modal(Icon i) {
        return i.getRes48();
    }

    public static int listSection(Icon i) {
        return i.getRes24();
    }

    /**
     * Explorer rows and input fields use the 18 dp set, which only a few icons such as FOLDER,
     * NOTE and WARNING provide.
     */
    public static int explorerListItem(Icon i) {
        return i.getRes18();
    }

    public static int inputField(Icon i) {
        return i.getRes18();
    }

    public static int titleBar(Icon i) {
        return i.getRes24();
    }

    public static int menu(Icon i) {
        return i.getRes24();
    }

    public static int banner(Icon i) {
        return i.getRes24();
    }

    public static int promotionBanner(Icon i) {
        return i.getRes24();
    }

    public static int toolbar(Icon i) {
        return i.getRes24();
    }

    /**
     * The exception is built before the build check so that the same message is both reported and
     * thrown; it names the icon and the size asked for.
     */
    private int get(int res, String size) {
        if (res == 0) {
            UnsupportedOperationException exception =
                    new UnsupportedOperationException(
                            "Icon \"" + this.name() + "\" does not have a " + size + "dp res");
            // Debug builds skip the fallback and throw, so a missing size shows up at once during
            // development.
            if (!AppVersion.isDebugBuild()) {
                // Try a different resource to prevent a crash (and report this issue for a fix)
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(exception);
                // The fallback tries 18, then 24, then 48, whatever size was requested. LOCK asked
                // for by modal has no 48 dp id, so it gets its 18 dp one rather than its 24 dp
                // one; CHEVRON asked for by toolbar gets its 18 dp drawable.
                if (mRes18 != 0) return mRes18;
                if (mRes24 != 0) return mRes24;
                if (mRes48 != 0) return mRes48;
            }
            // Other builds reach this only if all three ids are 0, which is true of no constant
            // listed here.
            throw exception;
        }
        return res;
    }

    private int getRes18() {
        return get(this.mRes18, "18");
    }

    private int getRes24() {
        return get(this.mRes24, "24");
    }

    private int getRes48() {
        return get(this.mRes48, "48");
    }

}
