/*
 * Builds DataStoreImpl instances from the given serializer, optional corruption handler,
 * migrations, scope and file producer.
 */
package app.datastore;

import app.datastore2.AbstractCorruptionHandler;
import app.datastore2.RethrowingCorruptionHandler;

import df.h0_2;

import java.util.List;

import kotlin.collections.o_2;
import kotlin.jvm.internal.Intrinsics;

public final class DataStoreFactory {
  public static final DataStoreFactory instance = new DataStoreFactory();

  private DataStoreFactory() {
  }

  /**
   * Builds a store. The given corruptionHandler is used; if it is null, a rethrowing handler is used.
   */
  public final DataStoreHandle create(DataSerializer serializer, AbstractCorruptionHandler corruptionHandler, List migrations, h0_2 scope, xc.a_2 produceFile) {
    // Every argument except corruptionHandler is checked, and a null one throws here.
    Intrinsics.checkNotNullParameter(serializer, "serializer");
    Intrinsics.checkNotNullParameter(migrations, "migrations");
    Intrinsics.checkNotNullParameter(scope, "scope");
    Intrinsics.checkNotNullParameter(produceFile, "produceFile");
    CorruptionHandler rethrowingCorruptionHandler = corruptionHandler != null ? corruptionHandler : new RethrowingCorruptionHandler();
    // Migrations may be an empty list but not null; they pass through
    // MigrationInitializer.companion.forMigrations to form the store's initializers.
    List initializers = o_2.d(MigrationInitializer.companion.forMigrations(migrations));
    return new DataStoreImpl(produceFile, serializer, initializers, rethrowingCorruptionHandler, scope);
  }
}
