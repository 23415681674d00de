/*
 * Turns a shared Intent into an Attachment passed to an ImportListener. Inline text under
 * EXTRA_TEXT is reported at once. Otherwise the Intent's data URI goes through an AsyncTask chain
 * that looks up the display name and then branches on the MIME type: text is read from the content
 * stream in a second chain, while audio and images are reported as the URI string. The chains are
 * added to the caller's DisposableBag, and failures reach the listener as onError.
 */
package app.share;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.annotation.Nullable;

import asset.Attachment;
import app.config.FeatureFlags;
import tasks.AsyncTask;
import tasks.DisposableBag;
import com.selrovia.writenow.data.model.AssetType;
import app.file.FileUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public abstract class ImportTask {

    public interface ImportListener {
        void onResult(String name, Attachment data);

        void onError();
    }

    /**
     * Inline text counts only when a text/ type and EXTRA_TEXT are both present; otherwise the
     * data URI must have a supported MIME type.
     */
    public static boolean hasShareContent(Context context, Intent intent) {
        return hasSharedText(intent) || isSupportedType(context, intent.getData());
    }

    /**
     * Text and audio types always qualify; images qualify only while the feature flag is on.
     */
    public static boolean isSupportedType(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }

        final String mimeType = context.getContentResolver().getType(uri);
        if (isText(mimeType)) {
            return true;
        } else if (isAudio(mimeType)) {
            return true;
        } else {
            return FeatureFlags.isFeatureGammaEnabled() && isImage(mimeType);
        }
    }

    @Nullable
    public static String getDisplayName(Context context, Uri uri) {
        try {
            String[] projection = { OpenableColumns.DISPLAY_NAME };
            Cursor cursor = context.getContentResolver()
                    .query(uri, projection, null, null, null);

            String name = null;
            try {
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return name;
        } catch (Exception ignore) {
            // Ignored
        }

        return null;
    }

    /**
     * Inline text wins over a data URI, and its name is null. An Intent with neither reports
     * onError at once.
     */
    public static void handleIntent(Context context, Intent intent, DisposableBag bag,
                                    final ImportListener listener) {
        if (hasSharedText(intent)) {
            final String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            listener.onResult(null, Attachment.of(AssetType.TEXT, text));
        } else if (intent.getData() != null) {
            importUri(context, intent.getData(), bag, listener);
        } else {
            listener.onError();
        }
    }

    public static void importUri(Context context, Uri data, DisposableBag bag,
                                 final ImportListener listener) {
        AsyncTask.fromCallable(() -> resolveName(context, data))
                .map(content -> importByType(context, data, bag, listener, content))
                .onError(e -> onImportError(listener, e))
                .addTo(bag);
    }

    /**
     * A null stream from the resolver is treated like a missing file, so both cases report onError
     * before any task starts. The stream is closed inside readStream.
     */
    private static void importStream(Context context, Uri data, final String name,
                                     DisposableBag bag, final ImportListener listener) {
        InputStream inputStream;
        try {
            inputStream = context.getContentResolver().openInputStream(data);
            if (inputStream == null) {
                throw new FileNotFoundException();
            }
        } catch (FileNotFoundException e) {
            listener.onError();
            return;
        }

        AsyncTask.fromCallable(() -> readStream(inputStream))
                .map(content -> notifyText(listener, name, content))
                .onError(e -> onStreamError(listener, e))
                .addTo(bag);
    }

    private static boolean isAudio(String mimeType) {
        return mimeType != null && mimeType.startsWith("audio/");
    }

    private static boolean isImage(String mimeType) {
        return mimeType != null && mimeType.startsWith("image/");
    }

    private static boolean isText(String mimeType) {
        return mimeType != null && mimeType.startsWith("text/");
    }

    public static boolean isSnapshotName(String filename) {
        return "snapshot".equals(FileUtils.getExtension(filename));
    }

    private static boolean hasSharedText(Intent intent) {
        return isText(intent.getType()) && intent.hasExtra(Intent.EXTRA_TEXT);
    }

    public static boolean isWnxName(String filename) {
        return "wnx".equals(FileUtils.getExtension(filename));
    }

    @Nullable
    private static String resolveName(Context context, Uri data) {
        return getDisplayName(context, data);
    }

    /**
     * Images are imported here without the feature-flag check that isSupportedType makes. A type
     * matching none of the three branches calls neither onResult nor onError.
     */
    private static void importByType(Context context, Uri data, DisposableBag bag,
                                     ImportListener listener, String name) {
        String mimeType = context.getContentResolver().getType(data);
        if (isText(mimeType)) {
            importStream(context, data, name, bag, listener);
        } else if (isAudio(mimeType)) {
            listener.onResult(name, Attachment.of(AssetType.AUDIO, data.toString()));
        } else if (isImage(mimeType)) {
            listener.onResult(name, Attachment.of(AssetType.IMAGE, data.toString()));
        }
    }

    private static void onImportError(ImportListener listener, Throwable e) {
        listener.onError();
    }

    /**
     * try-with-resources closes the stream even when reading throws, and that error then reaches
     * onStreamError.
     */
    private static String readStream(InputStream input) throws IOException {
        try (InputStream buffered = input) {
            return FileUtils.readStream(buffered);
        }
    }

    private static void notifyText(ImportListener listener, String name, String content) {
        listener.onResult(name, Attachment.of(AssetType.TEXT, content));
    }

    private static void onStreamError(ImportListener listener, Throwable e) {
        listener.onError();
    }
}
