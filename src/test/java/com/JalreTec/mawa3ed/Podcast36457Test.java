/*
 * Drives the Podcast36457 episode list and its episode pages end to end under Robolectric. Screens
 * run through ScreenDriver, the app services are bound through AppHost, and episodes are fetched
 * over HTTP from a PodcastHost that serves a temporary copy of the stub feeds. Tests start the
 * server, open the list and settle until the expected row count appears. They then act through
 * menus, taps, the long-press menu and the page controls, and check the AudioService and
 * AudioCacheService instances taken from the host. tearDown stops the server, tears down any
 * screen still open, and shuts the host down, in that order.
 */
package com.JalreTec.mawa3ed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.widget.SeekBar;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith( RobolectricTestRunner.class )
public class Podcast36457Test
{
    private AppHost host;
    private PodcastHost server;
    private File feeds;
    private ScreenDriver< Podcast36457 > driver;

    @Before
    public void setUp() throws Exception
    {
        // External storage is reported as mounted before the app services are bound.
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
        AppHost.playerTracksLast( 4000 );
        // bindAppServices returns the host, so the bound host can be assigned in one step.
        host = new AppHost().bindAppServices();
        // The stand-in host serves a copy of the feeds, which a test may change.
        feeds = Files.createTempDirectory( "feeds" ).toFile();
        for ( String name : new String[] { "podcast36457.xml", "podcast36458.xml" } ) {
            Files.copy( new File( "stubs/host", name ).toPath(), new File( feeds, name ).toPath() );
        }
        // The episode files go into a podcast36457 subfolder, which matches the path in the
        // enclosure urls the tests use.
        new File( feeds, "podcast36457" ).mkdir();
        for ( String name : new String[] { "episode1.ogg", "episode2.ogg" } ) {
            Files.copy( new File( "stubs/host/podcast36457", name ).toPath(), new File( feeds, "podcast36457/" + name ).toPath() );
        }
    }

    @After
    public void tearDown()
    {
        stopServer();
        // driver is null when a test has already destroyed its screen itself, and pause, stop,
        // destroy walks any screen still open back through its lifecycle.
        if ( driver != null ) {
            driver.controller.pause().stop().destroy();
        }
        host.shutDown();
    }

    private void startServer() throws Exception
    {
        server = new PodcastHost( PodcastHost.DEFAULT_PORT, feeds );
        server.start();
    }

    private void stopServer()
    {
        if ( server != null ) {
            server.stop();
            server = null;
        }
    }

    private void open( final int episodes ) throws Exception
    {
        // No intent is passed, so the list opens as if launched directly. Settling until the row
        // count matches waits for the fetched or saved playlist to be shown.
        driver = new ScreenDriver<>( host, Podcast36457.class, null );
        driver.settleUntil( new Callable< Boolean >() {
            @Override
            public Boolean call()
            {
                // The count must match exactly, so open(0) can return on the initially empty list
                // before any fetch has finished.
                return driver.rows() == episodes;
            }
        } );
    }

    /** The item of an episode's long-press menu that has this title. */
    private MenuItem contextItem( int position, int title )
    {
        // A fresh menu is filled by the screen's own handler for that row on each call. It
        // therefore reflects the episode's cache state at the moment of the call.
        ContextMenuBuilder menu = new ContextMenuBuilder( driver.screen );
        driver.screen.onCreateTrackContextMenu( menu, position );
        for ( int i = 0; i < menu.size(); i++ ) {
            // Items are matched by their shown text against the string resource, not by id.
            if ( menu.getItem( i ).getTitle().toString().equals( driver.screen.getString( title ) ) ) {
                return menu.getItem( i );
            }
        }
        // An AssertionError is thrown so that hasContextItem can turn a missing item into false.
        throw new AssertionError( "no such item" );
    }

    @Test
    public void theListShowsTheFeedsEpisodesWithTheirDates() throws Exception
    {
        startServer();
        open( 2 );

        assertEquals( "Keeping appointments", ScreenDriver.text( driver.row( 0 ), R.id.row_title ) );
        assertEquals( "Dec 8, 2026", ScreenDriver.text( driver.row( 0 ), R.id.row_date ) );
        assertEquals( "Planning your week", ScreenDriver.text( driver.row( 1 ), R.id.row_title ) );
        assertEquals( "0:04", ScreenDriver.text( driver.row( 1 ), R.id.row_duration ) );
        MenuItem refresh = shadowOf( driver.screen ).getOptionsMenu().findItem( R.id.refresh );
        // A refresh item with no action view shows that the refresh progress is gone once loading
        // has finished.
        assertNull( refresh.getActionView() );
    }

    @Test
    public void refreshFetchesTheFeedAgain() throws Exception
    {
        startServer();
        open( 2 );
        File feed = new File( feeds, "podcast36457.xml" );
        String text = new String( Files.readAllBytes( feed.toPath() ), "UTF-8" );
        // The new item is inserted before the first existing one, so it becomes row 0 after the
        // refresh. It reuses the episode2 file as its enclosure.
        int item = text.indexOf( "<item>" );
        String added = "<item><title>Fresh episode</title><pubDate>Wed, 16 Dec 2026 09:00:00 GMT</pubDate>"
                + "<enclosure url=\"http://localhost:8765/podcast36457/episode2.ogg\" type=\"audio/ogg\"/></item>";
        Files.write( feed.toPath(), ( text.substring( 0, item ) + added + text.substring( item ) ).getBytes( "UTF-8" ) );

        // The row count can reach 3 only from the changed feed, so this shows that refresh fetches
        // again rather than reusing the saved list.
        driver.menu( R.id.refresh );
        driver.settleUntil( new Callable< Boolean >() {
            @Override
            public Boolean call()
            {
                return driver.rows() == 3;
            }
        } );
        assertEquals( "Fresh episode", ScreenDriver.text( driver.row( 0 ), R.id.row_title ) );
    }

    @Test
    public void aListFetchedWithinADayIsShownWithoutTheServer() throws Exception
    {
        startServer();
        open( 2 );
        // The first screen and the server are both gone, and the manager's current playlist is
        // cleared. The second open can therefore show two rows only from the playlist saved during
        // the first.
        driver.controller.pause().stop().destroy();
        driver = null;
        stopServer();
        Podcast36457_PlaylistManager.setCurrentPlaylist( null );

        open( 2 );
        assertEquals( "Planning your week", ScreenDriver.text( driver.row( 1 ), R.id.row_title ) );
    }

    @Test
    public void aFeedThatCannotBeFetchedLeavesAnEmptyListAndStopsTheRefreshProgress() throws Exception
    {
        // No server is started, so the fetch fails. The error broadcast uses the Podcast36457
        // manager's own prefix, while the status extra uses the shared PlaylistManager prefix.
        final String error = "com.example.mawa3ed.Podcast36457.PlaylistManager.broadcast.ERROR";
        host.listen( error );
        open( 0 );
        // open(0) returns at once on the empty list, so this wait is what ensures the fetch has
        // actually failed before the checks.
        driver.settleUntil( new Callable< Boolean >() {
            @Override
            public Boolean call()
            {
                return host.lastBroadcast( error ) != null;
            }
        } );
        assertEquals( "ERROR_EXPANDING", host.lastBroadcast( error ).getStringExtra( "com.example.mawa3ed.PlaylistManager.extra.STATUS" ) );
        assertEquals( 0, driver.rows() );
        // The refresh item's progress view is cleared after the failure as well.
        assertNull( shadowOf( driver.screen ).getOptionsMenu().findItem( R.id.refresh ).getActionView() );
    }

    @Test
    public void tappingAnEpisodeOpensItsPage() throws Exception
    {
        startServer();
        open( 2 );
        driver.tap( 1 );

        // The tap only records the page intent on the list screen. The test takes that intent and
        // starts the page driver with it, and the page shows its position one-based, as "2 of 2".
        Intent page = shadowOf( driver.screen ).getNextStartedActivity();
        assertEquals( Podcast36457_Episode.class.getName(), page.getComponent().getClassName() );
        ScreenDriver< Podcast36457_Episode > episode = new ScreenDriver<>( host, Podcast36457_Episode.class, page );
        assertEquals( "Planning your week", episode.text( R.id.title_text ) );
        assertEquals( "2 of 2", episode.text( R.id.track_text ) );
        assertTrue( episode.text( R.id.date_text ).length() > 0 );
        assertEquals( "How to lay out the week's appointments.", episode.text( R.id.description_text ) );
    }

    @Test
    public void theLongPressMenuActsOnThatEpisode() throws Exception
    {
        startServer();
        open( 2 );
        // Choosing stream from row 0's long-press menu plays that episode from its url, which
        // isStreaming then confirms.
        driver.screen.onContextItemSelected( contextItem( 0, R.string.audio_context_menu_stream ) );
        driver.settle();

        AudioService service = (AudioService) host.service( AudioService.class.getName() ).get();
        assertTrue( service.isPlaying() );
        assertEquals( "Keeping appointments", service.getCurrentItem().title );
        assertTrue( service.isStreaming() );
    }

    @Test
    public void preferencesOpenFromTheMenu() throws Exception
    {
        startServer();
        open( 2 );
        driver.menu( R.id.preferences );
        assertEquals( PodcastPreferences.class.getName(), shadowOf( driver.screen ).getNextStartedActivity().getComponent().getClassName() );
    }

    /**
     * Both helpers fetch the host's service instance again on every call.
     */
    private AudioService player() throws Exception
    {
        return (AudioService) host.service( AudioService.class.getName() ).get();
    }

    private AudioCacheService cache() throws Exception
    {
        return (AudioCacheService) host.service( AudioCacheService.class.getName() ).get();
    }

    /** Opens the list, then the page of an episode from it. */
    private ScreenDriver< Podcast36457_Episode > openPage( int position ) throws Exception
    {
        startServer();
        open( 2 );
        driver.tap( position );
        return new ScreenDriver<>( host, Podcast36457_Episode.class, shadowOf( driver.screen ).getNextStartedActivity() );
    }

    /**
     * Condition for settleUntil: it becomes true once the cache reports this url in the given
     * state.
     */
    private Callable< Boolean > cacheState( final String url, final CacheItem.CacheState state )
    {
        return new Callable< Boolean >() {
            @Override
            public Boolean call() throws Exception
            {
                return cache().getStatus( url ) == state;
            }
        };
    }

    @Test
    public void playStreamsAnEpisodeOrDownloadsItFirstAndThenPlaysTheCopy() throws Exception
    {
        ScreenDriver< Podcast36457_Episode > page = openPage( 0 );
        page.click( R.id.play );
        assertTrue( player().isPlaying() );
        assertTrue( player().isStreaming() );
        assertEquals( "Playing", page.text( R.id.status_text ) );
        page.menu( R.id.stop );
        assertTrue( player().isStopped() );

        // With DOWNLOAD_AND_PLAY as the default mode, the first play on a page only downloads: the
        // player stays stopped and the status reads Downloaded. A second play then plays the local
        // copy.
        PreferenceManager.getDefaultSharedPreferences( page.screen ).edit().putString( "DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY" ).commit();
        page.controller.pause().stop().destroy();
        // driver still holds the list screen, so the second episode's page is opened from it.
        driver.tap( 1 );
        page = new ScreenDriver<>( host, Podcast36457_Episode.class, shadowOf( driver.screen ).getNextStartedActivity() );
        // Row 1 is episode1, and its url is the cache key for the status and file path checks.
        String url = "http://localhost:8765/podcast36457/episode1.ogg";
        page.click( R.id.play );
        page.settleUntil( cacheState( url, CacheItem.CacheState.DOWNLOADED ) );
        assertEquals( "Downloaded", page.text( R.id.status_text ) );
        assertTrue( new File( cache().getFilePath( url ) ).exists() );
        assertTrue( player().isStopped() );

        page.click( R.id.play );
        assertTrue( player().isPlaying() );
        assertTrue( player().isPlayingLocalFile() );
        assertEquals( "Planning your week", player().getCurrentItem().title );
    }

    @Test
    public void thePageControlsPauseRewindSeekAndStop() throws Exception
    {
        ScreenDriver< Podcast36457_Episode > page = openPage( 0 );
        page.click( R.id.play );
        // Idling the main looper advances playback, so the paused position is above zero.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 1500 ) );
        page.click( R.id.pause );
        assertTrue( player().isPaused() );
        assertTrue( player().getCurrentPosition() > 0 );

        page.menu( R.id.rewind );
        assertEquals( 0, player().getCurrentPosition() );

        SeekBar seekBar = page.screen.findViewById( R.id.seekbar );
        // The seek is simulated by calling the bar's listener directly, first with a user change
        // to 3000 and then with the end of tracking. After settling, the player position must be
        // at least 3000.
        shadowOf( seekBar ).getOnSeekBarChangeListener().onProgressChanged( seekBar, 3000, true );
        shadowOf( seekBar ).getOnSeekBarChangeListener().onStopTrackingTouch( seekBar );
        page.settle();
        assertTrue( player().getCurrentPosition() >= 3000 );

        page.menu( R.id.stop );
        assertTrue( player().isStopped() );
    }

    @Test
    public void goingToTheCurrentTrackShowsTheEpisodeBeingPlayed() throws Exception
    {
        ScreenDriver< Podcast36457_Episode > page = openPage( 0 );
        page.click( R.id.play );
        // The page of row 0 is destroyed while its episode keeps playing, and the page of row 1 is
        // opened. goto_current_track switches that page to the playing episode and updates its
        // track text.
        page.controller.pause().stop().destroy();
        driver.tap( 1 );
        page = new ScreenDriver<>( host, Podcast36457_Episode.class, shadowOf( driver.screen ).getNextStartedActivity() );
        assertEquals( "Planning your week", page.text( R.id.title_text ) );

        page.menu( R.id.goto_current_track );
        assertEquals( "Keeping appointments", page.text( R.id.title_text ) );
        assertEquals( "1 of 2", page.text( R.id.track_text ) );
    }

    @Test
    public void anotherPlaylistPlayingLeavesThePageOnItsEpisode() throws Exception
    {
        ScreenDriver< Podcast36457_Episode > page = openPage( 1 );
        // A playlist from another player, Audio505431, is given to the service and started with no
        // player type extra. The open page must keep showing its own episode.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( page.screen ).fromResources( page.screen,
                R.array.Audio505431_track_files, R.array.Audio505431_track_titles, R.array.Audio505431_track_descriptions, R.array.Audio505431_track_types );
        builder.name = "Audio505431/playlist_0";
        player().setPlaylist( builder.build() );
        page.screen.startService( new Intent( player().getPlayAction(), null, page.screen, AudioService.class ).putExtra( "com.example.mawa3ed.extra.TRACK_INDEX", 0 ) );
        page.settle();

        assertEquals( "Morning reminder", player().getCurrentItem().title );
        assertEquals( "Planning your week", page.text( R.id.title_text ) );
    }

    @Test
    public void theLongPressMenuFollowsTheDownload() throws Exception
    {
        startServer();
        open( 2 );
        String url = "http://localhost:8765/podcast36457/episode2.ogg";
        assertTrue( hasContextItem( 0, R.string.audio_context_menu_stream ) );
        // Setting the cache status directly, with no download running, is enough to replace stream
        // with cancel download in the menu.
        cache().setStatus( url, CacheItem.CacheState.DOWNLOADING );
        assertTrue( hasContextItem( 0, R.string.audio_context_menu_cancel_download ) );
        assertFalse( hasContextItem( 0, R.string.audio_context_menu_stream ) );

        // The status is reset to NONE before a real download is started. Once the file is
        // DOWNLOADED, the menu offers delete and play.
        cache().setStatus( url, CacheItem.CacheState.NONE );
        cache().download( url, false );
        driver.settleUntil( cacheState( url, CacheItem.CacheState.DOWNLOADED ) );
        assertTrue( hasContextItem( 0, R.string.audio_context_menu_delete ) );
        assertTrue( hasContextItem( 0, R.string.audio_context_menu_play ) );

        driver.screen.onContextItemSelected( contextItem( 0, R.string.audio_context_menu_delete ) );
        driver.settleUntil( new Callable< Boolean >() {
            @Override
            public Boolean call() throws Exception
            {
                // Deletion is waited on through its toast, and after that the cached file no
                // longer exists.
                return "The downloaded episode was deleted".equals( ShadowToast.getTextOfLatestToast() );
            }
        } );
        assertFalse( new File( cache().getFilePath( url ) ).exists() );
    }

    private boolean hasContextItem( int position, int title )
    {
        try {
            contextItem( position, title );
            return true;
        } catch ( AssertionError e ) {
            return false;
        }
    }
}
