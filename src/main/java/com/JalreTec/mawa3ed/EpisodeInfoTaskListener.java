package com.JalreTec.mawa3ed;

/**
 * Hears the tags that a track-info task read for an item.
 */
public abstract class EpisodeInfoTaskListener
{
    final AudioItem item;

    public EpisodeInfoTaskListener( AudioItem item )
    {
        this.item = item;
    }

    /** result holds the tags read (title, artist, album, date), or is null where none could be read. */
    protected abstract void showEpisodeInfo( AudioItem item, AudioItem result );
}
