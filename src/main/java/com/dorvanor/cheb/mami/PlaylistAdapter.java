/*
 * Adapts a Playlist to a list view, one row per track. Each row shows the title, the description
 * and a mark that is visible only on the current index. setPlaylist swaps the source and refreshes
 * the list. With a null playlist the count is 0 and getItem returns null.
 */
package com.dorvanor.cheb.mami;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows a screen's playlist, one row per track from the screen's row layout: title, description,
 * and a mark on the current track. Receivers call notifyDataSetChanged so the mark follows the
 * service.
 */
public class PlaylistAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Shows another playlist, e.g. the service's instance of the same one.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.playlist == null ? 0 : this.playlist.size();
    }

    /**
     * The AudioItem at position, or null.
     */
    @Override
    public Object getItem(int position) {
        return this.playlist == null ? null : this.playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled convertView already has the row layout, so only a missing one is inflated.
        // With attachToRoot false, the list view adds the row itself.
        if (row == null) {
            row = this.inflater.inflate(this.rowLayoutId, parent, false);
        }
        AudioItem item = this.playlist.getItem(position);
        ((TextView) row.findViewById(R.id.row_title)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.row_description)).setText(item.getDescription());
        // INVISIBLE rather than GONE keeps the row's layout the same whether or not it is marked.
        row.findViewById(R.id.row_current).setVisibility(
                this.playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        return row;
    }
}
