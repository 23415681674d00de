/*
 * The session's task queue and dialog host, as the composer core and its elements reach them.
 * app.composer.ComposerPresenter implements it.
 */
package host;

import dialog.DialogHost;
import tasks.AsyncTask;
import tasks.DisposableBag;

public interface ComposerEvents {
    void addTask(AsyncTask task);

    DialogHost getDialogHost();

    DisposableBag getTaskQueue();
}
