/*
 * The note-colour picker: a palette of every NoteColor, each swatch in the top and wash colours of
 * the composer scheme of that colour. Done hands the chosen colour to the listener.
 */
package picker;

import com.selrovia.writenow.R;
import com.selrovia.writenow.data.model.note.NoteColor;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;

import java.util.ArrayList;
import java.util.List;

import app.dialog.ModalDialog;
import app.ui.picker.ColorPaletteItem;
import dialog.DialogHost;

public final class ColorPicker {

    public interface ColorListener {
        void onColorSelected(NoteColor color);
    }

    private final ColorPaletteItem palette;
    private final List<ColorPaletteItem.ColorSwatch> swatches;

    private ColorPicker(ColorPaletteItem palette, List<ColorPaletteItem.ColorSwatch> swatches) {
        this.palette = palette;
        this.swatches = swatches;
    }

    public static ColorPicker show(DialogHost host, ColorListener listener) {
        List<ColorPaletteItem.ColorSwatch> swatches = new ArrayList<>();
        for (NoteColor color : NoteColor.values()) {
            UiColorScheme scheme = ColorSchemes.forColor(color);
            swatches.add(new ColorPaletteItem.ColorSwatch(scheme.getTopColor().value(), scheme.getWashColor().value(), color));
        }
        ColorPaletteItem palette = new ColorPaletteItem(swatches);
        ModalDialog dialog = host.create();
        dialog.setTitle(R.string.menu_color);
        dialog.addContent(palette);
        dialog.setPositiveButton(R.string.button_done, d -> {
            ColorPaletteItem.ColorSwatch swatch = palette.getSelectedSwatch();
            if (swatch != null) {
                listener.onColorSelected((NoteColor) swatch.getTag());
            }
        });
        dialog.setNegativeButton(R.string.button_cancel, null);
        dialog.show();
        return new ColorPicker(palette, swatches);
    }

    public ColorPicker setSelectedColor(NoteColor color) {
        for (ColorPaletteItem.ColorSwatch swatch : swatches) {
            if (swatch.getTag() == color) {
                palette.setSelectedSwatch(swatch);
            }
        }
        return this;
    }
}
