/*
 * One suspending operation that applies a two-argument transform to stored data.
 */
package app.datastore;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function2;

public interface DataUpdater {
  Object transformData(Function2 transform, Continuation continuation);
}
