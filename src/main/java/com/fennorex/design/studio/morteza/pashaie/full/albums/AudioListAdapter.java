/*
 * Feeds a RecyclerView with rows read straight from a Playlist. Each row is inflated from the
 * given layout, bound with the item's title and description, and marked when it is the playlist's
 * current index. Taps and long presses report the holder's position at the moment of the event to
 * the screen's listeners, since a holder is reused across rows. A null playlist shows no rows, and
 * setPlaylist swaps the playlist and redraws every row.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of an album's playlist: title, description and the now-playing mark on the current
 * track. A tap and a long press's context menu go to the screen.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * Not final, because setPlaylist replaces it. Only the reference is held, so changes made to
     * the playlist elsewhere appear only after a notify call.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time. It can be RecyclerView.NO_POSITION (-1) while the list is
                // updating, and that value reaches the listener as is.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Same position rule as the tap, read when the long-press menu is built.
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null title is bound as an empty string, so a recycled row does not keep the previous
        // row's text.
        holder.title.setText(item.title != null ? item.title : "");
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : "");
        // GONE removes the description's space, so rows without one are shorter.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the mark's space, so titles line up across rows. Only
        // the row whose position equals getCurrentIndex shows the mark, and after the index
        // changes, rows refresh only when notified.
        holder.nowPlaying.setVisibility(position == playlist.getCurrentIndex() ? View.VISIBLE : View.INVISIBLE);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView nowPlaying;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            nowPlaying = (ImageView) itemView.findViewById(R.id.row_now_playing);
        }
    }
}
