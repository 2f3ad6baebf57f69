/*
 * Checks the info dialog reached from a track's long-press menu. trackInfo builds the menu, picks
 * the info item and settles until the support AlertDialog is the latest dialog, then returns its
 * scroll view. From that view, text gives the text of a visible field, or null for a hidden one.
 * Tags for assets come from the shadow metadata reader, keyed by a string made from the asset's
 * descriptor. Details of the live stream come from a server on PodcastHost's default port, or from
 * the track's own title and description when no server answers.
 */
package com.JalreTec.mawa3ed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith( RobolectricTestRunner.class )
public class Audio505431TrackInfoTest
{
    private AppHost host;
    private ScreenDriver< Audio505431 > driver;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost().bindAppServices();
        driver = new ScreenDriver<>( host, Audio505431.class, null );
    }

    @After
    public void tearDown()
    {
        host.shutDown();
    }

    /** Chooses "Track info" in a track's long-press menu and waits for the info dialog. */
    private View trackInfo( int track ) throws Exception
    {
        ContextMenuBuilder menu = new ContextMenuBuilder( driver.screen );
        driver.screen.onCreateTrackContextMenu( menu, track );
        // The info item's id is the track index, so it is found by that index; the title check
        // confirms that it is the info entry.
        MenuItem info = menu.findItem( track );
        assertEquals( driver.screen.getString( R.string.audio_context_menu_track_info ), info.getTitle().toString() );
        driver.screen.onContextItemSelected( info );
        driver.settleUntil( new Callable< Boolean >() {
            @Override
            public Boolean call()
            {
                // The progress dialog that shows first is not of the support AlertDialog type, so
                // the wait goes on until the info dialog replaces it.
                return ShadowDialog.getLatestDialog() instanceof AlertDialog;
            }
        } );
        return ShadowDialog.getLatestDialog().findViewById( R.id.scrollview );
    }

    private static String text( View dialog, int id )
    {
        TextView view = dialog.findViewById( id );
        // A hidden field reads as null, so a null expectation means the dialog left that field
        // out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void anAssetShowsTheTagsItCarries() throws Exception
    {
        // The device's metadata reader, handed the asset's file descriptor, reads its tags.
        DataSource.setFileDescriptorTransform( new DataSource.FileDescriptorTransform() {
            @Override
            public String toString( FileDescriptor descriptor, long offset )
            {
                // Every descriptor becomes "asset@" plus its start offset, so the key names an
                // asset by where it begins in the packaged asset data.
                return "asset@" + offset;
            }
        } );
        // This is the same string the reader will see when handed the noon asset, so the tags set
        // below attach to track 1.
        String asset = "asset@" + driver.screen.getAssets().openFd( "audio/noon.ogg" ).getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata( asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Noon reminder" );
        ShadowMediaMetadataRetriever.addMetadata( asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mawa3ed" );
        ShadowMediaMetadataRetriever.addMetadata( asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Daily reminders" );
        ShadowMediaMetadataRetriever.addMetadata( asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024" );

        View dialog = trackInfo( 1 );
        assertEquals( "Mawa3ed", text( dialog, R.id.artist_text ) );
        assertEquals( "Daily reminders", text( dialog, R.id.album_text ) );
        assertEquals( "2024", text( dialog, R.id.year_text ) );
        // No description tag is set above, so this text comes from the track's own data.
        assertEquals( "The reminder for the middle of the day.", text( dialog, R.id.description_text ) );
        // An asset has no stream details, so that field stays hidden.
        assertEquals( null, text( dialog, R.id.shoutcast_text ) );
    }

    @Test
    public void theLiveStreamShowsWhatItsServerSays() throws Exception
    {
        // PodcastHost serves from stubs/host on its default port, the port of the live track's
        // URL.
        PodcastHost server = new PodcastHost( PodcastHost.DEFAULT_PORT, new File( "stubs/host" ) );
        server.start();
        // A connection is opened, read from and kept open during the check; the expected count
        // "Listeners: 1 (1 unique)" rests on it.
        InputStream listener = new URL( "http://localhost:8765/live" ).openStream();
        try {
            listener.read( new byte[1024] );
            View dialog = trackInfo( 3 );
            String stream = text( dialog, R.id.shoutcast_text );
            assertTrue( stream, stream.startsWith( "The stream is online" ) );
            assertTrue( stream, stream.contains( "Listeners: 1 (1 unique)" ) );
            assertTrue( stream, stream.contains( "Bitrate: 48 kbps" ) );
            // Only the end of the title is checked.
            assertTrue( text( dialog, R.id.title_text ).endsWith( "Mawa3ed radio" ) );
        } finally {
            listener.close();
            server.stop();
        }
    }

    @Test
    public void withoutItsServerTheLiveStreamShowsItsOwnTitleAndDescription() throws Exception
    {
        // No server is started here, so the fetch fails and the dialog falls back to the track's
        // own data.
        View dialog = trackInfo( 3 );
        assertEquals( "Mawa3ed radio", text( dialog, R.id.title_text ) );
        assertEquals( "The live reminders stream.", text( dialog, R.id.description_text ) );
        assertEquals( null, text( dialog, R.id.shoutcast_text ) );
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception
    {
        final CountDownLatch release = new CountDownLatch( 1 );
        // This server takes the stream's port and holds every request until the latch is released,
        // so the fetch stays in progress.
        HttpServer silent = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), PodcastHost.DEFAULT_PORT ), 0 );
        silent.createContext( "/", new HttpHandler() {
            @Override
            public void handle( HttpExchange exchange ) throws IOException
            {
                // Blocking here keeps the request open with no reply; an interrupt restores the
                // flag and lets the exchange close.
                try {
                    release.await();
                } catch ( InterruptedException e ) {
                    Thread.currentThread().interrupt();
                }
                exchange.close();
            }
        } );
        silent.start();
        try {
            ContextMenuBuilder menu = new ContextMenuBuilder( driver.screen );
            driver.screen.onCreateTrackContextMenu( menu, 3 );
            // Item id 3 is the info entry for track 3, the live stream.
            driver.screen.onContextItemSelected( menu.findItem( 3 ) );
            driver.settle();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue( progress instanceof ProgressDialog );
            // The running task is read from the screen's field before the dialog is cancelled.
            MetadataTask task = driver.screen.infoTask;

            // Cancelling the progress dialog, as the back key would, must cancel the task.
            progress.cancel();
            driver.settle();
            assertTrue( task.isCancelled() );
            // The held reply is then let go and given 200 ms to arrive; the late result must open
            // no info dialog, so the latest dialog is still the progress one, now closed.
            release.countDown();
            Thread.sleep( 200 );
            driver.settle();
            assertSame( progress, ShadowDialog.getLatestDialog() );
            assertFalse( progress.isShowing() );
        } finally {
            // Counting down a second time has no further effect, and it frees a waiting handler if
            // an assertion failed first.
            release.countDown();
            silent.stop( 0 );
        }
    }
}
