/*
 * The app-lock test bench screen: a card with the current PIN, lockout and timed-bypass state, the
 * last result, and one button per test action, grouped under headings. Every value is read from
 * the managers on each composition; refreshTrigger forces one, and the state card is keyed on
 * it. Written in Kotlin from the decompiled AppLockTestBenchKt, which stays out of the build.
 */
package com.selrovia.writenow.app.applock.surface

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.theme.appColors
import com.selrovia.writenow.app.applock.bypass.AppLockTimedBypassManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun Content(
    controller: PinLockManager,
    bypassManager: AppLockTimedBypassManager,
    statusText: String?,
    refreshTrigger: Int,
    onTestSetup: () -> Unit,
    onTestUnlock: () -> Unit,
    onTestCheckLocked: () -> Unit,
    onClearAllData: () -> Unit,
    onIncrementFailCount: () -> Unit,
    onTriggerLockout: () -> Unit,
    onTriggerShortLockout: () -> Unit,
    onClearLockout: () -> Unit,
    onStartTimedBypass: () -> Unit,
    onSetBypassPending30s: () -> Unit,
    onSetBypassEligible: () -> Unit,
    onSetBypassEligible30s: () -> Unit,
    onClearBypass: () -> Unit,
) {
    val colors = appColors()
    val pinSet = controller.hasPin()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("App Lock Test Bench", color = colors.textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        StateCard(controller, bypassManager, refreshTrigger)
        if (statusText != null) {
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = colors.accent.copy(alpha = 0.1f))) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Last Result:", color = colors.textSecondary, style = MaterialTheme.typography.labelMedium)
                    Text(statusText, color = colors.textPrimary, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
        SectionHeader("Setup Mode")
        ActionButton("Setup PIN", "Set a PIN, with device biometric/credential auth", onTestSetup)
        SectionHeader("Locked Mode")
        ActionButton("Launch Locked Mode", "Test unlock with current PIN", onTestUnlock, pinSet)
        ActionButton("Check Locked Mode", "Lock screen with a close button", onTestCheckLocked, pinSet)
        SectionHeader("Lockout State")
        ActionButton("Add Failed Attempt", "Increment failed attempts counter", onIncrementFailCount, pinSet)
        ActionButton("Trigger Lockout", "Set failed attempts to max and lockout for 30 min", onTriggerLockout, pinSet)
        ActionButton("Set 30 Second Lockout", "Lockout for 30 seconds to test countdown UI", onTriggerShortLockout, pinSet)
        ActionButton("Clear Lockout", "Reset failed attempts and lockout timer", onClearLockout, controller.isLockedOut())
        SectionHeader("Timed Bypass")
        ActionButton("Start Timed Bypass", "Initiate 24-hour bypass pending period", onStartTimedBypass, pinSet && !bypassManager.isBypassActive())
        ActionButton("Set 30 Second Bypass Pending", "Bypass pending with 30 seconds remaining", onSetBypassPending30s, pinSet)
        ActionButton("Set Bypass Eligible", "Make bypass eligible immediately (24h window)", onSetBypassEligible, pinSet)
        ActionButton("Set 30 Second Bypass Eligible", "Bypass eligible with 30 seconds remaining", onSetBypassEligible30s, pinSet)
        ActionButton("Cancel Timed Bypass", "Cancel any pending/eligible bypass", onClearBypass, bypassManager.isBypassActive())
        SectionHeader("Reset")
        ActionButton("Clear All App Lock Data", "Remove PIN, reset all state, cancel bypass", onClearAllData, color = colors.error)
    }
}

@Composable
private fun StateCard(controller: PinLockManager, bypassManager: AppLockTimedBypassManager, refreshTrigger: Int) {
    val colors = appColors()
    val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    val dateTime = SimpleDateFormat("MMM d, HH:mm:ss", Locale.getDefault())
    // Keyed on refreshTrigger, so each action recomposes the card and it reads the managers again.
    Card(Modifier.fillMaxWidth()) {
        key(refreshTrigger) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Current State", color = colors.textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                LabelValueRow("PIN Set:", if (controller.hasPin()) "✓ Yes" else "✗ No")
                LabelValueRow("PIN Length:", controller.pinLength?.toString() ?: "N/A")
                LabelValueRow("Device Auth:", if (controller.isBiometricEnabled) "✓ Enabled" else "✗ Disabled")
                LabelValueRow("Failed Attempts:", "${controller.failedAttempts} / 5")
                val latestAttempt = controller.lastFailureTime
                if (latestAttempt > 0L) {
                    LabelValueRow("Latest Attempt:", dateTime.format(Date(latestAttempt)))
                    // Attempts expire 30 minutes after the latest one.
                    LabelValueRow("Attempts Expire:", dateTime.format(Date(latestAttempt + 30 * 60_000L)))
                }
                LabelValueRow("Remaining Attempts:", controller.remainingAttempts.toString())
                val lockedOut = controller.isLockedOut()
                LabelValueRow("Locked Out:", if (lockedOut) "✓ Yes" else "✗ No")
                if (lockedOut) {
                    LabelValueRow("Lockout Until:", time.format(Date(controller.lockoutUntil)))
                }
                Text("Timed Bypass", color = colors.textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                val bypass = bypassManager.getBypassWindow()
                if (bypass == null) {
                    LabelValueRow("Bypass State:", "✗ None")
                } else {
                    LabelValueRow(
                        "Bypass State:",
                        when (bypass.state) {
                            AppLockTimedBypassManager.State.PENDING -> "⏳ Pending"
                            AppLockTimedBypassManager.State.ELIGIBLE -> "✓ Eligible"
                            AppLockTimedBypassManager.State.EXPIRED -> "✗ Expired"
                        },
                    )
                    LabelValueRow("Pending Until:", dateTime.format(Date(bypass.pendingUntil)))
                    LabelValueRow("Eligible Until:", dateTime.format(Date(bypass.eligibleUntil)))
                    val now = System.currentTimeMillis()
                    when (bypass.state) {
                        AppLockTimedBypassManager.State.PENDING -> LabelValueRow("Time Remaining:", hoursMinutes(bypass.pendingUntil - now))
                        AppLockTimedBypassManager.State.ELIGIBLE -> LabelValueRow("Eligible For:", hoursMinutes(bypass.eligibleUntil - now))
                        AppLockTimedBypassManager.State.EXPIRED -> {}
                    }
                }
            }
        }
    }
}

/* Hours and truncated minutes, e.g. 5,400,000 ms gives "1h 30m". */
private fun hoursMinutes(ms: Long): String = "${ms / 3_600_000L}h ${ms % 3_600_000L / 60_000L}m"

@Composable
private fun SectionHeader(text: String) {
    Text(text, Modifier.padding(top = 8.dp), color = appColors().textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
}

@Composable
private fun LabelValueRow(label: String, value: String) {
    Column {
        Text(label, color = appColors().textSecondary, style = MaterialTheme.typography.labelMedium)
        Text(value, color = appColors().textPrimary, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun ActionButton(
    text: String,
    description: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    color: Color = MaterialTheme.colorScheme.primary,
) {
    Button(
        onClick,
        Modifier.fillMaxWidth(),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = color, disabledContainerColor = appColors().textSecondary.copy(alpha = 0.3f)),
    ) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text, fontWeight = FontWeight.Bold)
            Text(description, style = MaterialTheme.typography.bodySmall)
        }
    }
}
