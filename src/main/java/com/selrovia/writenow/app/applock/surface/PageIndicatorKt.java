/*
 * Draws a horizontal row of pageCount circular dots inside a box sized to fit them exactly. Dots
 * before currentPage are filled and the rest are drawn as outlines. PageIndicator packs
 * per-parameter state into $dirty from $changed and $default, fills in defaults for parameters
 * flagged in $default, and caches the drawing lambda, rebuilding it only when a drawing input
 * changed. It also registers recomposePageIndicator so the same call can be rerun with the same
 * arguments. drawIndicatorDots does the pixel work for each dot.
 */
package com.selrovia.writenow.app.applock.surface;

import A.C0_2;

import J.C1_2;
import J.k1_2;
import J.r_2;

import L0.j_2;

import N7.A_2;

import Y.l_2;

import d0.e_2;

import g0.g_2;
import g0.m_2;

import app.theme.AppTheme;

import w.o_2;

public abstract class PageIndicatorKt {

    // Row of dots: positions before currentPage are filled, the rest are outlined
    public static final void PageIndicator(int pageCount, int currentPage, l_2 modifier, float dotSize,
            float dotStrokeWidth, float dotSpacing, long selectedColor, long unselectedColor, r_2 $composer,
            int $changed, int $default) {
        // Each parameter owns a 3-bit field in $dirty: pageCount 0xe, currentPage 0x70, modifier
        // 0x380, dotSize 0x1c00, stroke 0xe000, spacing 0x70000, selectedColor 0x380000,
        // unselectedColor 0x1c00000. Within a field, 2 means the composer check returned false, 4
        // means true, and 6 means the default is used.
        int $dirty = $changed;
        r_2 composer = $composer.p(-1103480446);
        if (($default & 1) != 0) {
            $dirty = $changed | 6;
        } else if (($changed & 0xe) == 0) {
            $dirty = (composer.i(pageCount) ? 4 : 2) | $changed;
        }
        if (($default & 2) != 0) {
            $dirty |= 0x30;
        } else if (($changed & 0x70) == 0) {
            $dirty |= composer.i(currentPage) ? 32 : 16;
        }
        int modifierDefault = $default & 4;
        l_2 currentModifier;
        if (modifierDefault != 0) {
            $dirty |= 0x180;
            currentModifier = modifier;
        } else if (($changed & 0x380) == 0) {
            currentModifier = modifier;
            $dirty |= composer.Q(modifier) ? 256 : 128;
        } else {
            currentModifier = modifier;
        }
        int dotSizeDefault = $default & 8;
        if (dotSizeDefault != 0) {
            $dirty |= 0xc00;
        } else if (($changed & 0x1c00) == 0) {
            $dirty |= composer.h(dotSize) ? 2048 : 1024;
        }
        int dotStrokeWidthDefault = $default & 0x10;
        if (dotStrokeWidthDefault != 0) {
            $dirty |= 0x6000;
        } else if (($changed & 0xe000) == 0) {
            $dirty |= composer.h(dotStrokeWidth) ? 16384 : 8192;
        }
        int dotSpacingDefault = $default & 0x20;
        if (dotSpacingDefault != 0) {
            $dirty |= 0x30000;
        } else if (($changed & 0x70000) == 0) {
            $dirty |= composer.h(dotSpacing) ? 131072 : 65536;
        }
        if (($changed & 0x380000) == 0) {
            // The colors are also checked when they are defaulted; the field takes the "true"
            // value only if the default bit is clear and composer.j returns true.
            $dirty |= ($default & 0x40) == 0 && composer.j(selectedColor) ? 1048576 : 524288;
        }
        if (($changed & 0x1c00000) == 0) {
            $dirty |= ($default & 0x80) == 0 && composer.j(unselectedColor) ? 8388608 : 4194304;
        }
        // 4793490 is 0x492492, which is 2 in every field. The body is skipped only when each
        // field's masked bits read 2, the low bit of $changed is clear, and composer.r() holds.
        if (($dirty & 0x16db6db) == 4793490 && composer.r()) {
            composer.y();
        } else {
            composer.o();
            // On this path no defaults are reassigned. The color fields are zeroed so the invalid
            // check below calls composer.j on both colors again.
            if (($changed & 1) != 0 && !composer.E()) {
                composer.y();
                if (($default & 0x40) != 0) {
                    $dirty &= ~0x380000;
                }
                if (($default & 0x80) != 0) {
                    $dirty &= 0xfe3fffff;
                }
            } else {
                if (modifierDefault != 0) {
                    currentModifier = l_2.a_5;
                }
                // The defaults are 16 for size and spacing and 2 for stroke. Both colors default
                // to the same accent, so filled and outlined dots then differ only by fill.
                dotSize = dotSizeDefault != 0 ? j_2.l(16) : dotSize;
                if (dotStrokeWidthDefault != 0) {
                    dotStrokeWidth = j_2.l(2);
                }
                if (dotSpacingDefault != 0) {
                    dotSpacing = j_2.l(16);
                }
                if (($default & 0x40) != 0) {
                    selectedColor = AppTheme.colors(composer, 0).getAccent();
                    $dirty &= ~0x380000;
                }
                if (($default & 0x80) != 0) {
                    unselectedColor = AppTheme.colors(composer, 0).getAccent();
                    $dirty &= 0xfe3fffff;
                }
            }
            composer.P();
            // Width is pageCount*dotSize + (pageCount-1)*dotSpacing and height is dotSize.
            // Example: three pages with the defaults give 48 + 32 = 80 by 16.
            l_2 sizedModifier = C0_2.g(currentModifier,
                    j_2.l(j_2.l(pageCount * dotSize) + j_2.l((pageCount - 1) * dotSpacing)), dotSize);
            composer.S(1456408948);
            // Any change in size, stroke, spacing, page count, current page or either color forces
            // a new lambda. The modifier is left out because the lambda never reads it.
            int invalid = (($dirty & 0x1c00) == 2048 ? 1 : 0) | (($dirty & 0xe000) == 16384 ? 1 : 0)
                    | (($dirty & 0x70000) == 131072 ? 1 : 0) | (($dirty & 0xe) == 4 ? 1 : 0)
                    | (($dirty & 0x70) == 32 ? 1 : 0)
                    | (($dirty & 0x380000 ^ 0x180000) > 1048576 && composer.j(selectedColor)
                            || (0x180000 & $dirty) == 1048576 ? 1 : 0)
                    | (($dirty & 0x1c00000 ^ 0xc00000) > 8388608 && composer.j(unselectedColor)
                            || ($dirty & 0xc00000) == 8388608 ? 1 : 0);
            Object remembered = composer.g();
            // The lambda is also built when nothing has been cached yet.
            if (invalid != 0 || remembered == r_2.a.a()) {
                // Parameters reassigned above are not effectively final, so they are copied into
                // locals before the lambda captures them.
                float drawDotSize = dotSize;
                float drawStrokeWidth = dotStrokeWidth;
                float drawSpacing = dotSpacing;
                long drawSelectedColor = selectedColor;
                long drawUnselectedColor = unselectedColor;
                b8.l_2 newDrawBlock = drawScope -> drawIndicatorDots(drawDotSize, drawStrokeWidth, drawSpacing,
                        pageCount, currentPage, drawSelectedColor, drawUnselectedColor, (g_2) drawScope);
                composer.I(newDrawBlock);
                remembered = newDrawBlock;
            }
            b8.l_2 drawBlock = (b8.l_2) remembered;
            composer.H();
            o_2.b(sizedModifier, drawBlock, composer, 0);
        }
        // Copied for the same capture rule, since dotStrokeWidth may have been reassigned.
        float restartStrokeWidth = dotStrokeWidth;
        C1_2 scope = composer.v();
        // With no scope returned, no rerun is registered.
        if (scope != null) {
            l_2 restartModifier = currentModifier;
            float restartDotSize = dotSize;
            float restartSpacing = dotSpacing;
            long restartSelectedColor = selectedColor;
            long restartUnselectedColor = unselectedColor;
            scope.a((nextComposer, force) -> recomposePageIndicator(pageCount, currentPage, restartModifier,
                    restartDotSize, restartStrokeWidth, restartSpacing, restartSelectedColor,
                    restartUnselectedColor, $changed, $default, (r_2) nextComposer, (Integer) force));
        }
    }

    private static final A_2 drawIndicatorDots(float dotSize, float dotStrokeWidth, float dotSpacing,
            int pageCount, int currentPage, long selectedColor, long unselectedColor, g_2 drawScope) {
        float dotSizePx = drawScope.H0(dotSize);
        float strokeWidthPx = drawScope.H0(dotStrokeWidth);
        float spacingPx = drawScope.H0(dotSpacing);
        float radius = dotSizePx / 2f;
        // The low 32 bits of drawScope.v(), read as a float and halved, give the y coordinate
        // shared by every dot.
        float centerY = Float.intBitsToFloat((int) (drawScope.v() & 0xffffffffL)) / 2f;
        for (int index = 0; index < pageCount; index++) {
            // Example: with 16 px dots and 16 px spacing the centers fall at x = 8, 40, 72.
            float centerX = index * (dotSizePx + spacingPx) + radius;
            // Example: currentPage 2 fills dots 0 and 1 and outlines the rest; currentPage 0 fills
            // none.
            if (index < currentPage) {
                g0.f_2.d(drawScope, selectedColor, radius,
                        e_2.e((long) Float.floatToRawIntBits(centerX) << 32
                                | Float.floatToRawIntBits(centerY) & 0xffffffffL),
                        0.0F, null, null, 0, 120, null);
            } else {
                // Outline is inset so its outer edge matches the filled dot
                m_2 stroke = new m_2(strokeWidthPx, 0.0F, 0, 0, null, 30, null);
                // Example: radius 8 px with a 2 px stroke draws at radius 7, so the stroke spans 6
                // to 8.
                g0.f_2.d(drawScope, unselectedColor, radius - strokeWidthPx / 2f,
                        e_2.e((long) Float.floatToRawIntBits(centerX) << 32
                                | Float.floatToRawIntBits(centerY) & 0xffffffffL),
                        0.0F, stroke, null, 0, 104, null);
            }
        }
        return A_2.a;
    }

    private static final A_2 recomposePageIndicator(int pageCount, int currentPage, l_2 modifier, float dotSize,
            float dotStrokeWidth, float dotSpacing, long selectedColor, long unselectedColor, int $changed,
            int $default, r_2 $composer, int force) {
        // Reruns PageIndicator with the saved arguments, passing $changed | 1 through k1_2.a and
        // the original $default unchanged.
        PageIndicator(pageCount, currentPage, modifier, dotSize, dotStrokeWidth, dotSpacing, selectedColor,
                unselectedColor, $composer, k1_2.a($changed | 1), $default);
        return A_2.a;
    }
}
