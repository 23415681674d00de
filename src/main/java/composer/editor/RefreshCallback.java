/*
 * Save callback for sharing: a successful save calls shareNote on the client. A failed save shares
 * nothing.
 */
package composer.editor;

import tasks.ResultCallback;

class RefreshCallback implements ResultCallback<Void> {

    final ComposerClient client;

    RefreshCallback(ComposerClient owner) {
        client = owner;
    }

    @Override
    public void onSuccess(Void result) {
        client.shareNote();
    }

    @Override
    public void onError(int error) {

    }
}
