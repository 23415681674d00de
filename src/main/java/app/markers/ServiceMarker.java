/*
 * Empty marker interface extending BaseMarker; it declares no members of its own.
 */
package app.markers;

import app.base.BaseMarker;

public interface ServiceMarker extends BaseMarker {

}
