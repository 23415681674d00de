/*
 * Sets the app-wide theme mode at process start. The app's colours (UiColor) are fixed light
 * values with no night variant, so the AppCompat screens stay in the light mode whatever the
 * system's dark setting.
 */
package appearance;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

public final class ThemeInitializer {

    private ThemeInitializer() {
    }

    public static void initialize(Context context) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }
}
