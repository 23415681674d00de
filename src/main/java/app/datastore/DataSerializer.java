/*
 * Contract for turning a stored value to and from byte streams; the trailing Continuation
 * parameters make readFrom and writeTo Kotlin suspend functions.
 */
package app.datastore;

import androidx.datastore.core.CorruptionException;

import java.io.InputStream;
import java.io.OutputStream;

import kotlin.coroutines.Continuation;

public interface DataSerializer {
  Object getDefaultValue();

  Object readFrom(InputStream inputStream, Continuation continuation) throws CorruptionException;

  Object writeTo(Object value, OutputStream outputStream, Continuation continuation);
}
