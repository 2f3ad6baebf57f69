/*
 * Exercises the per-feed playlist managers (Audio505431, Podcast36457 and Podcast36458) through
 * their service intents. Covered are expanding a playlist from a feed served by a local
 * PodcastHost, saving and reloading it, and the error, not-loaded and stale outcomes. Each test
 * starts a manager with context.startService and runs the AppHost until the expected broadcast is
 * recorded, then reads it back with lastBroadcast. Results come from each manager's static current
 * playlist, which the tests set before expanding and clear before loading. tearDown stops any
 * server a test left running, then shuts down the host.
 */
package com.JalreTec.mawa3ed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class PlaylistManagerTest
{
    /**
     * Extras for all managers share this one prefix. Actions and broadcasts instead use the
     * per-manager prefix that is passed in or read from the manager class.
     */
    private static final String EXTRA = "com.example.mawa3ed.PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private PodcastHost server;

    @After
    public void tearDown()
    {
        if ( server != null ) {
            server.stop();
        }
        host.shutDown();
    }

    private void startServer( File folder ) throws IOException
    {
        // The server serves the files of the given folder: the stub feeds in one test, and an
        // empty temporary folder in another.
        server = new PodcastHost( PodcastHost.DEFAULT_PORT, folder );
        server.start();
    }

    /** The EXPAND request that the podcast screen sends, after handing the manager its empty playlist. */
    private Intent expandIntent( String prefix, Class< ? > manager, String name, int files, int titles, int descriptions, int types )
    {
        // The empty playlist has only a name. It is installed as the manager's current playlist,
        // and that is the playlist the EXPAND request fills in.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( context );
        builder.name = name;
        Playlist empty = builder.build();
        // Only the two podcast managers are distinguished; any other class goes to the
        // Podcast36458 branch.
        if ( manager == Podcast36457_PlaylistManager.class ) {
            Podcast36457_PlaylistManager.setCurrentPlaylist( empty );
        } else {
            Podcast36458_PlaylistManager.setCurrentPlaylist( empty );
        }
        // The resource ids name the arrays that describe the tracks. FILENAME is the playlist name
        // plus .json. SAVE_AFTER_EXPANDING is set because the first test waits for the
        // PLAYLIST_SAVED broadcast.
        return new Intent( prefix + "action.EXPAND", null, context, manager )
                .putExtra( EXTRA + "FILES_RES_ID", files )
                .putExtra( EXTRA + "TITLES_RES_ID", titles )
                .putExtra( EXTRA + "DESCRIPTIONS_RES_ID", descriptions )
                .putExtra( EXTRA + "TRACK_TYPES_RES_ID", types )
                .putExtra( EXTRA + "FILENAME", name + ".json" )
                .putExtra( EXTRA + "SAVE_AFTER_EXPANDING", true );
    }

    /**
     * Condition for host.runUntil: it becomes true once any broadcast with this action has been
     * recorded.
     */
    private Callable< Boolean > broadcast( final String action )
    {
        return new Callable< Boolean >() {
            @Override
            public Boolean call()
            {
                return host.lastBroadcast( action ) != null;
            }
        };
    }

    @Test
    public void expandingFetchesTheFeedAndALaterLoadGivesItBackWithoutTheServer() throws Exception
    {
        String prefix = Podcast36457_PlaylistManager.getActionPrefix();
        host.listen( prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_LOADED" );
        // stubs/host holds the podcast36457 feed and its episode files, which the expand fetches.
        startServer( new File( "stubs/host" ) );

        Intent expand = expandIntent( prefix, Podcast36457_PlaylistManager.class, "Podcast36457_playlist",
                R.array.Podcast36457_track_files, R.array.Podcast36457_track_titles, R.array.Podcast36457_track_descriptions, R.array.Podcast36457_track_types );
        // The player holds the playlist that is being expanded.
        AudioService player = (AudioService) host.service( AudioService.class.getName() ).get();
        // The player gets the same playlist object that is being expanded. The size check on
        // player.getPlaylist() below shows that the expansion is visible through it.
        player.setPlaylist( Podcast36457_PlaylistManager.getCurrentPlaylist() );
        context.startService( expand );
        // Waiting for PLAYLIST_SAVED rather than PLAYLIST_EXPANDED means the json file exists
        // before the server is stopped. The later load therefore runs with no server.
        host.runUntil( broadcast( prefix + "broadcast.PLAYLIST_SAVED" ) );
        server.stop();
        server = null;

        Playlist expanded = Podcast36457_PlaylistManager.getCurrentPlaylist();
        // The feed yields two items, and item 0 is the episode2 file with duration 4.
        assertEquals( 2, expanded.size() );
        assertEquals( 2, player.getPlaylist().size() );
        assertEquals( "Keeping appointments", expanded.getItem( 0 ).title );
        assertEquals( "Tue, 08 Dec 2026 09:00:00 GMT", expanded.getItem( 0 ).date );
        assertEquals( "http://localhost:8765/podcast36457/episode2.ogg", expanded.getItem( 0 ).url );
        assertEquals( 4, expanded.getItem( 0 ).duration );
        assertEquals( "Planning your week", expanded.getItem( 1 ).title );

        // With the current playlist cleared and the server down, the load can succeed only from
        // the saved file. A maximum age of one day accepts the file that was just written.
        Podcast36457_PlaylistManager.setCurrentPlaylist( null );
        Intent load = Podcast36457_PlaylistManager.createLoadIntent( context, "Podcast36457_playlist.json" )
                .putExtra( EXTRA + "MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY );
        context.startService( load );
        host.runUntil( broadcast( prefix + "broadcast.PLAYLIST_LOADED" ) );

        Playlist loaded = Podcast36457_PlaylistManager.getCurrentPlaylist();
        assertEquals( "Podcast36457_playlist", loaded.id );
        assertEquals( 2, loaded.size() );
        assertEquals( expanded.getItem( 1 ).url, loaded.getItem( 1 ).url );
        assertEquals( "Keeping appointments", loaded.getItem( 0 ).title );
    }

    @Test
    public void aMissingOrUnreadableFeedEndsInTheErrorBroadcast() throws Exception
    {
        // Podcast36458 is addressed through its package prefix, and the same string forms both the
        // EXPAND action and the ERROR broadcast.
        String prefix = Podcast36458_PlaylistManager.getPackagePrefix();
        // The empty temporary folder serves no feed file on the first pass. On the second pass it
        // holds a file whose text is not a feed.
        File folder = Files.createTempDirectory( "host" ).toFile();
        startServer( folder );

        // null marks the pass with the missing feed. The second pass writes the unreadable one
        // before expanding.
        for ( String feed : new String[] { null, "this is no feed" } ) {
            // Clearing the recorded broadcasts makes the second pass wait for its own ERROR, not
            // find the one left by the first pass.
            host.broadcasts.clear();
            if ( feed != null ) {
                FileWriter writer = new FileWriter( new File( folder, "podcast36458.xml" ) );
                writer.write( feed );
                writer.close();
            }
            host.listen( prefix + "broadcast.ERROR" );
            context.startService( expandIntent( prefix, Podcast36458_PlaylistManager.class, "Podcast36458_playlist",
                    R.array.Podcast36458_track_files, R.array.Podcast36458_track_titles, R.array.Podcast36458_track_descriptions, R.array.Podcast36458_track_types ) );
            host.runUntil( broadcast( prefix + "broadcast.ERROR" ) );

            // Both the missing feed and the unreadable feed give the same ERROR_EXPANDING status.
            assertEquals( "ERROR_EXPANDING", host.lastBroadcast( prefix + "broadcast.ERROR" ).getStringExtra( EXTRA + "STATUS" ) );
        }
    }

    @Test
    public void aPlaylistFileThatIsNoPlaylistIsNotLoadedWithTheLoadingError() throws Exception
    {
        // All three managers load the same file from the app's files folder, and its text is not a
        // playlist.
        FileWriter writer = new FileWriter( context.getFileStreamPath( "playlist.json" ) );
        writer.write( "this is no playlist" );
        writer.close();
        String[] prefixes = { Audio505431_PlaylistManager.getActionPrefix(), Podcast36457_PlaylistManager.getActionPrefix(), Podcast36458_PlaylistManager.getPackagePrefix() };
        Intent[] loads = { Audio505431_PlaylistManager.createLoadIntent( context, "playlist.json" ),
                Podcast36457_PlaylistManager.createLoadIntent( context, "playlist.json" ), Podcast36458_PlaylistManager.createLoadIntent( context, "playlist.json" ) };

        for ( int i = 0; i < loads.length; i++ ) {
            host.listen( prefixes[ i ] + "broadcast.PLAYLIST_NOT_LOADED" );
            context.startService( loads[ i ] );
            // Each manager reports the bad file through PLAYLIST_NOT_LOADED with status
            // ERROR_LOADING. The ERROR broadcast used for failed expansions is not the one checked
            // here.
            host.runUntil( broadcast( prefixes[ i ] + "broadcast.PLAYLIST_NOT_LOADED" ) );

            assertEquals( "ERROR_LOADING", host.lastBroadcast( prefixes[ i ] + "broadcast.PLAYLIST_NOT_LOADED" ).getStringExtra( EXTRA + "STATUS" ) );
        }
    }

    @Test
    public void aSavedPlaylistIsFreshOnlyWithinTheMaximumAge() throws Exception
    {
        String prefix = Audio505431_PlaylistManager.getActionPrefix();
        host.listen( prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED" );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( context )
                .fromResources( context, R.array.Audio505431_track_files, R.array.Audio505431_track_titles, R.array.Audio505431_track_descriptions, R.array.Audio505431_track_types );
        builder.name = "Audio505431/playlist_0";
        Playlist playlist = builder.build();
        // Back-dating the timestamp by two days puts the saved file between the two maximum ages
        // tried below: older than one day and younger than three.
        playlist.timestamp = System.currentTimeMillis() - 2 * AlarmManager.INTERVAL_DAY;
        // PlaylistLoader.save writes the playlist under this file name, and both load intents
        // below read it.
        new Playlist.PlaylistLoader( playlist ).save( context, "Audio505431_playlist.json" );

        context.startService( Audio505431_PlaylistManager.createLoadIntent( context, "Audio505431_playlist.json" )
                .putExtra( EXTRA + "MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY ) );
        host.runUntil( broadcast( prefix + "broadcast.PLAYLIST_NOT_LOADED" ) );
        // With one day allowed, a file two days old is reported as STALE and not loaded.
        assertEquals( "STALE", host.lastBroadcast( prefix + "broadcast.PLAYLIST_NOT_LOADED" ).getStringExtra( EXTRA + "STATUS" ) );

        context.startService( Audio505431_PlaylistManager.createLoadIntent( context, "Audio505431_playlist.json" )
                .putExtra( EXTRA + "MAX_AGE_MILLISECS", 3 * AlarmManager.INTERVAL_DAY ) );
        // With three days allowed, the same file loads and becomes the manager's current playlist.
        host.runUntil( broadcast( prefix + "broadcast.PLAYLIST_LOADED" ) );
        assertNotNull( Audio505431_PlaylistManager.getCurrentPlaylist() );
        assertEquals( 4, Audio505431_PlaylistManager.getCurrentPlaylist().size() );
        // Index 3 is the fourth track of the Audio505431 arrays. Its LIVE_STREAM type survives the
        // save and load round trip.
        assertEquals( AudioItem.TrackType.LIVE_STREAM, Audio505431_PlaylistManager.getCurrentPlaylist().getItem( 3 ).trackType );
    }
}
