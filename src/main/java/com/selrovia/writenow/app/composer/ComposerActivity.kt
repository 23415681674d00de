/*
 * Hosts the note composer as a full-screen activity by building a ComposerPresenter over the
 * composer and title bar views and passing Android callbacks on to it. Launch intents come from
 * the companion builders, which all start from one base intent and let NoteIntents add the note or
 * import extras. The presenter calls back through a ComposerListener to show authentication
 * prompts, start activities, request permissions, recolor the window and finish. Lifecycle, back,
 * permission and activity-result events all go to the presenter, so it must be created in onCreate
 * before any of them arrive.
 */
package com.selrovia.writenow.app.composer

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import auth.AuthPrompt
import com.selrovia.writenow.R
import com.selrovia.writenow.composer.client.ComposerClientType
import com.selrovia.writenow.composer.core.ComposerView
import com.selrovia.writenow.ui.color.scheme.UiColorScheme
import com.selrovia.writenow.ui.icon.Icon
import com.selrovia.writenow.ui.titlebar.TitleBar
import app.composer.ComposerPresenter
import app.composer.NoteIntents
import tasks.DisposableBag
import app.permissions.PermissionUtils
import app.ui.util.WindowColors

class ComposerActivity : AppCompatActivity() {

    companion object {
        /**
         * NEW_TASK lets the intent start from a context that is not an activity. CLEAR_TOP removes
         * any activities above an existing composer in the task, so the composer comes to the
         * front instead of stacking.
         */
        private fun getBaseIntent(context: Context) = Intent(context, ComposerActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        /**
         * Get a builder for creating an intent to open the activity for a new note
         */
        @JvmStatic
        fun newCreateBuilder(context: Context) = NoteIntents.newNoteBuilder(getBaseIntent(context))

        /**
         * Get a builder for creating an intent to open the activity for an existing note
         */
        @JvmStatic
        fun newLoadBuilder(context: Context) = NoteIntents.editNoteBuilder(getBaseIntent(context))

        /**
         * Get an intent to open the activity to import an asset
         */
        @JvmStatic
        fun createImportIntent(context: Context, importUri: Uri?, parentFolderId: Long): Intent {
            return NoteIntents.addImportExtras(getBaseIntent(context), importUri, parentFolderId)
        }

        /**
         * Closing from the title bar is sent on as a back press. The presenter handles it the same
         * way as the system back button and decides for itself whether to call onClosed.
         */
        @JvmStatic
        private fun onCloseClicked(activity: ComposerActivity, view: View) {
            activity.client.forwardBackPressed()
        }
    }

    /**
     * Assigned in onCreate. Every lifecycle override below uses it, so none of them may run before
     * that assignment.
     */
    private lateinit var client: ComposerPresenter
    private val disposables = DisposableBag()

    /**
     * Shows the authentication prompt with the given information
     */
    private fun authenticate(promptInfo: AuthPrompt.PromptInfo, callback: AuthPrompt.Callback) {
        AuthPrompt(this, ContextCompat.getMainExecutor(this), callback).authenticate(promptInfo)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results of activities started through onStartActivity come back here. They reach the
        // presenter with their request code so it can match them to its own requests.
        client.forwardActivityResult(requestCode, resultCode, data)
    }

    /**
     * super is not called, so back does not finish the activity by itself. Finishing happens only
     * when the presenter calls onClosed.
     */
    override fun onBackPressed() {
        client.forwardBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_composer)

        // Color 0 makes the window background fully transparent until onColorSchemeChanged paints
        // the wash color.
        window.decorView.rootView.setBackgroundColor(0)

        val titleBar = findViewById<TitleBar>(R.id.composer_fragment_title_bar)
        // findViewById returns null if the layout lacks the bar, and the presenter then receives
        // null for it as well.
        titleBar?.setBackButton(Icon.toolbar(Icon.BACK), R.string.label_close) {
            onCloseClicked(this, it)
        }
        val composer = findViewById<ComposerView>(R.id.composer_fragment_composer)
        client = ComposerPresenter(this, ComposerClientType.ACTIVITY, composer, titleBar,
            object : ComposerPresenter.ComposerListener {
                override fun onAuthenticationRequested(promptInfo: AuthPrompt.PromptInfo, callback: AuthPrompt.Callback) {
                    authenticate(promptInfo, callback)
                }

                override fun onClosed() = finish()

                override fun onStartActivity(intent: Intent, requestCode: Int) {
                    startActivityForResult(intent, requestCode)
                }

                override fun onPermissionRequest(requestCode: Int, permissions: Array<String>) {
                    PermissionUtils.requestMissingFromActivity(
                        this@ComposerActivity,
                        requestCode,
                        permissions
                    )
                }

                override fun onColorSchemeChanged(colorScheme: UiColorScheme) {
                    // The status bar animates to the scheme's top color. The window root and the
                    // content view both get the wash color, so no area keeps the transparent
                    // background set in onCreate.
                    WindowColors.animateStatusBarColor(
                        this@ComposerActivity,
                        colorScheme.topColor.value()
                    )
                    window.decorView.rootView.setBackgroundColor(colorScheme.washColor.value())
                    findViewById<View>(android.R.id.content)?.setBackgroundColor(colorScheme.washColor.value())
                }
            })
        // Opens the note described by the launching intent, built by newCreateBuilder, newLoadBuilder or
        // createImportIntent.
        client.loadFromIntent(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
        client.closeNote()
    }

    override fun onPause() {
        super.onPause()
        // The note is locked whenever the activity leaves the foreground; resumeSession undoes this
        // in onResume.
        client.pauseSession(true)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        client.forwardPermissionResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        client.resumeSession()
    }

}
