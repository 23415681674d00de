package layout;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Simple decoration to provide spacing for items placed
 * in a GridLayoutManager.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spanCount;
    private final int spacing;
    private final boolean vertical;

    /**
     * Creates a new grid decoration.
     *
     * @param spans   Number of spans for the layout manager.
     * @param spacing Spacing to apply between items.
     */
    public GridSpacingDecoration(int spans, int spacing) {
        this.spanCount = spans;
        this.spacing = spacing;
        this.vertical = true;
    }

    /**
     * For vertical grids the per-column left and right insets sum to one spacing between
     * neighbours and spacing at both edges. With 3 spans and spacing 30: column 0 gets 30/10,
     * column 1 20/20, column 2 10/30.
     */
    @Override
    public void getItemOffsets(
            Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Returns NO_POSITION (-1) for items being removed, which yields a negative column;
        // offsets for that pass are unreliable.
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;

        if (vertical) {
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

            // Only the first row gets a top inset; every row gets a bottom one, so rows are
            // separated by exactly one spacing.
            if (position < spanCount) {
                outRect.top = spacing;
            }

            outRect.bottom = spacing;
        } else {
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;

            if (position >= spanCount) {
                outRect.top = spacing;
            }
        }
    }
}
