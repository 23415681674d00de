/*
 * Empty marker interface extending TypeConstructorMarker, adding no members.
 */
package app.types;

public interface TypeArgumentMarker extends TypeConstructorMarker {
}
