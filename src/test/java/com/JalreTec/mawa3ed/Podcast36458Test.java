/*
 * Runs the Podcast36458 screen under Robolectric against a local PodcastHost that serves
 * stubs/host, and setUp waits until the screen's list holds two feed items. One test reads the
 * rows and the files on disk, follows a tap into the episode screen and presses play. The other
 * clears the loaded playlist and checks that the episode intent alone gets it reloaded and
 * playing.
 */
package com.JalreTec.mawa3ed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class Podcast36458Test
{
    private final Context context = RuntimeEnvironment.getApplication();
    private AppHost host;
    private PodcastHost server;
    private ScreenDriver< Podcast36458 > driver;

    @Before
    public void setUp() throws Exception
    {
        AppHost.playerTracksLast( 4000 );
        host = new AppHost().bindAppServices();
        server = new PodcastHost( PodcastHost.DEFAULT_PORT, new File( "stubs/host" ) );
        server.start();
        driver = new ScreenDriver<>( host, Podcast36458.class, null );
        // The feed arrives through background work, so services are run until the adapter reports
        // the two items the tests read.
        driver.settleUntil( new Callable< Boolean >() {
            @Override
            public Boolean call()
            {
                return driver.rows() == 2;
            }
        } );
    }

    @After
    public void tearDown()
    {
        server.stop();
        // The screen is paused, stopped and destroyed before the host shuts its services down.
        driver.controller.pause().stop().destroy();
        host.shutDown();
    }

    @Test
    public void itShowsItsOwnFeedAndKeepsItsOwnFiles() throws Exception
    {
        assertEquals( "Evening routines", ScreenDriver.text( driver.row( 0 ), R.id.row_title ) );
        assertEquals( "Morning routines", ScreenDriver.text( driver.row( 1 ), R.id.row_title ) );
        // The playlist file is named after the screen class, and no file may appear under the
        // Podcast36457 name.
        assertTrue( context.getFileStreamPath( "Podcast36458_playlist.json" ).exists() );
        assertFalse( context.getFileStreamPath( "Podcast36457_playlist.json" ).exists() );

        driver.tap( 1 );
        // Robolectric records the started intent without launching it, so the episode screen is
        // built from that intent.
        ScreenDriver< Podcast36458_Episode > page = new ScreenDriver<>( host, Podcast36458_Episode.class, shadowOf( driver.screen ).getNextStartedActivity() );
        assertEquals( "Morning routines", page.text( R.id.title_text ) );
        // Position 1 of two rows is track 2 of 2.
        assertEquals( "2 of 2", page.text( R.id.track_text ) );
        page.click( R.id.play );
        AudioService player = (AudioService) host.service( AudioService.class.getName() ).get();
        assertTrue( player.isPlaying() );
        assertEquals( "http://localhost:8765/podcast36458/episode1.ogg", player.getCurrentItem().url );
    }

    @Test
    public void theEpisodeIntentHasTheManagerLoadTheListAndPlaysTheEpisode() throws Exception
    {
        // Keeps the playlist that setUp loaded, then clears it from both manager and player so
        // that only the intent can restore it.
        Playlist playlist = Podcast36458_PlaylistManager.getCurrentPlaylist();
        Podcast36458_PlaylistManager.setCurrentPlaylist( null );
        final AudioService player = (AudioService) host.service( AudioService.class.getName() ).get();
        player.setPlaylist( null );

        Podcast36458.createEpisodeIntent( context, playlist, 0, "Evening routines", IdGenerator.next() ).send();
        host.runUntil( new Callable< Boolean >() {
            @Override
            public Boolean call()
            {
                return player.isPlaying();
            }
        } );
        assertEquals( playlist.id, player.getPlaylist().id );
        assertEquals( "Evening routines", player.getCurrentItem().title );
        assertEquals( Podcast36458_Episode.class.getName(), player.getPlaylist().ownerClassName );
    }
}
