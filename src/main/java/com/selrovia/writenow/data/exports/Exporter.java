/*
 * Exports notes in four forms: a snapshot archive, plain text, an attachment copy, or an existing
 * file moved into the export directory. Results reach an optional callback as a Result.
 * File-producing exports run in AsyncTask behind a non-cancelable progress dialog, which is
 * dismissed on success. The produced file then goes to ExportDispatcher.exportFile before the
 * result is reported. buildNoteText turns a note's blocks into text, which shareNoteText shares
 * and writeNoteText saves to a file.
 */
package com.selrovia.writenow.data.exports;

import app.content.Note;
import app.content.NoteContent;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import app.dialog.DialogFactory;
import app.dialog.ProgressDialog;
import app.file.FileUtils;
import app.model.Typed;

import com.selrovia.writenow.R;
import com.selrovia.writenow.data.AppStoragePaths;
import com.selrovia.writenow.data.NoteDataManager;
import com.selrovia.writenow.data.StorageLocation;
import com.selrovia.writenow.data.snapshot.Snapshot;
import com.selrovia.writenow.data.snapshot.SnapshotCreator;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import tasks.AsyncTask;
import tasks.DisposableBag;

public abstract class Exporter {
    public enum Result {
        SUCCESS,
        SUCCESS_WITH_SKIPPED,
        UNAVAILABLE,
        NOTHING_TO_EXPORT,
        ERROR,
        SIZE_TOO_LARGE,
        PROGRESS
    }

    public interface ExportCallback {
        void onShare(Intent shareIntent);
        void onResult(Result result);
    }

    /**
     * payload depends on the producer: an open NoteDataManager from prepareSource, a String from
     * buildNoteText, or a File from the writing exports; name is a title or a file name.
     */
    public static class ExportOutcome {
        public final Result result;
        public final String name;
        public final Object payload;
        private ExportOutcome(Result result, String name, Object payload) {
            this.result = result;
            this.name = name;
            this.payload = payload;
        }

        static ExportOutcome of(Result result, String name, Object payload) {
            return new ExportOutcome(result, name, payload);
        }
    }

    /**
     * On load status 1 the NoteDataManager is returned open, so the caller owns it and must close it; on
     * any other status it is closed here.
     */
    public static ExportOutcome prepareSource(Context context, String id) {
        NoteDataManager dataStore = new NoteDataManager(context);
        int status = dataStore.loadByName(id);
        if (status == 1) {
            return ExportOutcome.of(Result.SUCCESS, id, dataStore);
        }

        dataStore.close();

        // Load statuses 2, 3 and 5 mean the note is unavailable
        if (status == 2
                || status == 3
                || status == 5) {
            return ExportOutcome.of(Result.UNAVAILABLE, null, null);
        }
        // Any status other than 1, 2, 3 or 5 is reported as ERROR.
        return ExportOutcome.of(Result.ERROR, null, null);
    }

    /**
     * The callback is optional; a null callback silently drops the result.
     */
    static void notifyResult(ExportCallback callback, Result result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    static File getExportFile(Context context, String filename) throws IOException {
        // Creates the export directory if needed; any IOException fails the surrounding task.
        File exportDir = FileUtils.ensureDirectory(getExportDirectory(context));
        return new File(exportDir, filename);
    }

    public static void exportTextZip(Context context,
                                       DialogFactory dialogFactory,
                                       List<? extends Typed> filesToExport,
                                       DisposableBag disposables,
                                       ExportCallback callback) {
        EntityZipExporter.exportToZip(context, dialogFactory, filesToExport, disposables, callback);
    }

    /**
     * Builds a snapshot of the given entries and writes it to a file in the background.
     */
    public static void exportSnapshotArchive(Context context,
                                             DialogFactory dialogFactory,
                                             List<? extends Typed> files,
                                             DisposableBag disposables,
                                             ExportCallback callback) {
        final ProgressDialog progressDialog = ProgressDialog
                .makeNonCancelable(dialogFactory.createProgressDialog())
                .setMessageResId(R.string.exporting_progress);

        AsyncTask
                .create(() -> SnapshotCreator
                        .create(context)
                        .writeToFile(
                                Snapshot
                                        .builderFor(context)
                                        .entries(files)
                                        .build()))
                .withDelay(1000L, () -> showProgress(progressDialog))
                .onSuccess(result -> {
                    progressDialog.dismiss();

                    // The task delivers an untyped result, so the creator's Pair is cast back
                    // here.
                    @SuppressWarnings("unchecked")
                    Pair<SnapshotCreator.Result, File> creatorResult = (Pair<SnapshotCreator.Result, File>) result;
                    switch (creatorResult.first) {
                        case SUCCESS:
                        // Skipped entries are not passed on: SUCCESS_WITH_SKIPPED is reported to
                        // the callback as plain SUCCESS.
                        case SUCCESS_WITH_SKIPPED:
                            ExportDispatcher.exportFile(
                                    context, dialogFactory, creatorResult.second, callback);
                            notifyResult(callback, Result.SUCCESS);
                            break;

                        case EMPTY:
                            notifyResult(callback, Result.NOTHING_TO_EXPORT);
                            break;

                        case INVALID_SOURCE:
                        case INVALID_TARGET:
                        case OUTPUT_FAILED:
                        case UNKNOWN:
                            notifyResult(callback, Result.ERROR);
                            break;
                    }
                }).disposeWith(disposables);
    }

    public static void shareNoteText(Context context,
                                     NoteDataManager dataStore,
                                     ExportCallback callback) {
        // Runs on the calling thread, with no dialog.
        ExportOutcome outcome = buildNoteText(dataStore);

        // A null payload covers both an error and NOTHING_TO_EXPORT, which carries a title but no
        // text.
        if (outcome.payload == null || !isSuccess(outcome.result)) {
            notifyResult(callback, outcome.result);
            return;
        }

        // prompt for sharing
        Result result = ExportDispatcher.shareText(context, (String) outcome.payload, callback);
        // A non-success result from shareText is not forwarded here.
        if (isSuccess(result)) {
            notifyResult(callback, result);
        }
    }

    public static void exportNoteText(Context context,
                                      DialogFactory dialogFactory,
                                      NoteDataManager dataStore,
                                      DisposableBag disposables,
                                      ExportCallback callback) {
        final ProgressDialog progressDialog = ProgressDialog
                .makeNonCancelable(dialogFactory.createProgressDialog())
                .setMessageResId(R.string.exporting_progress);

        AsyncTask
                .create(() -> writeNoteText(getExportDirectory(context), dataStore))
                .withDelay(1000L, () -> showProgress(progressDialog))
                .onSuccess(result -> {
                    progressDialog.dismiss();

                    ExportOutcome outcome = result;
                    if (!isSuccess(outcome.result)) {
                        notifyResult(callback, outcome.result);
                        return;
                    }
                    if (outcome.payload == null) {
                        notifyResult(callback, Result.NOTHING_TO_EXPORT);
                        return;
                    }
                    ExportDispatcher.exportFile(
                            context, dialogFactory, (File) outcome.payload, callback);

                    notifyResult(callback, outcome.result);
                })
                .onError(error -> {
                    progressDialog.dismiss();
                    notifyResult(callback, Result.ERROR);
                })
                .disposeWith(disposables);
    }

    public static void exportAttachment(Context context,
                                        DialogFactory dialogFactory,
                                        NoteDataManager dataStore,
                                        DisposableBag disposables,
                                        ExportCallback callback) {
        // Throws IllegalArgumentException for any other store type, so callers must check the type
        // first.
        Preconditions.checkArgument(dataStore.getState() == 4);

        StorageLocation backing = dataStore.getSource();
        if (backing == null) {
            notifyResult(callback, Result.NOTHING_TO_EXPORT);
            return;
        }

        final ProgressDialog progressDialog = ProgressDialog
                .makeNonCancelable(dialogFactory.createProgressDialog())
                .setMessageResId(R.string.exporting_progress);

        AsyncTask
                .create(() -> {
                    InputStream attachmentInput = backing.openInput(context);
                    // A null stream becomes FileNotFoundException, which onError maps to
                    // NOTHING_TO_EXPORT rather than ERROR.
                    if (attachmentInput == null) {
                        throw new FileNotFoundException();
                    }

                    // The export name is the note title, sanitized, with the "wnx" extension.
                    File exportFile = getExportFile(context, FileUtils.addExtension(
                            FileUtils.sanitizeFileName(dataStore.getNote().getTitle()),
                            "wnx"
                    ));

                    // try-with-resources closes the attachment stream even when the copy throws.
                    try (InputStream input = attachmentInput) {
                        FileUtils.copyStreamToFile(input, exportFile);
                    }

                    return ExportOutcome.of(Result.SUCCESS, exportFile.getName(), exportFile);
                })
                .withDelay(1000L, () -> showProgress(progressDialog))
                .onSuccess(result -> {
                    progressDialog.dismiss();

                    ExportOutcome outcome = result;
                    if (outcome.payload != null) {
                        ExportDispatcher.exportFile(
                                context, dialogFactory, (File) outcome.payload, callback);
                        notifyResult(callback, outcome.result);
                    }
                })
                .onError(error -> {
                    progressDialog.dismiss();
                    if (error instanceof FileNotFoundException) {
                        notifyResult(callback, Result.NOTHING_TO_EXPORT);
                    } else {
                        notifyResult(callback, Result.ERROR);
                    }
                }).disposeWith(disposables);
    }

    public static void exportFile(Context context,
                                  DialogFactory dialogFactory,
                                  File exportableFile,
                                  DisposableBag disposables,
                                  ExportCallback callback) {
        // A missing file is reported immediately, with no dialog and no background task.
        if (exportableFile == null || !exportableFile.exists()) {
            notifyResult(callback, Result.NOTHING_TO_EXPORT);
            return;
        }
        final ProgressDialog progressDialog = ProgressDialog
                .makeNonCancelable(dialogFactory.createProgressDialog())
                .setMessageResId(R.string.exporting_progress);

        AsyncTask
                .create(() -> {
                    File destination = getExportFile(
                            context, FileUtils.sanitizeFileName(exportableFile.getName()));
                    // The source is copied, so the note keeps its asset; the destination keeps
                    // the sanitized source name.
                    FileUtils.copyFile(exportableFile, destination);

                    return ExportOutcome.of(
                            Result.SUCCESS, destination.getName(), destination);
                })
                .withDelay(1000L, () -> showProgress(progressDialog))
                .onSuccess(result -> {
                    progressDialog.dismiss();

                    ExportOutcome outcome = result;
                    if (outcome.payload != null) {
                        ExportDispatcher.exportFile(
                                context, dialogFactory, (File) outcome.payload, callback);
                        notifyResult(callback, Result.SUCCESS);
                    } else {
                        notifyResult(callback, Result.NOTHING_TO_EXPORT);
                    }
                })
                .onError(error -> {
                    progressDialog.dismiss();
                    notifyResult(callback, Result.ERROR);
                })
                .disposeWith(disposables);
    }

    /**
     * Joins the non-empty text of each block with a blank line. Example: blocks "a", "" and "b"
     * give "a\n\nb" with SUCCESS_WITH_SKIPPED, because the empty block sets the skipped flag.
     */
    private static ExportOutcome buildNoteText(NoteDataManager dataStore) {
        Preconditions.checkArgument(dataStore.getState() == 4);

        Note note = dataStore.getNote();
        if (note == null) {
            return ExportOutcome.of(Result.ERROR, null, null);
        }
        List<NoteContent> blocks = note.getContents();
        String title = note.getTitle();

        StringBuilder sb = new StringBuilder();
        boolean skippedNonTextBlock = false,
                hasBlock = false;
        for (int i = 0; i < blocks.size(); i++) {
            NoteContent content = blocks.get(i);
            String text = content.getFullText();
            if (!TextUtils.isEmpty(text)) {
                // hasBlock keeps the separator out of the front, so the text never starts with a
                // blank line.
                if (hasBlock) {
                    sb.append("\n\n");
                } else {
                    hasBlock = true;
                }
                sb.append(text);
            } else {
                skippedNonTextBlock = true;
            }
        }
        String text = sb.toString();
        // If every block is empty the outcome is NOTHING_TO_EXPORT, still carrying the title.
        if (TextUtils.isEmpty(text)) {
            return ExportOutcome.of(Result.NOTHING_TO_EXPORT, title, null);
        }
        return ExportOutcome.of(
                skippedNonTextBlock ? Result.SUCCESS_WITH_SKIPPED : Result.SUCCESS,
                title, text);
    }

    /**
     * Non-success outcomes are returned without a name or payload. On success the file is named
     * from the sanitized title with the "txt" extension, inside the directory, which is created if
     * needed.
     */
    static ExportOutcome writeNoteText(File directory, NoteDataManager dataStore) throws IOException {
        ExportOutcome outcome = buildNoteText(dataStore);
        if (!isSuccess(outcome.result)) {
            return ExportOutcome.of(outcome.result, null, null);
        }

        File outputFile = new File(
                FileUtils.ensureDirectory(directory),
                FileUtils.addExtension(
                        FileUtils.sanitizeFileName(outcome.name),
                        "txt")
        );

        FileUtils.writeText(outputFile, (String) outcome.payload);
        return ExportOutcome.of(outcome.result, outputFile.getName(), outputFile);
    }

    static File getExportDirectory(Context context) {
        return AppStoragePaths.getExportsDir(context);
    }

    /**
     * When the dialog is no longer attached, a short toast with the same message is shown instead.
     */
    static void showProgress(ProgressDialog progressDialog) {
        if (progressDialog.isAttached()) {
            progressDialog.show();
        } else {
            Toast
                    .makeText(progressDialog.getContext(), R.string.exporting_progress, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    static boolean isSuccess(Result result) {
        // Both success variants count, so callers treat skipped content as a successful export.
        return result == Result.SUCCESS || result == Result.SUCCESS_WITH_SKIPPED;
    }
}
