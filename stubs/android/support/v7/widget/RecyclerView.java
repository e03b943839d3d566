// Stand-in for the support library's RecyclerView (com.android.support:recyclerview-v7), which no registry here
// serves: a frame holding a ListView that shows the rows of a RecyclerView.Adapter, with the members the app calls.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class RecyclerView extends FrameLayout {
    public static final int NO_POSITION = -1;

    /** Shows the rows. */
    final ListView list;
    private Adapter adapter;

    public RecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        list = new ListView(context);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setHasFixedSize(final boolean hasFixedSize) {
        // A ListView measures its rows itself.
    }

    public void setLayoutManager(final LinearLayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * A null adapter throws here in this stub, unlike RecyclerView, which accepts null and clears
     * its rows.
     */
    public void setAdapter(final Adapter adapter) {
        this.adapter = adapter;
        adapter.listAdapter = new RowAdapter(adapter);
        list.setAdapter(adapter.listAdapter);
    }

    /** Shows the adapter's rows through the ListView. */
    private static final class RowAdapter extends BaseAdapter {
        private final Adapter adapter;

        RowAdapter(final Adapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getItemCount();
        }

        @Override
        public Object getItem(final int position) {
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            ViewHolder holder = convertView != null ? (ViewHolder) convertView.getTag() : null;
            if (holder == null) {
                holder = adapter.onCreateViewHolder(parent, 0);
                holder.itemView.setTag(holder);
            }
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        BaseAdapter listAdapter;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(final View itemView) {
            this.itemView = itemView;
        }
    }
}
