/*
 * Builds the app-lock section of settings and keeps it in step with stored preferences. loadRows
 * creates either a lone offer row, when isPlusActive() is true, or a lock toggle plus four
 * dependent rows. bindRow later refreshes values and enabled state by row ID, and keeps the
 * dependent rows disabled until the lock is on. Clicks either flip preferences directly or start
 * lock activities whose results arrive in onActivityResult. A preference listener, registered only
 * between onResume and onPause, refreshes the rows when any watched key changes.
 */
package com.selrovia.writenow.app.applock.settings

import app.telemetry.AnalyticsEvents
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.Toast
import app.applock.AppLockHelper
import app.applock.AppLockUpsell
import app.torvitor.PlusEntitlementManager
import com.selrovia.writenow.R
import com.selrovia.writenow.ui.icon.Icon
import com.selrovia.writenow.ui.modal.extension.ListModalExtension
import com.selrovia.writenow.ui.modal.extension.ListOption
import rowbuilder.RowAction
import rowbuilder.RowBuilder
import rowbuilder.RowSubtitles
import rowbuilder.ToggleState
import app.dialog.DialogHelper
import app.dialog.MessageDialog
import app.config.FeatureFlags
import app.overlay2.OverlayPermissionUtil
import app.ui.dialog.OptionListPanel
import preferences.PrefsStore
import rows.RowGroup
import rows.SectionRow
import rows.SettingsRow
import app.util.TimeUtils

public class AppLockSettingsGroup(
  context: Context,
  bindings: RowGroup.RowGroupArgs
): RowGroup(context, bindings) {

  /**
   * Calls refresh() when any of these keys changes; it is active only while registered.
   */
  private val prefListener: SharedPreferences.OnSharedPreferenceChangeListener? = PrefsStore.listen(
    { refresh() },
    preferences.PreferenceKeys.pinHash,
    preferences.PreferenceKeys.timeoutDurationMs,
    preferences.PreferenceKeys.timedBypassEnabled,
    preferences.PreferenceKeys.allowRecentNotesInNowpad,
    preferences.PreferenceKeys.obscureContentEnabled,
  )

  protected override fun loadRows(): List<SettingsRow> {
    // Under this condition an active Plus entitlement shows only the offer row; otherwise the full
    // lock rows are shown.
    return if (PlusEntitlementManager.isPlusActive()) {
      listOf(
        SectionRow.of(
          getString(R.string.setting_section_lock_app),
          Icon.listSection(Icon.LOCK)
        ),
        RowBuilder.create(ROW_OFFER)
            .edit()
            .title(getString(R.string.applock_offer_setting_title))
            .subtitle(getString(R.string.applock_offer_setting_subtitle))
            .setWidget(RowAction.none())
            .onClick { AppLockUpsell.showUpsell(context, IntentCallback(this)) }
            .build()
      )
    } else {
      // The first row toggles the lock through startPinFlow, and the four rows after it stay
      // disabled until the lock is enabled. The lock-editor subtitle formats ONE_DAY_MS as a
      // duration.
      listOf(
        SectionRow.of(
          getString(R.string.setting_section_lock_app),
          Icon.listSection(Icon.LOCK)
        ),
        RowBuilder.create(ROW_ENABLE)
            .edit()
            .title(getString(R.string.lock_setting_title))
            .subtitle(getString(R.string.lock_setting_stamp))
            .setWidget(ToggleState.of(isDeviceLockEnabled()))
            .onClick { startPinFlow() }
            .build(),
        RowBuilder.create(ROW_AUTO_LOCK_DELAY)
            .edit()
            .title(getString(R.string.lock_delay_setting_title))
            .subtitle(getString(R.string.lock_delay_setting_stamp))
            .setWidget(RowSubtitles.of(autoLockDelayLabel))
            .enabled(isDeviceLockEnabled())
            .onClick { showDelayDialog() }
            .build(),
        RowBuilder.create(ROW_PAUSE_ON_SCREEN_OFF)
            .edit()
            .title(getString(R.string.lock_on_sleep_setting_title))
            .subtitle(getString(R.string.lock_on_sleep_setting_stamp))
            .setWidget(ToggleState.of(isLockOnSleepEnabled()))
            .enabled(isDeviceLockEnabled())
            .onClick { toggleLockOnSleep() }
            .build(),
        RowBuilder.create(ROW_TIMED_BYPASS)
            .edit()
            .title(getString(R.string.applock_enable_title))
            .subtitle(getString(R.string.applock_enable_stamp, TimeUtils.formatDuration(context.resources, ONE_DAY_MS)))
            .setWidget(ToggleState.of(isTimedBypassEnabled()))
            .enabled(isDeviceLockEnabled())
            .onClick { toggleTimedBypass() }
            .build(),
        RowBuilder.create(ROW_PAUSE_WHEN_LEAVING)
            .edit()
            .title(getString(R.string.lock_on_leave_setting_title))
            .subtitle(getString(R.string.lock_on_leave_setting_stamp))
            .setWidget(ToggleState.of(isLockOnLeaveEnabled()))
            .enabled(isDeviceLockEnabled())
            .onClick { toggleLockOnLeave() }
            .build()
      )
    }
  }

  /**
   * Read from AppLockHelper on every access, never cached.
   */
  private val autoLockDelay: Long
    get() = AppLockHelper.getLockTimeout(context)

  private val autoLockDelayLabel: String
    get() = formatDelay(autoLockDelay)

  private fun formatDelay(duration: Long): String {
    // 0 is the first delay option and is shown as immediate rather than as a zero duration.
    return if (duration == 0L) {
      getString(R.string.timeout_label_immediately)
    } else {
      TimeUtils.formatDuration(context.resources, duration)
    }
  }

  private fun isDeviceLockEnabled(): Boolean {
    return AppLockHelper.isLockEnabled(context)
  }

  /**
   * Backed by obscureContentEnabled; toggleLockOnSleep flips the same key.
   */
  private fun isLockOnSleepEnabled(): Boolean {
    return PrefsStore.getBoolean(context, preferences.PreferenceKeys.obscureContentEnabled)
  }

  /**
   * Backed by allowRecentNotesInNowpad; toggleLockOnLeave flips the same key.
   */
  private fun isLockOnLeaveEnabled(): Boolean {
    return PrefsStore.getBoolean(context, preferences.PreferenceKeys.allowRecentNotesInNowpad)
  }

  /**
   * Backed by timedBypassEnabled, the key the timed-bypass row toggles.
   */
  private fun isTimedBypassEnabled(): Boolean {
    return PrefsStore.getBoolean(context, preferences.PreferenceKeys.timedBypassEnabled)
  }

  private fun requestDeviceAuth(enableDeviceAuth: Boolean) {
    // The flag selects device authentication or PIN only, and the result returns to
    // onActivityResult under SETTINGS_CONFIG_REQUEST_CODE.
    startActivityForResult(AppLockHelper.setupIntent(context, enableDeviceAuth), SETTINGS_CONFIG_REQUEST_CODE)
  }

  private fun maybeShowOverlayWarning() {
    // Runs only when the overlay service is running; the listener given last stops that service
    // and reloads the rows.
    if (OverlayPermissionUtil.isServiceRunning(context)) {
      DialogHelper.showDialogWithListeners(
        context,
        R.string.applock_overlay_warning_title,
        R.string.applock_overlay_warning_body,
        R.string.applock_overlay_warning_confirm,
        null,
        R.string.applock_disable_confirm,
        { _: MessageDialog? ->
          OverlayPermissionUtil.stopNowPadService(context)
          reload()
        }
      )
    }
  }

  private fun startPinFlow() {
    // Turning the lock off first requires verification, and a successful result resets the lock in
    // onActivityResult. Turning it on asks for an unlock method instead.
    if (isDeviceLockEnabled()) {
      startActivityForResult(AppLockHelper.verifyIntent(context), SETTINGS_VERIFY_REQUEST_CODE)
    } else {
      showUnlockMethodDialog()
    }
  }

  private fun toggleTimedBypass() {
    // Enabling happens at once, while disabling asks for confirmation first.
    if (isTimedBypassEnabled()) {
      confirmDisableTimedBypass()
    } else {
      setTimedBypassEnabled(true)
    }
  }

  private fun setTimedBypassEnabled(enabled: Boolean) {
    PrefsStore.edit(context)
        .putBoolean(preferences.PreferenceKeys.timedBypassEnabled, enabled)
        .apply()
    // Refreshes directly so the rows update even when the listener is not registered.
    refresh()
  }

  private fun confirmDisableTimedBypass() {
    DialogHelper.showDialogWithListeners(
      context,
      R.string.applock_disable_title,
      R.string.applock_disable_body,
      R.string.applock_disable_confirm,
      { _: MessageDialog? -> setTimedBypassEnabled(false) },
      R.string.general_cancel,
      null
    )
  }

  private fun showUnlockMethodDialog() {
    val dialog = MessageDialog(context)
    DialogHelper.configureDialogWithContents(
      dialog,
      R.string.dialog_lock_method_title,
      R.string.dialog_lock_method_message,
      R.string.general_cancel,
      null,
      ListModalExtension.create(listOf(
        ListOption.builder()
            .id(LOCK_METHOD_DEVICE_AUTH)
            .icon(Icon.menu(Icon.FINGERPRINT))
            .title(getString(R.string.dialog_lock_method_device_title))
            .subtitle(getString(R.string.dialog_lock_method_device_message))
            .build(),
        ListOption.builder()
            .id(LOCK_METHOD_PIN_ONLY)
            .icon(Icon.menu(Icon.DIALPAD))
            .title(getString(R.string.dialog_lock_method_pin_title))
            .subtitle(getString(R.string.dialog_lock_method_pin_message, PIN_MIN_LENGTH, PIN_MAX_LENGTH))
            .build()
      )
      ) { option: ListOption, _ ->
        dialog.dismiss()
        // Both options lead to the same configuration flow and differ only in the device-auth
        // flag. PIN_MIN_LENGTH and PIN_MAX_LENGTH appear only in the subtitle and are not checked
        // here.
        when (option.getId()) {
          LOCK_METHOD_DEVICE_AUTH -> requestDeviceAuth(true)
          LOCK_METHOD_PIN_ONLY -> requestDeviceAuth(false)
        }
      }
    )
  }

  private fun showDelayDialog() {
    val currentDelay: Long = autoLockDelay
    val immutableOptions: List<ListOption?> = buildList {
      // Each option's ID is its index in DELAY_OPTIONS_MS, so the confirm handler maps it back;
      // for example, ID 5 gives 5 * 60_000 = 300,000 ms. Only the option equal to the current
      // delay is preselected, so a stored value not in the list selects none.
      for ((index, delayMs) in DELAY_OPTIONS_MS.withIndex()) {
        add(
          ListOption.builder()
              .id(index)
              .title(formatDelay(delayMs))
              .selected(delayMs == currentDelay)
              .build()
        )
      }
    }

    val dialog = MessageDialog(context)
    val panel = OptionListPanel.create(immutableOptions)
    DialogHelper.configureDialogWithContents(
      dialog,
      R.string.lock_delay_setting_title,
      0,
      R.string.action_confirm,
      { _: MessageDialog? ->
        val selected = panel.getSelectedOption()
        // With nothing selected, the stored timeout stays as it was.
        if (selected != null) {
          val newDelay: Long = DELAY_OPTIONS_MS[selected.getId()]
          AppLockHelper.setLockTimeout(context, newDelay)
          refresh()
        }
      },
      panel
    )
  }

  protected override fun bindRow(
    id: Int,
    control: RowBuilder
  ) {
    // Read once and reused as the enabled state of every dependent row.
    val lockEnabled: Boolean = isDeviceLockEnabled()
    when (id) {
      ROW_ENABLE -> control.edit()
          .setWidget(ToggleState.of(lockEnabled))
          .build()
      ROW_AUTO_LOCK_DELAY -> control.edit()
          .enabled(lockEnabled)
          .setWidget(RowSubtitles.of(autoLockDelayLabel))
          .build()
      ROW_PAUSE_ON_SCREEN_OFF -> control.edit()
          .enabled(lockEnabled)
          .setWidget(ToggleState.of(isLockOnSleepEnabled()))
          .build()
      ROW_TIMED_BYPASS -> control.edit()
          .enabled(lockEnabled)
          .setWidget(ToggleState.of(isTimedBypassEnabled()))
          .build()
      ROW_PAUSE_WHEN_LEAVING -> control.edit()
          .enabled(lockEnabled)
          .setWidget(ToggleState.of(isLockOnLeaveEnabled()))
          .build()
    }
  }

  private fun toggleLockOnSleep() {
    PrefsStore.edit(context)
        .putBoolean(preferences.PreferenceKeys.obscureContentEnabled, !isLockOnSleepEnabled())
        .apply()
    refresh()
  }

  private fun toggleLockOnLeave() {
    PrefsStore.edit(context)
        .putBoolean(preferences.PreferenceKeys.allowRecentNotesInNowpad, !isLockOnLeaveEnabled())
        .apply()
    refresh()
  }

  public override fun onActivityResult(
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ) {
    when {
      // Lock configured: the logged method follows the stored deviceAuthEnabled preference, and
      // the overlay warning may follow.
      requestCode == SETTINGS_CONFIG_REQUEST_CODE && AppLockHelper.isSetupSuccessful(resultCode) -> {
        val loggedMethod: String = if (PrefsStore.getBoolean(context, preferences.PreferenceKeys.deviceAuthEnabled)) {
          "device-lock"
        } else {
          "pin-only"
        }
        AnalyticsEvents.logLockEnabled(context, loggedMethod)
        Toast.makeText(context, R.string.applock_enabled_toast, Toast.LENGTH_SHORT).show()
        refresh()
        maybeShowOverlayWarning()
      }
      // Verified while turning the lock off, so the lock settings are reset and the change is
      // reported.
      requestCode == SETTINGS_VERIFY_REQUEST_CODE && AppLockHelper.isUnlockSuccessful(resultCode) -> {
        AppLockHelper.reset(context)
        AnalyticsEvents.logLockDisabled(context)
        Toast.makeText(context, R.string.applock_disabled_toast, Toast.LENGTH_SHORT).show()
        refresh()
      }
    }
  }

  public override fun onResume() {
    // Paired with the unregister in onPause, so changes are watched only between these calls.
    PrefsStore.getPreferences(context).registerOnSharedPreferenceChangeListener(prefListener)
  }

  public override fun onPause() {
    PrefsStore.getPreferences(context).unregisterOnSharedPreferenceChangeListener(prefListener)
  }

  /**
   * Holds the group so the upsell's result intent is started from it.
   */
  private class IntentCallback(
    private val group: AppLockSettingsGroup
  ): DialogHelper.DialogCallback {
    override fun onResult(data: Intent) {
      group.startActivity(data)
    }
  }

  public companion object {
    /**
     * Row IDs shared by loadRows and bindRow.
     */
    private const val ROW_OFFER: Int = 0
    private const val ROW_ENABLE: Int = 1
    private const val ROW_AUTO_LOCK_DELAY: Int = 2
    private const val ROW_PAUSE_ON_SCREEN_OFF: Int = 3
    private const val ROW_TIMED_BYPASS: Int = 4
    private const val ROW_PAUSE_WHEN_LEAVING: Int = 5

    /**
     * These codes tell the configure and verify flows apart in onActivityResult.
     */
    private const val SETTINGS_CONFIG_REQUEST_CODE: Int = 1001
    private const val SETTINGS_VERIFY_REQUEST_CODE: Int = 1002

    /**
     * IDs of the two unlock-method options, matched when one is tapped.
     */
    private const val LOCK_METHOD_DEVICE_AUTH: Int = 1
    private const val LOCK_METHOD_PIN_ONLY: Int = 2

    private const val PIN_MIN_LENGTH: Int = 4
    private const val PIN_MAX_LENGTH: Int = 10

    /**
     * Used only in the timed-bypass subtitle, and equal in value to the one-day pending period of
     * AppLockTimedBypassManager.
     */
    private const val ONE_DAY_MS: Long = 86_400_000L

    /**
     * Delays in milliseconds, indexed by option ID; for example, index 4 is 2 * 60_000 = 120,000
     * ms, two minutes.
     */
    private val DELAY_OPTIONS_MS: LongArray  = longArrayOf(
      0L,
      10_000L,
      30_000L,
      60_000L,
      2 * 60_000L,
      5 * 60_000L,
      10 * 60_000L,
      15 * 60_000L,
      30 * 60_000L
    )

    @JvmStatic
    public fun shouldShow(): Boolean {
      // The section appears when Plus is active or the app-lock feature flag is on.
      return PlusEntitlementManager.isPlusActive() || FeatureFlags.isAppLockEnabled()
    }
  }
}
