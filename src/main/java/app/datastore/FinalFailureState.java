/*
 * StoreState that holds the Throwable which ended the store; the constructor rejects null, so
 * getFinalException never returns null.
 */
package app.datastore;

import kotlin.jvm.internal.Intrinsics;

final class FinalFailureState extends StoreState {
  private final Throwable finalException;

  public FinalFailureState(Throwable finalException) {
    super(null);
    Intrinsics.checkNotNullParameter(finalException, "finalException");
    this.finalException = finalException;
  }

  public final Throwable getFinalException() {
    return this.finalException;
  }
}
