/*
 * Binds a Playlist to a RecyclerView. The item count and row data come straight from the playlist,
 * and each row is inflated from the constructor's layout and filled through row_title and
 * row_description. The row of the current index is marked activated so the row layout can style
 * it. Holders forward taps and context-menu requests, with their adapter position, to listeners
 * that may be null. The adapter keeps no copy of the tracks, so after the playlist's tracks or
 * current index change the caller must notify it; setPlaylist does so for a whole new playlist.
 */
package com.mivorio.dev794332.app1043106;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's list, one row layout per screen, with the current track's
 * row activated. A tap on a row goes to the ItemClickListener, a long press opens a context menu
 * that the ContextMenuListener fills; both get the track index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        /** Adds the entries for the track at position; their item id is that position. */
        void buildContextMenu(ContextMenu contextMenu, int position);
    }

    private final Activity activity;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Activity activity, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.activity = activity;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row; no per-item change is computed.
        notifyDataSetChanged();
    }

    /** The track at position, or null without a playlist or for a position out of range. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(activity).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item clears both texts, so a recycled row shows nothing of its previous track.
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // Rows are only bound below getItemCount, which is 0 without a playlist, so playlist is
        // set whenever this line runs.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives NO_POSITION for a row being removed or while a data change
            // is pending, and such taps are dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // Without a position or a listener the menu gets no entries from here.
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                contextMenuListener.buildContextMenu(menu, position);
            }
        }
    }
}
