/*
 * Holds the seven settings for a store, each kept exactly as given by the first constructor. The
 * second constructor takes a bit mask and a marker and forwards to the first. For each argument
 * whose bit is set, it passes a replacement: g_2.e.a() for the serializer and null for every other
 * setting.
 */
package app.storage.config;

import b8.a_2;

import c8.h_2;

import d0.g_2;

public final class StoreConfig {
   private final a_2 produceFile;
   private g_2 serializer;
   private a_2 initialValues;
   private a_2 corruptionHandler;
   private a_2 scope;
   private a_2 migrations;
   private a_2 ioDispatcher;

   public StoreConfig(a_2 produceFile, g_2 serializer, a_2 initialValues, a_2 corruptionHandler, a_2 scope, a_2 migrations, a_2 ioDispatcher) {
      this.produceFile = produceFile;
      this.serializer = serializer;
      this.initialValues = initialValues;
      this.corruptionHandler = corruptionHandler;
      this.scope = scope;
      this.migrations = migrations;
      this.ioDispatcher = ioDispatcher;
   }

   // Uses the default for every argument whose bit is set in mask.
   public StoreConfig(a_2 produceFile, g_2 serializer, a_2 initialValues, a_2 corruptionHandler, a_2 scope, a_2 migrations, a_2 ioDispatcher, int mask, h_2 marker) {
      // Bit n, counting from 0, belongs to the nth parameter. For example, mask 5 (bits 1 and 4)
      // passes null for produceFile and initialValues and keeps the rest as given.
      this((mask & 1) != 0 ? null : produceFile,
            (mask & 2) != 0 ? g_2.e.a() : serializer,
            (mask & 4) != 0 ? null : initialValues,
            (mask & 8) != 0 ? null : corruptionHandler,
            (mask & 16) != 0 ? null : scope,
            (mask & 32) != 0 ? null : migrations,
            (mask & 64) != 0 ? null : ioDispatcher);
   }
}
