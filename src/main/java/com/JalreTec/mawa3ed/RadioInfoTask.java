package com.JalreTec.mawa3ed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream server's status page (/7.html beside the stream) and reads it into a
 * DownloadResult; DownloadResult.empty() when the server does not answer.
 */
public class RadioInfoTask extends MetadataTask< String, DownloadResult >
{
    private final RadioInfoTaskListener radioListener;

    public RadioInfoTask( StreamInfoTask.MetadataTaskListener listener )
    {
        super( listener, null );
        radioListener = null;
    }

    public RadioInfoTask( RadioInfoTaskListener listener )
    {
        super( null, null );
        radioListener = listener;
    }

    @Override
    protected DownloadResult doInBackground( String... addresses )
    {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL( new URL( addresses[0] ), "/7.html" ).openConnection();
            connection.setConnectTimeout( 5000 );
            connection.setReadTimeout( 5000 );
            if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
                return DownloadResult.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for ( int count; ( count = in.read( buffer ) ) > 0 && page.size() < 65536; ) {
                page.write( buffer, 0, count );
            }
            in.close();
            return DownloadResult.parse( page.toString( "UTF-8" ) );
        } catch ( IOException e ) {
            return DownloadResult.empty();
        } finally {
            if ( connection != null ) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute( DownloadResult result )
    {
        if ( radioListener != null ) {
            radioListener.showRadioInfo( radioListener.item, result );
        } else if ( updateListener != null ) {
            updateListener.update( result );
        }
    }
}
