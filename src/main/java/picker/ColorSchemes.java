package picker;

import com.selrovia.writenow.data.model.note.NoteColor;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;

/** The composer's colour scheme for a note colour: the scheme of the same name, DEFAULT for none. */
public final class ColorSchemes {
    private ColorSchemes() {}

    public static UiColorScheme forColor(NoteColor color) {
        return color == null ? UiColorScheme.DEFAULT : UiColorScheme.valueOf(color.name());
    }
}
