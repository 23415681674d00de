/*
 * Empty interface extending javax.inject.Provider; ScopedProvider both implements and wraps it.
 */
package app.scoped;

public interface Provider extends javax.inject.Provider {
}
