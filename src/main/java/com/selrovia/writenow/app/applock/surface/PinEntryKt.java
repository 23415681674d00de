/*
 * Draws a PIN entry screen in Jetpack Compose: a prompt line above a numeric keypad whose keys
 * forward digits, backspace and enter to caller callbacks. pinEntryScreen puts promptText and
 * numericKeypad in one column. numericKeypad builds four rows from keyButton (digit labels) and
 * iconButton (backspace, optional enter), all sharing the same key size. Every composable here
 * follows one protocol: fold the caller's changed and changed1 ints into a $dirty word, skip the
 * body when every parameter field reports unchanged, otherwise resolve defaults and emit nodes,
 * then register an *Update lambda that runs it again with the same arguments. The class has no
 * fields, so all state travels through parameters, captured lambdas and composerY.
 */
package com.selrovia.writenow.app.applock.surface;

import A.A0_2;
import A.C0_2;
import A.q_2;
import A.v0_2;
import A.x_2;

import D.g_2;

import J.C1_2;
import J.N_2;
import J.k1_2;
import J.k2_2;
import J.m_2;
import J.r_2;

import K0.h_2;

import N7.A_2;

import Y.d_2;
import Y.i_2;

import androidx.compose.material3.IconKt;
import androidx.compose.material3.RippleKt;
import androidx.compose.material3.TextKt;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.platform.CompositionLocalsKt;
import androidx.compose.ui.text.TextStyle;

import b0.b_2;

import b8.a_2;
import b8.l_2;

import c8.o_2;

import com.selrovia.writenow.ui.icon.Icon;

import java.util.Objects;

import app.theme.f_2;

import w.t_2;

import y.j_2;
import y.k_2;

import y0.c_2;

/**
 * Holds only static members; each public composable is paired with a private *Update method used
 * for reruns, and small lambda targets for clicks.
 */
public abstract class PinEntryKt {

    /**
     * Target of the lambda behind the "1" key in numericKeypad; passes the fixed digit 1 to
     * onNumberClick.j and returns A_2.a. The following nine methods differ only in the digit, and
     * each key's label and digit are kept in step by hand.
     */
    private static final A_2 clickOne(l_2 $onNumberClick) {
        o_2.e($onNumberClick, "$onNumberClick");
        $onNumberClick.j(1);
        return A_2.a;
    }

    private static final A_2 clickTwo(l_2 $onNumberClick) {
        o_2.e($onNumberClick, "$onNumberClick");
        $onNumberClick.j(2);
        return A_2.a;
    }

    private static final A_2 clickThree(l_2 $onNumberClick) {
        o_2.e($onNumberClick, "$onNumberClick");
        $onNumberClick.j(3);
        return A_2.a;
    }

    /**
     * Bound to the "4" key, the first key of the second row; clickFive and clickSix finish that
     * row.
     */
    private static final A_2 clickFour(l_2 $onNumberClick) {
        o_2.e($onNumberClick, "$onNumberClick");
        $onNumberClick.j(4);
        return A_2.a;
    }

    private static final A_2 clickFive(l_2 $onNumberClick) {
        o_2.e($onNumberClick, "$onNumberClick");
        $onNumberClick.j(5);
        return A_2.a;
    }

    private static final A_2 clickSix(l_2 $onNumberClick) {
        o_2.e($onNumberClick, "$onNumberClick");
        $onNumberClick.j(6);
        return A_2.a;
    }

    /**
     * Bound to the "7" key, which opens the third row together with clickEight and clickNine.
     */
    private static final A_2 clickSeven(l_2 $onNumberClick) {
        o_2.e($onNumberClick, "$onNumberClick");
        $onNumberClick.j(7);
        return A_2.a;
    }

    private static final A_2 clickEight(l_2 $onNumberClick) {
        o_2.e($onNumberClick, "$onNumberClick");
        $onNumberClick.j(8);
        return A_2.a;
    }

    private static final A_2 clickNine(l_2 $onNumberClick) {
        o_2.e($onNumberClick, "$onNumberClick");
        $onNumberClick.j(9);
        return A_2.a;
    }

    /**
     * Bound to the "0" key, which sits in the bottom row between backspace and enter (or the empty
     * box).
     */
    private static final A_2 clickZero(l_2 $onNumberClick) {
        o_2.e($onNumberClick, "$onNumberClick");
        $onNumberClick.j(0);
        return A_2.a;
    }

    /**
     * Each parameter owns a three-bit field of $dirty, starting at bit 1: promptText in 0xe,
     * highlightPrompt in 0x70, up to modifier in 0xe000000. A field becomes 6 when its changed1
     * bit marks it defaulted, or 4 or 2 from the Q, d or l call when the caller left it at 0. A
     * non-zero caller field is kept. Resolved defaults: highlightPrompt false, showEnterKey true,
     * enabled true, onBackspaceLongClick noOpBackspace, modifier Y.l_2.a_5.
     */
    public static final void pinEntryScreen(String promptText, boolean highlightPrompt, boolean showEnterKey,
            boolean enabled, l_2 onNumberClick, a_2 onBackspaceClick, a_2 onBackspaceLongClick, a_2 onEnterClick,
            Y.l_2 modifier, r_2 composer, int changed, int changed1) {
        // Later steps only OR bits in, so every caller bit, bit 0 included, reaches the skip test.
        int $dirty = changed;
        o_2.e(promptText, "promptText");
        o_2.e(onNumberClick, "onNumberClick");
        o_2.e(onBackspaceClick, "onBackspaceClick");
        o_2.e(onEnterClick, "onEnterClick");
        r_2 composerY = composer.p(1099957102);
        // promptText has no default value, yet changed1 bit 0 still sets its field to 6.
        if ((changed1 & 1) != 0) {
            $dirty = changed | 6;
        } else if ((changed & 0xe) == 0) {
            $dirty = (composerY.Q(promptText) ? 4 : 2) | changed;
        }
        int defaultHighlight = changed1 & 2;
        if (defaultHighlight != 0) {
            $dirty |= 0x30;
        } else if ((changed & 0x70) == 0) {
            $dirty |= composerY.d(highlightPrompt) ? 32 : 16;
        }
        int defaultShowEnter = changed1 & 4;
        if (defaultShowEnter != 0) {
            $dirty |= 0x180;
        } else if ((changed & 0x380) == 0) {
            $dirty |= composerY.d(showEnterKey) ? 256 : 128;
        }
        int defaultEnabled = changed1 & 8;
        if (defaultEnabled != 0) {
            $dirty |= 0xc00;
        } else if ((changed & 0x1c00) == 0) {
            $dirty |= composerY.d(enabled) ? 2048 : 1024;
        }
        if ((changed1 & 0x10) != 0) {
            $dirty |= 0x6000;
        } else if ((0xe000 & changed) == 0) {
            $dirty |= composerY.l(onNumberClick) ? 16384 : 8192;
        }
        int backspaceBits;
        if ((changed1 & 0x20) != 0) {
            backspaceBits = 196608;
            $dirty |= backspaceBits;
        } else if ((0x70000 & changed) == 0) {
            backspaceBits = composerY.l(onBackspaceClick) ? 131072 : 65536;
            $dirty |= backspaceBits;
        }
        // longClick is copied in every branch because it may be swapped for noOpBackspace later
        // and must then be captured by the rerun lambda.
        int defaultLongClick = changed1 & 0x40;
        a_2 longClick;
        if (defaultLongClick != 0) {
            $dirty |= 0x180000;
            longClick = onBackspaceLongClick;
        } else if ((0x380000 & changed) == 0) {
            longClick = onBackspaceLongClick;
            $dirty |= composerY.l(onBackspaceLongClick) ? 1048576 : 524288;
        } else {
            longClick = onBackspaceLongClick;
        }
        int enterBits;
        if ((changed1 & 0x80) != 0) {
            enterBits = 12582912;
            $dirty |= enterBits;
        } else if ((0x1c00000 & changed) == 0) {
            enterBits = composerY.l(onEnterClick) ? 8388608 : 4194304;
            $dirty |= enterBits;
        }
        int defaultModifier = changed1 & 0x100;
        if (defaultModifier != 0) {
            $dirty |= 0x6000000;
        } else if ((changed & 0xe000000) == 0) {
            $dirty |= composerY.Q(modifier) ? 67108864 : 33554432;
        }
        // The skip test keeps bits 1 and 3 of each field (mask 0xb6db6db plus bit 0) and needs
        // exactly bit 1 in all nine fields: 38347922 is 2+16+…+33554432. A defaulted field (6)
        // masks to 2 and passes. A field of 4 masks to 0 and forces the body to run. Caller bit 0
        // always forces it too. composerY.r() must also return true.
        Y.l_2 modifier2;
        // Nothing changed since the last composition: skip.
        if (($dirty & 0xb6db6db) == 38347922 && composerY.r()) {
            // On this path no defaults are resolved, so modifier2 and the other locals keep the
            // raw arguments. The rerun lambda still carries changed1, so they are resolved on the
            // next run.
            composerY.y();
            modifier2 = modifier;
        } else {
            // Defaults are applied only after the skip test, so the body and the captured values
            // see resolved ones whenever this branch runs.
            highlightPrompt = defaultHighlight != 0 ? false : highlightPrompt;
            if (defaultShowEnter != 0) {
                showEnterKey = true;
            }
            if (defaultEnabled != 0) {
                enabled = true;
            }
            if (defaultLongClick != 0) {
                longClick = () -> noOpBackspace();
            }
            if (defaultModifier != 0) {
                modifier2 = Y.l_2.a_5;
            } else {
                modifier2 = modifier;
            }
            d_2.b_2 horizontalAlignment = d_2.a.f();
            // The column node is opened by composerY.q() below and closed by the composerY.N()
            // after both children, so any new child must be emitted between them.
            MeasurePolicy columnPolicy = x_2.a(A.c_2.a.d(), horizontalAlignment, composerY, 48);
            int compositeKeyHash = Long.hashCode(m_2.b(composerY, 0));
            N_2 localMap = composerY.D();
            Y.l_2 materializedModifier = i_2.e(composerY, modifier2);
            ComposeUiNode.Companion node = ComposeUiNode.Companion;
            a_2 nodeFactory = node.b();
            // When composerY.t() is null, m_2.c() runs before setup. The fixed order that follows
            // (q, then s or F chosen by m(), then five k2_2 writes) repeats for every node in this
            // class and should be kept.
            if (!Objects.nonNull(composerY.t())) {
                m_2.c();
            }
            composerY.q();
            if (composerY.m()) {
                composerY.s(nodeFactory);
            } else {
                composerY.F();
            }
            r_2 updater = k2_2.b(composerY);
            k2_2.f(updater, columnPolicy, node.d());
            k2_2.f(updater, localMap, node.f());
            k2_2.c(updater, compositeKeyHash, node.c());
            k2_2.d(updater, node.a());
            k2_2.f(updater, materializedModifier, node.e());
            A.B_2 columnScope = A.B_2.a;
            // Prompt first, keypad second, so the prompt sits above the keys. The prompt's text
            // and highlight fields line up with this method's own (0xe, 0x70), and its modifier
            // field is fixed at 6 (0x180) because the modifier is built here. Example: $dirty
            // fields 0x4 and 0x10 give 0x194.
            promptText(promptText, highlightPrompt, A.i0_2.n(Y.l_2.a_5, 0.0F, 0.0F, 0.0F, L0.j_2.l(24), 7, null),
                    composerY, $dirty & 0xe | 0x180 | $dirty & 0x70, 0);
            // Shifting by 6 moves this method's fields for showEnterKey through onEnterClick (bits
            // 7–24) into the keypad's six slots (bits 1–18, mask 0x7fffe). For example, a
            // showEnterKey field of 0x100 becomes 0x4. changed1 64 marks the keypad modifier as
            // defaulted, matching the null passed for it.
            numericKeypad(showEnterKey, enabled, onNumberClick, onBackspaceClick, longClick, onEnterClick, null,
                    composerY, $dirty >> 6 & 0x7fffe, 64);
            composerY.N();
        }
        // Runs on both paths. The values are copied into effectively final locals for the lambda,
        // which passes the original changed and changed1 so that defaulted parameters are resolved
        // again on every rerun.
        C1_2 endRestartGroup = composerY.v();
        if (endRestartGroup != null) {
            boolean highlight = highlightPrompt;
            boolean showEnter = showEnterKey;
            boolean keypadEnabled = enabled;
            a_2 backspaceLongClick = longClick;
            Y.l_2 screenModifier = modifier2;
            endRestartGroup.a((nextComposer, force) -> pinEntryScreenUpdate(promptText, highlight, showEnter,
                    keypadEnabled, onNumberClick, onBackspaceClick, backspaceLongClick, onEnterClick, screenModifier,
                    changed, changed1, (r_2) nextComposer, (Integer) force));
        }
    }

    /**
     * Rerun entry: sets bit 0 on the saved changed value before handing it to k1_2.a, then calls
     * pinEntryScreen with the captured arguments and the original defaults mask.
     */
    private static final A_2 pinEntryScreenUpdate(String $promptText, boolean highlightPrompt, boolean showEnterKey,
            boolean enabled, l_2 $onNumberClick, a_2 $onBackspaceClick, a_2 onBackspaceLongClick, a_2 $onEnterClick,
            Y.l_2 modifier, int changed, int changed1, r_2 composer, int force) {
        o_2.e($promptText, "$promptText");
        o_2.e($onNumberClick, "$onNumberClick");
        o_2.e($onBackspaceClick, "$onBackspaceClick");
        o_2.e($onEnterClick, "$onEnterClick");
        pinEntryScreen($promptText, highlightPrompt, showEnterKey, enabled, $onNumberClick, $onBackspaceClick,
                onBackspaceLongClick, $onEnterClick, modifier, composer, k1_2.a(changed | 1), changed1);
        return A_2.a;
    }

    /**
     * Shows promptText in the style from f_2.i(...).a(), coloured by f_2.h(...).e() when
     * highlighted and by f_2.h(...).b() otherwise. Fields are promptText 0xe, highlighted 0x70 and
     * modifier 0x380. Defaults are highlighted false and modifier Y.l_2.a_5. The skip test wants
     * 146 = 2+16+128 under mask 0x2db, the three-field form of pinEntryScreen's test.
     */
    public static final void promptText(String promptText, boolean highlighted, Y.l_2 modifier, r_2 composer,
            int changed, int changed1) {
        int $dirty = changed;
        o_2.e(promptText, "promptText");
        r_2 composerY = composer.p(1209980029);
        if ((changed1 & 1) != 0) {
            $dirty = changed | 6;
        } else if ((changed & 0xe) == 0) {
            $dirty = (composerY.Q(promptText) ? 4 : 2) | changed;
        }
        int defaultHighlight = changed1 & 2;
        if (defaultHighlight != 0) {
            $dirty |= 0x30;
        } else if ((changed & 0x70) == 0) {
            $dirty |= composerY.d(highlighted) ? 32 : 16;
        }
        int defaultModifier = changed1 & 4;
        Y.l_2 modifier2;
        if (defaultModifier != 0) {
            $dirty |= 0x180;
            modifier2 = modifier;
        } else if ((changed & 0x380) == 0) {
            modifier2 = modifier;
            $dirty |= composerY.Q(modifier) ? 256 : 128;
        } else {
            modifier2 = modifier;
        }
        // Nothing changed since the last composition: skip.
        if (($dirty & 0x2db) == 146 && composerY.r()) {
            composerY.y();
        } else {
            if (defaultHighlight != 0) {
                highlighted = false;
            }
            modifier2 = defaultModifier != 0 ? Y.l_2.a_5 : modifier2;
            // The style is read on every run of the body, whichever colour is chosen.
            TextStyle textStyle = f_2.i(composerY, 0).a();
            long textColor;
            // Each colour branch opens its own S group with a distinct key and closes it with H()
            // before the text is emitted, so the two lookups never share a group.
            if (highlighted) {
                composerY.S(1288466445);
                textColor = f_2.h(composerY, 0).e();
                composerY.H();
            } else {
                composerY.S(1288507303);
                textColor = f_2.h(composerY, 0).b();
                composerY.H();
            }
            // The text field stays in slot 0, and the modifier field moves from 0x380 down to 0x70
            // by >> 3, matching the positions of promptText and modifier2 in this call. For
            // example, 0x100 becomes 0x20.
            TextKt.g(promptText, modifier2, textColor, null, 0L, null, null, null, 0L, null, h_2.h(h_2.b.a()), 0L, 0,
                    false, 0, 0, null, textStyle, composerY, $dirty & 0xe | $dirty >> 3 & 0x70, 0, 130040);
        }
        // Same rerun registration as pinEntryScreen: resolved highlight and modifier are captured,
        // and changed1 is passed through unchanged.
        C1_2 endRestartGroup = composerY.v();
        if (endRestartGroup != null) {
            boolean highlight = highlighted;
            Y.l_2 textModifier = modifier2;
            endRestartGroup.a((nextComposer, force) -> promptTextUpdate(promptText, highlight, textModifier, changed,
                    changed1, (r_2) nextComposer, (Integer) force));
        }
    }

    /**
     * Sets bit 0 on the saved changed value via k1_2.a and runs promptText again with the captured
     * arguments.
     */
    private static final A_2 promptTextUpdate(String $promptText, boolean highlighted, Y.l_2 modifier, int changed,
            int changed1, r_2 composer, int force) {
        o_2.e($promptText, "$promptText");
        promptText($promptText, highlighted, modifier, composer, k1_2.a(changed | 1), changed1);
        return A_2.a;
    }

    /**
     * One digit key: a box sized by keySize wrapping the label text, clickable only while enabled.
     * Fields are text 0xe, onClick 0x70, enabled 0x380 and keyModifier 0x1c00. Defaults are
     * enabled true and keyModifier Y.l_2.a_5. The skip test wants 1170 = 2+16+128+1024 under mask
     * 0x16db.
     */
    private static final void keyButton(String text, a_2 onClick, boolean enabled, Y.l_2 keyModifier, r_2 composer,
            int changed, int changed1) {
        int $dirty = changed;
        r_2 composerY = composer.p(-1364372691);
        if ((changed1 & 1) != 0) {
            $dirty = changed | 6;
        } else if ((changed & 0xe) == 0) {
            $dirty = (composerY.Q(text) ? 4 : 2) | changed;
        }
        if ((changed1 & 2) != 0) {
            $dirty |= 0x30;
        } else if ((changed & 0x70) == 0) {
            $dirty |= composerY.l(onClick) ? 32 : 16;
        }
        int defaultEnabled = changed1 & 4;
        if (defaultEnabled != 0) {
            $dirty |= 0x180;
        } else if ((changed & 0x380) == 0) {
            $dirty |= composerY.d(enabled) ? 256 : 128;
        }
        int defaultModifier = changed1 & 8;
        Y.l_2 keyModifier2;
        if (defaultModifier != 0) {
            $dirty |= 0xc00;
            keyModifier2 = keyModifier;
        } else if ((changed & 0x1c00) == 0) {
            keyModifier2 = keyModifier;
            $dirty |= composerY.Q(keyModifier) ? 2048 : 1024;
        } else {
            keyModifier2 = keyModifier;
        }
        // Nothing changed since the last composition: skip.
        if (($dirty & 0x16db) == 1170 && composerY.r()) {
            composerY.y();
        } else {
            if (defaultEnabled != 0) {
                enabled = true;
            }
            if (defaultModifier != 0) {
                keyModifier2 = Y.l_2.a_5;
            }
            // The k_2 from j_2.a() is created only when the slot returned by g() holds r_2.a.a(),
            // then stored with I. Later runs reuse the same instance for the clickable.
            composerY.S(-532852075);
            Object cachedSource = composerY.g();
            if (cachedSource == r_2.a.a()) {
                cachedSource = j_2.a();
                composerY.I(cachedSource);
            }
            k_2 interactionSource = (k_2) cachedSource;
            composerY.H();
            l0.a_2 hapticFeedback = (l0.a_2) composerY.T(CompositionLocalsKt.e());
            // keySize feeds both the box size and RippleKt.e, so the ripple follows the key.
            // numericKeypad's empty bottom-right box hardcodes the same 72, which must change with
            // it.
            float keySize = 72;
            Y.l_2 keyButtonModifier = b_2.a(C0_2.h(keyModifier2, L0.j_2.l(keySize)), g_2.e());
            Y.l_2 clickableModifier;
            // A disabled key gets Y.l_2.a_5 instead of a clickable, so no click lambda is attached
            // and taps reach no handler.
            if (enabled) {
                clickableModifier = t_2.k(Y.l_2.a_5, interactionSource, RippleKt.e(false, L0.j_2.l(keySize), 0L, 4,
                        null), false, null, null, () -> keyButtonClick(hapticFeedback, onClick), 28, null);
            } else {
                clickableModifier = Y.l_2.a_5;
            }
            // The caller's keyModifier comes first, then the size and b_2.a wrapper, then the
            // clickable appended with f.
            Y.l_2 boxModifier = keyButtonModifier.f(clickableModifier);
            MeasurePolicy boxPolicy = A.k_2.i(d_2.a.d(), false);
            int compositeKeyHash = Long.hashCode(m_2.b(composerY, 0));
            N_2 localMap = composerY.D();
            Y.l_2 materializedModifier = i_2.e(composerY, boxModifier);
            ComposeUiNode.Companion node = ComposeUiNode.Companion;
            a_2 nodeFactory = node.b();
            if (!Objects.nonNull(composerY.t())) {
                m_2.c();
            }
            composerY.q();
            if (composerY.m()) {
                composerY.s(nodeFactory);
            } else {
                composerY.F();
            }
            r_2 updater = k2_2.b(composerY);
            k2_2.f(updater, boxPolicy, node.d());
            k2_2.f(updater, localMap, node.f());
            k2_2.c(updater, compositeKeyHash, node.c());
            k2_2.d(updater, node.a());
            k2_2.f(updater, materializedModifier, node.e());
            q_2 boxScope = q_2.a;
            TextStyle textStyle = f_2.i(composerY, 0).a();
            // The label uses f_2.h(...).b(), the same colour as an unhighlighted prompt. Only the
            // text field ($dirty & 0xe) is forwarded.
            TextKt.g(text, null, f_2.h(composerY, 0).b(), null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0,
                    0, null, textStyle, composerY, $dirty & 0xe, 0, 131066);
            composerY.N();
        }
        // Captures the resolved enabled flag and modifier for the rerun lambda, alongside the
        // untouched text and onClick.
        C1_2 endRestartGroup = composerY.v();
        if (endRestartGroup != null) {
            boolean keyEnabled = enabled;
            Y.l_2 modifier = keyModifier2;
            endRestartGroup.a((nextComposer, force) -> keyButtonUpdate(text, onClick, keyEnabled, modifier, changed,
                    changed1, (r_2) nextComposer, (Integer) force));
        }
    }

    /**
     * Feedback constant l0.b_2.a.m() is sent before onClick.c() runs. The icon keys use
     * l0.b_2.a.f() instead, so digit and icon keys differ in feedback.
     */
    private static final A_2 keyButtonClick(l0.a_2 $hapticFeedback, a_2 $onClick) {
        o_2.e($hapticFeedback, "$hapticFeedback");
        o_2.e($onClick, "$onClick");
        $hapticFeedback.a(l0.b_2.a.m());
        $onClick.c();
        return A_2.a;
    }

    /**
     * Sets bit 0 on the saved changed value via k1_2.a and runs keyButton again.
     */
    private static final A_2 keyButtonUpdate(String $text, a_2 $onClick, boolean enabled, Y.l_2 keyModifier,
            int changed, int changed1, r_2 composer, int force) {
        o_2.e($text, "$text");
        o_2.e($onClick, "$onClick");
        keyButton($text, $onClick, enabled, keyModifier, composer, k1_2.a(changed | 1), changed1);
        return A_2.a;
    }

    /**
     * Same box, size and ripple as keyButton, but draws the drawable from iconRes via c_2.c and
     * can take a long-click handler. Fields are iconRes 0xe (checked with i), onClick 0x70,
     * enabled 0x380, onLongClick 0x1c00 and keyModifier 0xe000. Defaults are enabled true,
     * onLongClick null and keyModifier Y.l_2.a_5. The skip test wants 9362 (2 in five fields)
     * under mask 0xb6db.
     */
    private static final void iconButton(int iconRes, a_2 onClick, boolean enabled, a_2 onLongClick,
            Y.l_2 keyModifier, r_2 composer, int changed, int changed1) {
        int $dirty = changed;
        r_2 composerY = composer.p(-720006642);
        if ((changed1 & 1) != 0) {
            $dirty = changed | 6;
        } else if ((changed & 0xe) == 0) {
            $dirty = (composerY.i(iconRes) ? 4 : 2) | changed;
        }
        if ((changed1 & 2) != 0) {
            $dirty |= 0x30;
        } else if ((changed & 0x70) == 0) {
            $dirty |= composerY.l(onClick) ? 32 : 16;
        }
        int defaultEnabled = changed1 & 4;
        if (defaultEnabled != 0) {
            $dirty |= 0x180;
        } else if ((changed & 0x380) == 0) {
            $dirty |= composerY.d(enabled) ? 256 : 128;
        }
        int defaultLongClick = changed1 & 8;
        a_2 longClick;
        if (defaultLongClick != 0) {
            $dirty |= 0xc00;
            longClick = onLongClick;
        } else if ((changed & 0x1c00) == 0) {
            longClick = onLongClick;
            $dirty |= composerY.l(onLongClick) ? 2048 : 1024;
        } else {
            longClick = onLongClick;
        }
        int defaultModifier = changed1 & 0x10;
        Y.l_2 keyModifier2;
        if (defaultModifier != 0) {
            $dirty |= 0x6000;
            keyModifier2 = keyModifier;
        } else if ((0xe000 & changed) == 0) {
            keyModifier2 = keyModifier;
            $dirty |= composerY.Q(keyModifier) ? 16384 : 8192;
        } else {
            keyModifier2 = keyModifier;
        }
        // Nothing changed since the last composition: skip.
        if ((0xb6db & $dirty) == 9362 && composerY.r()) {
            composerY.y();
        } else {
            if (defaultEnabled != 0) {
                enabled = true;
            }
            if (defaultLongClick != 0) {
                longClick = null;
            }
            if (defaultModifier != 0) {
                keyModifier2 = Y.l_2.a_5;
            }
            composerY.S(2059358158);
            Object cachedSource = composerY.g();
            if (cachedSource == r_2.a.a()) {
                cachedSource = j_2.a();
                composerY.I(cachedSource);
            }
            k_2 interactionSource = (k_2) cachedSource;
            composerY.H();
            l0.a_2 hapticFeedback = (l0.a_2) composerY.T(CompositionLocalsKt.e());
            float keySize = 72;
            Y.l_2 keyButtonModifier = b_2.a(C0_2.h(keyModifier2, L0.j_2.l(keySize)), g_2.e());
            Y.l_2 clickableModifier;
            // Three cases. Disabled keys get no handlers. Enabled keys with a long click get t_2.m
            // with both a long-click and a tap lambda. Enabled keys whose long click is null get
            // t_2.k with a tap only. The enter key always takes the t_2.k path, because
            // numericKeypad marks its long click as defaulted.
            if (enabled) {
                if (longClick != null) {
                    // Copied into an effectively final local so the long-click lambda can capture
                    // it.
                    a_2 longClickAction = longClick;
                    clickableModifier = t_2.m(Y.l_2.a_5, interactionSource, RippleKt.e(false, L0.j_2.l(keySize), 0L,
                            4, null), false, null, null, null, () -> iconButtonLongClick(hapticFeedback,
                            longClickAction), null, false, () -> iconButtonCombinedClick(hapticFeedback, onClick),
                            444, null);
                } else {
                    clickableModifier = t_2.k(Y.l_2.a_5, interactionSource, RippleKt.e(false, L0.j_2.l(keySize), 0L,
                            4, null), false, null, null, () -> iconButtonClick(hapticFeedback, onClick), 28, null);
                }
            } else {
                clickableModifier = Y.l_2.a_5;
            }
            Y.l_2 boxModifier = keyButtonModifier.f(clickableModifier);
            MeasurePolicy boxPolicy = A.k_2.i(d_2.a.d(), false);
            int compositeKeyHash = Long.hashCode(m_2.b(composerY, 0));
            N_2 localMap = composerY.D();
            Y.l_2 materializedModifier = i_2.e(composerY, boxModifier);
            ComposeUiNode.Companion node = ComposeUiNode.Companion;
            a_2 nodeFactory = node.b();
            if (!Objects.nonNull(composerY.t())) {
                m_2.c();
            }
            composerY.q();
            if (composerY.m()) {
                composerY.s(nodeFactory);
            } else {
                composerY.F();
            }
            r_2 updater = k2_2.b(composerY);
            k2_2.f(updater, boxPolicy, node.d());
            k2_2.f(updater, localMap, node.f());
            k2_2.c(updater, compositeKeyHash, node.c());
            k2_2.d(updater, node.a());
            k2_2.f(updater, materializedModifier, node.e());
            q_2 boxScope = q_2.a;
            // The icon is tinted with f_2.h(...).b(), the same colour as the digit labels, and its
            // resource field ($dirty & 0xe) goes to c_2.c.
            IconKt.c(c_2.c(iconRes, composerY, $dirty & 0xe), null, null, f_2.h(composerY, 0).b(), composerY,
                    i0.b_2.g | 0x30, 4);
            composerY.N();
        }
        // Captures the resolved enabled flag, long click (possibly null) and modifier for the
        // rerun.
        C1_2 endRestartGroup = composerY.v();
        if (endRestartGroup != null) {
            boolean keyEnabled = enabled;
            a_2 longClickAction = longClick;
            Y.l_2 modifier = keyModifier2;
            endRestartGroup.a((nextComposer, force) -> iconButtonUpdate(iconRes, onClick, keyEnabled,
                    longClickAction, modifier, changed, changed1, (r_2) nextComposer, (Integer) force));
        }
    }

    /**
     * Installed only when the long click was non-null at composition. Sends l0.b_2.a.f() and then
     * runs the long-click handler.
     */
    private static final A_2 iconButtonLongClick(l0.a_2 $hapticFeedback, a_2 $onLongClick) {
        o_2.e($hapticFeedback, "$hapticFeedback");
        $hapticFeedback.a(l0.b_2.a.f());
        $onLongClick.c();
        return A_2.a;
    }

    /**
     * Tap handler for the long-click variant of iconButton. It has the same body as
     * iconButtonClick, with feedback before onClick.c().
     */
    private static final A_2 iconButtonCombinedClick(l0.a_2 $hapticFeedback, a_2 $onClick) {
        o_2.e($hapticFeedback, "$hapticFeedback");
        o_2.e($onClick, "$onClick");
        $hapticFeedback.a(l0.b_2.a.f());
        $onClick.c();
        return A_2.a;
    }

    /**
     * Tap handler for the plain t_2.k variant, used by enter and by a backspace that has no long
     * click.
     */
    private static final A_2 iconButtonClick(l0.a_2 $hapticFeedback, a_2 $onClick) {
        o_2.e($hapticFeedback, "$hapticFeedback");
        o_2.e($onClick, "$onClick");
        $hapticFeedback.a(l0.b_2.a.f());
        $onClick.c();
        return A_2.a;
    }

    /**
     * Sets bit 0 on the saved changed value via k1_2.a and runs iconButton again with the captured
     * arguments.
     */
    private static final A_2 iconButtonUpdate(int iconRes, a_2 $onClick, boolean enabled, a_2 onLongClick,
            Y.l_2 keyModifier, int changed, int changed1, r_2 composer, int force) {
        o_2.e($onClick, "$onClick");
        iconButton(iconRes, $onClick, enabled, onLongClick, keyModifier, composer, k1_2.a(changed | 1), changed1);
        return A_2.a;
    }

    /**
     * Column of four rows: 1-2-3, 4-5-6, 7-8-9, then backspace, 0, and either enter or an empty
     * key-sized box. Fields are showEnterKey 0xe, enabled 0x70, onNumberClick 0x380,
     * onBackspaceClick 0x1c00, onBackspaceLongClick 0xe000, onEnterClick 0x70000 and modifier
     * 0x380000. Defaults are showEnterKey true, enabled true, long click noOp and modifier
     * Y.l_2.a_5.
     */
    public static final void numericKeypad(boolean showEnterKey, boolean enabled, l_2 onNumberClick,
            a_2 onBackspaceClick, a_2 onBackspaceLongClick, a_2 onEnterClick, Y.l_2 modifier, r_2 composer,
            int changed, int changed1) {
        int $dirty = changed;
        o_2.e(onNumberClick, "onNumberClick");
        o_2.e(onBackspaceClick, "onBackspaceClick");
        o_2.e(onEnterClick, "onEnterClick");
        r_2 composerY = composer.p(-426343947);
        int defaultShowEnter = changed1 & 1;
        if (defaultShowEnter != 0) {
            $dirty = changed | 6;
        } else if ((changed & 0xe) == 0) {
            $dirty = (composerY.d(showEnterKey) ? 4 : 2) | changed;
        }
        int defaultEnabled = changed1 & 2;
        if (defaultEnabled != 0) {
            $dirty |= 0x30;
        } else if ((changed & 0x70) == 0) {
            $dirty |= composerY.d(enabled) ? 32 : 16;
        }
        if ((changed1 & 4) != 0) {
            $dirty |= 0x180;
        } else if ((changed & 0x380) == 0) {
            $dirty |= composerY.l(onNumberClick) ? 256 : 128;
        }
        if ((changed1 & 8) != 0) {
            $dirty |= 0xc00;
        } else if ((changed & 0x1c00) == 0) {
            $dirty |= composerY.l(onBackspaceClick) ? 2048 : 1024;
        }
        int defaultLongClick = changed1 & 0x10;
        a_2 longClick;
        if (defaultLongClick != 0) {
            $dirty |= 0x6000;
            longClick = onBackspaceLongClick;
        } else if ((0xe000 & changed) == 0) {
            longClick = onBackspaceLongClick;
            $dirty |= composerY.l(onBackspaceLongClick) ? 16384 : 8192;
        } else {
            longClick = onBackspaceLongClick;
        }
        int enterBits;
        if ((changed1 & 0x20) != 0) {
            enterBits = 196608;
            $dirty |= enterBits;
        } else if ((0x70000 & changed) == 0) {
            enterBits = composerY.l(onEnterClick) ? 131072 : 65536;
            $dirty |= enterBits;
        }
        int defaultModifier = changed1 & 0x40;
        Y.l_2 keypadModifier;
        if (defaultModifier != 0) {
            $dirty |= 0x180000;
            keypadModifier = modifier;
        } else if ((0x380000 & changed) == 0) {
            keypadModifier = modifier;
            $dirty |= composerY.Q(modifier) ? 1048576 : 524288;
        } else {
            keypadModifier = modifier;
        }
        // Nothing changed since the last composition: skip.
        if ((0x2db6db & $dirty) == 599186 && composerY.r()) {
            // The skip test just above wants 599186, which is 2 in each of the seven fields
            // (2+16+…+524288), under mask 0x2db6db.
            composerY.y();
        } else {
            showEnterKey = defaultShowEnter != 0 ? true : showEnterKey;
            if (defaultEnabled != 0) {
                enabled = true;
            }
            // With the noOp default the backspace key still takes the long-press variant, so a
            // long press gives feedback and nothing else. An explicit null with no default bit
            // instead reaches iconButton as null and leaves only the tap handler.
            longClick = defaultLongClick != 0 ? (() -> noOp()) : longClick;
            if (defaultModifier != 0) {
                keypadModifier = Y.l_2.a_5;
            }
            Y.l_2 emptyModifier = Y.l_2.a_5;
            // A disabled keypad is drawn half transparent.
            Y.l_2 columnModifier = keypadModifier.f(!enabled ? b0.a_2.a(emptyModifier, 0.5F) : emptyModifier);
            A.c_2 arrangement = A.c_2.a;
            // Spacing is 0 for the column and all rows, so keys touch and the 72 key size alone
            // sets the grid.
            float spacing = 0;
            A.c_2.e_2 columnArrangement = arrangement.k(L0.j_2.l(spacing));
            d_2.a_2 alignment = d_2.a;
            MeasurePolicy columnPolicy = x_2.a(columnArrangement, alignment.i(), composerY, 6);
            int columnKeyHash = Long.hashCode(m_2.b(composerY, 0));
            N_2 columnLocals = composerY.D();
            Y.l_2 materializedColumn = i_2.e(composerY, columnModifier);
            ComposeUiNode.Companion node = ComposeUiNode.Companion;
            a_2 columnFactory = node.b();
            if (!Objects.nonNull(composerY.t())) {
                m_2.c();
            }
            composerY.q();
            if (composerY.m()) {
                composerY.s(columnFactory);
            } else {
                composerY.F();
            }
            r_2 columnUpdater = k2_2.b(composerY);
            k2_2.f(columnUpdater, columnPolicy, node.d());
            k2_2.f(columnUpdater, columnLocals, node.f());
            k2_2.c(columnUpdater, columnKeyHash, node.c());
            k2_2.d(columnUpdater, node.a());
            k2_2.f(columnUpdater, materializedColumn, node.e());
            A.B_2 columnScope = A.B_2.a;
            A.c_2.e_2 rowArrangement = arrangement.k(L0.j_2.l(spacing));
            // This one Y.l_2.a_5 value serves as the modifier for all four rows and for the empty
            // box.
            Y.l_2.a_2 rowModifier = Y.l_2.a_5;
            // Opens the first row node with q(); the N() after key "3" closes it before the second
            // row starts.
            MeasurePolicy firstRowPolicy = v0_2.b(rowArrangement, alignment.j(), composerY, 6);
            int firstRowKeyHash = Long.hashCode(m_2.b(composerY, 0));
            N_2 firstRowLocals = composerY.D();
            Y.l_2 materializedFirstRow = i_2.e(composerY, rowModifier);
            a_2 firstRowFactory = node.b();
            if (!Objects.nonNull(composerY.t())) {
                m_2.c();
            }
            composerY.q();
            if (composerY.m()) {
                composerY.s(firstRowFactory);
            } else {
                composerY.F();
            }
            r_2 firstRowUpdater = k2_2.b(composerY);
            k2_2.f(firstRowUpdater, firstRowPolicy, node.d());
            k2_2.f(firstRowUpdater, firstRowLocals, node.f());
            k2_2.c(firstRowUpdater, firstRowKeyHash, node.c());
            k2_2.d(firstRowUpdater, node.a());
            k2_2.f(firstRowUpdater, materializedFirstRow, node.e());
            A0_2 rowScope = A0_2.a;
            // Each digit handler is remembered and only recreated when onNumberClick changes.
            composerY.S(-2146403410);
            // 256 is field value 4 (4 << 6) in the onNumberClick slot. A field of 2 (128) or 6
            // (384) keeps the cached lambdas. All ten digit handlers are therefore rebuilt
            // together when that field is 4, or individually when their slot holds r_2.a.a().
            int numberClickBits = $dirty & 0x380;
            int oneChanged = numberClickBits == 256 ? 1 : 0;
            Object cachedOne = composerY.g();
            if (oneChanged != 0 || cachedOne == r_2.a.a()) {
                cachedOne = (a_2) () -> clickOne(onNumberClick);
                composerY.I(cachedOne);
            }
            a_2 oneClick = (a_2) cachedOne;
            composerY.H();
            // The enabled field (0x70) moves to keyButton's enabled slot (0x380) by << 3, for
            // example 0x20 to 0x100. The | 6 marks the literal label. The onClick field stays 0,
            // so keyButton checks the lambda itself, and changed1 8 defaults keyModifier.
            int enabledBits = $dirty << 3 & 0x380;
            int keyChanged = enabledBits | 6;
            // The label literal and the lambda's digit must match. keyChanged is shared by all ten
            // digit keys.
            keyButton("1", oneClick, enabled, null, composerY, keyChanged, 8);
            composerY.S(-2146400754);
            int twoChanged = numberClickBits == 256 ? 1 : 0;
            Object cachedTwo = composerY.g();
            if (twoChanged != 0 || cachedTwo == r_2.a.a()) {
                cachedTwo = (a_2) () -> clickTwo(onNumberClick);
                composerY.I(cachedTwo);
            }
            a_2 twoClick = (a_2) cachedTwo;
            composerY.H();
            keyButton("2", twoClick, enabled, null, composerY, keyChanged, 8);
            composerY.S(-2146398098);
            int threeChanged = numberClickBits == 256 ? 1 : 0;
            Object cachedThree = composerY.g();
            if (threeChanged != 0 || cachedThree == r_2.a.a()) {
                cachedThree = (a_2) () -> clickThree(onNumberClick);
                composerY.I(cachedThree);
            }
            a_2 threeClick = (a_2) cachedThree;
            composerY.H();
            keyButton("3", threeClick, enabled, null, composerY, keyChanged, 8);
            composerY.N();
            // The second row repeats the first row's arrangement and node setup.
            MeasurePolicy secondRowPolicy = v0_2.b(arrangement.k(L0.j_2.l(spacing)), alignment.j(), composerY, 6);
            int secondRowKeyHash = Long.hashCode(m_2.b(composerY, 0));
            N_2 secondRowLocals = composerY.D();
            Y.l_2 materializedSecondRow = i_2.e(composerY, rowModifier);
            a_2 secondRowFactory = node.b();
            if (!Objects.nonNull(composerY.t())) {
                m_2.c();
            }
            composerY.q();
            if (composerY.m()) {
                composerY.s(secondRowFactory);
            } else {
                composerY.F();
            }
            r_2 secondRowUpdater = k2_2.b(composerY);
            k2_2.f(secondRowUpdater, secondRowPolicy, node.d());
            k2_2.f(secondRowUpdater, secondRowLocals, node.f());
            k2_2.c(secondRowUpdater, secondRowKeyHash, node.c());
            k2_2.d(secondRowUpdater, node.a());
            k2_2.f(secondRowUpdater, materializedSecondRow, node.e());
            composerY.S(-2146391538);
            int fourChanged = numberClickBits == 256 ? 1 : 0;
            Object cachedFour = composerY.g();
            if (fourChanged != 0 || cachedFour == r_2.a.a()) {
                cachedFour = (a_2) () -> clickFour(onNumberClick);
                composerY.I(cachedFour);
            }
            a_2 fourClick = (a_2) cachedFour;
            composerY.H();
            keyButton("4", fourClick, enabled, null, composerY, keyChanged, 8);
            composerY.S(-2146388882);
            int fiveChanged = numberClickBits == 256 ? 1 : 0;
            Object cachedFive = composerY.g();
            if (fiveChanged != 0 || cachedFive == r_2.a.a()) {
                cachedFive = (a_2) () -> clickFive(onNumberClick);
                composerY.I(cachedFive);
            }
            a_2 fiveClick = (a_2) cachedFive;
            composerY.H();
            keyButton("5", fiveClick, enabled, null, composerY, keyChanged, 8);
            composerY.S(-2146386226);
            int sixChanged = numberClickBits == 256 ? 1 : 0;
            Object cachedSix = composerY.g();
            if (sixChanged != 0 || cachedSix == r_2.a.a()) {
                cachedSix = (a_2) () -> clickSix(onNumberClick);
                composerY.I(cachedSix);
            }
            a_2 sixClick = (a_2) cachedSix;
            composerY.H();
            keyButton("6", sixClick, enabled, null, composerY, keyChanged, 8);
            composerY.N();
            // The third row has the same setup; its N() below closes it before the bottom row.
            MeasurePolicy thirdRowPolicy = v0_2.b(arrangement.k(L0.j_2.l(spacing)), alignment.j(), composerY, 6);
            int thirdRowKeyHash = Long.hashCode(m_2.b(composerY, 0));
            N_2 thirdRowLocals = composerY.D();
            Y.l_2 materializedThirdRow = i_2.e(composerY, rowModifier);
            a_2 thirdRowFactory = node.b();
            if (!Objects.nonNull(composerY.t())) {
                m_2.c();
            }
            composerY.q();
            if (composerY.m()) {
                composerY.s(thirdRowFactory);
            } else {
                composerY.F();
            }
            r_2 thirdRowUpdater = k2_2.b(composerY);
            k2_2.f(thirdRowUpdater, thirdRowPolicy, node.d());
            k2_2.f(thirdRowUpdater, thirdRowLocals, node.f());
            k2_2.c(thirdRowUpdater, thirdRowKeyHash, node.c());
            k2_2.d(thirdRowUpdater, node.a());
            k2_2.f(thirdRowUpdater, materializedThirdRow, node.e());
            composerY.S(-2146379666);
            int sevenChanged = numberClickBits == 256 ? 1 : 0;
            Object cachedSeven = composerY.g();
            if (sevenChanged != 0 || cachedSeven == r_2.a.a()) {
                cachedSeven = (a_2) () -> clickSeven(onNumberClick);
                composerY.I(cachedSeven);
            }
            a_2 sevenClick = (a_2) cachedSeven;
            composerY.H();
            keyButton("7", sevenClick, enabled, null, composerY, keyChanged, 8);
            composerY.S(-2146377010);
            int eightChanged = numberClickBits == 256 ? 1 : 0;
            Object cachedEight = composerY.g();
            if (eightChanged != 0 || cachedEight == r_2.a.a()) {
                cachedEight = (a_2) () -> clickEight(onNumberClick);
                composerY.I(cachedEight);
            }
            a_2 eightClick = (a_2) cachedEight;
            composerY.H();
            keyButton("8", eightClick, enabled, null, composerY, keyChanged, 8);
            composerY.S(-2146374354);
            int nineChanged = numberClickBits == 256 ? 1 : 0;
            Object cachedNine = composerY.g();
            if (nineChanged != 0 || cachedNine == r_2.a.a()) {
                cachedNine = (a_2) () -> clickNine(onNumberClick);
                composerY.I(cachedNine);
            }
            a_2 nineClick = (a_2) cachedNine;
            composerY.H();
            keyButton("9", nineClick, enabled, null, composerY, keyChanged, 8);
            composerY.N();
            // The bottom row holds the backspace, "0", and enter or the empty box, emitted in that
            // order from left to right.
            MeasurePolicy bottomRowPolicy = v0_2.b(arrangement.k(L0.j_2.l(spacing)), alignment.j(), composerY, 6);
            int notChanged = 0;
            int bottomRowKeyHash = Long.hashCode(m_2.b(composerY, 0));
            N_2 bottomRowLocals = composerY.D();
            Y.l_2 materializedBottomRow = i_2.e(composerY, rowModifier);
            a_2 bottomRowFactory = node.b();
            if (!Objects.nonNull(composerY.t())) {
                m_2.c();
            }
            composerY.q();
            if (composerY.m()) {
                composerY.s(bottomRowFactory);
            } else {
                composerY.F();
            }
            r_2 bottomRowUpdater = k2_2.b(composerY);
            k2_2.f(bottomRowUpdater, bottomRowPolicy, node.d());
            k2_2.f(bottomRowUpdater, bottomRowLocals, node.f());
            k2_2.c(bottomRowUpdater, bottomRowKeyHash, node.c());
            k2_2.d(bottomRowUpdater, node.a());
            k2_2.f(bottomRowUpdater, materializedBottomRow, node.e());
            // onBackspaceClick's field moves from slot 3 to iconButton's onClick slot by >> 6
            // (0x800 becomes 0x20). The long-click field moves from slot 4 to slot 3 by >> 3
            // (0x4000 becomes 0x800). enabledBits fills the enabled slot, and changed1 16 defaults
            // the modifier.
            iconButton(Icon.titleBar(Icon.BACKSPACE), onBackspaceClick, enabled, longClick, null, composerY,
                    $dirty >> 6 & 0x70 | enabledBits | $dirty >> 3 & 0x1c00, 16);
            composerY.S(-2146360210);
            int zeroChanged = numberClickBits == 256 ? 1 : notChanged;
            Object cachedZero = composerY.g();
            if (zeroChanged != 0 || cachedZero == r_2.a.a()) {
                cachedZero = (a_2) () -> clickZero(onNumberClick);
                composerY.I(cachedZero);
            }
            a_2 zeroClick = (a_2) cachedZero;
            composerY.H();
            keyButton("0", zeroClick, enabled, null, composerY, keyChanged, 8);
            // Each branch has its own S key and H(), so switching showEnterKey swaps one group for
            // the other. The enter key's onEnterClick field moves by >> 12 from slot 5 to onClick
            // (0x20000 becomes 0x20). changed1 24 defaults both its long click and its modifier.
            if (showEnterKey) {
                composerY.S(-2112552412);
                iconButton(Icon.titleBar(Icon.CHECK), onEnterClick, enabled, null, null, composerY,
                        $dirty >> 12 & 0x70 | enabledBits, 24);
                composerY.H();
            } else {
                // Empty space of a key's size keeps the bottom row aligned.
                composerY.S(-2112385849);
                // The empty box takes the place of the enter key so that "0" stays in the middle
                // column.
                A.k_2.b(C0_2.h(rowModifier, L0.j_2.l(72)), composerY, 6);
                composerY.H();
            }
            // The first N() closes the bottom row and the second closes the column, balancing the
            // q() calls opened above.
            composerY.N();
            composerY.N();
        }
        // On the skip path this still holds the raw modifier argument; the captured changed1
        // resolves it on the rerun.
        Y.l_2 finalModifier = keypadModifier;
        // The rerun lambda captures the resolved showEnterKey, enabled and long click; the
        // callbacks are passed unchanged.
        C1_2 endRestartGroup = composerY.v();
        if (endRestartGroup != null) {
            boolean showEnter = showEnterKey;
            boolean keypadEnabled = enabled;
            a_2 backspaceLongClick = longClick;
            endRestartGroup.a((nextComposer, force) -> numericKeypadUpdate(showEnter, keypadEnabled, onNumberClick,
                    onBackspaceClick, backspaceLongClick, onEnterClick, finalModifier, changed, changed1,
                    (r_2) nextComposer, (Integer) force));
        }
    }

    /**
     * Sets bit 0 on the saved changed value via k1_2.a and runs numericKeypad again with the
     * captured arguments.
     */
    private static final A_2 numericKeypadUpdate(boolean showEnterKey, boolean enabled, l_2 $onNumberClick,
            a_2 $onBackspaceClick, a_2 onBackspaceLongClick, a_2 $onEnterClick, Y.l_2 modifier, int changed,
            int changed1, r_2 composer, int force) {
        o_2.e($onNumberClick, "$onNumberClick");
        o_2.e($onBackspaceClick, "$onBackspaceClick");
        o_2.e($onEnterClick, "$onEnterClick");
        numericKeypad(showEnterKey, enabled, $onNumberClick, $onBackspaceClick, onBackspaceLongClick, $onEnterClick,
                modifier, composer, k1_2.a(changed | 1), changed1);
        return A_2.a;
    }

    /**
     * Default long click used by numericKeypad when changed1 bit 4 is set.
     */
    private static final A_2 noOp() {
        return A_2.a;
    }

    /**
     * Default long click used by pinEntryScreen. pinEntryScreen passes only the modifier bit in
     * changed1 to numericKeypad, so on that path the keypad receives this method or the caller's
     * handler, never noOp.
     */
    private static final A_2 noOpBackspace() {
        return A_2.a;
    }
}
