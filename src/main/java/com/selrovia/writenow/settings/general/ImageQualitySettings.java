/*
 * Decides how strongly imported images are compressed and lets the user pick that setting. The
 * saved quality is read from preferences and applied only to images at or above a size threshold;
 * smaller images keep ORIGINAL quality. The picker fills a modal dialog with one option per
 * quality. It reports the chosen quality to a listener only when the dialog is dismissed.
 */
package com.selrovia.writenow.settings.general;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import app.dialog.ModalDialog;
import app.ui.picker.OptionList;

import com.selrovia.writenow.R;
import com.selrovia.writenow.data.util.ImageFileUtil.CompressionQuality;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.google.common.collect.ImmutableList;

import preferences.PreferenceKeys;

import preferences.PrefsStore;

public abstract class ImageQualitySettings {
    public static final CompressionQuality DEFAULT_QUALITY = CompressionQuality.HIGH;

    public interface QualitySelectionListener {
        void onQualitySelected(CompressionQuality quality);
    }

    public static CompressionQuality getSavedImageQuality(Context context) {
        // Enum valueOf needs the stored string to match a constant name exactly. A null string
        // throws NullPointerException, and an unknown name throws IllegalArgumentException.
        return CompressionQuality.valueOf(PrefsStore.getString(
                context, PreferenceKeys.defaultImageImportQuality));
    }

    public static CompressionQuality imageQualityForSize(Context context, long byteLength) {
        // A 3,000,000-byte image gets the saved quality, while a 1,000,000-byte image stays
        // ORIGINAL.
        return isAboveCompressionThreshold(byteLength) ?
                getSavedImageQuality(context) : CompressionQuality.ORIGINAL;
    }

    public static boolean isAboveCompressionThreshold(long byteLength) {
        // 2621440 bytes = 2.5 MB
        return byteLength >= 2621440L;
    }

    private static void notifyQualityPicked(QualitySelectionListener listener, OptionList options, DialogInterface dialog) {
        // If the dialog closes with nothing selected, no callback fires.
        if (listener != null && options.getSelected() != null) {
            listener.onQualitySelected((CompressionQuality) options.getSelected().getTag());
        }
    }

    public static void showImageQualityPicker(
            ModalDialog dialog,
            String title,
            String originalQualityDescription,
            CompressionQuality currentQuality,
            QualitySelectionListener listener) {
        ImmutableList.Builder<ListOption> options = ImmutableList.builder();
        for (CompressionQuality quality : CompressionQuality.values()) {
            // The tag carries the enum constant so notifyQualityPicked can cast it back. Only
            // ORIGINAL gets the description, and only the current quality's option has
            // dismiss-on-select set.
            options.add(ListOption.builder()
                    .setTag(quality)
                    .setTitle(dialog.getContext().getString(quality.getLabelRes()))
                    .setDescription(quality == CompressionQuality.ORIGINAL ?
                            originalQualityDescription : null)
                    .setDismissOnSelect(quality == currentQuality)
                    .build());
        }

        OptionList content = OptionList.of(options.build());
        dialog.setTitle(R.string.image_quality_selector_title);
        if (!TextUtils.isEmpty(title)) {
            dialog.setMessage(title);
        }
        // The selection is read at dismissal, so the choice in effect when the dialog closes is
        // the one reported.
        dialog.setOnDismissListener((d) -> notifyQualityPicked(listener, content, d));
        dialog.setPositiveButton(R.string.button_done, null);
        dialog.addContent(content);
        dialog.show();
    }
}
