/*
 * Reads the tags at one address with a media metadata retriever in the background and hands the
 * resulting item, or null on failure, to deliverTags. Each constructor fills a different one of
 * the base task's listener slots.
 */
package com.JalreTec.mawa3ed;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote or local audio file.
 */
public class StreamInfoTask extends MetadataTask< String, AudioItem >
{
    public interface MetadataTaskListener
    {
        void update( DownloadResult result );
    }

    public StreamInfoTask( MetadataTaskListener listener )
    {
        super( listener, null, null );
    }

    public StreamInfoTask( EpisodeInfoTaskListener listener )
    {
        super( null, listener, null );
    }

    public StreamInfoTask( TrackInfoCallback callback )
    {
        super( null, null, callback );
    }

    @Override
    protected AudioItem doInBackground( String... addresses )
    {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Web addresses use the overload that takes request headers, here an empty map;
            // anything else is read as a local path.
            if ( addresses[0].startsWith( "http://" ) || addresses[0].startsWith( "https://" ) ) {
                retriever.setDataSource( addresses[0], new HashMap< String, String >() );
            } else {
                retriever.setDataSource( addresses[0] );
            }
            return readTags( retriever );
        } catch ( RuntimeException e ) {
            return null;
        }
    }

    @Override
    protected void onPostExecute( AudioItem tags )
    {
        deliverTags( tags );
    }
}
