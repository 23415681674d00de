/*
 * Decides whether a shared intent or URI can be imported and loads it into an Attachment,
 * reporting through ImportCallback. Shared text is taken from the intent extra. File URIs get
 * their MIME type from the extension, and content URIs get it from the ContentResolver. The
 * accepted kinds are text, audio including video/mp4, and, when the flag is on, images. importUri
 * looks up the display name on a background task, then dispatches by MIME. Text is read whole on a
 * second task, while audio and images are passed on as the URI string.
 */
package app.export;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;

import asset.Attachment;

import tasks.AsyncTask;
import tasks.DisposableBag;

import com.selrovia.writenow.data.model.AssetType;

import app.file.FileUtils;

import app.config.FeatureFlags;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Locale;

public abstract class UriHelper {

    /**
     * A text intent passes without looking at its data. Otherwise the data URI's MIME decides, and
     * a null URI yields a null MIME, which is not importable.
     */
    public static boolean canImportIntent(Context context, Intent intent) {
        return isTextIntent(intent) || canImportUri(context, intent.getData());
    }

    public static boolean canImportUri(Context context, Uri uri) {
        String mime = getMimeType(context, uri);
        return isImportable(mime);
    }

    /**
     * File URIs use their last path segment. Content URIs use the DISPLAY_NAME column of the first
     * row. Any other scheme, a null URI or a failed query returns null.
     */
    public static String getDisplayName(Context context, Uri uri) {
        if (uri == null || uri.getScheme() == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getLastPathSegment();
        }
        if ("content".equals(uri.getScheme())) {
            String name = null;
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // getColumnIndex returns -1 when the provider has no such column.
                    if (columnIndex > -1) {
                        name = cursor.getString(columnIndex);
                    }
                }
            } catch (Exception ex) {
                // the name stays null if the provider cannot be queried
            }
            return name;
        }
        return null;
    }

    /**
     * Returns null for a null URI, a URI without a scheme or any scheme other than file and
     * content. For a file URI ending in a.TXT, the extension is lowercased to txt before the map
     * lookup, so case does not affect the result.
     */
    private static String getMimeType(Context context, Uri uri) {
        if (uri == null || uri.getScheme() == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            return mimeTypeMap.getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        } else if ("content".equals(uri.getScheme())) {
            return context.getContentResolver().getType(uri);
        }
        return null;
    }

    /**
     * Text is delivered at once on the calling thread with a null title. A data URI goes through
     * the async importUri path, and an intent with neither is reported unavailable.
     */
    public static void importIntent(Context context, Intent intent, DisposableBag executor, ImportCallback callback) {
        if (isTextIntent(intent)) {
            callback.onLoaded(null,
                    Attachment.of(AssetType.TEXT, intent.getStringExtra(Intent.EXTRA_TEXT)));
        } else if (intent.getData() != null) {
            importUri(context, intent.getData(), executor, callback);
        } else {
            callback.onUnavailable();
        }
    }

    /**
     * A failed name lookup reports unavailable. The MIME type is resolved in the success handler,
     * and any type other than text, audio or image also ends in onUnavailable.
     */
    public static void importUri(Context context, Uri uri, DisposableBag executor, ImportCallback callback) {
        AsyncTask.create(() -> getDisplayName(context, uri))
                .onSuccess((String name) -> {
                    String mime = getMimeType(context, uri);
                    if (isTextMime(mime)) {
                        importStream(context, uri, name, executor, callback);
                    } else if (isAudioMime(mime)) {
                        callback.onLoaded(name,
                                Attachment.of(AssetType.AUDIO, uri.toString()));
                    } else if (isImageMime(mime)) {
                        callback.onLoaded(name,
                                Attachment.of(AssetType.IMAGE, uri.toString()));
                    } else {
                        callback.onUnavailable();
                    }
                })
                .onError((Throwable ex) -> {
                    callback.onUnavailable();
                }).bindTo(executor);
    }

    /**
     * The stream is opened before the task, so an open failure is reported immediately. Reading
     * happens in the background, and try-with-resources closes the stream whether reading succeeds
     * or throws.
     */
    private static void importStream(Context context, Uri uri, String name, DisposableBag executor, ImportCallback callback) {
        final InputStream in;
        try {
            in = openStream(context, uri);
        } catch (FileNotFoundException ex) {
            callback.onUnavailable();
            return;
        }
        AsyncTask.create(() -> {
                    try (InputStream is = in) {
                        return FileUtils.readStream(is);
                    }
                }).onSuccess((String text) -> {
                    callback.onLoaded(name, Attachment.of(AssetType.TEXT, text));
                }).onError((Throwable ex) -> {
                    callback.onUnavailable();
                }).bindTo(executor);
    }

    public static boolean isImportable(@Nullable String mime) {
        return isTextMime(mime) || isAudioMime(mime) || (FeatureFlags.isFeatureGammaEnabled() && isImageMime(mime));
    }

    private static boolean isAudioMime(@Nullable String mime) {
        // video/mp4 counts as audio. For example, audio/mpeg and video/mp4 return true, while
        // video/webm and null return false.
        return "video/mp4".equals(mime) || (mime != null && mime.startsWith("audio/"));
    }

    private static boolean isImageMime(@Nullable String mime) {
        return mime != null && mime.startsWith("image/");
    }

    private static boolean isTextMime(@Nullable String mime) {
        return mime != null && mime.startsWith("text/");
    }

    /**
     * The extension from FileUtils.getExtension is compared literally with the word snapshot. So
     * only an extension of exactly snapshot returns true.
     */
    public static boolean isSnapshotName(String displayName) {
        return "snapshot".equals(FileUtils.getExtension(displayName));
    }

    private static boolean isTextIntent(Intent intent) {
        return isTextMime(intent.getType())
                && intent.hasExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Same check as isSnapshotName, with wnx as the word compared with the extension.
     */
    public static boolean isWnxName(String displayName) {
        return "wnx".equals(FileUtils.getExtension(displayName));
    }

    /**
     * Every failure, including a bad scheme or a null stream from the resolver, surfaces as
     * FileNotFoundException, so importStream needs only one catch.
     */
    private static InputStream openStream(Context context, Uri uri) throws FileNotFoundException {
        if (uri == null || uri.getScheme() == null) {
            throw new FileNotFoundException("URI cannot be null.");
        } else if ("file".equals(uri.getScheme())) {
            if (uri.getPath() == null) {
                throw new FileNotFoundException("File URI has a null path: " + uri);
            }
            return new FileInputStream(uri.getPath());
        } else if ("content".equals(uri.getScheme())) {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new FileNotFoundException("ContentResolver returned null stream for URI: " + uri);
            }
            return in;
        }
        throw new FileNotFoundException("Unsupported URI scheme: " + uri.getScheme());
    }

    /**
     * The title can be null: text intents pass null, and getDisplayName returns null when no name
     * can be found.
     */
    public static interface ImportCallback {
        void onLoaded(String title, Attachment attachment);

        void onUnavailable();
    }
}
