/*
 * Gives composer dialogs and pickers what they show from: a new modal dialog in the composer's
 * colours, and the host context (the Activity, or the NowPad service) that starts them.
 */
package dialog;

import android.content.Context;

import app.dialog.ModalDialog;

public interface DialogHost {
    ModalDialog create();

    Context getHost();
}
