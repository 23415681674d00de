/*
 * Provides a test screen that drives the app lock flows and rewrites the lock and bypass state
 * directly. One result launcher starts AppLockActivity in setup, unlock or check mode, then turns
 * the returned code into status text and a toast. The other callbacks either write preference keys
 * through PrefsStore or call the lock and bypass managers. Each one then bumps a counter so the
 * Compose content redraws from the new state. The managers must be created in onCreate before
 * setContent runs, because the callbacks use those lateinit fields.
 */
package com.selrovia.writenow.app.applock.surface

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import com.selrovia.writenow.app.applock.bypass.AppLockTimedBypassManager
import com.selrovia.writenow.app.applock.bypass.BypassNotifier
import preferences.PreferenceKeys
import preferences.PrefsStore
import app.theme.AppTheme

class AppLockTestActivity : FragmentActivity() {

    /**
     * Assigned in onCreate before any UI exists, so callbacks that call clearLockout never see it
     * uninitialized.
     */
    private lateinit var controller: PinLockManager
    private lateinit var bypassManager: AppLockTimedBypassManager
    /**
     * Kept as an activity field rather than a remembered value, so both the result callback and
     * the Compose callbacks can set it. It starts again at null whenever a new activity instance
     * is created.
     */
    private var statusText: MutableState<String?> = mutableStateOf(null)

    /**
     * Registered during field initialization, because the activity-result API needs registration
     * before the activity is started. All three AppLockActivity launches share this launcher, so
     * they all go through the same code-to-message mapping.
     */
    private val unlockLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // Result codes returned by AppLockActivity
            val message = when (result.resultCode) {
                // 0 is also Activity.RESULT_CANCELED, so a plain back press from the lock screen
                // ends up here. RESULT_OK (-1) falls through to the unknown branch.
                0 -> "✗ Canceled"
                2 -> "✓ Setup successful"
                3 -> "✗ Setup canceled"
                4 -> "✓ Unlock successful"
                5 -> "✗ Unlock failed (locked out)"
                else -> "Unknown result code: ${result.resultCode}"
            }
            // Content reads this value inside setContent, so assigning it here redraws the status
            // line as well as showing the toast.
            statusText.value = message
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }

    /**
     * Creates the managers first, then builds the UI. The reverse order would leave the lateinit
     * fields unset when callbacks capture them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        controller = PinLockManager(this)
        bypassManager = AppLockTimedBypassManager(this)

        window.setStatusBarColor(android.graphics.Color.TRANSPARENT)

        // For onSetBypassPending30s, requestedAt is now − 86,400,000 + 30,000, so the 24-hour wait
        // measured from it ends 30 s from now. The pending notification then gets that moment plus
        // a further day. For onSetBypassEligible30s, requestedAt is eligibleUntil minus two days:
        // one day of waiting plus one day of eligibility, which ends 30 s from now.
        // onSetBypassEligible instead puts availableAt one second in the past.
        setContent {
            // The lockout callbacks set failedAttempts to 5 and put lockoutUntilTimestamp
            // 1,800,000 ms or 30,000 ms ahead. onIncrementFailCount reads the current count,
            // writes count + 1, and resets the start timestamp to now on every press.
            AppTheme {
                // The number itself means nothing. Callbacks that change stored state increment
                // it, and because Content takes it as a parameter, the change forces a
                // recomposition that reads the lock state again. remember keeps it across
                // recompositions but not across activity recreation.
                var refreshTrigger by remember { mutableStateOf(0) }

                // The three launch callbacks clear statusText first, so an earlier result doesn't
                // stay on screen while AppLockActivity is open. onClearAllData resets every lock
                // and bypass key, including the controller int set to 0, and cancels bypass
                // notifications before it reports success.
                Content(
                    controller = controller,
                    bypassManager = bypassManager,
                    statusText = statusText.value,
                    refreshTrigger = refreshTrigger,
                    onTestSetup = {
                        statusText.value = null
                        unlockLauncher.launch(AppLockActivity.createSetupIntent(this, true))
                    },
                    onTestUnlock = {
                        statusText.value = null
                        unlockLauncher.launch(AppLockActivity.createLockedIntentFinishOnCancel(this))
                    },
                    onTestCheckLocked = {
                        statusText.value = null
                        unlockLauncher.launch(AppLockActivity.createLockedIntent(this))
                    },
                    onClearAllData = {
                        PrefsStore.edit(this)
                            .putString(PreferenceKeys.pinHash, null)
                            .putInt(PreferenceKeys.pinLength, 0)
                            .putBoolean(PreferenceKeys.deviceAuthEnabled, false)
                            .putInt(PreferenceKeys.failedAttempts, 0)
                            .putLong(PreferenceKeys.failedAttemptsStartTimestamp, 0L)
                            .putLong(PreferenceKeys.lockoutUntilTimestamp, 0L)
                            .putLong(PreferenceKeys.timedBypassRequestedTimestamp, 0L)
                            .apply()

                        BypassNotifier.cancelAll(this)
                        statusText.value = "✓ All app lock data cleared"
                        refreshTrigger++
                    },
                    onIncrementFailCount = {
                        val currentCount = PrefsStore.getInt(this, PreferenceKeys.failedAttempts)
                        PrefsStore.edit(this)
                            .putInt(PreferenceKeys.failedAttempts, currentCount + 1)
                            .putLong(PreferenceKeys.failedAttemptsStartTimestamp, System.currentTimeMillis())
                            .apply()
                        refreshTrigger++
                    },
                    onTriggerLockout = {
                        val lockoutUntil = System.currentTimeMillis() + (30 * 60_000L) // 30 minutes
                        PrefsStore.edit(this)
                            .putInt(PreferenceKeys.failedAttempts, 5)
                            .putLong(PreferenceKeys.lockoutUntilTimestamp, lockoutUntil)
                            .apply()
                        statusText.value = "✓ Lockout triggered (30 minutes)"
                        refreshTrigger++
                    },
                    onTriggerShortLockout = {
                        val lockoutUntil = System.currentTimeMillis() + (30 * 1000L) // 30 seconds
                        PrefsStore.edit(this)
                            .putInt(PreferenceKeys.failedAttempts, 5)
                            .putLong(PreferenceKeys.lockoutUntilTimestamp, lockoutUntil)
                            .apply()
                        statusText.value = "✓ Lockout set to 30 seconds"
                        refreshTrigger++
                    },
                    onClearLockout = {
                        controller.clearLockout()
                        statusText.value = "✓ Lockout cleared"
                        refreshTrigger++
                    },
                    onStartTimedBypass = {
                        bypassManager.startBypass()
                        statusText.value = "✓ Timed bypass started (24 hours pending)"
                        refreshTrigger++
                    },
                    onSetBypassPending30s = {
                        val now = System.currentTimeMillis()
                        val requestedAt = now - (24 * 60 * 60 * 1000L) + 30_000L
                        PrefsStore.edit(this)
                            .putLong(PreferenceKeys.timedBypassRequestedTimestamp, requestedAt)
                            .apply()

                        val availableAt = now + 30_000L
                        BypassNotifier.showPendingNotification(this, availableAt, availableAt + (24 * 60 * 60 * 1000L))
                        statusText.value = "✓ Bypass pending for 30 seconds"
                        refreshTrigger++
                    },
                    onSetBypassEligible = {
                        val now = System.currentTimeMillis()
                        val availableAt = now - 1000L
                        val requestedAt = availableAt - (24 * 60 * 60_000L) // 1 day ago
                        PrefsStore.edit(this)
                            .putLong(PreferenceKeys.timedBypassRequestedTimestamp, requestedAt)
                            .apply()

                        // Eligibility lasts one day after the bypass becomes available
                        BypassNotifier.showEligibleNotification(this, availableAt + (24 * 60 * 60_000L))
                        statusText.value = "✓ Bypass is now eligible"
                        refreshTrigger++
                    },
                    onSetBypassEligible30s = {
                        val now = System.currentTimeMillis()
                        val eligibleUntil = now + 30_000L
                        val requestedAt = eligibleUntil - (2 * 24 * 60 * 60_000L)
                        PrefsStore.edit(this)
                            .putLong(PreferenceKeys.timedBypassRequestedTimestamp, requestedAt)
                            .apply()

                        BypassNotifier.showEligibleNotification(this, eligibleUntil)
                        statusText.value = "✓ Bypass eligible for 30 seconds"
                        refreshTrigger++
                    },
                    onClearBypass = {
                        bypassManager.clearBypass()
                        statusText.value = "✓ Timed bypass canceled"
                        refreshTrigger++
                    },
                )
            }
        }
    }

    companion object {
        /**
         * Builds an explicit intent with no extras, so this screen always opens with default
         * state.
         */
        fun createIntent(context: Context): Intent =
            Intent(context, AppLockTestActivity::class.java)
    }
}
