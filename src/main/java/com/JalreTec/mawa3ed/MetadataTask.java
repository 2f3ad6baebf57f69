package com.JalreTec.mawa3ed;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The base of the track-info tasks: they fetch a track's metadata in the background and hand it
 * to their listener on the UI thread, unless they are cancelled first.
 */
public abstract class MetadataTask< P, R > extends AsyncTask< P, Void, R >
{
    final StreamInfoTask.MetadataTaskListener updateListener;
    final EpisodeInfoTaskListener episodeListener;
    final TrackInfoCallback trackInfoCallback;

    MetadataTask( StreamInfoTask.MetadataTaskListener updateListener, EpisodeInfoTaskListener episodeListener, TrackInfoCallback trackInfoCallback )
    {
        this.updateListener = updateListener;
        this.episodeListener = episodeListener;
        this.trackInfoCallback = trackInfoCallback;
    }

    /** The tags of the retriever's file as an item: title, artist, album and year. */
    static AudioItem readTags( MediaMetadataRetriever retriever )
    {
        try {
            AudioItem tags = new AudioItem( null, retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_TITLE ), null, AudioItem.TrackType.FILE );
            tags.artist = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ARTIST );
            tags.album = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ALBUM );
            tags.date = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_YEAR );
            return tags;
        } finally {
            try {
                retriever.release();
            } catch ( Exception e ) {
                // released already
            }
        }
    }

    /** Hands file tags on to whichever listener the task has; a stream listener gets them as a result without stream figures. */
    void deliverTags( AudioItem tags )
    {
        if ( episodeListener != null ) {
            episodeListener.showEpisodeInfo( episodeListener.item, tags );
        } else if ( trackInfoCallback != null ) {
            trackInfoCallback.onTrackInfo( tags != null ? new TrackInfo( tags ) : null );
        } else if ( updateListener != null ) {
            updateListener.update( tags != null ? DownloadResult.ofTags( tags ) : DownloadResult.empty() );
        }
    }
}
