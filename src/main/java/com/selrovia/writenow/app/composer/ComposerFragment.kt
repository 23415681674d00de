/*
 * Embeds the same note composer in a fragment, building its ComposerPresenter when the view is
 * inflated and passing lifecycle, permission and activity-result events on to it. The presenter's
 * listener callbacks are served through the fragment: authentication prompts and started
 * activities are tied to the fragment, permissions are requested from it, and closing finishes the
 * host activity. Color scheme changes are ignored, so window colors are left to the host.
 */
package com.selrovia.writenow.app.composer

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import auth.AuthPrompt
import com.selrovia.writenow.R
import com.selrovia.writenow.composer.client.ComposerClientType
import com.selrovia.writenow.composer.core.ComposerView
import com.selrovia.writenow.ui.color.scheme.UiColorScheme
import com.selrovia.writenow.ui.icon.Icon
import com.selrovia.writenow.ui.titlebar.TitleBar
import app.composer.ComposerPresenter
import tasks.DisposableBag
import app.permissions.PermissionUtils

class ComposerFragment : Fragment() {

    companion object {
        /**
         * The title bar close action asks the presenter to forward a back press rather than
         * closing directly.
         */
        private fun onCloseClicked(fragment: ComposerFragment, view: View) {
            fragment.client.forwardBackPressed()
        }
    }


    /**
     * Created in onCreateView rather than onCreate. The lifecycle overrides below therefore depend
     * on the view having been created first.
     */
    private lateinit var client: ComposerPresenter

    private val disposer = DisposableBag()

    /**
     * Shows the authentication prompt with the given information
     */
    private fun authenticate(promptInfo: AuthPrompt.PromptInfo, callback: AuthPrompt.Callback) {
        // requireContext throws if the fragment is detached. The prompt is bound to the fragment,
        // and its callback runs on the main thread executor.
        AuthPrompt(this, ContextCompat.getMainExecutor(requireContext()), callback)
            .authenticate(promptInfo)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        val root = layoutInflater.inflate(R.layout.fragment_composer, container, false)
        val titleBar = root.findViewById<TitleBar>(R.id.composer_fragment_title_bar)
        titleBar?.setBackButton(Icon.toolbar(Icon.BACK), R.string.label_close) {
            onCloseClicked(this, it)
        }
        val composer = root.findViewById<ComposerView>(R.id.composer_fragment_composer)
        client = ComposerPresenter(requireContext(), ComposerClientType.ACTIVITY, composer, titleBar,
            object : ComposerPresenter.ComposerListener {
                override fun onAuthenticationRequested(promptInfo: AuthPrompt.PromptInfo, callback: AuthPrompt.Callback) {
                    authenticate(promptInfo, callback)
                }

                override fun onClosed() {
                    // activity is null once the fragment is detached, and in that case closing
                    // does nothing.
                    this@ComposerFragment.activity?.finish()
                }

                override fun onStartActivity(intent: Intent, requestCode: Int) {
                    startActivityForResult(intent, requestCode)
                }

                override fun onPermissionRequest(requestCode: Int, permissions: Array<String>) {
                    PermissionUtils.requestMissingFromFragment(
                        this@ComposerFragment,
                        requestCode,
                        permissions
                    )
                }

                // Scheme changes have no effect on the window or background here.
                override fun onColorSchemeChanged(colorScheme: UiColorScheme) {}
            })
        return root
    }

    override fun onDestroy() {
        super.onDestroy()
        disposer.dispose()
        client.closeNote()
    }

    override fun onPause() {
        super.onPause()
        // Locks the note each time the fragment pauses. resumeSession in onResume undoes it.
        client.pauseSession(true)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        client.forwardPermissionResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        client.resumeSession()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        client.forwardActivityResult(requestCode, resultCode, data)
    }

}
