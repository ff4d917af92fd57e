/*
 * Binds each position of a Playlist to a row holder inflated from rowLayoutRes. Holders look up
 * their views once and get their click and context-menu listeners at creation. Each bind reads the
 * playlist's current index and playbackState afresh. A null playlist gives no rows, and
 * setPlaylist swaps the list and rebinds every row.
 */
package com.mivorio.dev130378.app158042;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist item: title, description and a mark on the current row (play while
 * playing or preparing, pause while paused). A tap goes to the ItemClickListener; a long press
 * builds the row's context menu through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null; getItemCount then reports 0, so no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are set once per holder and read the position when the event fires, so a
        // reused holder reports its current row; that can be RecyclerView.NO_POSITION (-1) while
        // the layout is changing.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        RowHolder holder = (RowHolder) viewHolder;
        // playlist is non-null here: with a null list the count is 0, so no position is bound.
        AudioItem item = playlist.getItem(position);
        // Each view is optional, so a row layout may leave out any of the three ids.
        if (holder.title != null) {
            holder.title.setText(item.title);
        }
        if (holder.description != null) {
            holder.description.setText(item.description);
        }

        boolean current = playlist.isCurrentIndex(position);
        // Marks the current row through the view's selected state, for a selector background to
        // show.
        holder.itemView.setSelected(current);
        if (holder.state != null) {
            AudioService.PlaybackState state = playlist.playbackState;
            if (current && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)) {
                holder.state.setImageResource(android.R.drawable.ic_media_play);
            } else if (current && state == AudioService.PlaybackState.Paused) {
                holder.state.setImageResource(android.R.drawable.ic_media_pause);
            } else {
                // Cleared otherwise because holders are reused; an old icon would stay on another
                // row.
                holder.state.setImageDrawable(null);
            }
        }
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View view) {
            super(view);
            // Looked up once per holder; an id missing from the layout leaves its field null.
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            state = (ImageView) view.findViewById(R.id.row_state);
        }
    }
}
