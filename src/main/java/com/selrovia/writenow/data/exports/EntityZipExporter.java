/*
 * Builds a zip archive of selected notes and folders on a background task and hands the finished
 * file to ExportDispatcher. exportToZip runs zipEntities asynchronously. zipEntities first walks
 * folders depth-first to map every reachable entity to a directory inside a staging area. It then
 * writes each note's text, creates each folder directory and compresses the staging root into an
 * export file. Progress reaches the UI as PROGRESS outcomes that update the dialog message; the
 * single closing outcome cancels the timer, dismisses the dialog and notifies the callback.
 */
package com.selrovia.writenow.data.exports;

import static com.selrovia.writenow.data.exports.Exporter.getExportFile;
import static com.selrovia.writenow.data.exports.Exporter.isSuccess;
import static com.selrovia.writenow.data.exports.Exporter.notifyResult;
import static com.selrovia.writenow.data.exports.Exporter.prepareSource;
import static com.selrovia.writenow.data.exports.Exporter.showProgress;
import static com.selrovia.writenow.data.exports.Exporter.writeNoteText;

import android.content.Context;

import app.notes.db.NotesDatabase;
import app.dialog.DialogFactory;
import app.dialog.ProgressDialog;
import app.model.Attachment;
import app.model.Note;
import app.model.Typed;
import app.stage.Stage;
import app.stage.StageManager;

import com.selrovia.writenow.R;
import com.selrovia.writenow.data.NoteDataManager;
import com.selrovia.writenow.data.exports.Exporter.ExportCallback;
import com.selrovia.writenow.data.exports.Exporter.ExportOutcome;
import com.selrovia.writenow.data.exports.Exporter.Result;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import app.util.CountdownTimer;
import app.util.TimeUtils;

import app.file.FileUtils;
import app.file.FileCompressor;

import tasks.AsyncTask;
import tasks.DisposableBag;

import tasks.Emitter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public final class EntityZipExporter {

    /**
     * Singleton used here so static code can reach the instance helper getEntryPath.
     */
    public static final EntityZipExporter INSTANCE = new EntityZipExporter();

    private EntityZipExporter() { }

    public static void exportToZip(
            Context context,
            DialogFactory dialogProvider,
            List<? extends Typed> entities,
            DisposableBag purger,
            ExportCallback handler) {

        // The dialog cannot be cancelled by the user; only the result and error handlers below
        // dismiss it.
        ProgressDialog progressDialog =
                ProgressDialog.makeNonCancelable(dialogProvider.createProgressDialog())
                        .setMessageResId(R.string.export_processing);

        // The 1000 ms timer defers showing the dialog; both completion paths cancel it, so an
        // export that ends sooner never shows it.
        CountdownTimer timer =
                CountdownTimer.create(1000L, () -> showProgressDialog(progressDialog)).start();

        AsyncTask<ExportOutcome> writeEntities =
                AsyncTask.fromEmitter(emitter -> zipEntities(context, entities, emitter));

        Function1<ExportOutcome, Unit> resultCallback = new Function1<ExportOutcome, Unit>() {
            @Override
            public Unit invoke(ExportOutcome result) {
                // PROGRESS outcomes carry an "index/total" string in name, such as "2/5"; they
                // only update the message and leave the flow running.
                if (result.result == Result.PROGRESS) {
                    progressDialog.setMessage(context.getString(R.string.export_processing_with_progress, result.name));
                    return Unit.INSTANCE;
                }

                timer.cancel();

                progressDialog.dismiss();

                // Only a successful outcome with a file payload is passed on for saving or
                // sharing, but the callback hears the result in every case.
                if (isSuccess(result.result) && result.payload != null) {
                    ExportDispatcher.exportFile(context, dialogProvider, (File) result.payload, handler);
                }

                notifyResult(handler, result.result);
                return Unit.INSTANCE;
            }
        };

        writeEntities
                .onSuccess(resultCallback::invoke)
                .onError(e -> {
                    // A failure of the background work tears down the timer and dialog the same
                    // way as a normal result, then reports ERROR.
                    timer.cancel();
                    progressDialog.dismiss();
                    reportError(handler, e);
                })
                .execute(purger);
    }

    private static void showProgressDialog(ProgressDialog progressDialog) {
        showProgress(progressDialog);
    }

    private static void zipEntities(Context context, List<? extends Typed> entities, Emitter emitter)
            throws IOException {
        Function1<ExportOutcome, Unit> emitResult = new ResultEmitter(emitter);
        Function1<String, Unit> emitProgress = new ProgressEmitter(emitter);

        NotesDatabase database = new NotesDatabase(context);

        Stage stage = StageManager.getInstance(context).createStage();
        // Without a staging area nothing can be written, so the export ends at once with ERROR.
        if (stage == null) {
            emitResult.invoke(ExportOutcome.of(Result.ERROR, null, null));
            return;
        }

        // Each pending pair is an entity and the directory it belongs in; top-level entities start
        // in the staging root.
        Stack<Pair<Typed, File>> toProcess = new Stack<>();

        for (Typed entity : entities) {
            toProcess.push(new Pair<>(entity, stage.getFile()));
        }

        // Records each reached entity's target directory; an entity reached twice keeps the
        // directory of its last visit.
        Map<Typed, File> processed = new HashMap<>();

        // Counts only type 1 entries, so a selection of folders with no notes counts as nothing to
        // export.
        int itemCount = 0;

        // Plan file construction
        while (!toProcess.isEmpty()) {
            Pair<Typed, File> pair = toProcess.pop();
            Typed entity = pair.getFirst();
            File targetDir = pair.getSecond();
            processed.put(entity, targetDir);

            // Type 1 entries are counted as items; type 2 entries are folders whose children are
            // queued under a subdirectory named by the sanitized label. Example: a folder labelled
            // Trips holding two notes gives three processed entries, itemCount 2, and both notes
            // placed in root/Trips.
            switch (entity.getType()) {
                case 1:
                    itemCount++;
                    break;
                case 2:
                    Note note = entity instanceof Note ? (Note) entity : null;
                    if (note == null) {
                        // This continue moves to the next popped pair, leaving the folder recorded
                        // but its children unqueued.
                        continue;
                    }

                    List<Note> children = database.listFolderChildren(note.getId(), 2, false, false);
                    if (children == null) {
                        continue;
                    }
                    File folder = new File(targetDir, INSTANCE.getEntryPath(note));
                    for (Note child : children) {
                        toProcess.push(new Pair<>(child, folder));
                    }
                    break;
            }
        }

        // The staging area is released before each early return so its files do not linger.
        if (processed.isEmpty() || itemCount == 0) {
            StageManager.getInstance(context).finishStage(stage);
            emitResult.invoke(ExportOutcome.of(Result.NOTHING_TO_EXPORT, null, null));
            return;
        }

        int itemIndex = 0;
        int written = 0;

        // With the post-increment below, three entries report "0/3", "0/3", "1/3", "2/3".
        emitProgress.invoke("0/" + processed.size());

        // HashMap order is arbitrary, so a folder may come after its contents; ensureDirectory on
        // each note's target directory covers that.
        for (Map.Entry<Typed, File> item : processed.entrySet()) {
            Typed entity = item.getKey();
            File targetDir = item.getValue();

            emitProgress.invoke((itemIndex++) + "/" + processed.size());

            switch (entity.getType()) {
                case 1:
                    String name;
                    if (entity instanceof Note) {
                        name = ((Note) entity).getLabel();
                    } else if (entity instanceof Attachment) {
                        name = ((Attachment) entity).getNoteId();
                    } else {
                        continue;
                    }
                    // The lookup name is the label for a Note and the name for an
                    // Attachment.
                    ExportOutcome outcome = prepareSource(context, name);

                    // On success prepareSource yields a NoteDataManager payload; written counts
                    // only notes whose text write also succeeded.
                    if (isSuccess(outcome.result)) {
                        NoteDataManager loader = (NoteDataManager) outcome.payload;
                        if (loader != null) {
                            ExportOutcome textOutcome = writeNoteText(
                                    FileUtils.ensureDirectory(targetDir), loader);
                            if (isSuccess(textOutcome.result)) {
                                written += 1;
                            }
                            // The loader is closed after the write attempt whatever its result.
                            loader.close();
                        }
                    }
                    break;
                case 2:
                    if (!(entity instanceof Note)) {
                        continue;
                    }
                    // The folder's directory is created even if it ends up empty, so empty folders
                    // still appear in the archive.
                    FileUtils.ensureDirectory(
                            new File(targetDir, INSTANCE.getEntryPath((Note) entity)));
                    break;
            }
        }

        // This emit also completes the flow, so no zip is built.
        if (written == 0) {
            StageManager.getInstance(context).finishStage(stage);
            emitResult.invoke(ExportOutcome.of(Result.NOTHING_TO_EXPORT, null, null));
            return;
        }

        // The name is "Write-Now", a dash, and the current time in the MMM-dd-yyyy-HH:mm:ss
        // pattern, followed by the zip extension.
        String zipName = FileUtils.joinWithDash("Write-Now",
                TimeUtils.formatWithPattern("MMM-dd-yyyy-HH:mm:ss", TimeUtils.now()));

        zipName = FileUtils.addExtension(zipName, "zip");
        File targetFile = getExportFile(context, zipName);

        // The whole staging root is compressed, so top-level entries sit at the archive root.
        boolean result = FileCompressor.compressFile(stage.getFile(), targetFile);

        // Staging is released before emitting, whether compression succeeded or not.
        StageManager.getInstance(context).finishStage(stage);

        if (result) {
            // name carries the zip name and payload the file, which the result callback hands to
            // ExportDispatcher.
            emitResult.invoke(ExportOutcome.of(Result.SUCCESS, zipName, targetFile));
        } else {
            emitResult.invoke(ExportOutcome.of(Result.ERROR, null, null));
        }
    }

    /**
     * The throwable is not inspected; every failure reaches the callback as a plain ERROR.
     */
    private static void reportError(ExportCallback handler, Throwable e) {
        notifyResult(handler, Result.ERROR);
    }

    /**
     * Folder directories are named by the note's label passed through sanitizeFileName.
     */
    private String getEntryPath(Note note) {
        return FileUtils.sanitizeFileName(note.getLabel());
    }
}
