/*
 * Extends TypeSystemContext without adding any methods of its own.
 */
package app.types;

public interface ExtendedTypeSystemContext extends TypeSystemContext {
}
