/*
 * Empty abstract base adding nothing to the CorruptionHandler interface contract.
 */
package app.datastore2;

import app.datastore.CorruptionHandler;

public abstract class AbstractCorruptionHandler implements CorruptionHandler {
}
