/*
 * Tests AudioCacheService against a local HTTP server on a free loopback port that answers by
 * path. /missing gives a 404, /page an HTML page, /slow a long body written slowly, and anything
 * else 64 KiB of audio. Each test calls the service directly, while AppHost runs whatever services
 * it starts, such as the saver, and records its local broadcasts until a wanted state is reached.
 * The tests cover downloads under a foreground notification, cancelling, deleting, error replies,
 * saving and reloading the cache, which changes count for saving, and merging an old cache file.
 */
package com.JalreTec.mawa3ed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith( RobolectricTestRunner.class )
public class AudioCacheServiceTest
{
    /**
     * Prefix of the cache broadcast actions; the DOWNLOADED, ERROR and DELETED suffixes are
     * listened for.
     */
    private static final String CACHE = "com.example.mawa3ed.AudioCache.broadcast.";
    /**
     * Prefix of the extra keys read below: FROM_URI, PROGRESS_BYTES, TOTAL_BYTES and
     * ERROR_MESSAGE.
     */
    private static final String EXTRA = "com.example.mawa3ed.extra.";
    /**
     * A normal episode is 65536 bytes long, and a slow one is 16 times that.
     */
    private static final int SIZE = 64 * 1024;

    private HttpServer server;
    private AppHost host;
    private ServiceController< AudioCacheService > controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException
    {
        // The device's shared storage is mounted.
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
        // Port 0 has the system pick a free port, which url() reads back.
        server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        server.createContext( "/", new HttpHandler() {
            @Override
            public void handle( HttpExchange exchange ) throws IOException
            {
                String path = exchange.getRequestURI().getPath();
                boolean slow = path.startsWith( "/slow" );
                if ( path.startsWith( "/missing" ) ) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders( 404, -1 );
                } else if ( path.startsWith( "/page" ) ) {
                    exchange.getResponseHeaders().set( "Content-Type", "text/html; charset=utf-8" );
                    byte[] page = "<html><body>Not here</body></html>".getBytes( "UTF-8" );
                    exchange.sendResponseHeaders( 200, page.length );
                    exchange.getResponseBody().write( page );
                } else {
                    exchange.getResponseHeaders().set( "Content-Type", "audio/mpeg" );
                    // The declared length matches what the loop writes: 64 chunks of 1024 bytes
                    // for a normal episode, 1024 for a slow one.
                    exchange.sendResponseHeaders( 200, slow ? SIZE * 16 : SIZE );
                    OutputStream out = exchange.getResponseBody();
                    byte[] chunk = new byte[1024];
                    for ( int i = 0; i < ( slow ? SIZE * 16 : SIZE ) / chunk.length; i++ ) {
                        out.write( chunk );
                        if ( slow ) {
                            // Flushing each chunk and then pausing 20 ms makes a slow body take
                            // about 20 seconds, so the part file is still growing when the test
                            // cancels.
                            out.flush();
                            sleep( 20 );
                        }
                    }
                }
                exchange.close();
            }
        } );
        server.start();
        // Receivers are registered before any download begins, so no broadcast is missed.
        host = new AppHost().listen( CACHE + "DOWNLOADED", CACHE + "ERROR", CACHE + "DELETED",
                "com.example.mawa3ed.FileDownloader.broadcast.PROGRESS" );
        controller = Robolectric.buildService( AudioCacheService.class ).create();
        service = controller.get();
        // Every test uses this one file name, and tearDown drops its registered map.
        service.setCurrentFile( "audio_cache.dat" );
    }

    @After
    public void tearDown()
    {
        server.stop( 0 );
        // Services left running would hear the next test's broadcasts.
        controller.destroy();
        // Registered maps are held by the class, not the instance, so without this the next test
        // would start with this one's entries.
        AudioCacheService.registerCacheMap( "audio_cache.dat", null );
    }

    private String url( String name )
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Callable< Boolean > state( final String url, final CacheItem.CacheState state )
    {
        return new Callable< Boolean >() {
            @Override
            public Boolean call()
            {
                return service.getStatus( url ) == state;
            }
        };
    }

    private static void sleep( long millis )
    {
        try {
            Thread.sleep( millis );
        } catch ( InterruptedException e ) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void downloadsAnEpisodeIntoTheCacheFolderUnderANotification() throws Exception
    {
        String url = url( "episode.mp3" );
        // The request is accepted with true, and the service enters the foreground with a
        // "Downloading" notification right away.
        assertTrue( service.download( url, false ) );
        Notification notification = shadowOf( service ).getLastForegroundNotification();
        assertEquals( "Downloading", notification.extras.getString( Notification.EXTRA_TITLE ) );

        // runUntil also starts any services the cache service requested, and it fails after ten
        // seconds.
        host.runUntil( state( url, CacheItem.CacheState.DOWNLOADED ) );

        File file = new File( service.getFilePath( url ) );
        assertEquals( SIZE, file.length() );
        // The file sits directly in the service's cache folder, not in a subfolder.
        assertEquals( new File( service.getCacheDirectory() ), file.getParentFile() );
        assertTrue( service.isDownloaded( url ) );
        Intent progress = host.lastBroadcast( "com.example.mawa3ed.FileDownloader.broadcast.PROGRESS" );
        // The last progress broadcast reports all 65536 of 65536 bytes.
        assertEquals( SIZE, progress.getLongExtra( EXTRA + "PROGRESS_BYTES", 0 ) );
        assertEquals( SIZE, progress.getLongExtra( EXTRA + "TOTAL_BYTES", 0 ) );
        assertEquals( url, host.lastBroadcast( CACHE + "DOWNLOADED" ).getStringExtra( EXTRA + "FROM_URI" ) );
        // The foreground notification is gone once the download ends.
        assertTrue( shadowOf( service ).isForegroundStopped() );

        // Asked again, it finds the file and raises no second download.
        assertTrue( service.download( url, false ) );
        assertTrue( shadowOf( service ).isForegroundStopped() );
    }

    @Test
    public void cancellingStopsTheRunningDownloadAtOnce() throws Exception
    {
        final String url = url( "slow.mp3" );
        service.download( url, false );
        host.runUntil( new Callable< Boolean >() {
            @Override
            public Boolean call()
            {
                // The download writes to a ".part" file beside the final path; waiting for bytes
                // there ensures that cancel hits a running transfer.
                return new File( service.getFilePath( url ) + ".part" ).length() > 0;
            }
        } );

        // After cancel, neither the part file nor a final file may remain.
        service.cancelDownload( url );
        host.runUntil( state( url, CacheItem.CacheState.CANCELLED ) );

        assertFalse( new File( service.getFilePath( url ) + ".part" ).exists() );
        assertFalse( new File( service.getFilePath( url ) ).exists() );
        assertTrue( shadowOf( service ).isForegroundStopped() );
    }

    @Test
    public void deletingADownloadedEpisodeRemovesItsFile() throws Exception
    {
        final String url = url( "episode.mp3" );
        service.download( url, false );
        host.runUntil( state( url, CacheItem.CacheState.DOWNLOADED ) );
        final File file = new File( service.getFilePath( url ) );

        // Deleting a downloaded file returns true at once; the removal then finishes
        // asynchronously and announces DELETED.
        assertTrue( service.deleteCachedFile( url ) );
        host.runUntil( new Callable< Boolean >() {
            @Override
            public Boolean call()
            {
                return host.lastBroadcast( CACHE + "DELETED" ) != null;
            }
        } );

        assertFalse( file.exists() );
        assertFalse( service.isDownloaded( url ) );
        // The entry goes back to READY, not NONE, and a second delete returns false because there
        // is nothing left to remove.
        assertEquals( CacheItem.CacheState.READY, service.getStatus( url ) );
        assertFalse( service.deleteCachedFile( url ) );
    }

    @Test
    public void aMissingOrHtmlEpisodeEndsInAnErrorWithItsMessage() throws Exception
    {
        // Both cases run on one service in turn; lastBroadcast then finds the newest ERROR, which
        // belongs to the URL being checked.
        for ( String name : new String[] { "missing.mp3", "page.mp3" } ) {
            String url = url( name );
            service.download( url, false );
            host.runUntil( state( url, CacheItem.CacheState.ERROR ) );

            Intent error = host.lastBroadcast( CACHE + "ERROR" );
            assertEquals( url, error.getStringExtra( EXTRA + "FROM_URI" ) );
            // The message must carry "404" for the missing file and "text/html" for the page, and
            // the assertion shows the actual message when it fails.
            assertTrue( error.getStringExtra( EXTRA + "ERROR_MESSAGE" ), error.getStringExtra( EXTRA + "ERROR_MESSAGE" ).contains( name.startsWith( "missing" ) ? "404" : "text/html" ) );
            assertFalse( new File( service.getFilePath( url ) ).exists() );
            assertTrue( shadowOf( service ).isForegroundStopped() );
        }
    }

    @Test
    public void theCacheIsSavedOnStopAndLoadedByTheNextService() throws Exception
    {
        String url = url( "episode.mp3" );
        // PAUSED at 4200 and keep-cached are set with no download; destroying the service then
        // starts AudioCacheSaver, and its SAVED broadcast shows that the file is written.
        service.setProgressAndStatus( url, 4200, CacheItem.CacheState.PAUSED );
        service.setKeepCached( url, true );
        controller.destroy();
        host.listen( "com.example.mawa3ed.AudioCacheSaver.broadcast.SAVED" ).runUntil( new Callable< Boolean >() {
            @Override
            public Boolean call()
            {
                return host.lastBroadcast( "com.example.mawa3ed.AudioCacheSaver.broadcast.SAVED" ) != null;
            }
        } );
        // A new process holds no registered maps.
        AudioCacheService.registerCacheMap( "audio_cache.dat", null );

        controller = Robolectric.buildService( AudioCacheService.class ).create();
        service = controller.get();
        // What the new service holds before it has a file is kept.
        String other = url( "other.mp3" );
        service.setProgressAndStatus( other, 700, CacheItem.CacheState.STOPPED );
        service.setCurrentFile( "audio_cache.dat" );
        // Loading from the file is asynchronous, so the test waits until the saved PAUSED state
        // appears.
        host.runUntil( state( url, CacheItem.CacheState.PAUSED ) );

        assertEquals( 4200, service.getProgress( url ) );
        assertTrue( service.isDownloaded( url ) );
        // The entry set before setCurrentFile keeps its 700 after the load.
        assertEquals( 700, service.getProgress( other ) );
    }

    @Test
    public void onlyARealChangeMarksTheCacheForSaving() throws Exception
    {
        String url = url( "episode.mp3" );
        // A condition that is already true runs one round of started services and the main looper,
        // clearing whatever creating the service queued.
        host.runUntil( new Callable< Boolean >() {
            @Override
            public Boolean call()
            {
                return true;
            }
        } );
        AudioCacheService.saveCacheIfChanged( service, null );
        service.setStatus( url, CacheItem.CacheState.NONE );
        service.setKeepCached( url, false );
        // Exactly one queued start is delivered to this service with start id 2, and none is left
        // after it.
        controller.withIntent( shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService() ).startCommand( 0, 2 );
        assertNull( shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService() );

        // A change of progress alone starts no saver.
        service.setProgress( url, 1000 );
        AudioCacheService.saveCacheIfChanged( service, service );
        assertNull( shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService() );

        // A status change to PAUSED counts as a real change, so saveCacheIfChanged now queues
        // AudioCacheSaver.
        service.setStatus( url, CacheItem.CacheState.PAUSED );
        AudioCacheService.saveCacheIfChanged( service, service );
        Intent saver = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService();
        assertEquals( AudioCacheSaver.class.getName(), saver.getComponent().getClassName() );
    }

    @Test
    public void anOldCacheFileIsMergedOnceAndDeleted() throws Exception
    {
        String old = url( "old.mp3" );
        String current = url( "current.mp3" );
        // The map under the old name holds two entries: "old" appears only there, while "current"
        // is also in the service, with newer data.
        AudioCacheMap oldMap = new AudioCacheMap( 8, null );
        oldMap.setProgressAndStatus( old, 300, CacheItem.CacheState.STOPPED );
        oldMap.setProgressAndStatus( current, 100, CacheItem.CacheState.STOPPED );
        AudioCacheSaver.write( service, "Podcast36457_cache.dat", oldMap );
        service.setProgressAndStatus( current, 900, CacheItem.CacheState.PAUSED );

        // The merge adds entries the service lacks and keeps the service's own values where both
        // hold a URL: "old" gets 300 and STOPPED, while "current" stays at 900 and PAUSED.
        service.mergeFile( "Podcast36457_cache.dat" );
        host.runUntil( state( old, CacheItem.CacheState.STOPPED ) );
        host.runUntil( new Callable< Boolean >() {
            @Override
            public Boolean call()
            {
                // The old file is deleted once it has been merged.
                return !service.getFileStreamPath( "Podcast36457_cache.dat" ).exists();
            }
        } );

        assertEquals( 300, service.getProgress( old ) );
        assertEquals( 900, service.getProgress( current ) );
        assertEquals( CacheItem.CacheState.PAUSED, service.getStatus( current ) );
        // With the file gone, a second merge starts no service.
        service.mergeFile( "Podcast36457_cache.dat" );
        assertNull( shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService() );
    }
}
