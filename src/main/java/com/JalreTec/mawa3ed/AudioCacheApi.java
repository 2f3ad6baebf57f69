package com.JalreTec.mawa3ed;

/**
 * What the screens ask of the audio cache: an episode's saved playback position and its cache state.
 */
public interface AudioCacheApi
{
    int getProgress( String uri );

    CacheItem.CacheState getStatus( String uri );

    interface StatusListener
    {
        void onStatusChanged( String key, CacheItem.CacheState status );
    }
}
