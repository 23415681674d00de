/*
 * Parses stored preferences from a stream through PreferenceMap.parseFrom. A protocol buffer parse failure is
 * reported as a CorruptionException that keeps the original exception as its cause. Any other
 * throwable leaves unchanged through rethrow, which lets a checked exception pass without a throws
 * clause.
 */
package app.storage.prefs;

import androidx.datastore.core.CorruptionException;
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException;

import java.io.InputStream;

import androidx.datastore.preferences.PreferencesProto;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class PreferencesSerializerHolder {
   public static final PreferencesParser Companion = new PreferencesParser(null);

   public static final class PreferencesParser {
      private PreferencesParser() {
      }

      public PreferencesParser(DefaultConstructorMarker marker) {
         this();
      }

      public final PreferencesProto.PreferenceMap readFrom(InputStream input) {
         try {
            try {
               Intrinsics.checkNotNullParameter(input, "input");
               PreferencesProto.PreferenceMap preferences = PreferencesProto.PreferenceMap.parseFrom(input);
               Intrinsics.checkNotNullExpressionValue(preferences, "{\n                Prefer…From(input)\n            }");
               return preferences;
            } catch (InvalidProtocolBufferException e) {
               throw new CorruptionException("Unable to parse preferences proto.", e);
            }
         } catch (Throwable thrown) {
            // This catch also receives the CorruptionException thrown just above and sends it on
            // unchanged.
            throw rethrow(thrown);
         }
      }

      // Rethrows a checked exception without declaring it.
      private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
         // The cast to T is unchecked and erased, so the original throwable is thrown as is.
         // rethrow never returns, so the throw at its call site is never reached.
         throw (T) thrown;
      }
   }
}
