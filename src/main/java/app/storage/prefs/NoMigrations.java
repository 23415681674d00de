/*
 * Migration producer that ignores the context it is given and returns the list from u_2.k(). The
 * shared NO_MIGRATIONS instance is the default used by PreferencesDelegates.
 */
package app.storage.prefs;

import O7.u_2;
import android.content.Context;
import b8.l_2;
import c8.o_2;
import c8.q_2;

import java.util.List;

final class NoMigrations extends q_2 implements l_2 {
   public static final NoMigrations NO_MIGRATIONS = new NoMigrations();

   NoMigrations() {
      super(1);
   }

   public final List migrations(Context it) {
      o_2.e(it, "it");
      return u_2.k();
   }

   /**
    * Generic entry point that casts its argument to Context, so any other type fails with
    * ClassCastException.
    */
   @Override
   public Object j(Object o) {
      return migrations((Context) o);
   }
}
