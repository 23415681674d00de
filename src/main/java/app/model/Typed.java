/*
 * Parcelable model that also reports an int kind through getType.
 */
package app.model;

import android.os.Parcelable;

public interface Typed extends Parcelable {
    int getType();
}
