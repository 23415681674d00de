/*
 * Names a directory entry in the export menu: the root folder under the name the user gave it in
 * the settings (or the default), any other entry under its label.
 */
package labels;

import android.content.Context;

import app.manifest.DirectoryTable;
import app.model.Note;

import com.selrovia.writenow.R;

import preferences.PreferenceKeys;
import preferences.PrefsStore;

public final class ExportLabels {
    private ExportLabels() {
    }

    public static String describeEntry(Context context, Note entry) {
        if (entry.getId() == DirectoryTable.rootFolder.getId()) {
            return PrefsStore.getString(context, PreferenceKeys.rootName,
                    context.getString(R.string.default_root_name));
        }
        return entry.getLabel();
    }
}
