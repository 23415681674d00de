/*
 * Shows a details dialog for a note or an attachment. Both public entry points reduce their item
 * to a creation time, a modification time and a note id, and pass these to showDetailsAsync. That
 * method hands the message building to AsyncTask.supply, then fills and shows the caller's
 * ModalDialog in the onResult callback. The message is a formatted HTML string resource that also
 * embeds the contents of the note's archive file.
 */
package app.ui.util2;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.selrovia.writenow.R;
import com.selrovia.writenow.data.NoteDataManager;

import java.io.File;

import app.util.TimeUtils;
import app.dialog.ModalDialog;
import app.file.FileUtils;
import app.model.Attachment;
import app.content.Note;
import tasks.AsyncTask;
import tasks.DisposableBag;

public abstract class DetailsDialog {

    private static Spanned buildDetailsMessage(long created,
                                               long lastModified,
                                               Context context,
                                               String noteId) {
        String formattedCreated = TimeUtils.formatDate(created);
        String formattedLastModified = TimeUtils.formatDate(lastModified);

        // The archive file is looked up by note id alone, so an attachment shows the archive of
        // the note it belongs to.
        File noteArchiveFile = NoteDataManager.getNoteArchiveFile(context, noteId);
        // When no archive file exists, the not-available string takes the place of the file text
        // in the message.
        String encryptedText = noteArchiveFile.exists() ?
                FileUtils.readFile(noteArchiveFile) :
                context.getString(R.string.na);

        // The four format arguments go in this order: created date, modified date, note id,
        // archive text. The resource's placeholders must keep that order.
        String messageHtml = context.getString(
                R.string.composer_details_message,
                formattedCreated,
                formattedLastModified,
                noteId,
                encryptedText
        );

        return Html.fromHtml(messageHtml);
    }

    private static void showDetails(ModalDialog dialog,
                                    Spanned details) {
        dialog.setTitle(R.string.composer_details_title);
        dialog.setMessage(details);
        dialog.setPositiveButton(R.string.button_done, null);
        dialog.show();
    }

    private static void showDetailsAsync(Context context,
                                         DisposableBag disposableBag,
                                         ModalDialog dialog,
                                         long created,
                                         long lastModified,
                                         String noteId) {
        // The file read happens inside the supplier, and the dialog is only touched in onResult,
        // after the message is built. The task is bound to the caller's DisposableBag.
        AsyncTask.supply(() ->
                buildDetailsMessage(created, lastModified, context, noteId))
                .onResult(details -> {
                    showDetails(dialog, details);
                })
                .bindTo(disposableBag);
    }

    public static void showItemDetails(Context context,
                                       DisposableBag disposableBag,
                                       ModalDialog dialog,
                                       Attachment item) {
        showDetailsAsync(context, disposableBag, dialog, item.getCreated(), item.getModifiedTime(), item.getNoteId());
    }

    public static void showEntryDetails(Context context,
                                        DisposableBag disposableBag,
                                        ModalDialog dialog,
                                        Note entry) {
        showDetailsAsync(context, disposableBag, dialog, entry.getCreated(), entry.getLastModified(), entry.getNoteId());
    }
}
