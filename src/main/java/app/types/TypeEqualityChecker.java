/*
 * Declares one check, equalTypes, comparing two KotlinTypeMarker values.
 */
package app.types;

public interface TypeEqualityChecker {
    boolean equalTypes(KotlinTypeMarker kotlinTypeMarker, KotlinTypeMarker kotlinTypeMarker2);
}
