/*
 * Maps a store name to its file by appending ".preferences_pb", so "settings" becomes
 * "settings.preferences_pb", resolved against the context by q1.a_2.a.
 */
package app.storage.prefs;

import android.content.Context;

import c8.o_2;

import java.io.File;

public abstract class PreferencesFiles {
   public static final File preferencesFile(Context context, String name) {
      o_2.e(context, "<this>");
      o_2.e(name, "name");
      return q1.a_2.a(context, name + ".preferences_pb");
   }
}
