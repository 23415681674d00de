/*
 * Empty interface extending BaseProvider; ScopedProvider both implements and wraps it.
 */
package app.scoped;

import app.inject.BaseProvider;

public interface Provider extends BaseProvider {
}
