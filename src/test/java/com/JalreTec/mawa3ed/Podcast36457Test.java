package com.JalreTec.mawa3ed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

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
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
        ShadowMediaPlayer.setMediaInfoProvider( new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get( DataSource source )
            {
                return new ShadowMediaPlayer.MediaInfo( 4000, 0 );
            }
        } );
        host = new AppHost().bindAppServices();
        // The stand-in host serves a copy of the feeds, which a test may change.
        feeds = Files.createTempDirectory( "feeds" ).toFile();
        for ( String name : new String[] { "podcast36457.xml", "podcast36458.xml" } ) {
            Files.copy( new File( "stubs/host", name ).toPath(), new File( feeds, name ).toPath() );
        }
        new File( feeds, "podcast36457" ).mkdir();
        Files.copy( new File( "stubs/host/podcast36457/episode2.ogg" ).toPath(), new File( feeds, "podcast36457/episode2.ogg" ).toPath() );
    }

    @After
    public void tearDown()
    {
        stopServer();
        if ( driver != null ) {
            driver.controller.pause().stop().destroy();
        }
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
        driver = new ScreenDriver<>( host, Podcast36457.class, null );
        driver.settleUntil( new Callable< Boolean >() {
            @Override
            public Boolean call()
            {
                return driver.rows() == episodes;
            }
        } );
    }

    /** The item of an episode's long-press menu that has this title. */
    private MenuItem contextItem( int position, int title )
    {
        ContextMenuBuilder menu = new ContextMenuBuilder( driver.screen );
        driver.screen.onCreateTrackContextMenu( menu, position );
        for ( int i = 0; i < menu.size(); i++ ) {
            if ( menu.getItem( i ).getTitle().toString().equals( driver.screen.getString( title ) ) ) {
                return menu.getItem( i );
            }
        }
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
        assertNull( refresh.getActionView() );
    }

    @Test
    public void refreshFetchesTheFeedAgain() throws Exception
    {
        startServer();
        open( 2 );
        File feed = new File( feeds, "podcast36457.xml" );
        String text = new String( Files.readAllBytes( feed.toPath() ), "UTF-8" );
        int item = text.indexOf( "<item>" );
        String added = "<item><title>Fresh episode</title><pubDate>Wed, 16 Dec 2026 09:00:00 GMT</pubDate>"
                + "<enclosure url=\"http://localhost:8765/podcast36457/episode2.ogg\" type=\"audio/ogg\"/></item>";
        Files.write( feed.toPath(), ( text.substring( 0, item ) + added + text.substring( item ) ).getBytes( "UTF-8" ) );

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
        driver.controller.pause().stop().destroy();
        driver = null;
        stopServer();
        Podcast36457_PlaylistManager.setCurrentPlaylist( null );

        open( 2 );
        assertEquals( "Planning your week", ScreenDriver.text( driver.row( 1 ), R.id.row_title ) );
    }

    @Test
    public void aFeedThatCannotBeFetchedShowsTheErrorAndAnEmptyList() throws Exception
    {
        open( 0 );
        driver.settleUntil( new Callable< Boolean >() {
            @Override
            public Boolean call()
            {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        } );
        assertEquals( "The podcast feed could not be fetched", ShadowToast.getTextOfLatestToast() );
        assertEquals( 0, driver.rows() );
    }

    @Test
    public void tappingAnEpisodeOpensItsPage() throws Exception
    {
        startServer();
        open( 2 );
        driver.tap( 1 );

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
}
