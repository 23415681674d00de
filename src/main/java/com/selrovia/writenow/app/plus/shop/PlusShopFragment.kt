/*
 * Runs the Plus purchase screen by reacting to a PlusPurchaseReceiver that reports price, purchase
 * and error states back through the PlusPurchaseCallbacks methods. Most callbacks cancel a shared
 * timeout timer and then call updateStatus, which sets the info text, its colour and which of the
 * buy button, spinner and retry button are shown. onResume starts the timer, asks for the paywall
 * and logs the visit. onPause cancels the timer, and onDestroyView cancels it and disposes the
 * receiver. Back presses ask for confirmation while a purchase is running. The title-bar hint
 * opens a feedback form.
 */
package com.selrovia.writenow.app.plus.shop

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import app.telemetry.AnalyticsEvents
import app.config.RemoteConfig
import app.dialog.DialogHelper
import app.dialog.MessageDialog
import app.torvitor.PlusEntitlementManager
import app.torvitor.PlusPurchaseReceiver
import app.support.FeedbackSender
import app.util.CountdownTimer
import com.selrovia.writenow.R
import com.selrovia.writenow.ui.color.UiColor
import com.selrovia.writenow.ui.icon.Icon
import com.selrovia.writenow.ui.text.UiTextView
import com.selrovia.writenow.ui.titlebar.TitleBar

/**
 * WriteNow: WriteNow Plus purchase shop.
 */
class PlusShopFragment :
    Fragment(),
    app.torvitor.PlusPurchaseReceiver.PlusPurchaseCallbacks {

    /**
     * Reports the feedback send result as a toast. If the fragment has no context when the result
     * arrives, no toast is shown.
     */
    class ActivationCallback(private val fragment: PlusShopFragment) : FeedbackSender.SendResultCallback {
        override fun onFailure() {
            val ctx = fragment.context ?: return
            Toast
                .makeText(ctx, R.string.plus_shop_activation_failure, Toast.LENGTH_LONG)
                .show()
        }

        override fun onSuccess() {
            val ctx = fragment.context ?: return
            Toast
                .makeText(ctx, R.string.plus_shop_activation_success, Toast.LENGTH_LONG)
                .show()
        }
    }

    private lateinit var titleBar: TitleBar
    private lateinit var info: UiTextView
    /**
     * Captured before any error colour is applied, so updateStatus can restore the original
     * colours after showing red error text.
     */
    private lateinit var defaultInfoColors: ColorStateList
    private lateinit var cta: Button
    private lateinit var progress: ProgressBar
    private lateinit var retryActivation: Button
    /**
     * Created at the end of onCreateView. onResume, the retry button and handleBackPress all
     * depend on it being set first.
     */
    private lateinit var controller: app.torvitor.PlusPurchaseReceiver
    /**
     * If no callback cancels the countdown before it expires, onPurchased runs and the screen
     * switches to the error state with the retry button shown.
     */
    private val timeoutTimer: CountdownTimer = CountdownTimer.create(10000) { onPurchased() }
    /**
     * Set by the hosting activity and used only in analytics calls. It may stay null.
     */
    private var source: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.plus_shop_fragment, container, false)
        titleBar = v.findViewById<TitleBar>(R.id.titlebar)!!
        titleBar.setTitle(v.context.getString(R.string.plus_shop_title))
        titleBar.setBackButton(Icon.titleBar(Icon.CLOSE), R.string.hint_nav) { handleBackPress() }
        titleBar.setMenuButton(Icon.menu(Icon.HINT), R.string.plus_shop_title_hint) { showHintDialog() }
        titleBar.setTitleEditable(false)
        info = v.findViewById<UiTextView>(R.id.info)!!
        defaultInfoColors = info.textColors
        progress = v.findViewById<ProgressBar>(R.id.progress)!!
        cta = v.findViewById<Button>(R.id.cta)!!
        cta.setOnClickListener { startPurchase() }
        retryActivation = v.findViewById<Button>(R.id.retry)!!
        // The timer is cancelled before it is started, so a countdown that is already running does
        // not carry over. The checking status shows the spinner, which also keeps the retry button
        // hidden.
        retryActivation.setOnClickListener {
            timeoutTimer.cancel()
            timeoutTimer.start()
            updateStatus(R.string.plus_shop_purchase_status_checking, ctaVisible = false, progressVisible = true)
            controller.showPaywall()
        }
        // This fragment is registered as the callbacks target. The receiver is disposed in
        // onDestroyView.
        controller = app.torvitor.PlusPurchaseReceiver(requireContext(), this)
        // Reveal the optional bio views when the feature flag is on
        showBioViews(v)
        return v
    }

    private fun showBioViews(layout: View) {
        // Any listed view missing from the layout is skipped by the safe-call.
        if (RemoteConfig.getBoolean("app_plus_shop_show_bio")) {
            for (id in listOf(
                R.id.review_blurb,
                R.id.review_text,
                R.id.review_source,
                R.id.review_source_text
            )) {
                layout.findViewById<View>(id)?.apply { visibility = View.VISIBLE }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Because the fragment is the lifecycle owner, the callback is active only while the
        // fragment is started and is removed when it is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    handleBackPress()
                }
            }
        )
    }

    override fun onDestroyView() {
        // The timer is cancelled before the receiver is disposed, so it cannot fire onPurchased
        // and update views afterwards.
        timeoutTimer.cancel()
        controller.dispose()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // The timer starts before the paywall request, so a receiver that never answers still
        // leads to the error state.
        timeoutTimer.start()
        // An entitled user gets the idle message with no buy button.
        if (PlusEntitlementManager.isEntitled()) {
            // Already entitled: show the loading state first
            onLoading()
        }
        controller.showPaywall()
        AnalyticsEvents.logPlusShopVisit(requireContext(), source)
    }

    override fun onPause() {
        timeoutTimer.cancel()
        super.onPause()
    }

    override fun onSkuUpdated(price: String) {
        timeoutTimer.cancel()
        // The price is formatted into the button label. A detached fragment has no context, so the
        // label becomes null.
        cta.text = context?.getString(R.string.plus_shop_cta_purchase_button, price)
        showCtaInfo()
    }

    override fun onErrorCode(code: Int) {
        showErrorDialog(code)
        // The buy button is shown again, so the user can try once more after dismissing the
        // dialog.
        showCtaInfo()
    }

    override fun onPurchaseChanged(wasInTransaction: Boolean) {
        timeoutTimer.cancel()
        // Only a purchase that finished during a transaction shows the success dialog, whose
        // button closes the activity. In every case the status then shows the setup message with
        // retry visible.
        if (wasInTransaction) {
            DialogHelper.showDialogWithCallback(context, R.string.plus_shop_success_title, R.string.plus_shop_success_message, R.string.general_continue) { activity?.finish() }
        }
        updateStatus(R.string.plus_shop_purchase_status_setup, ctaVisible = false, progressVisible = false, retryVisible = true)
    }

    override fun onRetry() {
        timeoutTimer.cancel()
        AnalyticsEvents.logShopRetry(context, source)
        // The recovery dialog closes the activity on continue, while the idle message stays
        // underneath.
        DialogHelper.showDialogWithCallback(context, R.string.plus_shop_recovery_title, R.string.plus_shop_recovery_message, R.string.general_continue) { activity?.finish() }
        showIdleInfo()
    }

    override fun onLoading() {
        timeoutTimer.cancel()
        showIdleInfo()
    }

    override fun onPending() {
        timeoutTimer.cancel()
        updateStatus(R.string.plus_shop_purchase_status_pending, ctaVisible = false, progressVisible = true)
    }

    fun setSource(value: String?) {
        source = value
    }

    override fun onUnowned() {
        timeoutTimer.cancel()
        // This gives the same display as showErrorState.
        updateStatus(R.string.plus_shop_purchase_status_offline, ctaVisible = false, progressVisible = false, isError = true, retryVisible = true)
    }

    /**
     * The timeout timer also calls this method, so its result is the error state rather than a
     * success display.
     */
    override fun onPurchased() {
        timeoutTimer.cancel()
        showErrorState()
    }

    /**
     * This callback does not cancel the timer, so a countdown can still expire afterwards.
     */
    override fun onPurchasePending() {
        showCtaInfo()
    }

    private fun handleBackPress() {
        // The positive button finishes the activity, and the cancel button has no listener, so it
        // only closes the dialog.
        if (controller.isPurchasing) {
            DialogHelper.showDialogWithListeners(
                requireContext(),
                R.string.plus_shop_confirm_exit_title,
                R.string.plus_shop_confirm_exit_message,
                R.string.plus_shop_cancel_title,
                { activity?.finish() },
                R.string.general_cancel,
                null
            )
        } else {
            activity?.finish()
        }
    }

    private fun showErrorDialog(code: Int) {
        val dialog = MessageDialog(requireContext())
        dialog.setTitle(R.string.plus_shop_error_title)
        // The numeric error code is inserted into the message text.
        dialog.setMessage(getString(R.string.plus_shop_error_message, code))
        dialog.setPositiveButton(R.string.general_continue, null)
        dialog.show()
    }

    private fun showIdleInfo() {
        updateStatus(R.string.plus_shop_info_message, ctaVisible = false, progressVisible = false)
    }

    private fun showCtaInfo() {
        updateStatus(R.string.plus_shop_cta_message, ctaVisible = true, progressVisible = false)
    }

    private fun showErrorState() {
        updateStatus(R.string.plus_shop_purchase_status_offline, ctaVisible = false, progressVisible = false, isError = true, retryVisible = true)
    }

    private fun startPurchase() {
        // The CTA message stays, but the button is swapped for the spinner until a callback sets
        // the next state.
        updateStatus(R.string.plus_shop_cta_message, ctaVisible = false, progressVisible = true)
        controller.launchPurchase(requireActivity())
    }

    private fun showHintDialog() {
        // The submitted email and message are sent tagged "Plus Shop", and ActivationCallback
        // reports the result.
        FeedbackSender.showFeedbackForm(requireContext(), R.string.hint_plus_shop_activation_title, R.string.hint_plus_shop_activation_message, R.string.hint_plus_shop_activation_hint, R.string.general_ok, null, true) { email, message ->
            FeedbackSender.sendFeedbackWithDialog(requireContext(), email, message, "Plus Shop", ActivationCallback(this))
        }
    }

    /**
     * The info text becomes null if the fragment is detached. Colour is red only when isError is
     * true, and otherwise the captured default colours are restored.
     */
    private fun updateStatus(infoRes: Int, ctaVisible: Boolean, progressVisible: Boolean, isError: Boolean = false, retryVisible: Boolean = false) {
        info.text = context?.getString(infoRes)
        if (isError) {
            info.setTextColor(UiColor.RED.value())
        } else {
            info.setTextColor(defaultInfoColors)
        }
        cta.visibility = if (ctaVisible) View.VISIBLE else View.GONE
        progress.visibility = if (progressVisible) View.VISIBLE else View.GONE
        // Retry shows only when the spinner is hidden. For example, retryVisible true with
        // progressVisible true still gives GONE.
        retryActivation.visibility = if (retryVisible && !progressVisible) View.VISIBLE else View.GONE
    }

    companion object
}
