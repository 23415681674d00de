/*
 * Builds a RecyclerView edge-effect factory whose overscroll glows all use one colour.
 */
package app.ui.util;

import android.widget.EdgeEffect;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EdgeEffects {
    public static RecyclerView.EdgeEffectFactory createEdgeFactory(@ColorInt final int color) {
        return new RecyclerView.EdgeEffectFactory() {
            @Override
            protected EdgeEffect createEdgeEffect(@NonNull RecyclerView view, int direction) {
                // Called for each edge. The direction is ignored, so top, bottom, left and right
                // all get the same tinted effect.
                EdgeEffect edgeEffect = new EdgeEffect(view.getContext());
                edgeEffect.setColor(color);
                return edgeEffect;
            }
        };
    }
}
