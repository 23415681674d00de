package app.datastore2;

import datastore.StoreCorruptionHandler;

/**
 * Empty base for corruption handlers; declares no members of its own.
 */
public abstract class AbstractCorruptionHandler implements StoreCorruptionHandler {
}
