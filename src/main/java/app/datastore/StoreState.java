/*
 * Abstract base for the store's state classes, which pass null to the marker constructor.
 */
package app.datastore;

import kotlin.jvm.internal.DefaultConstructorMarker;

abstract class StoreState {
  private StoreState() {
  }
  public StoreState(DefaultConstructorMarker constructorMarker) {
    this();
  }
}
