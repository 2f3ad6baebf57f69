/*
 * Queues download requests on one worker thread, so files are fetched one after another in the
 * order asked. Each request copies the response body into a file beside the target with a .part
 * suffix, and moves it onto the target only after a full, uncancelled read. Cancel requests are
 * handled on the main thread. They mark the URI in a set that the worker checks before starting,
 * between reads and after a failure, and they close the running connection. A count of queued
 * requests, changed only on the main thread, stops the service once the last one ends.
 */
package com.JalreTec.mawa3ed;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH through a temporary file, one download at a time, and tells the
 * audio cache how it goes: DOWNLOADING, PROGRESS, then one of DOWNLOADED, CANCELLED or ERROR. Every
 * broadcast carries the request's own extras back. A CANCEL request stops the running download at
 * once.
 */
public class FileDownloader extends Service
{
    private static final String PREFIX = "com.example.mawa3ed.FileDownloader.";
    private static final String EXTRA = "com.example.mawa3ed.extra.";
    /**
     * At most about four PROGRESS broadcasts a second during a read.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler( Looper.getMainLooper() );
    /**
     * Concurrent because the main thread adds marks while the worker checks and removes them.
     */
    private final Set< String > cancelled = Collections.newSetFromMap( new ConcurrentHashMap< String, Boolean >() );
    /**
     * Volatile so a cancel on the main thread sees what the worker set; both are null between
     * downloads.
     */
    private volatile String runningUri;
    private volatile HttpURLConnection runningConnection;
    /**
     * Touched only on the main thread: raised here on each start request and lowered in a post
     * from the worker, so it needs no lock.
     */
    private int pendingCount;

    @Override
    public IBinder onBind( Intent intent )
    {
        return null;
    }

    @Override
    public int onStartCommand( final Intent intent, int flags, int startId )
    {
        final String uri = intent.getStringExtra( EXTRA + "FROM_URI" );

        if ( ( PREFIX + "action.CANCEL" ).equals( intent.getAction() ) ) {
            // Marked even when the URI is not running yet, so a queued request for it ends as
            // CANCELLED once the worker reaches it.
            cancelled.add( uri );
            // Read once into a local because the worker may clear the field at any moment.
            final HttpURLConnection connection = runningConnection;
            if ( uri.equals( runningUri ) && connection != null ) {
                // Closing the connection ends a read that is waiting for data.
                new Thread( new Runnable() {
                    @Override
                    public void run()
                    {
                        connection.disconnect();
                    }
                } ).start();
            }
            return START_NOT_STICKY;
        }

        ++pendingCount;
        worker.execute( new Runnable() {
            @Override
            public void run()
            {
                download( intent, uri );
                mainHandler.post( new Runnable() {
                    @Override
                    public void run()
                    {
                        // Runs on the main thread after each download; reaching zero means nothing
                        // is left queued.
                        if ( --pendingCount == 0 ) {
                            stopSelf();
                        }
                    }
                } );
            }
        } );
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Interrupts the worker and drops any queued downloads.
        worker.shutdownNow();
        super.onDestroy();
    }

    private void download( Intent request, String uri )
    {
        // A cancel that came while this request was queued ends it before any connection; removing
        // the mark lets a later request for the same URI run.
        if ( cancelled.remove( uri ) ) {
            broadcast( request, "CANCELLED", null );
            return;
        }

        String toPath = request.getStringExtra( EXTRA + "TO_PATH" );
        File target = new File( toPath );
        File temp = new File( toPath + ".part" );
        HttpURLConnection connection = null;
        broadcast( request, "DOWNLOADING", null );

        try {
            connection = (HttpURLConnection) new URL( uri ).openConnection();
            String accept = request.getStringExtra( EXTRA + "ACCEPT_HEADER" );
            if ( accept != null ) {
                connection.setRequestProperty( "Accept", accept );
            }
            // Published before getResponseCode, so a cancel can also close a request that is still
            // waiting for the server.
            runningConnection = connection;
            runningUri = uri;

            int code = connection.getResponseCode();
            // Any 4xx or 5xx status fails the download through the catch below.
            if ( code >= 400 ) {
                throw new IOException( "HTTP " + code + " " + connection.getResponseMessage() );
            }
            String type = connection.getContentType();
            ArrayList< String > unacceptable = request.getStringArrayListExtra( EXTRA + "UNACCEPTABLE_MIME_TYPES" );
            // Only the media type is compared, lower-cased and without parameters: "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg", so list entries must be lower case.
            if ( type != null && unacceptable != null && unacceptable.contains( type.split( ";" )[0].trim().toLowerCase() ) ) {
                throw new IOException( "Unacceptable content type " + type );
            }

            // -1 when the server sends no length; it goes out in TOTAL_BYTES as it is.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream( temp );
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel mark is checked before each read, so a cancel stops the copy at the
                // next buffer; a read of -1 at the end of data ends the loop.
                while ( !cancelled.contains( uri ) && ( count = in.read( buffer ) ) > 0 ) {
                    out.write( buffer, 0, count );
                    done += count;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first buffer always sends a PROGRESS
                    // broadcast.
                    if ( now - lastProgress >= PROGRESS_INTERVAL_MILLIS ) {
                        lastProgress = now;
                        broadcastProgress( request, done, total );
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The loop may have stopped on the mark rather than at the end of data, so the partial
            // file is dropped.
            if ( cancelled.remove( uri ) ) {
                temp.delete();
                broadcast( request, "CANCELLED", null );
                return;
            }
            // Sends the final byte count, which the throttle may have skipped.
            broadcastProgress( request, done, total );
            // Removes any earlier copy so the rename puts the new file in its place.
            target.delete();
            if ( !temp.renameTo( target ) ) {
                throw new IOException( "Unable to move " + temp + " to " + target );
            }
            broadcast( request, "DOWNLOADED", null );
        } catch ( IOException e ) {
            // A disconnect from a cancel makes the read throw, so the mark decides between
            // CANCELLED and ERROR.
            temp.delete();
            if ( cancelled.remove( uri ) ) {
                broadcast( request, "CANCELLED", null );
            } else {
                // Falls back to toString when the exception has no message, so ERROR always
                // carries text.
                broadcast( request, "ERROR", e.getMessage() != null ? e.getMessage() : e.toString() );
            }
        } finally {
            runningUri = null;
            runningConnection = null;
            if ( connection != null ) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress( Intent request, long done, long total )
    {
        Bundle extras = new Bundle();
        extras.putLong( EXTRA + "PROGRESS_BYTES", done );
        extras.putLong( EXTRA + "TOTAL_BYTES", total );
        send( request, "PROGRESS", extras );
    }

    private void broadcast( Intent request, String what, String errorMessage )
    {
        Bundle extras = new Bundle();
        if ( errorMessage != null ) {
            extras.putString( EXTRA + "ERROR_MESSAGE", errorMessage );
        }
        send( request, what, extras );
    }

    /**
     * The action is PREFIX + "broadcast." + what, such as ...broadcast.DOWNLOADED. The request's
     * extras are copied first and the event's after, so for a key both hold, the event's value
     * wins.
     */
    private void send( Intent request, String what, Bundle extras )
    {
        Intent broadcast = new Intent( PREFIX + "broadcast." + what );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtras( request );
        broadcast.putExtras( extras );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcast );
    }
}
