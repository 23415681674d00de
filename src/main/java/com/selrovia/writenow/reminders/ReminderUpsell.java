/*
 * Shows the reminders upsell. show wraps the context in a new MessageDialog and hands it to
 * showInDialog. showInDialog passes DialogHelper the "reminders_upsell" key, the reminders
 * artwork, title and message strings, and the caller's callback.
 */
package com.selrovia.writenow.reminders;

import app.dialog.DialogHelper;

import app.ui.util.DimensionUtils;

import android.content.Context;

import com.selrovia.writenow.R;

import app.dialog.MessageDialog;

import kotlin.jvm.internal.Intrinsics;

public final class ReminderUpsell {
    public static final ReminderUpsell INSTANCE = new ReminderUpsell();

    private ReminderUpsell() {
    }

    public static void show(Context context, DialogHelper.DialogCallback callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(callback, "callback");
        showInDialog(new MessageDialog(context), callback);
    }

    public static void showInDialog(MessageDialog dialog, DialogHelper.DialogCallback callback) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // The 144 dp icon size is converted to pixels here, so DialogHelper receives a pixel value
        // and not dp.
        DialogHelper.show(dialog, "reminders_upsell",
                DimensionUtils.dpToPx(144),  // iconSizePx
                R.drawable.vector_reminders_large,
                R.string.reminders_upsell_title,
                R.string.reminders_upsell_message,
                callback);
    }
}
