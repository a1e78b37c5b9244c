/*
 * Binds each row to the Playlist item at the same position and passes taps and context-menu
 * requests, with the row's adapter position, to the two listeners given at construction. The
 * playlist is only read here, never changed; after a change to its items or current index, the
 * rows show it only once setPlaylist or another notify call redraws them.
 */
package com.obvadex.petterapps.music;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, showing its name and description; the current track is in bold.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    interface OnItemClickListener {
        void onItemClick(int position);
    }

    interface OnContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;
    /**
     * Null stands for an empty list; replace it through setPlaylist so the rows are redrawn.
     */
    private Playlist playlist;

    PlaylistAdapter(final Context context, final OnItemClickListener clickListener,
                    final OnContextMenuListener contextMenuListener, final Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null for a null playlist or an out-of-range position, since Playlist.getItem checks the
     * range.
     */
    AudioItem getItemAt(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final AudioItem item = getItemAt(position);
        holder.name.setText(item != null ? item.name : "");
        // The playlist cannot be null here: with a null playlist getItemCount is 0, so no row is
        // ever bound.
        holder.name.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        final String description = item != null ? item.description : null;
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(description == null || description.length() == 0 ? View.GONE : View.VISIBLE);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView name;
        final TextView description;

        ViewHolder(final View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.item_name);
            description = (TextView) itemView.findViewById(R.id.item_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
            // removed or the data changed before the next layout, so the listener can receive -1.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
            // The same position rule as onClick applies, so the listener can receive -1 here too.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
