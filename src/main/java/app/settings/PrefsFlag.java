/*
 * Reads and writes one boolean preference stored under the NUX_SHOULD_SHOW key through PrefsStore;
 * markNuxCompleted() writes false to that key.
 */
package app.settings;

import android.content.Context;

import preferences.PreferenceKeys;
import preferences.PrefsStore;

public abstract class PrefsFlag {
  public static boolean shouldShowNux(Context context) {
    return PrefsStore.getBoolean(context, PreferenceKeys.nuxShouldShow);
  }

  public static void markNuxCompleted(Context context) {
    PrefsStore.edit(context)
        .putBoolean(PreferenceKeys.nuxShouldShow, false)
        .apply();
  }
}
