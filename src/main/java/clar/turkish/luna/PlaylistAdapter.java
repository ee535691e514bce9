/*
 * Shows a Playlist in a RecyclerView and passes row taps and long presses, by adapter position, to
 * two listener interfaces, leaving every playlist change to its caller. Rows read the playlist
 * only when bound. So after the caller changes the current index or playerState, it must notify
 * the adapter, for example through setPlaylist, before the rows redraw.
 */
package clar.turkish.luna;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track (title, description); the current track shows the playlist's player state.
 * A tap goes to the ItemClickListener, a long press builds the row's context menu through the
 * ContextMenuListener, and the choice reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist may differ in length and in its current track.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list, which also keeps onBindViewHolder from running
        // without one.
        return (this.playlist != null) ? this.playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners are attached once per holder, not on every bind, and read the position
        // only when the event fires.
        final ViewHolder holder = new ViewHolder(this.inflater.inflate(R.layout.playlist_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a row's position
                // is pending after a data change, so the listener can receive -1.
                PlaylistAdapter.this.clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                PlaylistAdapter.this.menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = this.playlist.itemAt(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        AudioService.PlayerState state = this.playlist.playerState;
        // The icon shows only on the current row, and only while the state is not Stopped.
        // INVISIBLE, unlike GONE, keeps the icon's space, so every row lays out the same way.
        if ((position != this.playlist.getCurrentIndex()) || (state == AudioService.PlayerState.Stopped)) {
            holder.state.setVisibility(View.INVISIBLE);
        } else {
            // Paused shows the pause icon; any other state that is not Stopped shows play.
            holder.state.setImageResource((state == AudioService.PlayerState.Paused)
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        }
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View view) {
            super(view);
            // The views are found once per holder, so binding needs no lookups.
            this.title = (TextView) view.findViewById(R.id.item_title);
            this.description = (TextView) view.findViewById(R.id.item_description);
            this.state = (ImageView) view.findViewById(R.id.item_state);
        }
    }
}
