/*
 * Shared set-up of the app's list views: how many off-screen rows a RecyclerView keeps bound for
 * quick scrolling back, and an optional view pool shared with another list of the same rows.
 */
package recycler;

import androidx.recyclerview.widget.RecyclerView;

public final class RecyclerHelper {

    private RecyclerHelper() {
    }

    public static void apply(RecyclerView recyclerView, int cachedRows, RecyclerView.RecycledViewPool sharedPool) {
        recyclerView.setItemViewCacheSize(cachedRows);
        if (sharedPool != null)
            recyclerView.setRecycledViewPool(sharedPool);
    }
}
