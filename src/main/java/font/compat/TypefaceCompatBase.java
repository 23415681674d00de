/*
 * Turns font sources into Typeface objects by staging their bytes in a temporary cache file, and
 * picks the closest font in a set for a requested style. Subclasses supply the creation from
 * font-family entries and from provider font info. The shared file helpers get a fresh temp file,
 * fill it, build the Typeface from its path, and delete the file whatever the outcome.
 * findBestFont turns a style into a target weight and italic flag, then scores every candidate
 * through a small adapter interface.
 */
package font.compat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import androidx.core.provider.FontsContractCompat;
import androidx.core.content.res.FontResourcesParserCompat;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

abstract class TypefaceCompatBase {
    private ConcurrentHashMap cache = new ConcurrentHashMap();

    /**
     * Style is read as a bit set: bit 1 picks weight 700 instead of 400, and bit 2 asks for
     * italic. For style 3 the target is weight 700, italic.
     */
    private static Object selectBestMatch(Object[] fonts, int style, FontInfoProvider provider) {
        boolean italic = true;
        int weight;
        if ((style & Typeface.BOLD) == 0) {
            weight = 400;
        } else {
            weight = 700;
        }
        if ((style & Typeface.ITALIC) == 0) {
            italic = false;
        }
        return findBestMatch(fonts, weight, italic, provider);
    }

    /**
     * Lowest score wins, and on a tie the earlier font is kept because only a strictly smaller
     * score replaces it. Example: with target 700 italic, a 400 italic font scores 600 and a 700
     * upright font scores 1, so the upright bold wins. The result is null only for an empty array.
     */
    private static Object findBestMatch(Object[] fonts, int weight, boolean italic, FontInfoProvider provider) {
        int bestScore = Integer.MAX_VALUE;
        Object best = null;
        for (Object font : fonts) {
            // Weight distance counts double; a style mismatch adds one.
            int score = Math.abs(provider.getWeight(font) - weight) * 2;
            if (provider.isItalic(font) != italic) {
                score += 1;
            }
            if (best == null || bestScore > score) {
                bestScore = score;
                best = font;
            }
        }
        return best;
    }

    /**
     * The base class always throws here; the message ties this call to API 29 and above.
     */
    public Typeface createFromFontInfoFallback(Context context, CancellationSignal cancellationSignal, List list, int style) {
        throw new IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+");
    }

    protected Typeface createFromInputStream(Context context, InputStream inputStream) {
        // A null temp file, when the cache directory is missing or no free name is found, gives a
        // null Typeface with nothing to clean up.
        File tempFontFile = TypefaceCompatUtil.getTempFontFile(context);
        if (tempFontFile == null) {
            return null;
        }
        try {
            if (TypefaceCompatUtil.copyToFile(tempFontFile, inputStream)) {
                return Typeface.createFromFile(tempFontFile.getPath());
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on every path, including a failed copy and the exception case, so each call
            // removes the file it reserved.
            tempFontFile.delete();
        }
    }

    public abstract Typeface createFromFontFamilyEntry(Context context, FontResourcesParserCompat.FontFileResourceEntry fontFileEntry, Resources resources, int style);

    public abstract Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, FontsContractCompat.FontInfo[] fontInfos, int style);

    /**
     * Uses the same staging as createFromInputStream, but the bytes come from the raw resource
     * resId.
     */
    public Typeface createFromResourcesFile(Context context, Resources resources, int resId, String path, int style) {
        File tempFontFile = TypefaceCompatUtil.getTempFontFile(context);
        if (tempFontFile == null) {
            return null;
        }
        try {
            if (TypefaceCompatUtil.writeResourceToFile(tempFontFile, resources, resId)) {
                return Typeface.createFromFile(tempFontFile.getPath());
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            tempFontFile.delete();
        }
    }

    /**
     * Wraps FontInfo weight and italic flag in the adapter so the untyped matcher can score them.
     * The result is one of the given entries, or null when fontInfos is empty.
     */
    protected FontsContractCompat.FontInfo findBestFont(FontsContractCompat.FontInfo[] fontInfos, int style) {
        return (FontsContractCompat.FontInfo) selectBestMatch(fontInfos, style, new FontInfoProvider() {
            @Override
            public int getWeight(Object font) {
                return weightOf((FontsContractCompat.FontInfo) font);
            }

            @Override
            public boolean isItalic(Object font) {
                return isItalicOf((FontsContractCompat.FontInfo) font);
            }

            public int weightOf(FontsContractCompat.FontInfo fontInfo) {
                return fontInfo.getWeight();
            }

            public boolean isItalicOf(FontsContractCompat.FontInfo fontInfo) {
                return fontInfo.isItalic();
            }
        });
    }

    /**
     * Lets the matcher read weight and italic from any element type passed as Object.
     */
    private interface FontInfoProvider {
        int getWeight(Object font);

        boolean isItalic(Object font);
    }
}
