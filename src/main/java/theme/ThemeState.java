package theme;

import com.selrovia.writenow.ui.color.scheme.UiColorScheme;

import java.util.ArrayList;
import java.util.List;

/** The composer's current colour scheme; listeners run on every change. */
public class ThemeState {
    private final List<Runnable> listeners = new ArrayList<>();
    private UiColorScheme colorScheme = UiColorScheme.DEFAULT;

    public UiColorScheme getColorScheme() {
        return colorScheme;
    }

    public void setColorScheme(UiColorScheme colorScheme) {
        this.colorScheme = colorScheme;
        for (Runnable listener : new ArrayList<>(listeners)) {
            listener.run();
        }
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }
}
