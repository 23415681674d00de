package app.datastore;

import pc.d_2;

import xc.p_2;

/**
 * Applies a transform to the current data under a continuation.
 */
public interface DataUpdater {
  Object transformData(p_2 transform, d_2 continuation);
}
