/*
 * Locale-aware number formatting, Android pattern checks for e-mail addresses and web URLs, and a
 * null-tolerant truncation helper.
 */
package app.util;

import android.util.Patterns;

import java.text.NumberFormat;
import java.util.Locale;

public abstract class TextFormatter {
    public static String formatNumber(int value) {
        return NumberFormat.getNumberInstance(Locale.getDefault()).format(value);
    }

    public static boolean isEmailAddress(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isWebUrl(String url) {
        return Patterns.WEB_URL.matcher(url).matches();
    }

    public static String truncate(String str, int maxChars) {
        // Null or short strings come back unchanged; "abcdefgh" with maxChars 6 gives "abcdef".
        if (str != null && str.length() > maxChars) {
            return str.substring(0, maxChars);
        }
        return str;
    }
}
