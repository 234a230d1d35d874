/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read the playlist, and
 * onBindViewHolder fills a row and marks the playlist's current index. Each ViewHolder forwards
 * taps and context menu requests, with its position, to the two listeners. setPlaylist swaps the
 * data and redraws every row, and a null playlist shows an empty list.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with the current track's title in bold. A tap on a
 * row goes to the ItemClickListener; a long press opens the row's context menu, which the
 * ContextMenuListener fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public TrackListAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * notifyDataSetChanged rebinds all rows, which also moves the bold title when the current
     * index differs.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null without a playlist or for an invalid position.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // still supplies the layout params.
        return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // The playlist, not the adapter, knows which index is current, so a row is bold and
        // activated only when isCurrentIndex says so.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.titleText.setText((item != null) ? item.title : "");
        // A null typeface keeps the row's default font family and changes only the style.
        holder.titleText.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = (item != null) ? item.description : null;
        holder.descriptionText.setText(description);
        // A null or empty description hides its view with GONE, so a title-only row leaves no gap;
        // rows are reused, so the visibility is set on every bind.
        holder.descriptionText.setVisibility(
                (description != null && description.length() > 0) ? View.VISIBLE : View.GONE);
        // Set on every bind, so a reused row does not keep the mark from an earlier track.
        holder.itemView.setActivated(current);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleText;
        final TextView descriptionText;

        ViewHolder(View itemView) {
            super(itemView);
            // The row layout passed to the constructor must contain views with the ids title_text
            // and description_text.
            titleText = (TextView) itemView.findViewById(R.id.title_text);
            descriptionText = (TextView) itemView.findViewById(R.id.description_text);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // The position is read when the tap happens, so a reused holder reports the row it
                // shows now.
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
