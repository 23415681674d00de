/*
 * Supplies the store's file on demand. invoke() combines the captured application context with the
 * owning delegate's name through PreferencesFiles.preferencesFile, giving name +
 * ".preferences_pb". The name is read through PreferencesDelegate.getName because the field is
 * private.
 */
package app.storage.prefs;

import android.content.Context;

import java.io.File;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class PreferencesFileProvider extends Lambda implements Function0 {
   final Context applicationContext;
   final PreferencesDelegate delegate;

   PreferencesFileProvider(Context applicationContext, PreferencesDelegate delegate) {
      super(0);
      this.applicationContext = applicationContext;
      this.delegate = delegate;
   }

   @Override
   public final File invoke() {
      Context context = this.applicationContext;
      Intrinsics.checkNotNullExpressionValue(context, "applicationContext");
      return PreferencesFiles.preferencesFile(context, PreferencesDelegate.getName(this.delegate));
   }
}
