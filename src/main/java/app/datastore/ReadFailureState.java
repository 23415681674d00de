/*
 * StoreState that holds the Throwable from a failed read; the constructor rejects null, so
 * getReadException never returns null.
 */
package app.datastore;

import kotlin.jvm.internal.Intrinsics;

final class ReadFailureState extends StoreState {
  private final Throwable readException;

  public ReadFailureState(Throwable readException) {
    super(null);
    Intrinsics.checkNotNullParameter(readException, "readException");
    this.readException = readException;
  }

  public final Throwable getReadException() {
    return this.readException;
  }
}
