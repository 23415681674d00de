/*
 * Shared set-up of the app's scrolling lists: how many off-screen rows a list keeps bound, and
 * an optional view pool shared with other lists of the same rows.
 */
package recycler;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerHelper {

    /** A null pool keeps the list's own pool. */
    public static void apply(RecyclerView recyclerView, int itemViewCacheSize, RecyclerView.RecycledViewPool sharedPool) {
        recyclerView.setItemViewCacheSize(itemViewCacheSize);
        if (sharedPool != null) {
            recyclerView.setRecycledViewPool(sharedPool);
        }
    }
}
