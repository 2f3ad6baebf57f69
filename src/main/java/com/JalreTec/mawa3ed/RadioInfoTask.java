/*
 * Fetches the status page at /7.html on the stream's host in the background and parses it into a
 * DownloadResult. Any failed fetch, and any page that parses to the empty result, gives
 * DownloadResult.empty(). The failing address and error code are kept in fields, and onPostExecute
 * reads them to send a message first. The result then goes to whichever listener the constructor
 * set.
 */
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
    private final Downloader.DownloadListener downloadListener;
    /**
     * Only failed sets these; failure stays 0 on success, which onPostExecute takes as no message
     * to send.
     */
    private String failedAddress;
    private int failure;

    public RadioInfoTask( StreamInfoTask.MetadataTaskListener listener )
    {
        super( listener, null, null );
        radioListener = null;
        downloadListener = null;
    }

    public RadioInfoTask( RadioInfoTaskListener listener )
    {
        super( null, null, null );
        radioListener = listener;
        downloadListener = null;
    }

    public RadioInfoTask( Downloader.DownloadListener listener )
    {
        super( null, null, null );
        radioListener = null;
        downloadListener = listener;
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
                return failed( addresses[0], Downloader.ERROR_NOT_A_STATUS_PAGE );
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The size is checked after each read, so reading stops at end of stream or once 65536
            // or more bytes are held.
            for ( int count; ( count = in.read( buffer ) ) > 0 && page.size() < 65536; ) {
                page.write( buffer, 0, count );
            }
            in.close();
            DownloadResult result = DownloadResult.parse( page.toString( "UTF-8" ) );
            return result != DownloadResult.empty() ? result : failed( addresses[0], Downloader.ERROR_NOT_A_STATUS_PAGE );
        } catch ( IOException e ) {
            // A timeout, a refused connection and a malformed address all arrive here as no
            // answer.
            return failed( addresses[0], Downloader.ERROR_NO_ANSWER );
        } finally {
            if ( connection != null ) {
                connection.disconnect();
            }
        }
    }

    private DownloadResult failed( String address, int code )
    {
        failedAddress = address;
        failure = code;
        return DownloadResult.empty();
    }

    @Override
    protected void onPostExecute( DownloadResult result )
    {
        // The two constructors of this class each set one listener and null the other, so only one
        // branch serves them, and a download listener gets any failure message before the result.
        if ( downloadListener != null ) {
            if ( failure != 0 ) {
                downloadListener.onMessage( failedAddress, failure );
            }
            downloadListener.onResult( result );
        } else if ( radioListener != null ) {
            radioListener.showRadioInfo( radioListener.item, result );
        } else if ( updateListener != null ) {
            updateListener.update( result );
        }
    }
}
