/*
 * Turns a Playlist into RecyclerView rows and sends taps and long presses back by row position.
 * The playlist may be null, which reads as an empty list, and setPlaylist() swaps it and redraws
 * every row. Each RowHolder registers itself as the click and context-menu listener of its own row
 * view, and both handlers look the track up through getItem(). Rows are recycled, so binding sets
 * both the title and the background every time.
 */
package com.evretec.percussion.sounds;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one track a row and marks the playlist's current track. A tap plays the row
 * through the ItemClickListener. A long press opens the row's context menu: the listener adds its
 * entries, then the adapter adds the playback, track info and download entries. Each entry's group
 * id is the action the activity runs and its item id is the row position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Not final: setPlaylist() replaces it, and null means there are no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public AudioItem getItem(int position) {
        // Null when no playlist is set; any other lookup goes straight to Playlist.getItem().
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn because the adapter keeps no record of which positions differ
        // between the old and new playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed only so
        // the row's layout params are built for it.
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // An empty title for a missing item keeps a recycled row from showing its previous track's
        // text.
        holder.title.setText(item != null ? item.title : "");
        // Color 0 is transparent, which clears a highlight left from the row's previous track.
        // playlist is non-null here, since getItemCount() is 0 without one and no row is bound.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position)
                ? ContextCompat.getColor(context, R.color.current_track) : 0);
    }

    /**
     * A row. The position is read when the row is used, so rows moved by a redraw act on their
     * new track.
     */
    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            itemClickListener.onItemClick(getAdapterPosition());
        }

        /**
         * Download entries are offered only for a remote file that is not a live stream.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            AudioItem item = getItem(position);
            if (item == null) {
                return;
            }
            // The listener's entries go in before the adapter's. The early return above means a
            // row without an item gets no entries at all.
            contextMenuListener.onCreateItemContextMenu(menu, position);
            // Arguments are the group id the activity acts on, the item id holding the row
            // position, and order 0 for every entry.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_reset);
            if (item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }
}
