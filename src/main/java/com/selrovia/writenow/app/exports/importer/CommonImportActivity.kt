/*
 * Sends an incoming URI to the matching import screen. onCreate reads the intent's URI, and
 * openUri checks it on a background task, first with UriHelper and then by reading zip entry
 * names. The result callback hides the loading dialog, starts the matching activity and finishes
 * this one. The loading dialog appears only if the check takes over 500 ms, and dismissing it by
 * hand finishes the activity.
 */
package com.selrovia.writenow.app.exports.importer

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import tasks.AsyncTask
import com.selrovia.writenow.R
import com.selrovia.writenow.app.composer.ComposerActivity
import com.selrovia.writenow.app.exports.snapshot.SnapshotImportActivity
import app.dialog.DialogHelper
import app.dialog.ProgressDialog
import app.export.UriHelper
import java.io.InputStream
import java.util.zip.ZipInputStream

class CommonImportActivity : Activity() {
    private var loadingDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.data
        if (uri == null) {
            showErrorDialog()
            return
        }
        openUri(uri)
    }

    private fun openUri(uri: Uri) {
        AsyncTask.create {
            contentResolver.openInputStream(uri)?.use {
                // A URI that UriHelper accepts goes to the composer without its stream ever being
                // read as a zip.
                if (UriHelper.canImportUri(this, uri)) {
                    return@use OpenResult.OPEN_AS_IMPORTABLE_ASSET
                }
                detectArchiveType(it)
            } ?: OpenResult.UNSUPPORTED
        }.onResult { openResult ->
            hideLoadingDialog()
            // The user may already have dismissed the loading dialog, which finishes the activity,
            // so the result is dropped then.
            if (isFinishing || isDestroyed) return@onResult
            when (openResult) {
                OpenResult.OPEN_AS_SNAPSHOT -> openSnapshot(uri)
                OpenResult.OPEN_AS_WNX -> openWnxComposer(uri)
                OpenResult.OPEN_AS_IMPORTABLE_ASSET -> openComposer(uri)
                else -> showErrorDialog()
            }
        }.onTimeout(500L) {
            // Only show the loading dialog when detection takes a while
            showLoadingDialog()
        }.onError {
            showErrorDialog()
        }.start()
    }

    /**
     * Gathers every entry name, then checks them in order, so snapshot.json wins. An archive
     * holding both snapshot.json and content.json opens as a snapshot, and one with neither name
     * is UNSUPPORTED.
     */
    private fun detectArchiveType(inputStream: InputStream): OpenResult {
        val entryNames = mutableSetOf<String>()
        ZipInputStream(inputStream).use { zipInputStream ->
            generateSequence { zipInputStream.nextEntry }
                .mapNotNull { it.name }
                .forEach(entryNames::add)
        }

        return when {
            entryNames.contains("snapshot.json") -> OpenResult.OPEN_AS_SNAPSHOT
            entryNames.contains("content.json") || entryNames.contains("encryption.json") -> OpenResult.OPEN_AS_WNX
            else -> OpenResult.UNSUPPORTED
        }
    }

    private fun openSnapshot(uri: Uri) {
        startActivity(SnapshotImportActivity.createIntent(this, uri))
        // Each route finishes this activity, so it does not stay behind the screen it opened.
        finish()
    }

    private fun openComposer(uri: Uri) {
        startActivity(ComposerActivity.createImportIntent(this, uri, 0L))
        finish()
    }

    private fun openWnxComposer(uri: Uri) {
        startActivity(ComposerActivity.newLoadBuilder(this).setLoadNoteUri(uri).intent)
        finish()
    }

    private fun showErrorDialog() {
        hideLoadingDialog()
        DialogHelper.showDialogWithCallback(
            this,
            R.string.common_importer_error_title,
            R.string.common_importer_error_message,
            R.string.button_close,
        ) {
            finish()
        }.apply {
            // The dialog can only be left through its close button, whose callback finishes the
            // activity.
            setCancelable(false)
        }
    }

    private fun showLoadingDialog(): ProgressDialog {
        val dialog = ProgressDialog(this).also { loadingDialog = it }
        dialog.setMessageResId(R.string.common_importer_loading)
        dialog.setOnDismissListener {
            // The field is cleared before a planned dismissal, so only a dialog the user dismisses
            // while it is still held here finishes the activity.
            if (loadingDialog === dialog) finish()
        }
        dialog.show()
        return dialog
    }

    /**
     * Clears the reference before dismissing, so the dismiss listener does not finish the activity
     * before the result is routed.
     */
    private fun hideLoadingDialog() {
        val dialog = loadingDialog ?: return
        loadingDialog = null
        dialog.dismiss()
    }

    private enum class OpenResult {
        OPEN_AS_SNAPSHOT,
        OPEN_AS_WNX,
        OPEN_AS_IMPORTABLE_ASSET,
        UNSUPPORTED,
    }
}
