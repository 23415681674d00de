/*
 * Save callback for export: after a successful save it starts the presenter's export, and on
 * failure it does nothing beyond the save-failure toast already shown.
 */
package app.composer;

import tasks.ResultCallback;

class SaveThenExportCallback implements ResultCallback {
    final ComposerPresenter presenter;

    SaveThenExportCallback(ComposerPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onSuccess(Object result) {
        onSaved((Void) result);
    }

    public void onSaved(Void v) {
        ComposerPresenter.startExportFrom(presenter);
    }

    @Override
    public void onError(int errorCode) {

    }
}
