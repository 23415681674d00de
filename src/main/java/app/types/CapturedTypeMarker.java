/*
 * Empty marker interface extending KotlinTypeMarker with no further members.
 */
package app.types;

public interface CapturedTypeMarker extends KotlinTypeMarker {
}
