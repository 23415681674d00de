/*
 * Read and write face of a store: getData exposes values as a Flow, and updateData suspends while
 * it applies transform.
 */
package app.datastore;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

import kotlin.jvm.functions.Function2;

public interface DataStoreHandle {
  Flow getData();

  Object updateData(Function2 transform, Continuation continuation);
}
