/*
 * Drives AudioService under Robolectric by starting it with play, pause and stop intents, then
 * checks the broadcasts it sends and its foreground notification. setUp registers the four
 * broadcast actions with AppHost, takes the service instance from the host and builds the
 * Audio505431 playlist from resource arrays. Each test hands that playlist to the service before
 * sending any action. The send helper runs the started services and idles the main looper, so the
 * service's work and its broadcasts are finished before any assertion reads them. tearDown shuts
 * the host down after each test.
 */
package com.JalreTec.mawa3ed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class AudioServiceTest
{
    /**
     * Suffixes are appended to these prefixes to form the action and extra names. They have to
     * match the names the service uses, or lastBroadcast and states() find nothing.
     */
    private static final String BROADCAST = "com.example.mawa3ed.broadcast.";
    private static final String EXTRA = "com.example.mawa3ed.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception
    {
        AppHost.playerTracksLast( 4000 );
        // Only actions registered here are read back later by states() and lastBroadcast. That is
        // why all four kinds of broadcast that are asserted on are listed before any command is
        // sent.
        host.listen( BROADCAST + "STATE_CHANGED", BROADCAST + "TRACK_CHANGED", BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "ERROR" );
        service = (AudioService) host.service( AudioService.class.getName() ).get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( context ).fromResources( context,
                R.array.Audio505431_track_files, R.array.Audio505431_track_titles, R.array.Audio505431_track_descriptions, R.array.Audio505431_track_types );
        builder.name = "Audio505431/playlist_0";
        playlist = builder.build();
    }

    private void send( String action, int track ) throws Exception
    {
        // Each command carries the track index and player type 2 as extras, and pause and stop
        // pass -1 as the index. The test checks that the same player type comes back in the
        // STATE_CHANGED broadcast.
        context.startService( new Intent( action, null, context, AudioService.class ).putExtra( EXTRA + "TRACK_INDEX", track ).putExtra( EXTRA + "PLAYER_TYPE", 2 ) );
        // Starting the service only queues the command. Running the started services and then
        // idling the main looper lets the command and any work it posted finish before the caller
        // asserts.
        host.runStartedServices();
        shadowOf( Looper.getMainLooper() ).idle();
    }

    private List< String > states()
    {
        List< String > states = new ArrayList<>();
        // Broadcasts are walked in the order they arrived, so the list is the sequence of states.
        // For the play, pause and stop run it reads [Preparing, Playing, Paused, Stopped].
        for ( Intent broadcast : host.broadcasts ) {
            if ( broadcast.getAction().equals( BROADCAST + "STATE_CHANGED" ) ) {
                states.add( broadcast.getStringExtra( EXTRA + "STATE" ) );
            }
        }
        return states;
    }

    @After
    public void tearDown()
    {
        host.shutDown();
    }

    @Test
    public void everyStateChangeIsBroadcastWithTheTrackAndPlayerType() throws Exception
    {
        service.setPlaylist( playlist );
        // Track index 2 is the third entry of the Audio505431 arrays. Its title is the one the
        // notification and the broadcasts are checked against.
        send( service.getPlayAction(), 2 );
        Notification playing = shadowOf( service ).getLastForegroundNotification();
        assertEquals( "Evening reminder", playing.extras.getString( Notification.EXTRA_TITLE ) );
        assertFalse( shadowOf( service ).isForegroundStopped() );
        send( service.getPauseAction(), -1 );
        send( service.getStopAction(), -1 );
        // The foreground state is checked after play, where it must still be held, and again after
        // stop, where it must be gone.
        assertTrue( shadowOf( service ).isForegroundStopped() );

        assertEquals( "[Preparing, Playing, Paused, Stopped]", states().toString() );
        Intent state = host.lastBroadcast( BROADCAST + "STATE_CHANGED" );
        assertEquals( 2, state.getIntExtra( EXTRA + "PLAYER_TYPE", 0 ) );
        assertEquals( "Evening reminder", ( (AudioItem) state.getParcelableExtra( EXTRA + "CURRENT_ITEM" ) ).title );
        assertEquals( 2, host.lastBroadcast( BROADCAST + "TRACK_CHANGED" ).getIntExtra( EXTRA + "TRACK_INDEX", -1 ) );
        assertEquals( "Evening reminder", host.lastBroadcast( BROADCAST + "NOW_PLAYING_TEXT_CHANGED" ).getStringExtra( EXTRA + "NOW_PLAYING_TEXT" ) );
    }

    @Test
    public void losingTheAudioFocusPauses() throws Exception
    {
        service.setPlaylist( playlist );
        send( service.getPlayAction(), 0 );
        // The transient focus loss is passed straight to the service's listener method without
        // going through AudioManager. It must leave the service paused.
        service.onAudioFocusChange( AudioManager.AUDIOFOCUS_LOSS_TRANSIENT );
        assertTrue( service.isPaused() );
    }
}
