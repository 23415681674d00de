/*
 * Shows a dialog with a note's created and modified times, file name and file size. The strings
 * and the file lookup are built inside the AsyncTask callable. The dialog is filled and shown
 * only in onResult, and start(task) registers the work with the DisposableBag. showEntryDialog and
 * showGroupDialog differ only in whether the values come from a note record (Attachment) or a loaded note body (app.content.Note).
 */
package app.ui.helpers;

import android.content.Context;
import android.text.Html;

import app.dialog.MessageDialog;
import app.file.FileSizes;
import app.model.Attachment;
import tasks.AsyncTask;
import tasks.DisposableBag;
import app.util.TimeUtils;

import com.selrovia.writenow.R;
import com.selrovia.writenow.data.NoteDataManager;

import java.io.File;

public abstract class NoteInfoDialog {
	private static void showInfoDialog(Context ctx, DisposableBag task, MessageDialog dialog, long created, long modified, String filename) {
		AsyncTask.create(() -> {
			String fmtCreated = TimeUtils.formatDateTime(created);
			String fmtModified = TimeUtils.formatDateTime(modified);
			File file = NoteDataManager.getNotesFile(ctx, filename);
			// A missing file shows the generic unknown text in place of a size.
			String sizeStr = file.exists() ? FileSizes.formatFileSize(file) : ctx.getString(R.string.generic_unknown);
			// The formatted string is parsed as HTML, so markup in the format resource renders in
			// the message.
			return Html.fromHtml(ctx.getString(R.string.note_info_message_fmt, fmtCreated, fmtModified, filename, sizeStr));
		}).onResult(info -> {
			dialog.setTitle(R.string.note_info_title);
			dialog.setMessage((CharSequence) info);
			dialog.setPositiveButton(R.string.generic_ok, null);
			dialog.show();
		}).start(task);
	}

	public static void showEntryDialog(Context ctx, DisposableBag task, MessageDialog dialog, Attachment entry) {
		showInfoDialog(ctx, task, dialog, entry.getCreated(), entry.getModifiedTime(), entry.getFileName());
	}

	public static void showGroupDialog(Context ctx, DisposableBag task, MessageDialog dialog, app.content.Note group) {
		showInfoDialog(ctx, task, dialog, group.getCreated(), group.getLastModified(), group.getFileName());
	}
}
