/*
 * Saves an existing local file to a place the user picks through the system create-document
 * picker. A caller first checks canHandle, then starts this activity with the intent from
 * createLaunchIntent, which carries the file and an optional MIME type. onCreate reads those
 * extras and launches the picker. The picker's result leads to startExport, which copies the file
 * into the chosen Uri inside an AsyncTask, deletes the source file, shows a toast and finishes.
 * FILE_KEY and TYPE_KEY link the launch intent to onCreate, so both sides must use the same keys.
 */
package com.selrovia.writenow.data.exports

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.selrovia.writenow.R
import tasks.AsyncTask
import app.dialog.ProgressDialog
import app.file.FileUtils
import com.selrovia.writenow.data.FileOrUri
import java.io.File
import java.io.OutputStream

class LocalStorageExportDelegateActivity : AppCompatActivity() {
    companion object ExportIntents {
        /**
         * A null type leaves the MIME type unset. CATEGORY_OPENABLE limits the result to documents
         * that can be opened as streams. EXTRA_TITLE suggests the local file's name as the new
         * document's name.
         */
        private fun buildIntent(type: String?, file: File): Intent {
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            if (type != null) {
                intent.type = type
            }
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.putExtra(Intent.EXTRA_TITLE, file.name)
            return intent
        }

        /**
         * This builds the same intent that onCreate later launches. It returns true when at least
         * one activity resolves it, so it reports whether the picker is available before this
         * activity is started.
         */
        fun canHandle(context: Context, type: String?, file: File): Boolean {
            val intent: Intent = buildIntent(type, file)
            val resolves: List<ResolveInfo> =
                    context.packageManager.queryIntentActivities(intent, 0)
            return resolves.isNotEmpty()
        }

        /**
         * The File travels as a Serializable extra. The type is added only when it is non-null, so
         * onCreate then reads null and buildIntent leaves the MIME type unset.
         */
        fun createLaunchIntent(context: Context, file: File, type: String?): Intent {
            val launchIntent: Intent = Intent(context, LocalStorageExportDelegateActivity::class.java)
            launchIntent.putExtra(FILE_KEY, file)
            type?.let {
                launchIntent.putExtra(TYPE_KEY, it)
            }

            return launchIntent
        }

        private const val FILE_KEY: String = "file"
        private const val TYPE_KEY: String = "type"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a file there is nothing to export, so the activity closes without showing
        // anything.
        if (!intent.hasExtra(FILE_KEY)) {
            finish()
            return
        }

        // The safe cast also ends the activity when the extra exists but is not a File.
        val file: File? = intent.getSerializableExtra(FILE_KEY) as? File
        if (file == null) {
            finish()
            return
        }

        val type: String? = intent.getStringExtra(TYPE_KEY)
        // AndroidX requires registerForActivityResult to be called before the activity reaches
        // STARTED, and calling it in onCreate meets that rule. The callback captures this file for
        // handleExportResult.
        val launcher: ActivityResultLauncher<Intent> = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result -> handleExportResult(result, file) }
        if (savedInstanceState == null) {
            launcher.launch(buildIntent(type, file))
        }
    }

    private fun handleExportResult(result: ActivityResult, file: File) {
        // Any result other than RESULT_OK, such as the user backing out of the picker, closes the
        // activity.
        if (result.resultCode == RESULT_OK) {
            val uri: Uri? = result.data?.data
            if (uri != null) {
                startExport(uri, file)
            }
        } else {
            finish()
        }
    }

    private fun startExport(uri: Uri, file: File) {
        // show progress while saving file
        val progress : ProgressDialog = ProgressDialog.createNonCancelableWithMessage(
                this,
                R.string.saving)

        val activity : LocalStorageExportDelegateActivity = this
        // The source file is deleted only after copyFileToStream returns without throwing. If the
        // copy fails, the error path runs and the local file is kept.
        AsyncTask.fromCallable {
            val source: FileOrUri = FileOrUri.fromUri(uri)
            val stream: OutputStream = source.openOutputStream(activity)
            FileUtils.copyFileToStream(file, stream)
            // delete file after saving
            FileUtils.deleteQuietly(file)
        }
        .onSuccess {
            // Success and error handling both dismiss the progress dialog, show a toast and finish
            // the activity. Only the message differs.
            progress.dismiss()
            Toast.makeText(activity, R.string.export_success, Toast.LENGTH_LONG)
                    .show()
            activity.finish()
        }
        .onError {
            progress.dismiss()
            Toast.makeText(activity, R.string.export_error, Toast.LENGTH_LONG)
                    .show()
            activity.finish()
        }
        .showProgressAfter(1000) {
            progress.show()
        }
        .start()
    }
}
