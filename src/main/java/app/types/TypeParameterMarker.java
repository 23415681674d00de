/*
 * Empty interface extending TypeConstructorMarker; it declares nothing itself.
 */
package app.types;

public interface TypeParameterMarker extends TypeConstructorMarker {
}
