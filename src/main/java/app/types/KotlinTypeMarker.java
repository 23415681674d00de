/*
 * Empty interface extending TypeMarker; it declares no methods itself.
 */
package app.types;

public interface KotlinTypeMarker extends TypeMarker {
}
