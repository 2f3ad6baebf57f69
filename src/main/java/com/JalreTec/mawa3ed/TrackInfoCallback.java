package com.JalreTec.mawa3ed;

/**
 * Hears the tags that a track-info task read; null where none could be read.
 */
public interface TrackInfoCallback
{
    void onTrackInfo( TrackInfo trackInfo );
}
