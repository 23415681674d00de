/*
 * Builds PreferencesDelegate instances. create hands its four arguments straight to a new
 * delegate. createDefault$default first swaps in defaults for the masked arguments and then calls
 * create.
 */
package app.storage.prefs;

import b8.l_2;
import c8.o_2;
import f8.c_2;
import h9.L_2;
import h9.M_2;
import h9.R0_2;
import h9.a0_2;
import s1.b_2;

public abstract class PreferencesDelegates {
   public static final c_2 create(String name, b_2 corruptionHandler, l_2 produceMigrations, L_2 scope) {
      o_2.e(name, "name");
      o_2.e(produceMigrations, "produceMigrations");
      o_2.e(scope, "scope");
      return new PreferencesDelegate(name, corruptionHandler, produceMigrations, scope);
   }

   // Uses the default for every argument whose bit is set in mask.
   public static c_2 createDefault$default(String name, b_2 corruptionHandler, l_2 produceMigrations, L_2 scope, int mask, Object marker) {
      // The name has no bit of its own, so it always passes through. Bit 2 clears the handler, bit
      // 4 selects NO_MIGRATIONS and bit 8 builds a fresh scope.
      if ((mask & 2) != 0) {
         corruptionHandler = null;
      }

      if ((mask & 4) != 0) {
         produceMigrations = NoMigrations.NO_MIGRATIONS;
      }

      if ((mask & 8) != 0) {
         scope = M_2.a(a0_2.b().T(R0_2.b(null, 1, null)));
      }

      return create(name, corruptionHandler, produceMigrations, scope);
   }
}
