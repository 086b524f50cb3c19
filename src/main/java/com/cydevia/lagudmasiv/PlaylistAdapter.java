package com.cydevia.lagudmasiv;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row a track: its title, and for the playlist's current track an icon of the player state.
 * A tap reaches the ItemClickListener, a long press builds the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final ItemClickListener itemClickListener,
                           final ContextMenuListener contextMenuListener, final Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public Object getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item == null ? "" : (item.title != null && item.title.length() > 0 ? item.title : item.url));
        int icon = 0;
        if (playlist.isCurrentIndex(position) && playlist.playerState != null) {
            switch (playlist.playerState) {
                case Preparing:
                case Playing:
                    icon = android.R.drawable.ic_media_play;
                    break;
                case Paused:
                    icon = android.R.drawable.ic_media_pause;
                    break;
                default:
                    break;
            }
        }
        if (icon != 0) {
            holder.state.setImageResource(icon);
        } else {
            holder.state.setImageDrawable(null);
        }
        holder.state.setContentDescription(icon != 0 ? playlist.playerState.name() : null);
    }

    final class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;

        ViewHolder(final View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_name);
            state = (ImageView) itemView.findViewById(R.id.track_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
