/*
 * Static helpers around the system clipboard. copyText replaces the primary clip with a plain-text
 * clip labelled "text". getText reads it back only when hasText finds a text/plain description.
 */
package app.ui.helpers;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

public abstract class Clipboard {
   public static void copyText(Context context, String text) {
      ClipboardManager clipboard = getClipboardManager(context);
      ClipData clip = ClipData.newPlainText("text", text);
      clipboard.setPrimaryClip(clip);
   }

   private static ClipboardManager getClipboardManager(Context context) {
      return (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
   }

   public static String getText(Context context) {
      if (!hasText(context)) {
         return null;
      } else {
         ClipboardManager clipboard = getClipboardManager(context);
         ClipData clip = clipboard.getPrimaryClip();
         // hasText and getPrimaryClip are separate calls, so the clip can still be absent here.
         if (clip == null) {
            return null;
         } else {
            // Only the first item is read, and an item without text yields null rather than an
            // empty string.
            CharSequence text = clip.getItemAt(0).getText();
            return text != null ? text.toString() : null;
         }
      }
   }

   public static boolean hasText(Context context) {
      ClipboardManager clipboard = getClipboardManager(context);
      ClipDescription description = clipboard.getPrimaryClipDescription();
      return description != null && description.hasMimeType("text/plain");
   }
}
