/*
 * Builds PreferencesDelegate instances. create hands its four arguments straight to a new
 * delegate. createWithDefaults first swaps in defaults for the masked arguments and then calls
 * create.
 */
package app.storage.prefs;

import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.properties.ReadOnlyProperty;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

public abstract class PreferencesDelegates {
   public static final ReadOnlyProperty create(String name, ReplaceFileCorruptionHandler corruptionHandler, Function1 produceMigrations, CoroutineScope scope) {
      Intrinsics.checkNotNullParameter(name, "name");
      Intrinsics.checkNotNullParameter(produceMigrations, "produceMigrations");
      Intrinsics.checkNotNullParameter(scope, "scope");
      return new PreferencesDelegate(name, corruptionHandler, produceMigrations, scope);
   }

   // Uses the default for every argument whose bit is set in mask.
   public static ReadOnlyProperty createWithDefaults(String name, ReplaceFileCorruptionHandler corruptionHandler, Function1 produceMigrations, CoroutineScope scope, int mask, Object marker) {
      // The name has no bit of its own, so it always passes through. Bit 2 clears the handler, bit
      // 4 selects NO_MIGRATIONS and bit 8 builds a fresh scope.
      if ((mask & 2) != 0) {
         corruptionHandler = null;
      }

      if ((mask & 4) != 0) {
         produceMigrations = NoMigrations.NO_MIGRATIONS;
      }

      if ((mask & 8) != 0) {
         scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO().plus(SupervisorKt.SupervisorJob(null)));
      }

      return create(name, corruptionHandler, produceMigrations, scope);
   }
}
