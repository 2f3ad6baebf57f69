/*
 * Shows a Playlist as RecyclerView rows: the title, or the address when there is no title, the
 * description when present, and a play or pause icon on the current track while the player is not
 * stopped. Each row reports taps and long-press menus as adapter positions to the two listeners.
 * The adapter reads the shared Playlist object on each bind, so changes to its state or current
 * index show only after a notify call such as setPlaylist.
 */
package com.JalreTec.mawa3ed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of the audio track list: each track's title and description, the current track marked
 * with the player's state. A tap plays a track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter< PlaylistAdapter.TrackHolder >
{
    public interface OnTrackClickListener
    {
        void onTrackClick( int position );
    }

    public interface OnTrackMenuListener
    {
        void onCreateTrackContextMenu( ContextMenu menu, int position );
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    /**
     * May be null; the adapter then reports no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter( Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist )
    {
        this.inflater = LayoutInflater.from( context );
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist( Playlist playlist )
    {
        this.playlist = playlist;
        // Rebinds every row, which also redraws changes made in place to the same playlist.
        notifyDataSetChanged();
    }

    public Object getItem( int position )
    {
        return playlist != null ? playlist.getItem( position ) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder( ViewGroup parent, int viewType )
    {
        return new TrackHolder( inflater.inflate( R.layout.audio_list_row, parent, false ) );
    }

    @Override
    public void onBindViewHolder( TrackHolder holder, int position )
    {
        // Bound only for positions below getItemCount, so playlist is non-null here.
        AudioItem item = playlist.getItem( position );
        holder.title.setText( item.title != null && item.title.length() > 0 ? item.title : item.url );
        holder.description.setText( item.description );
        // GONE frees the description's space when it is null or empty.
        holder.description.setVisibility( item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE );
        boolean current = playlist.isCurrent( position ) && playlist.state != AudioService.PlayerState.Stopped;
        // INVISIBLE keeps the icon's space, so titles line up in every row.
        holder.state.setVisibility( current ? View.VISIBLE : View.INVISIBLE );
        holder.state.setImageResource( playlist.state == AudioService.PlayerState.Paused ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp );
    }

    /**
     * Not static, so it can pass the adapter's listeners to RowHolder.
     */
    class TrackHolder extends RowHolder
    {
        final TextView title;
        final TextView description;
        final ImageView state;

        TrackHolder( View row )
        {
            super( row, clickListener, menuListener );
            title = (TextView) row.findViewById( R.id.row_title );
            description = (TextView) row.findViewById( R.id.row_description );
            state = (ImageView) row.findViewById( R.id.row_state );
        }
    }

    /** A list row that a tap plays and a long press opens the context menu of. */
    static class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        private final OnTrackClickListener clickListener;
        private final OnTrackMenuListener menuListener;

        RowHolder( View row, OnTrackClickListener clickListener, OnTrackMenuListener menuListener )
        {
            super( row );
            this.clickListener = clickListener;
            this.menuListener = menuListener;
            row.setOnClickListener( this );
            row.setOnCreateContextMenuListener( this );
        }

        @Override
        public void onClick( View view )
        {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row is being
            // removed or rebound, and that value is passed on as is.
            clickListener.onTrackClick( getAdapterPosition() );
        }

        @Override
        public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo )
        {
            menuListener.onCreateTrackContextMenu( menu, getAdapterPosition() );
        }
    }
}
