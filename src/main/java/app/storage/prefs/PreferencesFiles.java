/*
 * Maps a store name to its file by appending ".preferences_pb", so "settings" becomes
 * "settings.preferences_pb", resolved against the context by DataStoreFile.dataStoreFile.
 */
package app.storage.prefs;

import android.content.Context;

import java.io.File;

import androidx.datastore.DataStoreFile;
import kotlin.jvm.internal.Intrinsics;

public abstract class PreferencesFiles {
   public static final File preferencesFile(Context context, String name) {
      Intrinsics.checkNotNullParameter(context, "<this>");
      Intrinsics.checkNotNullParameter(name, "name");
      return DataStoreFile.dataStoreFile(context, name + ".preferences_pb");
   }
}
