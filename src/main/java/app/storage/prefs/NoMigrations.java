/*
 * Migration producer that ignores the context it is given and returns the empty list of
 * CollectionsKt.emptyList(). The shared NO_MIGRATIONS instance is the default used by PreferencesDelegates.
 */
package app.storage.prefs;

import android.content.Context;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class NoMigrations extends Lambda implements Function1 {
   public static final NoMigrations NO_MIGRATIONS = new NoMigrations();

   NoMigrations() {
      super(1);
   }

   public final List migrations(Context it) {
      Intrinsics.checkNotNullParameter(it, "it");
      return CollectionsKt.emptyList();
   }

   /**
    * Generic entry point that casts its argument to Context, so any other type fails with
    * ClassCastException.
    */
   @Override
   public Object invoke(Object o) {
      return migrations((Context) o);
   }
}
