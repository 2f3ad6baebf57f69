/*
 * Exercises the Audio505431 screen against a real AudioService in which every track lasts four
 * seconds. The screen driver builds and settles the screen, while the AudioService instance that
 * AppHost created is read directly to check state alongside the shown texts. The tests cover the
 * list, tapping, the transport controls, repeat and shuffle, leaving and reopening the screen,
 * sharing and a stream that fails to open. Time passes only where the main looper is idled forward
 * by hand.
 */
package com.JalreTec.mawa3ed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith( RobolectricTestRunner.class )
public class Audio505431Test
{
    /**
     * 4000 ms shows as "0:04" in the total time, and finishTrack idles 100 ms past it.
     */
    private static final int TRACK_MILLIS = 4000;

    private AppHost host;
    private ScreenDriver< Audio505431 > driver;
    private ActivityController< Audio505431 > controller;
    private Audio505431 screen;
    private AudioService service;

    @Before
    public void setUp() throws Exception
    {
        AppHost.playerTracksLast( TRACK_MILLIS );
        host = new AppHost().bindAppServices();
        // This is the same instance the screen binds to, because bindAppServices took the binder
        // from this controller.
        service = (AudioService) host.service( AudioService.class.getName() ).get();
        open();
    }

    /**
     * Called again to reopen the screen; the host and service stay the same, and only the screen,
     * its driver and its controller are new.
     */
    private void open() throws Exception
    {
        driver = new ScreenDriver<>( host, Audio505431.class, null );
        controller = driver.controller;
        screen = driver.screen;
    }

    private void settle() throws Exception
    {
        driver.settle();
    }

    private void tap( int track ) throws Exception
    {
        driver.tap( track );
    }

    private void click( int id ) throws Exception
    {
        driver.click( id );
    }

    private void menu( int id ) throws Exception
    {
        driver.menu( id );
    }

    /** Lets the playing track run to its end. */
    private void finishTrack() throws Exception
    {
        // Idling the main looper for the track's length plus 100 ms lets the shadow player reach
        // the end of a 4000 ms track, after which the repeat and shuffle rules decide what plays.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( TRACK_MILLIS + 100 ) );
        settle();
    }

    private String text( int id )
    {
        return driver.text( id );
    }

    private boolean shown( int id )
    {
        return driver.shown( id );
    }

    @After
    public void tearDown()
    {
        host.shutDown();
    }

    @Test
    public void theListShowsEveryTrack()
    {
        // The list order sets the indexes that tap() takes below; index 3 is the live stream.
        String[] titles = { "Morning reminder", "Noon reminder", "Evening reminder", "Mawa3ed radio" };
        assertEquals( titles.length, driver.rows() );
        for ( int i = 0; i < titles.length; i++ ) {
            assertEquals( titles[i], ScreenDriver.text( driver.row( i ), R.id.row_title ) );
        }
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception
    {
        tap( 1 );
        assertTrue( service.isPlaying() );
        assertEquals( "Noon reminder", service.getCurrentItem().title );
        assertEquals( "Noon reminder", text( R.id.track_title ) );
        assertEquals( "0:00", text( R.id.time_current ) );
        // A track just started shows "0:00", and 4000 ms shows as "0:04".
        assertEquals( "0:04", text( R.id.time_total ) );
        assertTrue( shown( R.id.pause ) );
        assertFalse( shown( R.id.play ) );
    }

    @Test
    public void playWithNoTrackChosenPlaysTheFirst() throws Exception
    {
        assertEquals( "No track", text( R.id.track_title ) );
        click( R.id.play );
        assertTrue( service.isPlaying() );
        assertEquals( "Morning reminder", text( R.id.track_title ) );
    }

    @Test
    public void theControlsPausePlaySkipAndSeek() throws Exception
    {
        tap( 0 );
        // One second of playback ensures the paused position is above zero.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 1000 ) );
        click( R.id.pause );
        assertTrue( service.isPaused() );
        assertTrue( shown( R.id.play ) );
        int pausedAt = service.getCurrentPosition();

        click( R.id.play );
        assertTrue( service.isPlaying() );
        // Resuming continues from the paused position rather than starting the track again.
        assertTrue( pausedAt > 0 && service.getCurrentPosition() >= pausedAt );

        click( R.id.next );
        assertEquals( "Noon reminder", text( R.id.track_title ) );
        click( R.id.prev );
        assertEquals( "Morning reminder", text( R.id.track_title ) );

        SeekBar seekBar = screen.findViewById( R.id.seekbar );
        // Calls the seek listener directly, as a user drag to 2500 ms with fromUser true; the
        // position lands in [2500, 2600) and shows as "0:02".
        shadowOf( seekBar ).getOnSeekBarChangeListener().onProgressChanged( seekBar, 2500, true );
        settle();
        assertTrue( service.getCurrentPosition() >= 2500 && service.getCurrentPosition() < 2600 );
        assertEquals( "0:02", text( R.id.time_current ) );
    }

    @Test
    public void repeatAndShuffleFromTheMenuDecideWhatPlaysNext() throws Exception
    {
        tap( 2 );
        // Repeat single plays the evening track again when it ends.
        menu( R.id.repeat_mode_single );
        finishTrack();
        assertEquals( "Evening reminder", service.getCurrentItem().title );
        assertTrue( service.isPlaying() );

        menu( R.id.repeat_mode_all );
        // With repeat all, the end of the last track, index 3, wraps to the first.
        tap( 3 );
        finishTrack();
        assertEquals( "Morning reminder", service.getCurrentItem().title );

        menu( R.id.repeat_mode_off );
        // With repeat off, the end of the last track stops playback.
        tap( 3 );
        finishTrack();
        assertTrue( service.isStopped() );

        menu( R.id.shuffle_mode_on );
        Playlist playing = service.getPlaylist();
        assertEquals( Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode );
        // Starting from the first shuffled entry, next must move to shuffleOrder's second entry,
        // not to the following list index.
        tap( playing.shuffleOrder.get( 0 ) );
        click( R.id.next );
        assertEquals( playing.shuffleOrder.get( 1 ).intValue(), playing.getCurrentIndex() );
        menu( R.id.shuffle_mode_off );
        assertEquals( Playlist.ShuffleMode.SEQUENTIAL, playing.shuffleMode );
    }

    @Test
    public void playingGoesOnWhenTheScreenIsLeftAndShowsOnReturn() throws Exception
    {
        tap( 0 );
        // The activity is destroyed while the service keeps playing; the reopened screen has to
        // read its state back from the service.
        controller.pause().stop().destroy();
        assertTrue( service.isPlaying() );

        open();
        assertTrue( shown( R.id.pause ) );
        assertEquals( "Morning reminder", text( R.id.track_title ) );
        assertEquals( "0:04", text( R.id.time_total ) );
    }

    @Test
    public void sharingTellsWhatIsPlaying() throws Exception
    {
        tap( 0 );
        menu( R.id.share );

        Intent share = shadowOf( screen ).getNextStartedActivity();
        assertEquals( Intent.ACTION_SEND, share.getAction() );
        assertEquals( "Listening to Morning reminder", share.getStringExtra( Intent.EXTRA_TEXT ) );
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheErrorAndLeavesThePlayerUsable() throws Exception
    {
        // The live stream's server is down.
        ShadowMediaPlayer.addException( DataSource.toDataSource( "http://localhost:8765/live" ), new IOException( "Connection refused" ) );
        // The shadow player throws on this URL's data source, so the screen shows the error in the
        // title and the service ends up stopped.
        tap( 3 );
        assertEquals( "Unable to play Mawa3ed radio", text( R.id.track_title ) );
        assertTrue( service.isStopped() );

        // Another track still plays after the failure.
        tap( 0 );
        assertTrue( service.isPlaying() );
        assertEquals( "Morning reminder", text( R.id.track_title ) );
    }
}
