/*
 * Builds the app's Compose theme from Android resources and publishes it to composable content.
 * ProvideTheme reads the current Context and derives a color scheme, an AppColors and an
 * AppTextStyles from it. It registers the latter two under LocalAppColors and LocalAppTextStyles
 * through M_2.d and renders content inside E_2.g with the scheme. getAppColors and
 * getAppTextStyles read those values back through composer.T, and the lambdas given to M_2.j throw
 * IllegalStateException.
 */
package app.theme;

import E0.F_2;
import E0.h_2;
import E0.s_2;

import J.C1_2;
import J.M_2;
import J.f1_2;
import J.g1_2;
import J.k1_2;
import J.r_2;

import L0.y_2;

import N7.A_2;

import R.k_2;

import V0.b_2;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

import androidx.compose.material3.E_2;
import androidx.compose.material3.l_2;
import androidx.compose.ui.text.l1_2;

import b8.p_2;

import c8.o_2;

import com.selrovia.writenow.ui.color.UiColor;

import e0.o0_2;
import e0.q0_2;

public abstract class AppTheme {
    private static final f1_2 LocalAppColors;
    private static final f1_2 LocalAppTextStyles;

    private static final AppColors missingAppColors() {
        throw new IllegalStateException("No AppColors provided");
    }

    private static final AppTextStyles missingAppTextStyles() {
        throw new IllegalStateException("No AppTextStyles provided");
    }

    public static final void ProvideTheme(final p_2 content, r_2 composer, final int changed) {
        int dirty;
        o_2.e(content, "content");
        r_2 restartComposer = composer.p(1090712922);
        // Example: with changed 0, (0 & 14) is 0, so content is tested with restartComposer.l;
        // true gives dirty 4, where (4 & 11) is 0 and the body runs, while false gives dirty 2,
        // which skips through y() when restartComposer.r() is true. Passing changed 6 bypasses the
        // l test, since 6 & 14 is 6 and 6 & 11 is 2.
        if ((changed & 14) == 0) {
            dirty = (restartComposer.l(content) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        if ((dirty & 11) == 2 && restartComposer.r()) {
            restartComposer.y();
        } else {
            // Every resource below is resolved against this Context's theme, and nothing is
            // cached, so each pass that is not skipped rebuilds all three theme objects.
            Context context = (Context) restartComposer.T(androidx.compose.ui.platform.M_2.d());
            final l_2 colorScheme = createColorScheme(context, restartComposer, 8);
            AppColors appColors = createAppColors(context, restartComposer, 8);
            AppTextStyles appTextStyles = createAppTextStyles(context, restartComposer, 8);
            // Both values are supplied together before content runs; the inner lambda captures
            // colorScheme and content, so both must be final.
            M_2.d(new g1_2[]{LocalAppColors.d(appColors), LocalAppTextStyles.d(appTextStyles)}, k_2.d(-1580562278, true, new p_2() {

                @Override
                public Object s(Object obj, Object obj2) {
                    invoke((r_2) obj, ((Number) obj2).intValue());
                    return A_2.a;
                }

                public final void invoke(r_2 innerComposer, int innerChanged) {
                    if ((innerChanged & 11) == 2 && innerComposer.r()) {
                        innerComposer.y();
                    } else {
                        E_2.g(colorScheme, null, null, content, innerComposer, 0, 6);
                    }
                }
            }, restartComposer, 54), restartComposer, g1_2.i | 48);
        }
        // When v() returns a scope, it gets a lambda that re-enters ProvideTheme through
        // provideThemeWrapper with the captured content and changed; a null scope registers
        // nothing.
        C1_2 scope = restartComposer.v();
        if (scope != null) {
            scope.a(new p_2() {
                @Override
                public final Object s(Object obj, Object obj2) {
                    return AppTheme.provideThemeWrapper(content, changed, (r_2) obj, (Integer) obj2);
                }
            });
        }
    }

    /**
     * composerChanged is ignored: the original changed is reused with bit 1 set, so 0 reaches
     * k1_2.a as 1 and 6 as 7.
     */
    private static final A_2 provideThemeWrapper(p_2 content, int changed, r_2 composer, int composerChanged) {
        o_2.e(content, "$content");
        ProvideTheme(content, composer, k1_2.a(changed | 1));
        return A_2.a;
    }

    /**
     * Returns whatever composer.T yields for LocalAppColors, cast to AppColors; changed is not
     * read.
     */
    public static final AppColors getAppColors(r_2 composer, int changed) {
        return (AppColors) composer.T(LocalAppColors);
    }

    public static final AppTextStyles getAppTextStyles(r_2 composer, int changed) {
        return (AppTextStyles) composer.T(LocalAppTextStyles);
    }

    /**
     * Argument order must match the AppColors constructor exactly, because all thirteen are longs.
     * error comes from UiColor.RED rather than a resource, and the final null fills the h_2
     * parameter.
     */
    private static final AppColors createAppColors(Context context, r_2 composer, int changed) {
        AppColors appColors = new AppColors(resolveColor(context, 2131100478, composer, 8), resolveColor(context, 2131100479, composer, 8), resolveColor(context, 2131100517, composer, 8), resolveColor(context, 2131099730, composer, 8), resolveColor(context, 2131099705, composer, 8), resolveColor(context, 2131099707, composer, 8), resolveColor(context, 2131099709, composer, 8), resolveColor(context, 2131099711, composer, 8), resolveColor(context, 2131099712, composer, 8), resolveColor(context, 2131099713, composer, 8), resolveColor(context, 2131099673, composer, 8), resolveColor(context, 2131099674, composer, 8), q0_2.b(UiColor.RED.value()), null);
        return appColors;
    }

    /**
     * resolveTextStyle's size fallbacks key on these same ids: title and titleInverse fall back to
     * 20, the body2 styles to 14, the four caption styles to 12, and the subhead and body1 styles
     * to 16.
     */
    private static final AppTextStyles createAppTextStyles(Context context, r_2 composer, int changed) {
        AppTextStyles appTextStyles = new AppTextStyles(resolveTextStyle(context, 2131952172, composer, 8), resolveTextStyle(context, 2131952173, composer, 8), resolveTextStyle(context, 2131952170, composer, 8), resolveTextStyle(context, 2131952171, composer, 8), resolveTextStyle(context, 2131952154, composer, 8), resolveTextStyle(context, 2131952155, composer, 8), resolveTextStyle(context, 2131952156, composer, 8), resolveTextStyle(context, 2131952157, composer, 8), resolveTextStyle(context, 2131952158, composer, 8), resolveTextStyle(context, 2131952159, composer, 8), resolveTextStyle(context, 2131952160, composer, 8), resolveTextStyle(context, 2131952161, composer, 8), resolveTextStyle(context, 2131952162, composer, 8));
        return appTextStyles;
    }

    private static final l_2 createColorScheme(Context context, r_2 composer, int changed) {
        // primary and accent come from theme attributes, so each attribute must resolve through a
        // color resource (see resolveThemeColor).
        long primary = resolveThemeColor(context, android.R.attr.colorPrimary, composer, 8);
        resolveThemeColor(context, android.R.attr.colorPrimaryDark, composer, 8);
        long accent = resolveThemeColor(context, android.R.attr.colorAccent, composer, 8);
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
        // Use the window background directly when it is a color value
        long background = (typedValue.type < 28 || typedValue.type > 31) ? resolveColor(context, 2131100517, composer, 8) : q0_2.b(typedValue.data);
        long bodyPrimary = resolveColor(context, 2131099705, composer, 8);
        long onPrimary = q0_2.b(UiColor.BODY_PRIMARY_INVERSE.value());
        // The three container colors come from the same o0_2.j call with 0.12f, applied to
        // primary, accent and red respectively.
        long primaryContainer = o0_2.j(primary, 0.12f, 0.0f, 0.0f, 0.0f, 14, null);
        long onSecondary = q0_2.b(UiColor.BODY_PRIMARY_INVERSE.value());
        long secondaryContainer = o0_2.j(accent, 0.12f, 0.0f, 0.0f, 0.0f, 14, null);
        long onTertiary = q0_2.b(UiColor.BODY_PRIMARY_INVERSE.value());
        long error = q0_2.b(UiColor.RED.value());
        long onError = q0_2.b(UiColor.BODY_PRIMARY_INVERSE.value());
        long errorContainer = o0_2.j(q0_2.b(UiColor.RED.value()), 0.12f, 0.0f, 0.0f, 0.0f, 14, null);
        // The scheme is built by position: primary fills the first and fourth slots, and accent
        // the sixth, ninth and tenth. Moving any argument shifts every later role.
        l_2 colorScheme = androidx.compose.material3.o_2.k(primary, onPrimary, primaryContainer, primary, 0L, accent, onSecondary, secondaryContainer, accent, accent, onTertiary, 0L, 0L, background, bodyPrimary, q0_2.b(UiColor.WASH.value()), bodyPrimary, q0_2.b(UiColor.CARD_WASH.value()), q0_2.b(UiColor.BODY_PRIMARY.value()), 0L, 0L, 0L, error, onError, errorContainer, q0_2.b(UiColor.RED.value()), 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, -63432688, 65535, null);
        return colorScheme;
    }

    private static final long resolveColor(Context context, int colorRes, r_2 composer, int changed) {
        long color = q0_2.b(b_2.c(context, colorRes));
        return color;
    }

    /**
     * Only typedValue.resourceId is passed on and typedValue.data is ignored, so the attribute has
     * to resolve through a color resource.
     */
    private static final long resolveThemeColor(Context context, int attr, r_2 composer, int changed) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        long color = q0_2.b(b_2.c(context, typedValue.resourceId));
        return color;
    }

    private static final l1_2 resolveTextStyle(Context context, int styleRes, r_2 composer, int changed) {
        // Each attribute is read in its own call with a one-element array, so index 0 is always
        // the wanted value, and each array is recycled before the next. Missing values become size
        // 0, a null family, spacing 1.0 and style 0.
        TypedArray sizeArray = context.obtainStyledAttributes(styleRes, new int[]{android.R.attr.textSize});
        int dimensionPixelSize = sizeArray.getDimensionPixelSize(0, 0);
        sizeArray.recycle();
        TypedArray fontFamilyArray = context.obtainStyledAttributes(styleRes, new int[]{android.R.attr.fontFamily});
        String string = fontFamilyArray.getString(0);
        fontFamilyArray.recycle();
        TypedArray lineSpacingArray = context.obtainStyledAttributes(styleRes, new int[]{android.R.attr.lineSpacingMultiplier});
        float lineSpacing = lineSpacingArray.getFloat(0, 1.0f);
        lineSpacingArray.recycle();
        TypedArray textStyleArray = context.obtainStyledAttributes(styleRes, new int[]{android.R.attr.textStyle});
        int textStyle = textStyleArray.getInt(0, 0);
        textStyleArray.recycle();
        // Only "monospace" selects h_2.b.b(); null and every other name, listed or not, yield
        // h_2.b.a().
        F_2 fontFamily = string == null ? h_2.b.a() : o_2.a(string, "sans-serif-light") ? h_2.b.a() : o_2.a(string, "sans-serif-regular") ? h_2.b.a() : o_2.a(string, "sans-serif-medium") ? h_2.b.a() : o_2.a(string, "monospace") ? h_2.b.b() : h_2.b.a();
        // Bit 1 of textStyle is bold
        s_2 fontWeight = (textStyle & 1) != 0 ? s_2.z.a() : s_2.z.c();
        // Fallback sizes (sp) per style when the style sets no text size
        float fontSize = dimensionPixelSize > 0 ? dimensionPixelSize / context.getResources().getDisplayMetrics().scaledDensity : (styleRes == 2131952156 || styleRes == 2131952157 || styleRes == 2131952158) ? 14.0f : (styleRes == 2131952159 || styleRes == 2131952160 || styleRes == 2131952161 || styleRes == 2131952162) ? 12.0f : (styleRes == 2131952172 || styleRes == 2131952173) ? 20.0f : 16.0f;
        // A set size in pixels is divided by scaledDensity to get sp, so 42 px at 3.0 gives 14.
        // The line height passed through y_2.d is lineSpacing times that size, so 1.2 on 14 gives
        // 16.8.
        l1_2 style = new l1_2(0L, y_2.d(fontSize), fontWeight, null, null, fontFamily, null, 0L, null, null, null, 0L, null, null, null, 0, 0, y_2.d(lineSpacing * fontSize), null, null, null, 0, 0, null, 16646105, null);
        return style;
    }

    static {
        // These lambdas only call missingAppColors and missingAppTextStyles, so each throws
        // IllegalStateException with its own message whenever M_2.j invokes it.
        LocalAppColors = M_2.j(() -> missingAppColors());
        LocalAppTextStyles = M_2.j(() -> missingAppTextStyles());
    }
}
