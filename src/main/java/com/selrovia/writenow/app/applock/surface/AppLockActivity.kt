/*
 * Shows a PIN lock screen in one of two modes, picked by the launching intent. In "setup" mode the
 * user types a new PIN and then retypes it; in "locked" mode the stored PIN or device credentials
 * must be given before the activity finishes with result code 4. The companion object's intent
 * builders set the extras that onCreate reads, and a weak reference to the live instance lets a
 * second launch bring the existing screen forward. Each mode renders PinEntryLayout through Compose
 * and keeps the typed digits, shake counter and lockout time in remembered state. PinLockManager
 * holds the stored PIN and lockout, and AppLockTimedBypassManager holds the timed bypass. On the
 * lock screen, a once-per-second loop expires lockouts, cancels a bypass once notifications can no
 * longer be posted, and offers the exit dialog when the bypass becomes eligible.
 */
package com.selrovia.writenow.app.applock.surface

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import banner.BannerView
import com.selrovia.writenow.app.applock.bypass.AppLockTimedBypassInfo
import com.selrovia.writenow.app.applock.bypass.AppLockTimedBypassManager
import com.selrovia.writenow.app.applock.bypass.BypassNotifier
import com.selrovia.writenow.ui.color.UiColor
import com.selrovia.writenow.ui.icon.Icon
import app.dialog.DialogHelper
import app.dialog.MessageDialog
import kotlinx.coroutines.delay
import app.applock.AppLockLifecycle
import preferences.PrefsStore
import app.promotion.PromotionContent
import app.ui.util.WindowColors
import preferences.PreferenceKeys
import app.theme.AppTheme
import app.util.TimeUtils
import java.lang.ref.WeakReference
import java.util.concurrent.Executor

class AppLockActivity : FragmentActivity() {

    /**
     * Stages of setup mode. DEVICE_AUTH is entered only after the confirmed PIN has been saved and
     * a device prompt is showing; in that stage no dots are drawn and digits are ignored.
     */
    private enum class SetupStep {
        ENTER_PIN,
        CONFIRM_PIN,
        DEVICE_AUTH,
    }

    /**
     * Created in onCreate before any screen is shown. Every PIN check, lockout query and
     * device-auth flag goes through it, so no screen code may run before onCreate.
     */
    private lateinit var controller: PinLockManager
    private lateinit var bypassManager: AppLockTimedBypassManager
    /**
     * Reassigned on every authenticate call, so it always refers to the most recent prompt.
     */
    private lateinit var biometricPrompt: BiometricPrompt
    /**
     * Main-thread executor, so the prompt callbacks can change Compose state and finish the
     * activity directly.
     */
    private lateinit var executor: Executor
    /**
     * True only in locked mode; onResume uses it to decide whether to finish or prompt again.
     */
    private var locked: Boolean = false
    /**
     * Stays false until the first onResume completes. The resume that follows onCreate therefore
     * neither finishes nor prompts; the lock screen's own startup effect handles the first prompt.
     */
    private var resumed: Boolean = false

    companion object {
        /**
         * Weak, so the companion never keeps a destroyed activity alive. Set in onCreate and
         * cleared in onDestroy only while it still points to that instance.
         */
        private var instanceRef: WeakReference<AppLockActivity> = WeakReference(null)

        /** Brings an already running lock screen to the front; returns false if there is none. */
        fun launchIfRunning(): Boolean {
            val instance = instanceRef.get() ?: return false
            // A finishing or destroyed instance counts as not running, so the caller goes on to
            // create a new one.
            if (instance.isFinishing || instance.isDestroyed) return false
            // REORDER_TO_FRONT moves the existing activity to the top of its task, and SINGLE_TOP
            // keeps the system from creating a second copy on top of it.
            val intent = Intent(instance, AppLockActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                )
            instance.startActivity(intent)
            return true
        }

        /**
         * Locked mode with the help button hidden and a close button shown. Because
         * show_close_button is set, back and close both just finish without setting a result.
         */
        fun createLockedIntent(context: Context): Intent {
            return Intent(context, AppLockActivity::class.java).apply {
                putExtra("mode", "locked")
                putExtra("hide_help_button", true)
                putExtra("show_close_button", true)
            }
        }

        /**
         * Locked mode with no other extras, so pressing back moves the whole task to the
         * background instead of finishing.
         */
        fun createLockedIntentPlain(context: Context): Intent {
            return Intent(context, AppLockActivity::class.java).apply {
                putExtra("mode", "locked")
            }
        }

        /**
         * Locked mode where back finishes with result code 6. This applies only because
         * show_close_button is absent here.
         */
        fun createLockedIntentFinishOnCancel(context: Context): Intent {
            return Intent(context, AppLockActivity::class.java).apply {
                putExtra("mode", "locked")
                putExtra("finish_on_cancel", true)
            }
        }

        /**
         * The enableDeviceAuth value is passed to setPin once the PIN is confirmed, and it also
         * selects the first prompt's text.
         */
        fun createSetupIntent(context: Context, enableDeviceAuth: Boolean): Intent {
            return Intent(context, AppLockActivity::class.java).apply {
                putExtra("mode", "setup")
                putExtra("enable_device_auth", enableDeviceAuth)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before instanceRef is replaced. If another live lock screen exists, this one brings
        // it forward and finishes at once, leaving the lateinit fields below unset.
        if (launchIfRunning()) {
            finish()
            return
        }

        instanceRef = WeakReference(this)
        controller = PinLockManager(this)
        bypassManager = AppLockTimedBypassManager(this)
        executor = ContextCompat.getMainExecutor(this)

        WindowColors.configureWindow(this)

        // A missing mode defaults to setup. Any other unknown value shows no content and leaves
        // locked false.
        val mode = intent.getStringExtra("mode") ?: "setup"
        val enableDeviceAuth = intent.getBooleanExtra("enable_device_auth", false)
        val showCloseButton = intent.getBooleanExtra("show_close_button", false)
        val finishOnCancel = intent.getBooleanExtra("finish_on_cancel", false)

        // Registered with this activity as its lifecycle owner, and it captures the mode and flags
        // as they are now.
        onBackPressedDispatcher.addCallback(this, LockBackCallback(mode, this, showCloseButton, finishOnCancel))

        if (mode == "setup") {
            showSetupScreen(enableDeviceAuth)
        } else if (mode == "locked") {
            locked = true
            showLockScreen()
        }
    }

    override fun onDestroy() {
        // The identity check keeps an older instance being destroyed from clearing a newer
        // instance's reference.
        if (instanceRef.get() === this) {
            instanceRef.clear()
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Worked trace: on the first resume after onCreate, resumed is false, so only the flag is
        // set. On a later resume in locked mode, the screen finishes if AppLockLifecycle already
        // reports unlocked; otherwise reauthenticateIfNeeded may prompt again.
        if (locked && resumed && AppLockLifecycle.isUnlocked()) {
            finish()
            return
        }
        if (locked && resumed) {
            reauthenticateIfNeeded()
        }
        resumed = true
    }

    private fun canAuthenticate(): Boolean {
        val mgr = BiometricManager.from(this)
        // Accepts strong biometrics or the device PIN, pattern or password. Any status other than
        // BIOMETRIC_SUCCESS returns false, and callers then take the PIN-only path.
        return mgr.canAuthenticate(BIOMETRIC_STRONG or DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS
    }

    private fun showSetupScreen(deviceAuthEnabled: Boolean) {
        setContent {
            AppTheme {
                // Remembered state lasts only as long as this composition, so calling setContent
                // again would reset it.
                var setupStep by remember { mutableStateOf(SetupStep.ENTER_PIN) }
                var pinDigits by remember { mutableStateOf("") }
                var originalPin by remember { mutableStateOf("") }
                var shakeKey by remember { mutableIntStateOf(0) }
                var shouldClearPinAfterShake by remember { mutableStateOf(false) }

                // Clears the entered PIN once the shake animation has played.
                LaunchedEffect(shouldClearPinAfterShake) {
                    // Clearing sets the key back to false, which relaunches this effect; the
                    // relaunch then does nothing.
                    if (shouldClearPinAfterShake) {
                        delay(600L)
                        pinDigits = ""
                        shouldClearPinAfterShake = false
                    }
                }

                // During CONFIRM_PIN the number of dots is fixed to the first PIN's length, while
                // filledCount follows the retyped digits. For example, a 6-digit first PIN shows
                // six dots that fill as the confirmation is typed.
                val pinLength = when (setupStep) {
                    SetupStep.ENTER_PIN -> pinDigits.length
                    SetupStep.CONFIRM_PIN -> originalPin.length
                    SetupStep.DEVICE_AUTH -> 0
                }
                val filledCount = when (setupStep) {
                    SetupStep.ENTER_PIN -> pinDigits.length
                    SetupStep.CONFIRM_PIN -> pinDigits.length
                    SetupStep.DEVICE_AUTH -> 0
                }
                val message = when (setupStep) {
                    // The resource is chosen by deviceAuthEnabled and receives 4 as its format
                    // argument, the same minimum length that onEnterClick enforces.
                    SetupStep.ENTER_PIN -> stringResource(if (deviceAuthEnabled) 2131886117 else 2131886118, 4)
                    SetupStep.CONFIRM_PIN -> stringResource(2131886116)
                    SetupStep.DEVICE_AUTH -> ""
                }

                PinEntryLayout(
                    dotCount = pinLength,
                    filledCount = filledCount,
                    promptText = message,
                    showEnterButton = setupStep == SetupStep.ENTER_PIN,
                    showCloseButton = true,
                    isEnabled = true,
                    shakeTrigger = shakeKey,
                    onNumberClick = { digit ->
                        when (setupStep) {
                            // Entry is capped at 10 digits; further taps are ignored.
                            SetupStep.ENTER_PIN -> if (pinDigits.length < 10) {
                                pinDigits += digit
                            }

                            // Confirmation stops taking digits at the first PIN's length and
                            // compares as soon as that length is reached, so no Next tap is
                            // needed.
                            SetupStep.CONFIRM_PIN -> if (pinDigits.length < originalPin.length) {
                                pinDigits += digit
                                if (pinDigits.length == originalPin.length) {
                                    if (pinDigits == originalPin) {
                                        // The PIN is saved before any device prompt, so it stays
                                        // set whatever the prompt's outcome.
                                        controller.setPin(originalPin, deviceAuthEnabled)
                                        // If device auth was requested but the device cannot
                                        // authenticate, setup finishes with result 2 without a
                                        // prompt, even though setPin was called with
                                        // deviceAuthEnabled true.
                                        if (deviceAuthEnabled && canAuthenticate()) {
                                            setupStep = SetupStep.DEVICE_AUTH
                                            // Success and non-cancel errors both finish with
                                            // result 2. Only a cancel turns device auth off and
                                            // finishes with result 3; the PIN just saved stays in
                                            // place.
                                            authenticate(
                                                {
                                                    setResult(2)
                                                    finish()
                                                },
                                                {
                                                    setResult(2)
                                                    finish()
                                                },
                                                {
                                                    PrefsStore.edit(this).putBoolean(PreferenceKeys.deviceAuthEnabled, false).apply()
                                                    setResult(3)
                                                    finish()
                                                },
                                            )
                                        } else {
                                            setResult(2)
                                            finish()
                                        }
                                    } else {
                                        // On a mismatch, shakeKey is bumped for PinEntryLayout and
                                        // the flag clears the retyped digits after 600 ms.
                                        // originalPin is kept, so the user retries the
                                        // confirmation rather than the first entry.
                                        shakeKey += 1
                                        shouldClearPinAfterShake = true
                                    }
                                }
                            }

                            // Digits are ignored while the device prompt is up.
                            SetupStep.DEVICE_AUTH -> {}
                        }
                    },
                    onBackspaceClick = {
                        if (pinDigits.length > 0) {
                            pinDigits = pinDigits.dropLast(1)
                        }
                    },
                    onBackspaceLongClick = { pinDigits = "" },
                    onEnterClick = {
                        if (pinDigits.length >= 4) {
                            // Next is ignored below 4 digits, so a PIN saved here is always 4 to
                            // 10 digits long.
                            originalPin = pinDigits
                            pinDigits = ""
                            setupStep = SetupStep.CONFIRM_PIN
                        }
                    },
                    onCloseClick = {
                        setResult(3)
                        finish()
                    },
                )
            }
        }
    }

    private fun showLockScreen() {
        // These extras are read on every call. showLockScreen is called again after some bypass
        // dialogs, which replaces the content and resets all remembered state below.
        val hideHelp = intent.getBooleanExtra("hide_help_button", false)
        val showClose = intent.getBooleanExtra("show_close_button", false)
        setContent {
            AppTheme {
                var pinDigits by remember { mutableStateOf("") }
                var shakeKey by remember { mutableIntStateOf(0) }
                // Seeded from the controller so that a lockout still in force when the screen
                // opens is shown. A value of 0 means there is no lockout.
                var lockoutEndTimestamp by remember { mutableLongStateOf(controller.lockoutUntil) }
                var currentTime by remember { mutableLongStateOf(System.currentTimeMillis()) }
                var deviceAuthPrompted by remember { mutableStateOf(false) }
                var shouldClearPinAfterShake by remember { mutableStateOf(false) }
                // Snapshot of the bypass. The ticking loop refreshes it, and the banner's cancel
                // action sets it to null.
                var bypassInfo by remember { mutableStateOf<AppLockTimedBypassInfo?>(bypassManager.getBypassWindow()) }
                var bypassDialogShown by remember { mutableStateOf(false) }

                // Clears the entered PIN once the shake animation has played.
                LaunchedEffect(shouldClearPinAfterShake) {
                    if (shouldClearPinAfterShake) {
                        delay(600L)
                        pinDigits = ""
                        shouldClearPinAfterShake = false
                    }
                }

                // Ticks once per second to expire lockouts and track the timed bypass.
                LaunchedEffect(Unit) {
                    // The first tick runs one second after composition.
                    currentTime = System.currentTimeMillis()
                    delay(1000L)
                    while (true) {
                        bypassInfo = bypassManager.getBypassWindow()
                        val lockoutEnd = lockoutEndTimestamp
                        // The range 1..currentTime skips 0, which means no lockout, and matches
                        // once the end has passed. For example, an end of 10_000 with a
                        // currentTime of 10_500 clears the lockout. currentTime comes from the
                        // previous tick, so expiry can lag by up to a second.
                        if (lockoutEnd in 1L..currentTime) {
                            controller.clearLockout()
                            lockoutEndTimestamp = 0L
                        }
                        // A running bypass is dropped and the user told once
                        // BypassNotifier.canNotify returns false.
                        if (bypassInfo != null && !BypassNotifier.canNotify(this@AppLockActivity)) {
                            bypassManager.clearBypass()
                            bypassInfo = null
                            showBypassEndedDialog()
                        }
                        // bypassDialogShown makes the exit dialog open once per composition, even
                        // though the state stays ELIGIBLE on every tick.
                        if (bypassInfo?.state == AppLockTimedBypassManager.State.ELIGIBLE && !bypassDialogShown) {
                            bypassDialogShown = true
                            showExitConfirmDialog()
                        }
                        currentTime = System.currentTimeMillis()
                        delay(1000L)
                    }
                }

                // Runs once on first composition. The bypass checks take priority over the device
                // prompt. Success here has the same effect as onReauthSuccess, while errors and
                // cancels leave the PIN pad in use.
                LaunchedEffect(Unit) {
                    if (bypassInfo != null && !BypassNotifier.canNotify(this@AppLockActivity)) {
                        bypassManager.clearBypass()
                        bypassInfo = null
                        showBypassEndedDialog()
                    } else if (bypassInfo?.state == AppLockTimedBypassManager.State.ELIGIBLE) {
                        bypassDialogShown = true
                        showExitConfirmDialog()
                    } else if (controller.isBiometricEnabled && canAuthenticate() && !deviceAuthPrompted) {
                        deviceAuthPrompted = true
                        authenticate(
                            {
                                bypassManager.clearBypass()
                                controller.resetFailures()
                                AppLockLifecycle.markUnlocked()
                                setResult(4)
                                finish()
                            },
                            {},
                            {},
                        )
                    }
                }

                // Recomputed on each recomposition from currentTime, which the loop updates. The
                // countdown and keypad therefore change within about a second of the lockout
                // ending.
                val isLockedOut = lockoutEndTimestamp > 0L && currentTime < lockoutEndTimestamp
                // Read on every recomposition rather than remembered, so it reflects failures
                // recorded by attemptUnlock.
                val remainingAttempts = controller.remainingAttempts
                val isBypassPending = bypassInfo?.state == AppLockTimedBypassManager.State.PENDING
                val bypassEnabled = PrefsStore.getBoolean(this@AppLockActivity, PreferenceKeys.timedBypassEnabled)
                val showHelpButton = !hideHelp && bypassEnabled && !isBypassPending

                val message = if (isLockedOut) {
                    stringResource(2131886140, TimeUtils.formatDuration(resources, lockoutEndTimestamp - currentTime))
                } else if (remainingAttempts in 1..3) {
                    pluralStringResource(2131755008, remainingAttempts, remainingAttempts)
                } else {
                    stringResource(2131886115)
                }
                val isMessageWarning = isLockedOut || remainingAttempts in 1..3
                // When the controller reports no PIN length, 10 digits are expected.
                val pinLength = controller.pinLength ?: 10

                // Clamped at 0, so a pending bypass whose end time has already passed shows zero
                // instead of a negative duration.
                val bypassRemaining = if (isBypassPending && bypassInfo != null) {
                    (bypassInfo!!.pendingUntil - currentTime).coerceAtLeast(0L)
                } else {
                    0L
                }
                // Resolved here even when no banner is shown, because stringResource is composable
                // and cannot be called inside AndroidView's update lambda.
                val bannerMessageText = stringResource(2131886120, TimeUtils.formatDuration(resources, bypassRemaining))
                val bannerTitle = stringResource(2131886121)
                val bannerCancelLabel = stringResource(2131886119)

                val banner: (@Composable () -> Unit)? = if (isBypassPending) {
                    {
                        // The BannerView is created once by factory and bound again in update with
                        // the current countdown text.
                        AndroidView(
                            factory = { context -> BannerView(context) },
                            update = { view ->
                                view.setAccentColor(UiColor.RED.value())
                                view.bind(
                                    PromotionContent.Builder(0, "", "", null, null, null)
                                        .setIconRes(Icon.promotionBanner(Icon.LOCK_CLOCK))
                                        .setTitle(bannerTitle)
                                        .setMessage(bannerMessageText)
                                        .setPrimaryAction(
                                            PromotionContent.PromotionAction(bannerCancelLabel, false, {
                                                // Confirming sets bypassInfo to null. That removes
                                                // the banner and lets the help button show again
                                                // when the preference allows it.
                                                showConfirmDialog {
                                                    bypassManager.clearBypass()
                                                    bypassInfo = null
                                                }
                                            }, null),
                                        )
                                        .build(),
                                )
                            },
                        )
                    }
                } else {
                    null
                }

                PinEntryLayout(
                    dotCount = pinLength,
                    filledCount = if (isLockedOut) 0 else pinDigits.length,
                    promptText = message,
                    isError = isMessageWarning,
                    showEnterButton = false,
                    showCloseButton = showClose,
                    showHelp = showHelpButton,
                    isEnabled = !isLockedOut,
                    shakeTrigger = shakeKey,
                    header = banner,
                    onNumberClick = { digit ->
                        if (!isLockedOut && pinDigits.length < pinLength) {
                            pinDigits += digit
                            // The PIN is checked automatically when the expected length is
                            // reached.
                            if (pinDigits.length == pinLength) {
                                if (controller.attemptUnlock(pinDigits)) {
                                    // A correct PIN also cancels any pending bypass before marking
                                    // the app unlocked.
                                    bypassManager.clearBypass()
                                    AppLockLifecycle.markUnlocked()
                                    setResult(4)
                                    finish()
                                } else {
                                    shakeKey += 1
                                    // After a wrong PIN, the lockout end is read again from the
                                    // controller. A value of 0 means retries are still allowed, so
                                    // the digits are cleared after the shake. Otherwise result 5
                                    // is set but the activity stays open, with the keypad disabled
                                    // and no dots filled until the lockout ends.
                                    lockoutEndTimestamp = controller.lockoutUntil
                                    if (lockoutEndTimestamp == 0L) {
                                        shouldClearPinAfterShake = true
                                    } else {
                                        pinDigits = ""
                                        setResult(5)
                                    }
                                }
                            }
                        }
                    },
                    onBackspaceClick = {
                        if (!isLockedOut && pinDigits.length > 0) {
                            pinDigits = pinDigits.dropLast(1)
                        }
                    },
                    onBackspaceLongClick = {
                        if (!isLockedOut) {
                            pinDigits = ""
                        }
                    },
                    onEnterClick = {},
                    onCloseClick = { finish() },
                    onHelpClick = { showBypassOfferDialog() },
                )
            }
        }
    }

    /**
     * Used only on the exit-dialog path. It redeems the bypass instead of cancelling it, then
     * unlocks with result 4.
     */
    private fun finishAsUnlocked() {
        bypassManager.resetSettings()
        AppLockLifecycle.markUnlocked()
        setResult(4)
        finish()
    }

    /**
     * No prompt is shown when device auth is off or unavailable, during a lockout, or while a
     * bypass is eligible. In the eligible case the lock screen's loop offers the exit dialog
     * instead.
     */
    private fun reauthenticateIfNeeded() {
        if (!controller.isBiometricEnabled) return
        if (!canAuthenticate()) return
        if (controller.isLockedOut()) return
        val bypassState = bypassManager.getBypassWindow()?.state
        if (bypassState == AppLockTimedBypassManager.State.ELIGIBLE) return
        authenticate(
            { onReauthSuccess(this) },
            { onReauthError() },
            { onReauthCancel() },
        )
    }

    /**
     * Same outcome as a device-auth success on the first prompt: cancel the bypass, record the
     * success, mark the app unlocked and finish with result 4.
     */
    private fun onReauthSuccess(activity: AppLockActivity) {
        activity.bypassManager.clearBypass()
        activity.controller.resetFailures()
        AppLockLifecycle.markUnlocked()
        activity.setResult(4)
        activity.finish()
    }

    private fun onReauthError() {
        // Do not dismiss; keep lock visible
    }

    private fun onReauthCancel() {
        // Keep lock visible
    }

    private fun authenticate(onSuccess: () -> Unit, onError: () -> Unit, onCancel: () -> Unit) {
        // A new prompt is built on each call, allowing strong biometrics or device credentials.
        // The callbacks run on the main executor.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(2131886143))
            .setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
            .build()
        biometricPrompt = BiometricPrompt(
            this,
            executor,
            BiometricCallback(onCancel = onCancel, onError = onError, onSuccess = onSuccess),
        )
        biometricPrompt.authenticate(promptInfo)
    }

    private fun showExitConfirmDialog() {
        // Not cancelable, so the user has to pick one of the two buttons. Confirm goes to
        // onExitConfirm and the other button to onExitCancel.
        val dialog = MessageDialog(this)
        dialog.setCancelable(false)
        DialogHelper.configureDialogFull(
            dialog,
            2131886128,
            2131886126,
            2131886127,
            { onExitConfirm(this, it) },
            2131886161,
            { onExitCancel(this, it) },
        )
    }

    private fun onExitConfirm(activity: AppLockActivity, dialog: MessageDialog) {
        // Leaving through the bypass needs device credentials when they are available. A failed or
        // cancelled prompt reopens this dialog. Without device auth, the screen unlocks at once.
        if (activity.canAuthenticate()) {
            activity.authenticate(
                { activity.finishAsUnlocked() },
                { activity.showExitConfirmDialog() },
                { activity.showExitConfirmDialog() },
            )
        } else {
            activity.finishAsUnlocked()
        }
    }

    private fun onExitCancel(activity: AppLockActivity, dialog: MessageDialog) {
        // Declining cancels the bypass and rebuilds the lock screen, which resets its remembered
        // state, including bypassDialogShown.
        activity.bypassManager.clearBypass()
        activity.showLockScreen()
    }

    /**
     * Splits prompt errors: the three cancel codes go to onCancel and every other error code goes
     * to onError. onAuthenticationFailed is not overridden, so a rejected biometric leaves the
     * prompt open for another try.
     */
    private class BiometricCallback(
        private val onCancel: () -> Unit,
        private val onError: () -> Unit,
        private val onSuccess: () -> Unit,
    ) : BiometricPrompt.AuthenticationCallback() {

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            super.onAuthenticationError(errorCode, errString)
            if (errorCode == BiometricPrompt.ERROR_CANCELED ||
                errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
            ) {
                onCancel()
            } else {
                onError()
            }
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            super.onAuthenticationSucceeded(result)
            onSuccess()
        }
    }

    private class LockBackCallback(
        private val mode: String,
        private val activity: AppLockActivity,
        private val showClose: Boolean,
        private val finishOnCancel: Boolean,
    ) : OnBackPressedCallback(true) {
        /**
         * In setup, back finishes with result 3, the same as close. In locked mode a close-button
         * launch simply finishes, finishOnCancel finishes with result 6, and otherwise the task is
         * sent to the background so the lock stays in place.
         */
        override fun handleOnBackPressed() {
            when (mode) {
                "setup" -> {
                    activity.setResult(3)
                    activity.finish()
                }

                "locked" -> if (showClose) {
                    activity.finish()
                } else if (finishOnCancel) {
                    activity.setResult(6)
                    activity.finish()
                } else {
                    // The true argument moves the task back even when this activity is not the
                    // task's root.
                    activity.moveTaskToBack(true)
                }
            }
        }
    }

    private fun openNotificationSettings() {
        val intent = Intent().apply {
            // Opens this app's notification settings page; it is reached from the permission
            // dialog.
            action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        }
        startActivity(intent)
    }

    private fun showBypassOfferDialog() {
        // Notifications are checked first because a bypass is dropped whenever canNotify returns
        // false. 86400000 ms is 24 hours, formatted into the message.
        if (!BypassNotifier.canNotify(this)) {
            showPermissionDialog()
            return
        }
        val dialog = MessageDialog(this)
        dialog.setTitle(2131886134)
        dialog.setMessage(getString(2131886132, TimeUtils.formatDuration(resources, 86400000L)))
        dialog.setPositiveButton(2131886133) { dialog -> promptBypassOffer(this, dialog) }
        dialog.setNegativeButton(2131886161, null)
        dialog.show()
    }

    private fun showBypassEndedDialog() {
        val dialog = MessageDialog(this)
        dialog.setTitle(2131886125)
        dialog.setMessageResId(2131886124)
        dialog.setPositiveButton(2131886176, null)
        dialog.show()
    }

    private fun promptBypassOffer(activity: AppLockActivity, dialog: MessageDialog) {
        // Checks again because the permission may have changed while the dialog was open. The
        // request is gated behind device auth when available; prompt errors and cancels do
        // nothing, so no bypass is requested. After a request, the lock screen is rebuilt so it
        // reads the new bypass info.
        if (!BypassNotifier.canNotify(activity)) {
            activity.showPermissionDialog()
            return
        }
        if (activity.canAuthenticate()) {
            activity.authenticate(
                {
                    activity.bypassManager.startBypass()
                    activity.showLockScreen()
                },
                {},
                {},
            )
        } else {
            activity.bypassManager.startBypass()
            activity.showLockScreen()
        }
    }

    private fun showConfirmDialog(onConfirm: () -> Unit) {
        // The positive button runs onConfirm, and the negative button only dismisses.
        val dialog = MessageDialog(this)
        dialog.setTitle(2131886123)
        dialog.setMessageResId(2131886122)
        dialog.setPositiveButton(2131886189) { onConfirm() }
        dialog.setNegativeButton(2131886174, null)
        dialog.show()
    }

    private fun showPermissionDialog() {
        // Shown when notifications cannot be posted; the positive button leads to the notification
        // settings.
        val dialog = MessageDialog(this)
        dialog.setTitle(2131886137)
        dialog.setMessageResId(2131886135)
        dialog.setPositiveButton(2131886136) {
            openNotificationSettings()
        }
        dialog.setNegativeButton(2131886161, null)
        dialog.show()
    }
}
