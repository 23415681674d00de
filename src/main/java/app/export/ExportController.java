/*
 * Runs export and share flows for a note session, a single file or a selection of directory
 * entries. It shows option menus and routes each pick to an Exporter call that reports through one
 * shared listener. A session is either handed in through showSessionOptions or loaded from a URI
 * by loadFileAsync, then kept in the session field. The menu handlers read that field and the
 * listener may close it. Background work is bound to executor, and share intents go out through
 * launcher.
 */
package app.export;

import static com.google.common.base.Preconditions.checkNotNull;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import asset.Asset;

import tasks.AsyncTask;
import tasks.DisposableBag;

import com.selrovia.writenow.data.NoteDataManager;
import com.selrovia.writenow.data.exports.ExportDispatcher;
import com.selrovia.writenow.data.exports.Exporter;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListModalExtension;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import app.dialog.DialogFactory;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import app.model.Note;

import app.file.FileUtils;

import java.io.File;
import java.util.List;

public class ExportController {
    private final Context context;
    /**
     * Never null: when no launcher is given, the constructor falls back to the context's
     * startActivity.
     */
    private final IntentLauncher launcher;
    /**
     * create builds a new bag for this controller, while createWithExecutor uses the caller's bag.
     * Every async task started here is bound to it.
     */
    private final DisposableBag executor;

    /**
     * Set by showSessionOptions and by a successful file load, and cleared by clearSession. Cases
     * 1 and 3 of the share menu and saveToFile read it.
     */
    private NoteDataManager session;
    private boolean awaitingSave;
    /**
     * One listener is passed to every Exporter call, so all flows share the same toast reporting
     * and session cleanup.
     */
    private final Exporter.ExportCallback exportListener = new Exporter.ExportCallback() {
        @Override
        public void onShare(Intent shareIntent) {
            launcher.launch(shareIntent);
        }

        @Override
        public void onResult(Exporter.Result result) {
            showResultToast(context, result);
            // The close runs as a background task bound to executor, so it is dropped with the
            // rest of that bag's work.
            if (awaitingSave && session != null) {
                // Close the session that was loaded for this export
                AsyncTask.create(this::clearSession).bindTo(executor);
            }
        }

        // Nulls the field after closing so later handlers do not use a closed store. The empty
        // Optional only serves as the task's value.
        private Optional<String> clearSession() {
            session.close();
            session = null;
            return Optional.absent();
        }
    };

    public static ExportController create(Context context, IntentLauncher intentLauncher) {
        return new ExportController(context, new DisposableBag(), intentLauncher);
    }

    public static ExportController createWithExecutor(Context context, DisposableBag executor, IntentLauncher intentLauncher) {
        return new ExportController(context, executor, intentLauncher);
    }

    private ExportController(Context context, DisposableBag executor, IntentLauncher intentLauncher) {
        this.context = context;
        this.launcher = intentLauncher != null ? intentLauncher : context::startActivity;
        this.executor = checkNotNull(executor);
    }

    /**
     * False shares the note text directly. True first asks for confirmation and exports to a file
     * only from the dialog's callback.
     */
    private void handleSaveRequest(DialogFactory dialog, boolean overwrite) {
        if (overwrite) {
            showOverwriteConfirm(dialog, (d) -> saveToFile(dialog, d));
        } else {
            Exporter.shareNoteText(context, session, exportListener);
        }
    }

    private void showGenericError() {
        showToast(2131886560);
    }

    /**
     * The ids come from buildShareOptions. Case 4 uses the session passed in with this menu, while
     * cases 1 and 3 read the session field through handleSaveRequest.
     */
    private void onExportOptionSelected(DialogFactory dialog, String text, NoteDataManager session, MessageDialog menu,
            ListOption selectedItem, ListModalExtension controller) {
        switch (selectedItem.getId()) {
            case 1:
                handleSaveRequest(dialog, false);
                break;
            case 2:
                // We can assume [text] != null because the option is only shown when not empty (see buildShareOptions)
                exportListener.onResult(ExportDispatcher.shareText(context, checkNotNull(text), exportListener));
                break;
            case 3:
                handleSaveRequest(dialog, true);
                break;
            case 4:
                Exporter.exportAttachment(context, dialog, session, executor, exportListener);
                break;
        }
        // Dismissed after every pick, even one no case matches.
        menu.dismiss();
    }

    /**
     * Id 5 exports the selection as an archive straight away. Id 6 waits for the append
     * confirmation before calling exportTextZip.
     */
    private void onFileOptionSelected(DialogFactory dialog, List<Note> selection, MessageDialog menu,
            ListOption selectedItem, ListModalExtension controller) {
        switch (selectedItem.getId()) {
            case 5:
                Exporter.exportSnapshotArchive(context, dialog, selection, executor, exportListener);
                break;
            case 6:
                showAppendConfirm(dialog, (d) -> saveFileList(dialog, selection, d));
                break;
        }
        menu.dismiss();
    }

    /**
     * These ids must stay in step with the cases in onFileOptionSelected.
     */
    private List<ListOption> buildFileOptions() {
        ImmutableList<ListOption> options = ImmutableList.of(
                ListOption.builder()
                        .id(5)
                        .icon(Icon.menu(Icon.BRIEFCASE))
                        .title(context.getString(2131886550))
                        .subtitle(context.getString(2131886549))
                        .build(),
                ListOption.builder()
                        .id(6)
                        .icon(Icon.menu(Icon.NOTE_OUTLINE))
                        .title(context.getString(2131886546))
                        .subtitle(context.getString(2131886545))
                        .build()
        );
        return options;
    }

    /**
     * The clipboard option, id 2, comes first and only for non-empty text. For example, null text
     * gives ids 1, 3 and 4, while "abc" gives 2, 1, 3 and 4 with "abc" formatted into its
     * subtitle.
     */
    private List<ListOption> buildShareOptions(@Nullable String text) {
        ImmutableList.Builder<ListOption> options = ImmutableList.builder();
        if (!TextUtils.isEmpty(text)) {
            options.add(ListOption.builder()
                    .id(2)
                    .icon(Icon.menu(Icon.CLIPBOARD))
                    .title(context.getString(2131886548))
                    .subtitle(context.getString(2131886547, text))
                    .build());
        }
        options.add(
                ListOption.builder()
                        .id(1)
                        .icon(Icon.menu(Icon.TEXT))
                        .title(context.getString(2131886555))
                        .subtitle(context.getString(2131886551))
                        .build(),
                ListOption.builder()
                        .id(3)
                        .icon(Icon.menu(Icon.NOTE_OUTLINE))
                        .title(context.getString(2131886557))
                        .subtitle(context.getString(2131886556))
                        .build(),
                ListOption.builder()
                        .id(4)
                        .icon(Icon.menu(Icon.FILE))
                        .title(context.getString(2131886559, FileUtils.addExtension("", "wnx")))
                        .subtitle(context.getString(2131886558))
                        .build()
        );
        return options.build();
    }

    /**
     * The callback is attached to the first button id, and the second button gets none, so only
     * the first one continues the export.
     */
    private void showOverwriteConfirm(DialogFactory dialog, MessageDialog.ButtonCallback callback) {
        MessageDialog overwriteDialog = dialog.createMessageDialog();
        DialogHelper.configureDialogFull(overwriteDialog,
                2131886553, 2131886552,
                2131886164, callback, 2131886161, null);
    }

    /**
     * Same title and buttons as the overwrite confirmation, but with a different message.
     */
    private void showAppendConfirm(DialogFactory dialog, MessageDialog.ButtonCallback callback) {
        MessageDialog appendDialog = dialog.createMessageDialog();
        DialogHelper.configureDialogFull(appendDialog,
                2131886553, 2131886554,
                2131886164, callback, 2131886161, null);
    }

    private void showToast(@StringRes int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
    }

    /**
     * The dialog passed back by the button is not used. The export reads the session field as it
     * is at click time.
     */
    private void saveToFile(DialogFactory dialog, MessageDialog overwriteDialog) {
        Exporter.exportNoteText(context, dialog, session, executor, exportListener);
    }

    private void saveFileList(DialogFactory dialog, List<Note> selection, MessageDialog overwriteDialog) {
        Exporter.exportTextZip(context, dialog, selection, executor, exportListener);
    }

    /**
     * Runs on the background task started by loadFileAsync.
     */
    private Exporter.ExportOutcome readFile(String uri) {
        return Exporter.prepareSource(context, uri);
    }

    /**
     * On SUCCESS the payload is cast to NoteDataManager, so prepareSource must put one there for that
     * case.
     */
    private void onReadResult(DialogFactory dialog, Exporter.ExportOutcome result) {
        switch (result.result) {
            case ERROR:
                showToast(2131886532);
                break;
            case SUCCESS:
                this.session = (NoteDataManager) result.payload;
                // Passing null text leaves the clipboard option out of the menu.
                showSessionOptions(dialog, session, null);
                // Set after showSessionOptions, which clears it, so the export closes this session.
                this.awaitingSave = true;
                break;
            case UNAVAILABLE:
                showToast(2131886543);
                break;
        }
    }

    /**
     * A null item fails fast in checkNotNull before any export work starts.
     */
    public void exportFromPicker(DialogFactory dialog, Asset item) {
        exportToFile(dialog, checkNotNull(item).getFile());
    }

    public void exportToFile(DialogFactory dialog, File item) {
        Exporter.exportFile(context, dialog, item, executor, exportListener);
    }

    public void showFileOptions(DialogFactory dialog, List<Note> selection) {
        MessageDialog send = dialog.createMessageDialog();
        send.setTitle(2131886913);
        send.addContent(ListModalExtension.create(buildFileOptions(), (ListOption item, ListModalExtension controller) -> {
            onFileOptionSelected(dialog, selection, send, item, controller);
        }));
        send.show();
    }

    /**
     * The session is stored before the state check. So when its state is not 4, it is still kept
     * in the field but no menu is shown.
     */
    public void showSessionOptions(DialogFactory dialog, NoteDataManager session, String text) {
        this.session = checkNotNull(session);
        if (this.session.getState() != 4) {
            return;
        }
        this.awaitingSave = false;

        MessageDialog send = dialog.createMessageDialog();
        send.setTitle(2131886913);
        send.addContent(ListModalExtension.create(buildShareOptions(text), (ListOption item, ListModalExtension controller) -> {
            onExportOptionSelected(dialog, text, session, send, item, controller);
        }));
        send.show();
    }

    /**
     * If reading does not finish within 1000 ms, the generic error toast is shown through the
     * timeout handler.
     */
    public void loadFileAsync(DialogFactory dialog, String uri) {
        final int loadTimeoutMs = 1000;
        AsyncTask.create(() -> readFile(uri))
                .onSuccess((Exporter.ExportOutcome result) -> {
                    onReadResult(dialog, result);
                })
                .withTimeout(loadTimeoutMs, this::showGenericError)
                .bindTo(executor);
    }

    /**
     * 0 means no toast. ERROR, NOTHING_TO_EXPORT, SIZE_TOO_LARGE and SUCCESS_WITH_SKIPPED each
     * pick a message, while every other result stays silent. For example, SUCCESS_WITH_SKIPPED
     * shows 2131886563 as a long toast.
     */
    public static void showResultToast(Context context, Exporter.Result result) {
        int messageId = 0;
        switch (result) {
            case ERROR:
                messageId = 2131886532;
                break;
            case NOTHING_TO_EXPORT:
                messageId = 2131886544;
                break;
            case SIZE_TOO_LARGE:
                messageId = 2131886562;
                break;
            case SUCCESS_WITH_SKIPPED:
                messageId = 2131886563;
                break;
            default:
                break;
        }
        if (messageId != 0) {
            Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lets callers decide how share intents are started. Passing null to the factories uses the
     * context's startActivity.
     */
    public interface IntentLauncher {
        void launch(Intent intent);
    }
}
