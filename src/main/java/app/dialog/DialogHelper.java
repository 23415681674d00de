/*
 * Static shortcuts that build, fill and show MessageDialog instances. The show* methods create a
 * new dialog from a Context and pass it to the matching configure* method. Every configure* path
 * ends in configureDialogFull, which applies the non-zero resource ids, adds any extra view items
 * and then shows the dialog.
 */
package app.dialog;

import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.selrovia.writenow.R;

import app.ui.dialog.ViewItem;
import app.ui.picker.ModalExtension;
import app.ui.picker.UpsellExtension;

public abstract class DialogHelper {
    public static MessageDialog showDialog(Context context, int titleRes, int messageRes, int buttonRes) {
        return configureDialog(new MessageDialog(context), titleRes, messageRes, buttonRes);
    }

    public static MessageDialog showDialogWithCallback(Context context, int titleRes, int messageRes, int buttonRes, MessageDialog.ButtonCallback callback) {
        return configureDialogWithCallback(new MessageDialog(context), titleRes, messageRes, buttonRes, callback);
    }

    public static MessageDialog showDialogWithListeners(Context context, int titleRes, int messageRes, int buttonRes, MessageDialog.ButtonCallback callback, int negativeRes, MessageDialog.ButtonCallback negativeCallback, ViewItem... extraItems) {
        return configureDialogFull(new MessageDialog(context), titleRes, messageRes, buttonRes, callback, negativeRes, negativeCallback, extraItems);
    }

    public static MessageDialog showDialogWithContents(Context context, int titleRes, int messageRes, int buttonRes, MessageDialog.ButtonCallback callback, ViewItem... items) {
        return configureDialogWithContents(new MessageDialog(context), titleRes, messageRes, buttonRes, callback, items);
    }

    public static MessageDialog configureDialog(MessageDialog dialog, int titleRes, int messageRes, int buttonRes) {
        // No items are passed, so extraItems arrives as an empty array and no contents are added.
        return configureDialogFull(dialog, titleRes, messageRes, buttonRes, null, 0, null);
    }

    public static MessageDialog configureDialogWithCallback(MessageDialog dialog, int titleRes, int messageRes, int buttonRes, MessageDialog.ButtonCallback callback) {
        return configureDialogFull(dialog, titleRes, messageRes, buttonRes, callback, 0, null);
    }

    /**
     * A resource id of 0 means that part is left out. For example, configureDialog(d, title, 0,
     * ok) sets a title and a positive button but no message and no negative button. The method
     * also calls show(), so the returned dialog is already on screen.
     */
    public static MessageDialog configureDialogFull(MessageDialog dialog, int titleRes, int messageRes, int buttonRes, MessageDialog.ButtonCallback callback, int negativeRes, MessageDialog.ButtonCallback negativeCallback, ViewItem... extraItems) {
        if (titleRes != 0) {
            dialog.setTitle(titleRes);
        }
        if (messageRes != 0) {
            // The message string is parsed as HTML, so markup in the resource becomes styled text.
            dialog.setMessage(Html.fromHtml(dialog.getContext().getString(messageRes)));
        }
        if (buttonRes != 0) {
            // A null callback is accepted; with dismissOnButton at its default, the button then
            // only dismisses the dialog.
            dialog.setPositiveButton(buttonRes, callback);
        }
        if (negativeRes != 0) {
            dialog.setNegativeButton(negativeRes, negativeCallback);
        }
        if (extraItems != null && extraItems.length > 0) {
            dialog.addContents(extraItems);
        }
        dialog.show();
        return dialog;
    }

    /** The same set-up for the composer's and the encryption screens' {@link ModalDialog}. */
    public static ModalDialog configureDialogFull(ModalDialog dialog, int titleRes, int messageRes, int buttonRes, ModalDialog.ButtonListener callback, int negativeRes, ModalDialog.ButtonListener negativeCallback, ModalExtension... extras) {
        if (titleRes != 0) {
            dialog.setTitle(titleRes);
        }
        if (messageRes != 0) {
            dialog.setMessage(Html.fromHtml(dialog.getContext().getString(messageRes)));
        }
        if (buttonRes != 0) {
            dialog.setPositiveButton(buttonRes, callback);
        }
        if (negativeRes != 0) {
            dialog.setNegativeButton(negativeRes, negativeCallback);
        }
        if (extras != null && extras.length > 0) {
            dialog.addContents(extras);
        }
        dialog.show();
        return dialog;
    }

    public static ModalDialog configureDialogWithCallback(ModalDialog dialog, int titleRes, int messageRes, int buttonRes, ModalDialog.ButtonListener callback) {
        return configureDialogFull(dialog, titleRes, messageRes, buttonRes, callback, 0, null);
    }

    public static ModalDialog showAlert(ModalDialog dialog, int titleRes, int messageRes, int buttonRes, ModalDialog.ButtonListener callback) {
        return configureDialogFull(dialog, titleRes, messageRes, buttonRes, callback, 0, null);
    }

    public static ModalDialog showConfirm(ModalDialog dialog, int titleRes, int messageRes, int buttonRes, ModalDialog.ButtonListener callback, int negativeRes, ModalDialog.ButtonListener negativeCallback) {
        return configureDialogFull(dialog, titleRes, messageRes, buttonRes, callback, negativeRes, negativeCallback);
    }

    public static MessageDialog configureDialogWithContents(MessageDialog dialog, int titleRes, int messageRes, int buttonRes, MessageDialog.ButtonCallback callback, ViewItem... items) {
        return configureDialogFull(dialog, titleRes, messageRes, buttonRes, callback, 0, null, items);
    }

    /**
     * Upsell for a Plus feature: title, image and message, with a button that hands the caller an
     * intent for the Plus shop (tagged with where the upsell was shown) and one that only dismisses.
     */
    public static MessageDialog show(Context context, String source, int imageHeightPx, int imageRes, int titleRes, int messageRes, DialogCallback callback) {
        return show(new MessageDialog(context), source, imageHeightPx, imageRes, titleRes, messageRes, callback);
    }

    public static MessageDialog show(MessageDialog dialog, String source, int imageHeightPx, int imageRes, int titleRes, int messageRes, DialogCallback callback) {
        Intent shop = new Intent().setClassName(dialog.getContext(), "com.selrovia.writenow.app.plus.shop.PlusShopActivity")
                .putExtra("source", source);
        dialog.setTitle(titleRes);
        dialog.addContent(UpsellExtension.create(imageHeightPx, imageRes, messageRes,
                R.string.upsell_learn_more, v -> {
                    dialog.dismiss();
                    callback.onResult(shop);
                },
                R.string.upsell_not_now, v -> dialog.dismiss()));
        dialog.show();
        return dialog;
    }

    public interface DialogCallback {
        void onResult(Intent intent);
    }
}
