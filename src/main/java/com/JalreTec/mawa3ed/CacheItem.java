/*
 * Holds one cache entry as plain public fields whose only behaviour is their defaults. A state
 * enum maps each of its values to a string resource, so a state can be shown as text through
 * whichever Context is passed.
 */
package com.JalreTec.mawa3ed;

import android.content.Context;

/**
 * One episode in the audio cache: its local file name, state, saved playback position (ms) and
 * whether its downloaded file is kept.
 */
public class CacheItem
{
    /**
     * Built once and returned by every empty() call, so all callers share this one object and its
     * public fields.
     */
    private static final CacheItem EMPTY = new CacheItem( "" );

    public enum CacheState
    {
        NONE( R.string.cache_state_none ),
        READY( R.string.cache_state_ready ),
        QUEUED( R.string.cache_state_queued ),
        DOWNLOADING( R.string.cache_state_downloading ),
        DOWNLOADED( R.string.cache_state_downloaded ),
        CANCELLED( R.string.cache_state_cancelled ),
        ERROR( R.string.cache_state_error ),
        PLAYING( R.string.cache_state_playing ),
        STREAMING( R.string.cache_state_streaming ),
        PAUSED( R.string.cache_state_paused ),
        STOPPED( R.string.cache_state_stopped );

        private final int labelId;

        CacheState( int labelId )
        {
            this.labelId = labelId;
        }

        /**
         * Looks the label up at call time, so the text follows the resources of the Context given,
         * not of any earlier one.
         */
        public String getLabel( Context context )
        {
            return context.getString( labelId );
        }
    }

    public String fileName;
    public boolean keepCached;
    public CacheState state = CacheState.NONE;
    public int progress = -1;
    public String tempPath = "";

    public CacheItem( String fileName )
    {
        this.fileName = fileName;
    }

    public static CacheItem empty()
    {
        return EMPTY;
    }
}
