/*
 * Reads and writes one boolean preference stored under the NUX_SHOULD_SHOW key through PrefsStore;
 * enable() writes false to that key.
 */
package app.settings;

import android.content.Context;

import preferences.PreferenceKeys;
import preferences.PrefsStore;

public abstract class PrefsFlag {
  public static boolean isEnabled(Context context) {
    return PrefsStore.getBoolean(context, PreferenceKeys.nuxShouldShow);
  }

  public static void enable(Context context) {
    PrefsStore.edit(context)
        .putBoolean(PreferenceKeys.nuxShouldShow, false)
        .apply();
  }
}
