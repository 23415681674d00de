package app.datastore;

import androidx.datastore.core.CorruptionException;

import java.io.InputStream;
import java.io.OutputStream;

import pc.d_2;

/**
 * Converts stored values to and from streams, with a fallback default value.
 */
public interface DataSerializer {
  Object getDefaultValue();

  Object readFrom(InputStream inputStream, d_2 continuation) throws CorruptionException;

  Object writeTo(Object obj, OutputStream outputStream, d_2 continuation);
}
