/*
 * Reads tags from one asset's byte range with a MediaMetadataRetriever, builds an AudioItem from
 * them through readTags, and hands that item, or null when reading fails, to deliverTags. The
 * descriptor is closed after every run, whether or not reading worked.
 */
package com.JalreTec.mawa3ed;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an audio asset.
 */
public class AssetInfoTask extends MetadataTask< AssetFileDescriptor, AudioItem >
{
    public AssetInfoTask( StreamInfoTask.MetadataTaskListener listener )
    {
        // Each constructor passes its listener in one of MetadataTask's three slots and null in
        // the other two.
        super( listener, null, null );
    }

    public AssetInfoTask( EpisodeInfoTaskListener listener )
    {
        super( null, listener, null );
    }

    public AssetInfoTask( TrackInfoCallback callback )
    {
        super( null, null, callback );
    }

    @Override
    protected AudioItem doInBackground( AssetFileDescriptor... descriptors )
    {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Only the first descriptor is read. Offset and length are passed because an asset can
            // sit inside the app's package file rather than alone at the start of a file.
            retriever.setDataSource( descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength() );
            return readTags( retriever );
        } catch ( RuntimeException e ) {
            // A source the retriever rejects yields null tags instead of an exception.
            return null;
        } finally {
            try {
                // The descriptor is closed on both success and failure.
                descriptors[0].close();
            } catch ( java.io.IOException e ) {
                // closed already
            }
        }
    }

    @Override
    protected void onPostExecute( AudioItem tags )
    {
        deliverTags( tags );
    }
}
