/*
 * Handler a store calls on a CorruptionException; handleCorruption is a suspending call.
 */
package app.datastore;

import androidx.datastore.core.CorruptionException;

import kotlin.coroutines.Continuation;

public interface CorruptionHandler {
  Object handleCorruption(CorruptionException corruptionException, Continuation continuation);
}
