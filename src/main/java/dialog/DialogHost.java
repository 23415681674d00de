/*
 * Gives composer dialogs and pickers what they show from: new dialogs in the composer's colours
 * (modal, message and progress), and the host context (the Activity, or the NowPad service) that starts them.
 */
package dialog;

import android.content.Context;

import app.dialog.DialogFactory;
import app.dialog.ModalDialog;

public interface DialogHost extends DialogFactory {
    ModalDialog create();

    Context getHost();
}
