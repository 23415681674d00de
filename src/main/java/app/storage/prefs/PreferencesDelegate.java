/*
 * Property delegate that hands out one shared preferences store per delegate instance. The first
 * read builds the store from four things: the application context, the migrations produced for
 * that context, the scope and a PreferencesFileProvider. Every later read returns the cached
 * store. Creation uses double-checked locking on lock, and cachedStore is volatile so a store
 * published under the lock is visible to readers that skip the lock.
 */
package app.storage.prefs;

import android.content.Context;

import java.util.List;

import androidx.datastore.core.DataStore;
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler;
import androidx.datastore.preferences.core.PreferenceDataStoreFactory;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;
import kotlinx.coroutines.CoroutineScope;



public final class PreferencesDelegate implements ReadOnlyProperty {
   private final String name;
   private final ReplaceFileCorruptionHandler corruptionHandler;
   private final Function1 produceMigrations;
   private final CoroutineScope scope;
   private final Object lock;
   /**
    * Null until the first getStore call; once set, it is never replaced.
    */
   private volatile DataStore cachedStore;

   public PreferencesDelegate(String name, ReplaceFileCorruptionHandler corruptionHandler, Function1 produceMigrations, CoroutineScope scope) {
      Intrinsics.checkNotNullParameter(name, "name");
      Intrinsics.checkNotNullParameter(produceMigrations, "produceMigrations");
      Intrinsics.checkNotNullParameter(scope, "scope");
      this.name = name;
      this.corruptionHandler = corruptionHandler;
      this.produceMigrations = produceMigrations;
      this.scope = scope;
      this.lock = new Object();
   }

   public static final String getName(PreferencesDelegate delegate) {
      return delegate.name;
   }

   @Override
   public Object getValue(Object thisRef, KProperty property) {
      return this.getStore((Context) thisRef, property);
   }

   public DataStore getStore(Context thisRef, KProperty property) {
      Intrinsics.checkNotNullParameter(thisRef, "thisRef");
      Intrinsics.checkNotNullParameter(property, "property");
      DataStore current = this.cachedStore;
      DataStore store;
      if (current == null) {
         synchronized(this.lock) {
            if (this.cachedStore == null) {
               // The application context is used, so whichever Context reads the property first,
               // the store and its file are tied to the same application-wide context.
               Context applicationContext = thisRef.getApplicationContext();
               PreferenceDataStoreFactory factory = PreferenceDataStoreFactory.INSTANCE;
               Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
               // Migrations are produced only once, here, and the store receives a provider for
               // its file rather than a File.
               this.cachedStore = factory.create(this.corruptionHandler, (List) this.produceMigrations.invoke(applicationContext), this.scope, new PreferencesFileProvider(applicationContext, this));
            }

            store = this.cachedStore;
            Intrinsics.checkNotNull(store);
         }
      } else {
         store = current;
      }

      return store;
   }
}
