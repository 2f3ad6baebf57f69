/*
 * Binds a Playlist to RecyclerView rows, inflating each row from the layout given at construction
 * and filling it from the playlist item at its position. Each row's cache state is read from an
 * AudioCacheApi. setPlaylist and setCacheSnapshot swap the source and redraw every row, while taps
 * and long presses go through PlaylistAdapter.RowHolder with the listeners given here. The
 * playlist's current position and its player state decide which row shows the marker, and whether
 * the marker is a play or a pause icon.
 */
package com.JalreTec.mawa3ed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a podcast's episode list: each episode's title, publication date, length and
 * download state, the episode being played marked with the player's state. A tap opens the
 * episode; a long press opens its context menu.
 */
public class EpisodeAdapter extends RecyclerView.Adapter< EpisodeAdapter.EpisodeHolder >
{
    /** Marks a screen whose list rows show the player's state. */
    public interface OnPlayerStateListener
    {
    }

    /** Marks a screen whose list rows show which track the player is on. */
    public interface OnPlayerTrackListener
    {
    }

    private final Context context;
    private final PlaylistAdapter.OnTrackClickListener clickListener;
    private final PlaylistAdapter.OnTrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; the list then has no rows, and getItem returns null.
     */
    private Playlist playlist;
    private AudioCacheApi cache;

    public EpisodeAdapter( Context context, PlaylistAdapter.OnTrackClickListener clickListener, PlaylistAdapter.OnTrackMenuListener menuListener,
                              Playlist playlist, AudioCacheApi cache, int rowLayout )
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist( Playlist playlist )
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The cache whose states the rows show; null shows none. */
    public void setCacheSnapshot( AudioCacheApi cache )
    {
        this.cache = cache;
        notifyDataSetChanged();
    }

    public AudioItem getItem( int position )
    {
        return playlist != null ? playlist.getItem( position ) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public EpisodeHolder onCreateViewHolder( ViewGroup parent, int viewType )
    {
        return new EpisodeHolder( LayoutInflater.from( context ).inflate( rowLayout, parent, false ) );
    }

    @Override
    public void onBindViewHolder( EpisodeHolder holder, int position )
    {
        AudioItem item = playlist.getItem( position );
        holder.title.setText( item.title );
        // A date in one of DateParser's formats is shown in the device's abbreviated date form;
        // text in none of them is shown raw, and a missing date passes null to setText.
        Date date = item.date != null ? DateParser.parse( item.date ) : null;
        holder.date.setText( date != null ? DateUtils.formatDateTime( context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL ) : item.date );
        // A length of zero or less leaves the field blank rather than formatting it.
        holder.duration.setText( item.duration > 0 ? TextFormatter.formatDuration( item.duration ) : "" );
        // Without a cache every row reads as NONE, whose label is still shown.
        CacheItem.CacheState state = cache != null ? cache.getStatus( item.url ) : CacheItem.CacheState.NONE;
        // STOPPED is the only state shown as blank; every other state shows its label.
        holder.status.setText( state == CacheItem.CacheState.STOPPED ? "" : state.getLabel( context ) );
        // The marker shows on the current row only while the player is not Stopped; other rows
        // keep it INVISIBLE, which still takes its space in the layout.
        boolean current = playlist.isCurrent( position ) && playlist.state != AudioService.PlayerState.Stopped;
        holder.state.setVisibility( current ? View.VISIBLE : View.INVISIBLE );
        // The icon is set on every row whether shown or not: pause while the player is Paused, and
        // play for any other state.
        holder.state.setImageResource( playlist.state == AudioService.PlayerState.Paused ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp );
    }

    /**
     * Looks up the row's views once per holder, so binding only sets their contents; the adapter's
     * listeners are handed to the base holder.
     */
    class EpisodeHolder extends PlaylistAdapter.RowHolder
    {
        final TextView title;
        final TextView date;
        final TextView duration;
        final TextView status;
        final ImageView state;

        EpisodeHolder( View row )
        {
            super( row, clickListener, menuListener );
            title = (TextView) row.findViewById( R.id.row_title );
            date = (TextView) row.findViewById( R.id.row_date );
            duration = (TextView) row.findViewById( R.id.row_duration );
            status = (TextView) row.findViewById( R.id.row_status );
            state = (ImageView) row.findViewById( R.id.row_state );
        }
    }
}
