/*
 * Property delegate that hands out one shared preferences store per delegate instance. The first
 * read builds the store from four things: the application context, the migrations produced for
 * that context, the scope and a PreferencesFileProvider. Every later read returns the cached
 * store. Creation uses double-checked locking on lock, and cachedStore is volatile so a store
 * published under the lock is visible to readers that skip the lock.
 */
package app.storage.prefs;

import android.content.Context;

import b8.l_2;

import c8.o_2;

import f8.c_2;

import h9.L_2;

import j8.i_2;

import java.util.List;

import r1.h_2;

import s1.b_2;

import w1.e_2;

public final class PreferencesDelegate implements c_2 {
   private final String name;
   private final b_2 serializer;
   private final l_2 produceMigrations;
   private final L_2 scope;
   private final Object lock;
   /**
    * Null until the first getStore call; once set, it is never replaced.
    */
   private volatile h_2 cachedStore;

   public PreferencesDelegate(String name, b_2 serializer, l_2 produceMigrations, L_2 scope) {
      o_2.e(name, "name");
      o_2.e(produceMigrations, "produceMigrations");
      o_2.e(scope, "scope");
      this.name = name;
      this.serializer = serializer;
      this.produceMigrations = produceMigrations;
      this.scope = scope;
      this.lock = new Object();
   }

   public static final String getName(PreferencesDelegate $this) {
      return $this.name;
   }

   @Override
   public Object a(Object thisRef, i_2 property) {
      return this.getStore((Context) thisRef, property);
   }

   public h_2 getStore(Context thisRef, i_2 property) {
      o_2.e(thisRef, "thisRef");
      o_2.e(property, "property");
      h_2 current = this.cachedStore;
      h_2 store;
      if (current == null) {
         Object lock = this.lock;
         synchronized(lock) {
            if (this.cachedStore == null) {
               // The application context is used, so whichever Context reads the property first,
               // the store and its file are tied to the same application-wide context.
               Context applicationContext = thisRef.getApplicationContext();
               e_2 factory = e_2.a;
               b_2 handler = this.serializer;
               l_2 migrations = this.produceMigrations;
               o_2.d(applicationContext, "applicationContext");
               // Migrations are produced only once, here, and the store receives a provider for
               // its file rather than a File.
               this.cachedStore = factory.b(handler, (List) migrations.j(applicationContext), this.scope, new PreferencesFileProvider(applicationContext, this));
            }

            store = this.cachedStore;
            o_2.b(store);
         }
      } else {
         store = current;
      }

      return store;
   }
}
