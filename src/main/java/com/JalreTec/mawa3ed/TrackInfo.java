package com.JalreTec.mawa3ed;

/**
 * The tags of a track that the second podcast screen shows.
 */
public class TrackInfo
{
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo( AudioItem tags )
    {
        artist = tags.artist;
        album = tags.album;
        year = tags.date;
    }
}
