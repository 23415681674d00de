/*
 * Handles corruption by rethrowing the CorruptionException unchanged; the unchecked generic cast
 * lets a checked exception escape without a throws clause.
 */
package app.datastore2;

import androidx.datastore.core.CorruptionException;

import kotlin.coroutines.Continuation;
import app.datastore.CorruptionHandler;

public final class RethrowingCorruptionHandler implements CorruptionHandler {

    @Override
    public Object handleCorruption(CorruptionException ex, Continuation continuation) {
        throw rethrow(ex);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
