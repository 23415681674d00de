/*
 * Gives the display name of the root collection and a dialog to rename it. The name lives in
 * preferences under rootName, with the default_root_name string as fallback; a collection with id
 * 0 shows that name, and any other shows its own label.
 */
package app.settings;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.model.Note;
import preferences.PreferenceKeys;
import preferences.PrefsStore;
import app.ui.picker.InputField;

import android.content.Context;
import android.text.TextUtils;

import com.selrovia.writenow.R;

public abstract class RootNameHelper {
    public static String getRootName(Context context, Note collection) {
        return collection.getId() == 0 ? getDefaultRootName(context) : collection.getLabel();
    }

    public static String getDefaultRootName(Context context) {
        String rootName = context.getString(R.string.default_root_name);
        return PrefsStore.getString(context, PreferenceKeys.rootName, rootName);
    }

    private static void saveRootName(InputField editText, Context context, MessageDialog dialog) {
        // An empty field stores the default string, so clearing the text restores the default name
        // instead of saving "".
        String rootName = TextUtils.isEmpty(editText.getText()) ? context.getString(R.string.default_root_name) : editText.getText();
        PrefsStore.edit(context).putString(PreferenceKeys.rootName, rootName).apply();
    }

    public static MessageDialog showRootNameDialog(Context context) {
        InputField editText = InputField.create(getDefaultRootName(context), context.getString(R.string.default_root_name), 8192);
        // Only the done button saves; cancel has no listener, so the stored name stays.
        MessageDialog rootNameDialog = DialogHelper.showDialogWithListeners(context, R.string.settings_control_root_name_title, R.string.settings_control_root_name_dialog_description, R.string.button_done, it -> saveRootName(editText, context, it), R.string.button_cancel, null, editText);
        InputField.setMaxLength(editText, 20);
        return rootNameDialog;
    }
}
