/*
 * The note-colour picker: one row per NoteColor, labelled with the colour's name and showing the
 * current colour as checked. Choosing a row hands that colour to the listener and closes the
 * dialog.
 */
package picker;

import com.selrovia.writenow.R;
import com.selrovia.writenow.data.model.note.NoteColor;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.selrovia.writenow.ui.modal.extension.ListOptionsSection;

import java.util.ArrayList;
import java.util.List;

import app.dialog.ModalDialog;
import dialog.DialogHost;

public final class ColorPicker {

    public interface ColorListener {
        void onColorSelected(NoteColor color);
    }

    private final List<ListOption> options;

    private ColorPicker(List<ListOption> options) {
        this.options = options;
    }

    public static ColorPicker show(DialogHost host, ColorListener listener) {
        List<ListOption> options = new ArrayList<>();
        for (NoteColor color : NoteColor.values()) {
            options.add(ListOption.builder()
                    .setTag(color)
                    .setTitle(host.getHost().getString(color.getLabelRes()))
                    .setChecked(false)
                    .build());
        }
        ModalDialog dialog = host.create();
        dialog.setTitle(R.string.menu_color);
        dialog.addContent(ListOptionsSection.create(options, (option, section) -> {
            listener.onColorSelected((NoteColor) option.getTag());
            dialog.dismiss();
        }));
        dialog.show();
        return new ColorPicker(options);
    }

    public ColorPicker setSelectedColor(NoteColor color) {
        for (ListOption option : options) {
            option.setChecked(option.getTag() == color);
        }
        return this;
    }
}
