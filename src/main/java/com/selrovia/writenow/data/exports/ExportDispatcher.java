package com.selrovia.writenow.data.exports;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import app.dialog.DialogFactory;
import app.dialog.ModalDialog;

import com.selrovia.writenow.R;
import com.selrovia.writenow.data.AppStoragePaths;
import com.selrovia.writenow.data.exports.Exporter.ExportCallback;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.selrovia.writenow.ui.modal.extension.ListOptionsSection;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Arrays;

import kotlin.text.Charsets;

/**
 * Launches workflows for exporting files and text.
 */
public final class ExportDispatcher {

    public static final ExportDispatcher INSTANCE = new ExportDispatcher();

    private ExportDispatcher() { }

    /**
     * Launches the export workflow for {@code file}. If the local storage export delegate can handle
     * the {@code file}, presents an option dialog to save or share it. Otherwise shares it.
     *
     * @param context Application or activity context.
     * @param dialogProvider For showing dialogs to the user.
     * @param file Local storage file to export.
     * @param handler Handler for launched intents and workflow result.
     */
    public static void exportFile(Context context,
                                  DialogFactory dialogProvider,
                                  File file,
                                  ExportCallback handler) {

        // The save or share choice is offered only if the local storage delegate accepts this MIME
        // type and file; otherwise sharing starts at once.
        if (LocalStorageExportDelegateActivity.ExportIntents.canHandle(context,
                INSTANCE.getMimeType(file), file)) {
            ModalDialog dialog = new ModalDialog(context);
            dialog.setTitle(R.string.export_file_option_title);
            dialog.addContent(
                    ListOptionsSection.create(Arrays.asList(
                            ListOption.builder()
                                    .id(2)
                                    .icon(Icon.menu(Icon.SD_CARD))
                                    .title(context.getString(R.string.export_file_option_external_storage_title))
                                    .subtitle(context.getString(R.string.export_file_option_external_storage_description))
                                    .build(),
                            ListOption.builder()
                                    .id(1)
                                    .icon(Icon.menu(Icon.EXPORT))
                                    .title(context.getString(R.string.export_file_option_share_title))
                                    .subtitle(context.getString(R.string.export_file_option_share_description))
                                    .build()),
                            (selectedOption, section) -> {
                                switch (selectedOption.getItemId()) {
                                    case 1:
                                        INSTANCE.shareFile(context, file, handler);
                                        break;
                                    case 2:
                                        INSTANCE.openSaveDelegate(context, file, handler);
                                        break;
                                }
                                // The dialog closes after any selection, including an unmatched
                                // item id.
                                dialog.dismiss();
                            }));

            dialog.show();
        } else {
            INSTANCE.shareFile(context, file, handler);
        }
    }

    /**
     * Launches the local storage export delegate for saving {@code file}.
     *
     * @param context Application or activity context.
     * @param file Local storage file to export to external storage.
     * @param handler Handler for launched intents.
     */
    private void openSaveDelegate(Context context, File file, ExportCallback handler) {
        String mime = getMimeType(file);
        Intent intent =
                LocalStorageExportDelegateActivity.ExportIntents.createLaunchIntent(context, file, mime);
        handler.onShare(intent);
    }

    /**
     * Opens system sharing options for {@code file}.
     *
     * @param remoteContext Application or activity context.
     * @param file File to export as a shared resource.
     * @param handler Handler for intents.
     */
    private void shareFile(Context remoteContext, File file, ExportCallback handler) {
        // Requires an existing regular file before a share URI is built.
        Preconditions.checkArgument(file.exists() && file.isFile());

        try {
            final Uri uri = AppStoragePaths.getShareUri(remoteContext, file);

            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setDataAndType(uri, remoteContext.getContentResolver().getType(uri));
            // The receiving app needs read permission on the content URI to open the file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            handler.onShare(Intent.createChooser(intent,
                    remoteContext.getString(R.string.export_intent_with_label_title, file.getName())));
        } catch (IllegalArgumentException iae) {
            handler.onResult(Exporter.Result.ERROR);
        }
    }

    private String getMimeType(File file) {
        String normalizedPath = file.getName();
        // Uses the text after the last dot, e.g. "notes.backup.zip" gives "zip".
        int extensionStart = normalizedPath.lastIndexOf(".");
        // Names without an extension fall back to the generic type below.
        String extension = extensionStart < 0 ? ""
                : normalizedPath.substring(extensionStart).replace(".", "");

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String guess = mime.getMimeTypeFromExtension(extension);
        // Unknown extensions fall back to the generic binary MIME type.
        return guess == null ? "application/octet-stream" : guess;
    }

    /**
     * Launches export options for {@code text}.
     *
     * @param context Application or activity context.
     * @param text Plain text to export.
     * @param handler Handler for share intents and statuses.
     * @return An export workflow result.
     */
    public static Exporter.Result shareText(Context context,
                                            String text,
                                            ExportCallback handler) {

        final byte[] bytes = text.getBytes(Charsets.UTF_8);
        // Text over 400 KiB of UTF-8 (409600 bytes) is refused before any intent is built.
        if (bytes.length > 400 * 1024) { // 400k UTF-8
            return Exporter.Result.SIZE_TOO_LARGE;
        }

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // NEW_TASK lets the chooser start from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        handler.onShare(
                Intent.createChooser(intent, context.getString(R.string.export_intent_title)));

        return Exporter.Result.SUCCESS;
    }
}
