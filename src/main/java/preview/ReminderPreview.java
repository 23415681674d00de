/*
 * Whether the composer's overflow menu offers Reminder to a user without the reminders feature.
 * The item is previewed to everyone: without the feature, choosing it opens the reminders upsell
 * (ComposerPresenter.openReminderDialog).
 */
package preview;

public final class ReminderPreview {

    private ReminderPreview() {
    }

    public static boolean isEnabled() {
        return true;
    }
}
