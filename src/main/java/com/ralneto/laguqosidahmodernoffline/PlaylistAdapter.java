/*
 * Binds a Playlist to RecyclerView rows. getItemCount and onBindViewHolder read the single
 * playlist field, and setPlaylist swaps that field and then redraws every row. Each holder is
 * inflated from the screen's layout id and wires its row to the two listener interfaces, passing
 * on the holder's adapter position at the moment of the tap or long press. The row whose position
 * equals the playlist's current index is set activated, so the layout's activated state draws the
 * marker.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows a track's title and description in the row layout the
 * screen gives, marks the current track, and hands taps and context menus to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextListener contextListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then gives 0, so no row is ever bound against a null playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextListener contextListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * notifyDataSetChanged rebinds every row, which also moves the activated marker to the new
     * current index.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Gives null for a null playlist or an out-of-range position, for example 5 in a five-track
     * list.
     */
    public Object getItem(int position) {
        return this.playlist != null && position >= 0 && position < this.playlist.size() ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, RecyclerView adds the row itself, while the parent still
        // supplies layout params for the row's root.
        return new TrackViewHolder(this.inflater.inflate(this.rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = this.playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description is set GONE, so it takes no room in the row.
        holder.description.setVisibility(item.description == null || item.description.length() == 0 ? View.GONE : View.VISIBLE);
        // Set on every bind, to true or false, because holders are reused; otherwise a recycled
        // row would keep the marker from its old position.
        holder.itemView.setActivated(position == this.playlist.getCurrentIndex());
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            this.title = (TextView) row.findViewById(R.id.row_title);
            this.description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position now, after any inserts or moves, not the
            // position it was bound with.
            PlaylistAdapter.this.clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            PlaylistAdapter.this.contextListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
