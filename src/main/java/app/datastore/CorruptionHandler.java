package app.datastore;

import androidx.datastore.core.CorruptionException;

import pc.d_2;

/**
 * Contract for recovering from a corrupt stored value, taking a continuation.
 */
public interface CorruptionHandler {
  Object handleCorruption(CorruptionException corruptionException, d_2 continuation);
}
