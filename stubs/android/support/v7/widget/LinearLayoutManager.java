// Stand-in for the support library's LinearLayoutManager (recyclerview-v7): the RecyclerView stand-in is a
// frame holding a vertical ListView, so this hands its calls on to that list.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {
    RecyclerView recyclerView;

    public LinearLayoutManager(final Context context) {
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        for (int i = 0; i < recyclerView.list.getChildCount(); i++) {
            final View child = recyclerView.list.getChildAt(i);
            if (child.getTop() >= 0 && child.getBottom() <= recyclerView.list.getHeight()) {
                return recyclerView.list.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Unlike the support class, a call before setLayoutManager is dropped, not kept for the next
     * layout.
     */
    public void scrollToPosition(final int position) {
        if (recyclerView != null) {
            recyclerView.list.setSelection(position);
        }
    }
}
