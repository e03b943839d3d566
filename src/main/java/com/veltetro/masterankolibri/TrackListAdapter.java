/*
 * Adapts a Playlist to a RecyclerView. Each bound row shows its item's title, in bold when it is
 * the playlist's current index. Clicks and context-menu requests go to the two listeners with the
 * position last bound to that row. With no playlist the list is empty and getItem returns null.
 */
package com.veltetro.masterankolibri;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, and reports clicks and context menus on them.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {
    /** Receives clicks on a track row. */
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    /** Fills the context menu of a track row. */
    public interface TrackMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    /** A track row. */
    static final class TrackViewHolder extends RecyclerView.ViewHolder {
        /**
         * Adapter position this row was last bound to. The click and menu handlers read it when an
         * event fires, so a recycled row reports its current track.
         */
        int position;

        TrackViewHolder(final View itemView) {
            super(itemView);
        }
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int layoutRes;
    private Playlist playlist;

    TrackListAdapter(final Context context, final TrackClickListener clickListener,
            final TrackMenuListener menuListener, final Playlist playlist, final int layoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    /**
     * Swapping the playlist rebinds every row, so the titles and the bold marker follow the new
     * data.
     */
    void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null instead of failing when no playlist is set.
     */
    Object getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Listeners are attached once per holder rather than on each bind. They read
        // holder.position when the event fires.
        final TrackViewHolder holder = new TrackViewHolder(
                LayoutInflater.from(context).inflate(layoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                clickListener.onTrackClick(holder.position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View view,
                    final ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onTrackContextMenu(menu, holder.position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final TrackViewHolder holder, final int position) {
        // Stored before the views are filled, so later clicks on this recycled row report this
        // position.
        holder.position = position;
        final AudioItem item = playlist.getItem(position);
        final TextView titleView = (TextView) holder.itemView.findViewById(R.id.row_title);
        titleView.setText(item.title);
        // The current track is shown in bold.
        titleView.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as empty.
        return playlist != null ? playlist.size() : 0;
    }
}
