/*
 * Empty interface that only extends FlexibleTypeMarker, adding no members.
 */
package app.types;

public interface TypeIntersectionMarker extends FlexibleTypeMarker {
}
