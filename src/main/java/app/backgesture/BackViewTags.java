/*
 * Stores a BackTag on a view under the shared key from BackTagKeys; a null value overwrites any
 * earlier tag.
 */
package app.backgesture;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public abstract class BackViewTags {
    public static final void setBackTag(View view, BackTag value) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        view.setTag(BackTagKeys.backTagId, value);
    }
}
