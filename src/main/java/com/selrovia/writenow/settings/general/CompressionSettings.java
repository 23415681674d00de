/*
 * Decides which image compression quality applies to an imported file and offers a dialog to pick
 * one. Files of at least COMPRESSION_THRESHOLD bytes get the quality saved under
 * defaultImageImportQuality, and smaller files keep ORIGINAL. The saved value is the enum
 * constant's name, so it round-trips through valueOf.
 */
package com.selrovia.writenow.settings.general;

import android.content.Context;
import android.text.TextUtils;

import preferences.PrefsStore;

import com.selrovia.writenow.R;
import com.selrovia.writenow.data.util.ImageFileUtil;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.google.common.collect.ImmutableList;

import app.dialog.MessageDialog;

import app.ui.dialog.OptionListPanel;

import preferences.PreferenceKeys;

public abstract class CompressionSettings {
    public static final ImageFileUtil.CompressionQuality DEFAULT_QUALITY = ImageFileUtil.CompressionQuality.HIGH;

    public static ImageFileUtil.CompressionQuality getSavedQuality(Context ctx) {
        // Parses the stored name with valueOf, which throws IllegalArgumentException if the string
        // matches no CompressionQuality constant, so only names written from the enum belong under
        // this key.
        return ImageFileUtil.CompressionQuality.valueOf(PrefsStore.getString(ctx, PreferenceKeys.defaultImageImportQuality));
    }

    public static ImageFileUtil.CompressionQuality getQualityForSize(Context ctx, long size) {
        if (isLargeFile(size)) {
            return getSavedQuality(ctx);
        } else {
            return ImageFileUtil.CompressionQuality.ORIGINAL;
        }
    }

    public static boolean isLargeFile(long size) {
        // The bound is inclusive: 2,621,440 bytes counts as large, while 2,621,439 bytes does not
        // and stays ORIGINAL.
        return size >= COMPRESSION_THRESHOLD;
    }

    public static void showQualityDialog(MessageDialog dialog, String subtitle, String originalOptionSubtitle, ImageFileUtil.CompressionQuality initialValue, QualityCallback callback) {
        ImmutableList.Builder<ListOption> builder = ImmutableList.builder();
        for (ImageFileUtil.CompressionQuality option : ImageFileUtil.CompressionQuality.values()) {
            builder.add(ListOption.builder()
                    .setTag(option)
                    .setTitle(dialog.getContext().getString(option.getLabelRes()))
                    .setDescription(option == ImageFileUtil.CompressionQuality.ORIGINAL ? originalOptionSubtitle : null)
                    .setChecked(option == initialValue)
                    .build());
        }
        OptionListPanel optionPanel = OptionListPanel.create(builder.build());
        dialog.setTitle(R.string.settings_compression_dialog_title);
        if(!TextUtils.isEmpty(subtitle)) {
            dialog.setMessage(subtitle);
        }
        // The choice is reported when the dialog is dismissed, not from the confirm button, whose
        // listener is null; nothing is reported if there is no callback or no option is selected.
        dialog.setOnDismissListener(d -> {
            if(callback != null && optionPanel.getSelectedOption() != null) {
                callback.onQualityChosen((ImageFileUtil.CompressionQuality) optionPanel.getSelectedOption().getTag());
            }
        });
        dialog.setPositiveButton(R.string.action_confirm, null);
        dialog.addContent(optionPanel);
        dialog.show();
    }

    public static final int COMPRESSION_THRESHOLD = 1024 * 256 * 10; // 2.5 MB


    public interface QualityCallback {
        void onQualityChosen(ImageFileUtil.CompressionQuality quality);
    }
}
