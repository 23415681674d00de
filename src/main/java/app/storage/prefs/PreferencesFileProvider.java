/*
 * Supplies the store's file on demand. c() combines the captured application context with the
 * owning delegate's name through PreferencesFiles.preferencesFile, giving name +
 * ".preferences_pb". The name is read through PreferencesDelegate.getName because the field is
 * private.
 */
package app.storage.prefs;

import android.content.Context;

import b8.a_2;

import c8.o_2;
import c8.q_2;

import java.io.File;

final class PreferencesFileProvider extends q_2 implements a_2 {
   final Context $applicationContext;
   final PreferencesDelegate this$0;

   PreferencesFileProvider(Context $applicationContext, PreferencesDelegate $receiver) {
      super(0);
      this.$applicationContext = $applicationContext;
      this.this$0 = $receiver;
   }

   @Override
   public final File c() {
      Context context = this.$applicationContext;
      o_2.d(context, "applicationContext");
      return PreferencesFiles.preferencesFile(context, PreferencesDelegate.getName(this.this$0));
   }
}
