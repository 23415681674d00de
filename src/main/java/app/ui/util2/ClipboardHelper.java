package app.ui.util2;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

import androidx.annotation.Nullable;

public abstract class ClipboardHelper {

    /**
     * Saves `text` to the clipboard as plain text
     */
    public static void copyText(Context context, String text) {
        ClipboardManager clipboard = getClipboardManager(context);
        // The "text" label is only a description; any earlier clip is replaced.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    @Nullable
    private static ClipboardManager getClipboardManager(Context context) {
        // May return null, and callers here dereference it without checking.
        return (ClipboardManager) context.getSystemService(
                android.content.Context.CLIPBOARD_SERVICE
        );
    }

    /**
     * Returns the text on the clipboard, or null if there is no text
     */
    @Nullable
    public static String getClipboardText(Context context) {
        // Checking the MIME type first keeps non-text clips from being read as text.
        if (!hasPlainText(context)) {
            return null;
        }
        ClipboardManager clipboard = getClipboardManager(context);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip != null) {
            // Only the first item is read; further items are ignored.
            CharSequence firstLine = clip.getItemAt(0).getText();
            if (firstLine != null) {
                // Styled text comes back as a plain string without its spans.
                return firstLine.toString();
            }
        }
        return null;
    }

    /**
     * Gets whether the clipboard contains regular text. Other types of clipboard contents
     * are not supported.
     */
    public static boolean hasPlainText(Context context) {
        ClipboardManager clipboard = getClipboardManager(context);
        ClipDescription description = clipboard.getPrimaryClipDescription();
        // A missing clip yields false rather than throwing.
        return description != null &&
                description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
    }
}
