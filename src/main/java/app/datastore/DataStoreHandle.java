package app.datastore;

import pc.d_2;

import xc.p_2;

/**
 * Read access to stored data plus a transform-based update.
 */
public interface DataStoreHandle {
  gf.e_2 getData();

  Object updateData(p_2 transform, d_2 continuation);
}
