/*
 * Renders a debug screen that shows the current PIN lock and timed bypass state and offers one
 * button per test action. AppLockTestBench hands every argument to testBenchContent.
 * testBenchContent lays out a title, the state card, an optional last-result card, and groups of
 * headed action buttons built from sectionHeader and actionButton. stateCard reads PinLockManager
 * and AppLockTimedBypassManager each time it runs and formats their values into rows through
 * labelValueRow. Button enabled flags are also taken from the managers at render time. Each
 * composable ends by registering a restart lambda that calls it again with the same captured
 * arguments.
 */
package com.selrovia.writenow.app.applock.surface;

import A.C0_2;
import A.F0_2;
import A.c_2;
import A.i0_2;
import A.x_2;
import A.z0_2;

import E0.s_2;

import J.C1_2;
import J.N_2;
import J.k1_2;
import J.k2_2;
import J.m_2;
import J.r_2;

import L0.j_2;

import N7.A_2;

import R.k_2;

import Y.d_2;
import Y.i_2;
import Y.l_2;

import androidx.compose.material3.Z_2;
import androidx.compose.material3.b_2;
import androidx.compose.material3.h_2;
import androidx.compose.material3.z_2;
import androidx.compose.ui.layout.B_2;
import androidx.compose.ui.node.g_2;

import b8.a_2;
import b8.q_2;

import c8.o_2;

import com.selrovia.writenow.app.applock.bypass.AppLockTimedBypassInfo;
import com.selrovia.writenow.app.applock.bypass.AppLockTimedBypassManager;

import e0.o0_2;

import app.theme.AppTheme;
import app.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import kotlin.NoWhenBranchMatchedException;

import w.m0_2;

/**
 * Debug screen for inspecting and driving the app lock and timed bypass states.
 */
public abstract class AppLockTestBenchKt {

    /**
     * Builds the whole screen column. $changed holds three bits per parameter, starting at bit 1,
     * for the first ten parameters, and $changed1 continues from onSet30SecondLockout. Each
     * actionButton call shifts its callback's bits onto actionButton's third slot (mask 896, bits
     * 7-9). For example, onLaunchLocked is parameter 6, so it sits on bits 19-21, and shifting
     * $changed right by 12 lands those bits on 7-9.
     */
    private static final void testBenchContent(final PinLockManager controller, final AppLockTimedBypassManager bypassManager, final String lastResult, final int stateVersion, final a_2 onLaunchSetupWithDeviceAuth, final a_2 onLaunchSetupWithoutDeviceAuth, final a_2 onLaunchLocked, final a_2 onClearAllData, final a_2 onAddFailedAttempt, final a_2 onTriggerLockout, final a_2 onSet30SecondLockout, final a_2 onClearLockout, final a_2 onStartTimedBypass, final a_2 onSet30SecondBypassPending, final a_2 onSetBypassEligible, final a_2 onSet30SecondBypassEligible, final a_2 onCancelBypass, r_2 composer, final int $changed, final int $changed1) {
        r_2 $composer = composer;
        r_2 composer2 = $composer.p(-1481835672);
        l_2 modifier = m0_2.g(C0_2.c(l_2.a_5, 0.0f, 1, null), m0_2.b(0, composer2, 0, 1), false, null, false, 14, null);
        // The same 16 feeds both paddedModifier and the gap between the column's children, so
        // changing it moves both.
        float spacing = 16;
        l_2 paddedModifier = i0_2.j(modifier, j_2.l(spacing));
        B_2 columnMeasurePolicy = x_2.a(c_2.a.k(j_2.l(spacing)), d_2.a.i(), composer2, 6);
        int compoundKeyHash = Long.hashCode(m_2.b(composer2, 0));
        N_2 localDensity = composer2.D();
        l_2 modifier$iv = i_2.e(composer2, paddedModifier);
        g_2.a_2 node = g_2.e_4;
        a_2 constructor = node.b();
        if (!Objects.nonNull(composer2.t())) {
            m_2.c();
        }
        composer2.q();
        if (composer2.m()) {
            composer2.s(constructor);
        } else {
            composer2.F();
        }
        r_2 $this$AppLockTestBench_u24lambda_u241 = k2_2.b(composer2);
        k2_2.f($this$AppLockTestBench_u24lambda_u241, columnMeasurePolicy, node.d());
        k2_2.f($this$AppLockTestBench_u24lambda_u241, localDensity, node.f());
        k2_2.c($this$AppLockTestBench_u24lambda_u241, compoundKeyHash, node.c());
        k2_2.d($this$AppLockTestBench_u24lambda_u241, node.a());
        k2_2.f($this$AppLockTestBench_u24lambda_u241, modifier$iv, node.e());
        A.B_2 columnScope = A.B_2.a;
        // Screen title, drawn in the theme's textPrimary color.
        Z_2.g("App Lock Test Bench", null, AppTheme.colors(composer2, 0).textPrimary(), null, 0L, null, s_2.z.a(), null, 0L, null, null, 0L, 0, false, 0, 0, null, z_2.a.e(composer2, z_2.b).d(), composer2, 1572870, 0, 131002);
        // stateVersion is parameter 3, on bits 10-12, and a right shift by 3 drops it onto
        // stateCard's third slot. The constant 72 (64 + 8) sets the top bit of the first two
        // slots, which belong to controller and bypassManager.
        stateCard(controller, bypassManager, stateVersion, composer2, (($changed >> 3) & 896) | 72);
        composer2.S(-1549340721);
        // A null lastResult leaves the card out entirely. An empty string still shows the card,
        // with an empty value line under the label.
        if (lastResult != null) {
            l_2 fillMaxWidth$default = C0_2.e(l_2.a_5, 0.0f, 1, null);
            // The card background is derived from the accent color with the 0.1f factor, so it
            // follows theme changes.
            long highlightColor = o0_2.j(AppTheme.colors(composer2, 0).accent(), 0.1f, 0.0f, 0.0f, 0.0f, 14, null);
            androidx.compose.material3.k_2.b(fillMaxWidth$default, null, h_2.a.b(highlightColor, 0L, 0L, 0L, composer2, h_2.b << 12, 14), null, null, k_2.d(-505133947, true, new q_2() {
                public final void invoke(A.A_2 $this$Card, r_2 composer3, int changed) {
                    o_2.e($this$Card, "$this$Card");
                    // The mask 81 = 64 + 16 + 1 ignores the first slot, which is the card scope.
                    // The body is skipped only when bit 0 is clear and the second slot reads 16.
                    if ((changed & 81) == 16 && composer3.r()) {
                        composer3.y();
                        return;
                    }
                    l_2 modifier2 = i0_2.j(l_2.a_5, j_2.l(16));
                    // lastResult is captured when the lambda object is created, so the value line
                    // shows what testBenchContent received on this run.
                    String str = lastResult;
                    d_2.b_2 horizontalAlignment = d_2.a.i();
                    B_2 columnMeasurePolicy2 = x_2.a(c_2.a.d(), horizontalAlignment, composer3, 0);
                    int compoundKeyHash2 = Long.hashCode(m_2.b(composer3, 0));
                    N_2 localDensity2 = composer3.D();
                    l_2 modifier$iv2 = i_2.e(composer3, modifier2);
                    g_2.a_2 node2 = g_2.e_4;
                    a_2 constructor2 = node2.b();
                    if (!Objects.nonNull(composer3.t())) {
                        m_2.c();
                    }
                    composer3.q();
                    if (composer3.m()) {
                        composer3.s(constructor2);
                    } else {
                        composer3.F();
                    }
                    r_2 $this$AppLockTestBench_u24lambda_u241_u242_u241 = k2_2.b(composer3);
                    k2_2.f($this$AppLockTestBench_u24lambda_u241_u242_u241, columnMeasurePolicy2, node2.d());
                    k2_2.f($this$AppLockTestBench_u24lambda_u241_u242_u241, localDensity2, node2.f());
                    k2_2.c($this$AppLockTestBench_u24lambda_u241_u242_u241, compoundKeyHash2, node2.c());
                    k2_2.d($this$AppLockTestBench_u24lambda_u241_u242_u241, node2.a());
                    k2_2.f($this$AppLockTestBench_u24lambda_u241_u242_u241, modifier$iv2, node2.e());
                    A.B_2 b2 = A.B_2.a;
                    Z_2.g("Last Result:", null, AppTheme.colors(composer3, 0).textSecondary(), null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, z_2.a.e(composer3, z_2.b).f(), composer3, 6, 0, 131066);
                    // A 4-unit spacer separates the label from the result text.
                    F0_2.a(C0_2.f(l_2.a_5, j_2.l(4)), composer3, 6);
                    Z_2.g(str, null, AppTheme.colors(composer3, 0).textPrimary(), null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, z_2.a.e(composer3, z_2.b).a(), composer3, 0, 0, 131066);
                    composer3.N();
                }

                @Override
                public Object i(Object scope, Object composer3, Object changed) {
                    // Bridges the untyped three-argument interface: the arguments are cast back to
                    // their types, invoke is called, and A_2.a is returned.
                    invoke((A.A_2) scope, (r_2) composer3, ((Number) changed).intValue());
                    return A_2.a;
                }
            }, composer2, 54), composer2, 196614, 26);
        }
        composer2.H();
        // The flag 6 fills sectionHeader's first slot, so sectionHeader never runs its own check
        // on the literal heading.
        sectionHeader("Setup Mode", composer2, 6);
        // Default mask 24 (8 | 16) makes actionButton replace the false written here with true and
        // use the theme's primary color, so both setup buttons are always enabled.
        actionButton("Setup with Device Auth", "Enable device biometric/credential auth", onLaunchSetupWithDeviceAuth, false, 0L, composer2, (($changed >> 6) & 896) | 54, 24);
        actionButton("Setup without Device Auth", "PIN only, no biometric", onLaunchSetupWithoutDeviceAuth, false, 0L, composer2, (($changed >> 9) & 896) | 54, 24);
        sectionHeader("Locked Mode", composer2, 6);
        // Enabled only while a PIN is set. Default mask 16 keeps this computed flag and defaults
        // only the color.
        actionButton("Launch Locked Mode", "Test unlock with current PIN", onLaunchLocked, controller.isPinSet(), 0L, composer2, (($changed >> 12) & 896) | 54, 16);
        sectionHeader("Lockout State", composer2, 6);
        actionButton("Add Failed Attempt", "Increment failed attempts counter", onAddFailedAttempt, controller.isPinSet(), 0L, composer2, (($changed >> 18) & 896) | 54, 16);
        // The 30-minute duration is stated only in the description text; the callback decides the
        // actual lockout.
        actionButton("Trigger Lockout", "Set failed attempts to max and lockout for 30 min", onTriggerLockout, controller.isPinSet(), 0L, composer2, (($changed >> 21) & 896) | 54, 16);
        // onSet30SecondLockout is the first parameter covered by $changed1 (bits 1-3), so it is
        // shifted left by 6 to reach bits 7-9.
        actionButton("Set 30 Second Lockout", "Lockout for 30 seconds to test countdown UI", onSet30SecondLockout, controller.isPinSet(), 0L, composer2, (($changed1 << 6) & 896) | 54, 16);
        // Clear Lockout is gated on isLockedOut rather than isPinSet, so it greys out as soon as a
        // lockout ends. onClearLockout sits on bits 4-6 of $changed1 and needs a left shift of 3.
        actionButton("Clear Lockout", "Reset failed attempts and lockout timer", onClearLockout, controller.isLockedOut(), 0L, composer2, (($changed1 << 3) & 896) | 54, 16);
        sectionHeader("Timed Bypass", composer2, 6);
        boolean p = controller.isPinSet();
        // Enabled only with a PIN set and no active bypass, so the button turns off once any
        // bypass exists. The other bypass setters below check only isPinSet. onStartTimedBypass
        // already sits on bits 7-9 of $changed1, so its bits need no shift.
        actionButton("Start Timed Bypass", "Initiate 24-hour bypass pending period", onStartTimedBypass, p && !bypassManager.hasActiveBypass(), 0L, composer2, ($changed1 & 896) | 54, 16);
        actionButton("Set 30 Second Bypass Pending", "Bypass pending with 30 seconds remaining", onSet30SecondBypassPending, controller.isPinSet(), 0L, composer2, (($changed1 >> 3) & 896) | 54, 16);
        actionButton("Set Bypass Eligible", "Make bypass eligible immediately (24h window)", onSetBypassEligible, controller.isPinSet(), 0L, composer2, (($changed1 >> 6) & 896) | 54, 16);
        actionButton("Set 30 Second Bypass Eligible", "Bypass eligible with 30 seconds remaining", onSet30SecondBypassEligible, controller.isPinSet(), 0L, composer2, (($changed1 >> 9) & 896) | 54, 16);
        // Cancel depends only on hasActiveBypass, so it stays enabled even if the PIN has been
        // removed while a bypass remains.
        actionButton("Cancel Timed Bypass", "Cancel any pending/eligible bypass", onCancelBypass, bypassManager.hasActiveBypass(), 0L, composer2, (($changed1 >> 12) & 896) | 54, 16);
        sectionHeader("Reset", composer2, 6);
        // Default mask 8 turns the false into true, and the error color passed here is kept, so
        // reset is always available and drawn in the error color.
        actionButton("Clear All App Lock Data", "Remove PIN, reset all state, cancel bypass", onClearAllData, false, AppTheme.colors(composer2, 0).error(), composer2, (($changed >> 15) & 896) | 54, 8);
        r_2 restartComposer = composer2;
        restartComposer.N();
        C1_2 endRestartGroup = restartComposer.v();
        if (endRestartGroup != null) {
            // The registered lambda re-enters through testBenchContent$lambda$37 with the same
            // captured arguments.
            endRestartGroup.a((given0, given1) -> testBenchContent$lambda$37(controller, bypassManager, lastResult, stateVersion, onLaunchSetupWithDeviceAuth, onLaunchSetupWithoutDeviceAuth, onLaunchLocked, onClearAllData, onAddFailedAttempt, onTriggerLockout, onSet30SecondLockout, onClearLockout, onStartTimedBypass, onSet30SecondBypassPending, onSetBypassEligible, onSet30SecondBypassEligible, onCancelBypass, $changed, $changed1, (r_2) given0, ((Integer) given1).intValue()));
        }
    }

    /**
     * Restart entry. Every required argument is passed with its name to o_2.e before re-entering.
     * lastResult is not among them, matching the null case that testBenchContent handles. Bit 0 is
     * set on $changed only, and $changed1 goes through k1_2.a unchanged.
     */
    private static final A_2 testBenchContent$lambda$37(PinLockManager $controller, AppLockTimedBypassManager $bypassManager, String $lastResult, int $stateVersion, a_2 $onLaunchSetupWithDeviceAuth, a_2 $onLaunchSetupWithoutDeviceAuth, a_2 $onLaunchLocked, a_2 $onClearAllData, a_2 $onAddFailedAttempt, a_2 $onTriggerLockout, a_2 $onSet30SecondLockout, a_2 $onClearLockout, a_2 $onStartTimedBypass, a_2 $onSet30SecondBypassPending, a_2 $onSetBypassEligible, a_2 $onSet30SecondBypassEligible, a_2 $onCancelBypass, int $changed, int $changed1, r_2 composer, int i) {
        o_2.e($controller, "$controller");
        o_2.e($bypassManager, "$bypassManager");
        o_2.e($onLaunchSetupWithDeviceAuth, "$onLaunchSetupWithDeviceAuth");
        o_2.e($onLaunchSetupWithoutDeviceAuth, "$onLaunchSetupWithoutDeviceAuth");
        o_2.e($onLaunchLocked, "$onLaunchLocked");
        o_2.e($onClearAllData, "$onClearAllData");
        o_2.e($onAddFailedAttempt, "$onAddFailedAttempt");
        o_2.e($onTriggerLockout, "$onTriggerLockout");
        o_2.e($onSet30SecondLockout, "$onSet30SecondLockout");
        o_2.e($onClearLockout, "$onClearLockout");
        o_2.e($onStartTimedBypass, "$onStartTimedBypass");
        o_2.e($onSet30SecondBypassPending, "$onSet30SecondBypassPending");
        o_2.e($onSetBypassEligible, "$onSetBypassEligible");
        o_2.e($onSet30SecondBypassEligible, "$onSet30SecondBypassEligible");
        o_2.e($onCancelBypass, "$onCancelBypass");
        testBenchContent($controller, $bypassManager, $lastResult, $stateVersion, $onLaunchSetupWithDeviceAuth, $onLaunchSetupWithoutDeviceAuth, $onLaunchLocked, $onClearAllData, $onAddFailedAttempt, $onTriggerLockout, $onSet30SecondLockout, $onClearLockout, $onStartTimedBypass, $onSet30SecondBypassPending, $onSetBypassEligible, $onSet30SecondBypassEligible, $onCancelBypass, composer, k1_2.a($changed | 1), k1_2.a($changed1));
        return A_2.a;
    }

    /**
     * Draws an 8-unit spacer and then the heading text. When the first slot of $changed is zero,
     * the Q(text) check fills it with 4 or 2. The body is skipped only when bit 0 is clear and
     * that slot reads 2, tested under mask 11 = 8 + 2 + 1.
     */
    private static final void sectionHeader(final String text, r_2 composer, final int $changed) {
        int $dirty;
        r_2 $composer = composer;
        r_2 composer3 = $composer.p(-1432014290);
        if (($changed & 14) == 0) {
            $dirty = $changed | (composer3.Q(text) ? 4 : 2);
        } else {
            $dirty = $changed;
        }
        if (($dirty & 11) == 2 && composer3.r()) {
            composer3.y();
        } else {
            F0_2.a(C0_2.f(l_2.a_5, j_2.l(8)), composer3, 6);
            // ($dirty & 14) passes the text slot on as the first slot of the Z_2.g flags.
            Z_2.g(text, null, AppTheme.colors(composer3, 0).textPrimary(), null, 0L, null, s_2.z.a(), null, 0L, null, null, 0L, 0, false, 0, 0, null, z_2.a.e(composer3, z_2.b).h(), composer3, ($dirty & 14) | 1572864, 0, 131002);
        }
        C1_2 endRestartGroup = composer3.v();
        if (endRestartGroup != null) {
            endRestartGroup.a((given0, given1) -> sectionHeader$lambda$39(text, $changed, (r_2) given0, ((Integer) given1).intValue()));
        }
    }

    /**
     * Restart entry for sectionHeader. The original $changed is re-sent with bit 0 set.
     */
    private static final A_2 sectionHeader$lambda$39(String $text, int $changed, r_2 composer, int i) {
        o_2.e($text, "$text");
        sectionHeader($text, composer, k1_2.a($changed | 1));
        return A_2.a;
    }

    /**
     * Reads every shown value straight from controller and bypassManager each time it runs. The
     * body never reads stateVersion; it travels only in the third $changed slot and into the
     * restart lambda. Both date formats are rebuilt on each run with the device's default locale.
     */
    private static final void stateCard(final PinLockManager controller, final AppLockTimedBypassManager bypassManager, final int stateVersion, r_2 composer, final int $changed) {
        r_2 $composer = composer;
        r_2 composer2 = $composer.p(1209615322);
        // timeFormat is used only for the lockout end, which has no date part. dateTimeFormat is
        // used for the two bypass bounds.
        final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMM d, HH:mm:ss", Locale.getDefault());
        l_2 fillMaxWidth$default = C0_2.e(l_2.a_5, 0.0f, 1, null);
        long cardColor = AppTheme.colors(composer2, 0).surface();
        androidx.compose.material3.k_2.b(fillMaxWidth$default, null, h_2.a.b(cardColor, 0L, 0L, 0L, composer2, h_2.b << 12, 14), null, null, k_2.d(-826465716, true, new q_2() {
            public final void invoke(A.A_2 $this$Card, r_2 $composer2, int changed) {
                o_2.e($this$Card, "$this$Card");
                // The same skip rule as the result card: bit 0 must be clear and the second slot
                // must read 16 under mask 81.
                if ((changed & 81) == 16 && $composer2.r()) {
                    $composer2.y();
                    return;
                }
                l_2 modifier = i0_2.j(l_2.a_5, j_2.l(16));
                c_2 arrangement = c_2.a;
                float spacing = 8;
                c_2.e_2 verticalArrangement = arrangement.k(j_2.l(spacing));
                d_2.b_2 horizontalAlignment = d_2.a.i();
                B_2 columnMeasurePolicy = x_2.a(verticalArrangement, horizontalAlignment, $composer2, 6);
                int compoundKeyHash = Long.hashCode(m_2.b($composer2, 0));
                N_2 localDensity = $composer2.D();
                l_2 modifier$iv = i_2.e($composer2, modifier);
                g_2.a_2 node = g_2.e_4;
                a_2 constructor = node.b();
                if (!Objects.nonNull($composer2.t())) {
                    m_2.c();
                }
                $composer2.q();
                if ($composer2.m()) {
                    $composer2.s(constructor);
                } else {
                    $composer2.F();
                }
                r_2 $this$stateCard_u24lambda_u242_u242_u240 = k2_2.b($composer2);
                k2_2.f($this$stateCard_u24lambda_u242_u242_u240, columnMeasurePolicy, node.d());
                k2_2.f($this$stateCard_u24lambda_u242_u242_u240, localDensity, node.f());
                k2_2.c($this$stateCard_u24lambda_u242_u242_u240, compoundKeyHash, node.c());
                k2_2.d($this$stateCard_u24lambda_u242_u242_u240, node.a());
                k2_2.f($this$stateCard_u24lambda_u242_u242_u240, modifier$iv, node.e());
                A.B_2 b2 = A.B_2.a;
                Z_2.g("Current State", null, AppTheme.colors($composer2, 0).textPrimary(), null, 0L, null, s_2.z.a(), null, 0L, null, null, 0L, 0, false, 0, 0, null, z_2.a.e($composer2, z_2.b).h(), $composer2, 1572870, 0, 131002);
                AppLockTestBenchKt.labelValueRow("PIN Set:", controller.isPinSet() ? "✓ Yes" : "✗ No", $composer2, 6);
                Integer pinLength = controller.getPinLength();
                String pinLengthText;
                // A null pin length shows N/A; otherwise the row shows the number's decimal text,
                // for example 6 becomes "6".
                if (pinLength == null || (pinLengthText = pinLength.toString()) == null) {
                    pinLengthText = "N/A";
                }
                AppLockTestBenchKt.labelValueRow("PIN Length:", pinLengthText, $composer2, 6);
                AppLockTestBenchKt.labelValueRow("Device Auth:", controller.isDeviceAuthEnabled() ? "✓ Enabled" : "✗ Disabled", $composer2, 6);
                // The count is shown over a fixed 5 written here, not a limit read from
                // controller. For example, 2 failed attempts reads "2 / 5".
                AppLockTestBenchKt.labelValueRow("Failed Attempts:", controller.getFailedAttempts() + " / 5", $composer2, 6);
                final long latestAttemptTime = controller.getLatestAttemptTime();
                $composer2.S(-1232769475);
                // A time of 0 or less hides both attempt rows. Example: a latest attempt at
                // 12:00:00 shows an expiry of 12:30:00, on the same date.
                if (latestAttemptTime > 0) {
                    String latestAttempt = TimeUtils.formatTimestampToFullDate(latestAttemptTime);
                    o_2.d(latestAttempt, "formatTimestampToFullDate(...)");
                    AppLockTestBenchKt.labelValueRow("Latest Attempt:", latestAttempt, $composer2, 6);
                    // Attempts expire 30 minutes after the latest one
                    String attemptsExpire = TimeUtils.formatTimestampToFullDate(latestAttemptTime + 1800000L);
                    o_2.d(attemptsExpire, "formatTimestampToFullDate(...)");
                    AppLockTestBenchKt.labelValueRow("Attempts Expire:", attemptsExpire, $composer2, 6);
                }
                $composer2.H();
                // Taken directly from controller, not computed here from the failed count.
                AppLockTestBenchKt.labelValueRow("Remaining Attempts:", String.valueOf(controller.getRemainingAttempts()), $composer2, 6);
                final boolean isLockedOut = controller.isLockedOut();
                AppLockTestBenchKt.labelValueRow("Locked Out:", isLockedOut ? "✓ Yes" : "✗ No", $composer2, 6);
                $composer2.S(-1232753481);
                // Shown only while locked out, and formatted as HH:mm:ss. A lockout ending on a
                // later day shows only its time of day.
                if (isLockedOut) {
                    long lockoutUntil = controller.getLockoutUntil();
                    String format = timeFormat.format(new Date(lockoutUntil));
                    o_2.d(format, "format(...)");
                    AppLockTestBenchKt.labelValueRow("Lockout Until:", format, $composer2, 6);
                }
                $composer2.H();
                F0_2.a(C0_2.f(l_2.a_5, j_2.l(spacing)), $composer2, 6);
                Z_2.g("Timed Bypass", null, AppTheme.colors($composer2, 0).textPrimary(), null, 0L, null, s_2.z.a(), null, 0L, null, null, 0L, 0, false, 0, 0, null, z_2.a.e($composer2, z_2.b).i(), $composer2, 1572870, 0, 131002);
                // A null result takes the else branch and shows a single "None" row.
                AppLockTimedBypassInfo bypass = bypassManager.getActiveBypass();
                if (bypass != null) {
                    $composer2.S(439891433);
                    String str;
                    // Maps the three states to labels. Any other value throws
                    // NoWhenBranchMatchedException, so a new state added to the enum needs a case
                    // here.
                    switch (bypass.getState()) {
                        case PENDING:
                            str = "⏳ Pending";
                            break;
                        case ELIGIBLE:
                            str = "✓ Eligible";
                            break;
                        case EXPIRED:
                            str = "✗ Expired";
                            break;
                        default:
                            throw new NoWhenBranchMatchedException();
                    }
                    AppLockTestBenchKt.labelValueRow("Bypass State:", str, $composer2, 6);
                    // Both bounds are shown in every state, including EXPIRED.
                    String pendingUntilStr = dateTimeFormat.format(new Date(bypass.getPendingUntil()));
                    o_2.d(pendingUntilStr, "format(...)");
                    AppLockTestBenchKt.labelValueRow("Pending Until:", pendingUntilStr, $composer2, 6);
                    final String eligibleUntilStr = dateTimeFormat.format(new Date(bypass.getEligibleUntil()));
                    o_2.d(eligibleUntilStr, "format(...)");
                    AppLockTestBenchKt.labelValueRow("Eligible Until:", eligibleUntilStr, $composer2, 6);
                    // now is read once and shared by whichever remaining-time row is drawn below.
                    long now = System.currentTimeMillis();
                    switch (bypass.getState()) {
                        case PENDING: {
                            $composer2.S(440501420);
                            // Example: pendingUntil 5,400,000 ms ahead gives 1 hour and 1,800,000
                            // ms left over, so the row shows "1h 30m". Minutes are truncated, so
                            // 59,999 ms shows "0h 0m". A pendingUntil already in the past gives
                            // negative parts: -90,000 ms shows "0h -1m".
                            long pendingRemaining = bypass.getPendingUntil() - now;
                            long hours = pendingRemaining / 3600000L;
                            long minutes = (pendingRemaining % 3600000L) / 60000L;
                            AppLockTestBenchKt.labelValueRow("Time Remaining:", hours + "h " + minutes + "m", $composer2, 6);
                            $composer2.H();
                            break;
                        }
                        case ELIGIBLE: {
                            $composer2.S(440871405);
                            // The same hour and minute split as the pending case, measured against
                            // eligibleUntil.
                            long eligibleRemaining = bypass.getEligibleUntil() - now;
                            long hours2 = eligibleRemaining / 3600000L;
                            long minutes2 = (eligibleRemaining % 3600000L) / 60000L;
                            AppLockTestBenchKt.labelValueRow("Eligible For:", hours2 + "h " + minutes2 + "m", $composer2, 6);
                            $composer2.H();
                            break;
                        }
                        // EXPIRED reaches this branch and draws no time row. Its S/H pair still
                        // runs, so the grouping stays balanced for every state.
                        default:
                            $composer2.S(441194952);
                            $composer2.H();
                            break;
                    }
                    $composer2.H();
                } else {
                    $composer2.S(441222325);
                    // The flag 54 fills both labelValueRow slots because label and value are both
                    // fixed here. The other rows pass 6 because only their label is fixed.
                    AppLockTestBenchKt.labelValueRow("Bypass State:", "✗ None", $composer2, 54);
                    $composer2.H();
                }
                $composer2.N();
            }

            @Override
            public Object i(Object scope, Object composer3, Object changed) {
                invoke((A.A_2) scope, (r_2) composer3, ((Number) changed).intValue());
                return A_2.a;
            }
        }, composer2, 54), composer2, 196614, 26);
        // Registers the restart lambda after the card call has returned.
        C1_2 endRestartGroup = composer2.v();
        if (endRestartGroup != null) {
            endRestartGroup.a((given0, given1) -> stateCard$lambda$43(controller, bypassManager, stateVersion, $changed, (r_2) given0, ((Integer) given1).intValue()));
        }
    }

    /**
     * Restart entry for stateCard. It checks the two manager arguments by name, then re-enters
     * with bit 0 of $changed set.
     */
    private static final A_2 stateCard$lambda$43(PinLockManager $controller, AppLockTimedBypassManager $bypassManager, int $stateVersion, int $changed, r_2 composer, int i) {
        o_2.e($controller, "$controller");
        o_2.e($bypassManager, "$bypassManager");
        stateCard($controller, $bypassManager, $stateVersion, composer, k1_2.a($changed | 1));
        return A_2.a;
    }

    /**
     * Stacks the label, in textSecondary, above the value, in textPrimary. Each string's slot in
     * $dirty is checked only when the caller left it zero: 4 or 2 for label, 32 or 16 for value.
     * The body is skipped only when both slots read their 2-pattern (2 + 16 = 18) under mask 91,
     * which also requires bit 0 to be clear.
     */
    private static final void labelValueRowContent(final String label, final String value, r_2 composer, final int $changed) {
        int $dirty;
        r_2 $composer = composer;
        r_2 composer2 = $composer.p(714392561);
        if (($changed & 14) == 0) {
            $dirty = $changed | (composer2.Q(label) ? 4 : 2);
        } else {
            $dirty = $changed;
        }
        if (($changed & 112) == 0) {
            $dirty |= composer2.Q(value) ? 32 : 16;
        }
        if (($dirty & 91) == 18 && composer2.r()) {
            composer2.y();
        } else {
            l_2 modifier = l_2.a_5;
            d_2.b_2 horizontalAlignment = d_2.a.i();
            B_2 columnMeasurePolicy = x_2.a(c_2.a.d(), horizontalAlignment, composer2, 0);
            int compoundKeyHash = Long.hashCode(m_2.b(composer2, 0));
            N_2 localDensity = composer2.D();
            l_2 modifier$iv = i_2.e(composer2, modifier);
            g_2.a_2 node = g_2.e_4;
            a_2 constructor = node.b();
            if (!Objects.nonNull(composer2.t())) {
                m_2.c();
            }
            composer2.q();
            if (composer2.m()) {
                composer2.s(constructor);
            } else {
                composer2.F();
            }
            r_2 $this$labelValueRowContent_u24lambda_u240_u242_u240 = k2_2.b(composer2);
            k2_2.f($this$labelValueRowContent_u24lambda_u240_u242_u240, columnMeasurePolicy, node.d());
            k2_2.f($this$labelValueRowContent_u24lambda_u240_u242_u240, localDensity, node.f());
            k2_2.c($this$labelValueRowContent_u24lambda_u240_u242_u240, compoundKeyHash, node.c());
            k2_2.d($this$labelValueRowContent_u24lambda_u240_u242_u240, node.a());
            k2_2.f($this$labelValueRowContent_u24lambda_u240_u242_u240, modifier$iv, node.e());
            A.B_2 b2 = A.B_2.a;
            // $dirty & 14 passes the label slot on unchanged.
            Z_2.g(label, null, AppTheme.colors(composer2, 0).textSecondary(), null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, z_2.a.e(composer2, z_2.b).g(), composer2, $dirty & 14, 0, 131066);
            // Shifting $dirty right by 3 moves the value slot (bits 4-6) down to the first slot
            // expected by Z_2.g.
            Z_2.g(value, null, AppTheme.colors(composer2, 0).textPrimary(), null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, z_2.a.e(composer2, z_2.b).b(), composer2, ($dirty >> 3) & 14, 0, 131066);
            composer2.N();
        }
        C1_2 endRestartGroup = composer2.v();
        if (endRestartGroup != null) {
            endRestartGroup.a((given0, given1) -> labelValueRowContent$lambda$48(label, value, $changed, (r_2) given0, ((Integer) given1).intValue()));
        }
    }

    /**
     * Restart entry for labelValueRowContent. label and value are re-sent with the original flags
     * and bit 0 set.
     */
    private static final A_2 labelValueRowContent$lambda$48(String $label, String $value, int $changed, r_2 composer, int i) {
        o_2.e($label, "$label");
        o_2.e($value, "$value");
        labelValueRowContent($label, $value, composer, k1_2.a($changed | 1));
        return A_2.a;
    }

    /**
     * Full-width button showing a title over a description. In $default, the bits 1, 2, 4, 8 and
     * 16 mark text, description, onClick, enabled and containerColor as defaulted. Each of the
     * five three-bit slots in $dirty2 is filled from $changed, from a default bit, or from a check
     * on the argument.
     */
    private static final void actionButton(final String text, final String description, final a_2 onClick, boolean enabled, long containerColor, r_2 composer, final int $changed, final int $default) {
        int $dirty;
        int $dirty2;
        r_2 $composer = composer;
        r_2 composer2 = $composer.p(-593396341);
        // A defaulted text sets the slot to 6 without checking the argument.
        if (($default & 1) != 0) {
            $dirty2 = $changed | 6;
        } else if (($changed & 14) == 0) {
            $dirty2 = (composer2.Q(text) ? 4 : 2) | $changed;
        } else {
            $dirty2 = $changed;
        }
        if (($default & 2) != 0) {
            $dirty2 |= 48;
        } else if (($changed & 112) == 0) {
            $dirty2 |= composer2.Q(description) ? 32 : 16;
        }
        if (($default & 4) != 0) {
            $dirty2 |= 384;
        } else if (($changed & 896) == 0) {
            $dirty2 |= composer2.l(onClick) ? 256 : 128;
        }
        int enabledDefault = $default & 8;
        if (enabledDefault != 0) {
            $dirty2 |= 3072;
        } else if (($changed & 7168) == 0) {
            $dirty2 |= composer2.d(enabled) ? 2048 : 1024;
        }
        // When containerColor is defaulted, its check is skipped and the slot is set to 8192,
        // because the passed 0L is replaced before drawing.
        if (($changed & 57344) == 0) {
            if (($default & 16) == 0 && composer2.j(containerColor)) {
                $dirty = 16384;
            } else {
                $dirty = 8192;
            }
            $dirty2 |= $dirty;
        }
        // Every slot must read its 2-pattern and bit 0 must be clear: 2 + 16 + 128 + 1024 + 8192 =
        // 9362, tested under mask 46811. Only then is the body skipped.
        if (($dirty2 & 46811) == 9362 && composer2.r()) {
            composer2.y();
        } else {
            composer2.o();
            // With bit 0 set and E() false, the passed enabled and containerColor are kept as they
            // are. Restart calls pass values that were already resolved, so defaults do not need
            // to be applied again.
            if (($changed & 1) != 0 && !composer2.E()) {
                composer2.y();
                if (($default & 16) != 0) {
                    // -57345 is ~57344, so this clears bits 13-15, which is the containerColor
                    // slot.
                    $dirty2 &= -57345;
                }
            } else {
                // Default arguments: enabled is true, containerColor is the theme's primary color
                if (enabledDefault != 0) {
                    enabled = true;
                }
                if (($default & 16) != 0) {
                    // A defaulted containerColor becomes the theme's primary color at this point,
                    // read on the current run.
                    containerColor = AppTheme.colors(composer2, 0).primary();
                    $dirty2 &= -57345;
                }
            }
            composer2.P();
            l_2 modifier = C0_2.e(l_2.a_5, 0.0f, 1, null);
            // The disabled background is derived from textSecondary with the 0.3f factor. The
            // enabled background is containerColor.
            long disabledContainerColor = o0_2.j(AppTheme.colors(composer2, 0).textSecondary(), 0.3f, 0.0f, 0.0f, 0.0f, 14, null);
            // Shifting $dirty2 right by 12 moves the containerColor slot (bits 13-15) to the first
            // slot of the colors call.
            androidx.compose.material3.f_2.c(onClick, modifier, enabled, null, b_2.a.b(containerColor, 0L, disabledContainerColor, 0L, composer2, (($dirty2 >> 12) & 14) | (b_2.r << 12), 10), null, null, null, null, k_2.d(-586588261, true, new q_2() {
                public final void invoke(z0_2 $this$Button, r_2 $composer2, int changed) {
                    o_2.e($this$Button, "$this$Button");
                    // The same content-lambda skip rule used by the cards: mask 81, with the
                    // second slot reading 16.
                    if ((changed & 81) == 16 && $composer2.r()) {
                        $composer2.y();
                        return;
                    }
                    l_2 modifier2 = C0_2.e(l_2.a_5, 0.0f, 1, null);
                    float spacing = j_2.l(8);
                    l_2 modifier3 = i0_2.l(modifier2, 0.0f, spacing, 1, null);
                    d_2.b_2 horizontalAlignment = d_2.a.i();
                    String str = text;
                    String str2 = description;
                    B_2 columnMeasurePolicy = x_2.a(c_2.a.d(), horizontalAlignment, $composer2, 48);
                    int compoundKeyHash = Long.hashCode(m_2.b($composer2, 0));
                    N_2 localDensity = $composer2.D();
                    l_2 modifier$iv = i_2.e($composer2, modifier3);
                    g_2.a_2 node = g_2.e_4;
                    a_2 constructor = node.b();
                    if (!Objects.nonNull($composer2.t())) {
                        m_2.c();
                    }
                    $composer2.q();
                    if ($composer2.m()) {
                        $composer2.s(constructor);
                    } else {
                        $composer2.F();
                    }
                    r_2 $this$actionButton_u24lambda_u240_u242_u240 = k2_2.b($composer2);
                    k2_2.f($this$actionButton_u24lambda_u240_u242_u240, columnMeasurePolicy, node.d());
                    k2_2.f($this$actionButton_u24lambda_u240_u242_u240, localDensity, node.f());
                    k2_2.c($this$actionButton_u24lambda_u240_u242_u240, compoundKeyHash, node.c());
                    k2_2.d($this$actionButton_u24lambda_u240_u242_u240, node.a());
                    k2_2.f($this$actionButton_u24lambda_u240_u242_u240, modifier$iv, node.e());
                    A.B_2 b2 = A.B_2.a;
                    // Both texts pass 0L as their color, unlike the theme-colored Text calls
                    // elsewhere in this screen.
                    Z_2.g(str, null, 0L, null, 0L, null, s_2.z.a(), null, 0L, null, null, 0L, 0, false, 0, 0, null, z_2.a.e($composer2, z_2.b).i(), $composer2, 1572864, 0, 131006);
                    Z_2.g(str2, null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, z_2.a.e($composer2, z_2.b).c(), $composer2, 0, 0, 131070);
                    $composer2.N();
                }

                @Override
                public Object i(Object scope, Object composer3, Object changed) {
                    invoke((z0_2) scope, (r_2) composer3, ((Number) changed).intValue());
                    return A_2.a;
                }
            }, composer2, 54), composer2, (($dirty2 >> 6) & 14) | 805306416 | (($dirty2 >> 3) & 896), 488);
        }
        C1_2 endRestartGroup = composer2.v();
        if (endRestartGroup != null) {
            // The restart lambda captures the values after defaults were applied. A restart
            // therefore sees true and the primary color, not the false and 0L the caller wrote.
            final boolean finalEnabled = enabled;
            final long finalContainerColor = containerColor;
            endRestartGroup.a((given0, given1) -> actionButton$lambda$50(text, description, onClick, finalEnabled, finalContainerColor, $changed, $default, (r_2) given0, ((Integer) given1).intValue()));
        }
    }

    /**
     * Restart entry for actionButton. $default is passed unchanged, so the same slots count as
     * defaulted on every run.
     */
    private static final A_2 actionButton$lambda$50(String $text, String $description, a_2 $onClick, boolean $enabled, long $containerColor, int $changed, int $default, r_2 composer, int i) {
        o_2.e($text, "$text");
        o_2.e($description, "$description");
        o_2.e($onClick, "$onClick");
        actionButton($text, $description, $onClick, $enabled, $containerColor, composer, k1_2.a($changed | 1), $default);
        return A_2.a;
    }

    /**
     * Public entry point. All parameters and both flag words go unchanged to testBenchContent.
     */
    public static final void AppLockTestBench(PinLockManager controller, AppLockTimedBypassManager bypassManager, String lastResult, int stateVersion, a_2 onLaunchSetupWithDeviceAuth, a_2 onLaunchSetupWithoutDeviceAuth, a_2 onLaunchLocked, a_2 onClearAllData, a_2 onAddFailedAttempt, a_2 onTriggerLockout, a_2 onSet30SecondLockout, a_2 onClearLockout, a_2 onStartTimedBypass, a_2 onSet30SecondBypassPending, a_2 onSetBypassEligible, a_2 onSet30SecondBypassEligible, a_2 onCancelBypass, r_2 composer, final int $changed, final int $changed1) {
        testBenchContent(controller, bypassManager, lastResult, stateVersion, onLaunchSetupWithDeviceAuth, onLaunchSetupWithoutDeviceAuth, onLaunchLocked, onClearAllData, onAddFailedAttempt, onTriggerLockout, onSet30SecondLockout, onClearLockout, onStartTimedBypass, onSet30SecondBypassPending, onSetBypassEligible, onSet30SecondBypassEligible, onCancelBypass, composer, $changed, $changed1);
    }

    /**
     * Public wrapper used by stateCard's rows. It passes its flags straight through to
     * labelValueRowContent.
     */
    public static final void labelValueRow(String label, String value, r_2 composer, int $changed) {
        labelValueRowContent(label, value, composer, $changed);
    }
}
