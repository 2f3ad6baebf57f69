/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent branches on the intent action: LOAD reads a
 * file through Playlist.PlaylistLoader and checks its age, EXPAND feeds string-array resources
 * into a Playlist.PlaylistBuilder seeded from the current playlist, and SAVE writes the current
 * playlist back to a file. The current playlist lives in a static field, so it outlives each
 * service instance and is shared with any caller of the static accessors. Every status change goes
 * through setStatus, which keeps it in a volatile field and also commits it to private shared
 * preferences, where readStatus lets other components poll it. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the service and stops the live loader or builder
 * while the worker is still busy.
 */
package com.JalreTec.mawa3ed;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast36458_PlaylistManager extends IntentService
{
    /**
     * The four actions dispatched by onHandleIntent; ACTION_CANCEL does its work in onStartCommand
     * instead.
     */
    private static final String ACTION_LOAD = "com.example.mawa3ed.Podcast36458.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.mawa3ed.Podcast36458.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.mawa3ed.Podcast36458.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.mawa3ed.Podcast36458.PlaylistManager.action.CANCEL";

    /**
     * Result actions, sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String PLAYLIST_LOADED_BROADCAST = "com.example.mawa3ed.Podcast36458.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.example.mawa3ed.Podcast36458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.example.mawa3ed.Podcast36458.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = "com.example.mawa3ed.Podcast36458.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = "com.example.mawa3ed.Podcast36458.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a prefix without the Podcast36458 segment, so getPackagePrefix does not cover
     * them.
     */
    private static final String EXTRA_FILENAME = "com.example.mawa3ed.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.mawa3ed.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.example.mawa3ed.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.mawa3ed.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.example.mawa3ed.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.mawa3ed.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.mawa3ed.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.mawa3ed.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.mawa3ed.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86400000 ms, one day, applied only when a LOAD intent carries no
     * max-age extra.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    /**
     * Written on the worker thread by setStatus and read from the main thread in onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field, not a local, so onStartCommand and onDestroy can reach the loader that is
     * running and cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only in onStartCommand and never reset here, so any later LOAD or EXPAND in the same
     * instance reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist survives the service stopping itself once its queue is empty.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Podcast36458_PlaylistManager()
    {
        super( "Podcast36458_PlaylistManager" );
    }

    /**
     * The trailing dot is stripped by readStatus and saveStatus to form the shared-preferences
     * file name.
     */
    public static String getPackagePrefix()
    {
        return "com.example.mawa3ed.Podcast36458.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file built this way is
     * accepted whatever its age.
     */
    static Intent createLoadIntent( Context context, String playlistFilename )
    {
        Intent intent = new Intent( ACTION_LOAD, null, context, Podcast36458_PlaylistManager.class );

        intent.putExtra( EXTRA_FILENAME, playlistFilename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, (long) 0 );

        return intent;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns null on cancel, failure, staleness or a missing file; each case except cancel also
     * sets the matching status, and the caller turns a cancel into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillis )
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if ( loader == null ) {
            return null;
        }

        try {
            long fileTimestamp;
            long ageMillis;

            // The clock is read before the load, and age is that time minus the loader's stored
            // timestamp.
            fileTimestamp = System.currentTimeMillis();

            loader.load( Podcast36458_PlaylistManager.this, filename );

            if ( loader.isCancelled() || loader.isFailed() )
            {
                if ( loader.isFailed() ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
                return null;
            }

            ageMillis = fileTimestamp - loader.timestamp;

            // With maxAgeMillis 86400000 and a file stamped 90000000 ms earlier, ageMillis exceeds
            // the limit and the result is STALE; a negative age, meaning a timestamp in the
            // future, is also stale.
            if ( maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis) )
            {
                setStatus( PlaylistStatus.STALE );

                return null;
            }

            playlist = loader.toPlaylist( Podcast36458_PlaylistManager.this );

            setStatus( PlaylistStatus.FRESH );

            // AudioService hears of the new playlist before onHandleIntent stores it as current
            // and broadcasts.
            AudioService.onPlaylistLoaded( playlist );
        }
        catch ( FileNotFoundException ex ) {
            setStatus( PlaylistStatus.NOT_FOUND );
        }
        catch ( IOException ex ) {
            ex.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been saved yet; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus( ContextWrapper contextWrapper )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences;

        preferences = contextWrapper.getSharedPreferences( getPackagePrefix().substring( 0, getPackagePrefix().length() - 1 ), Context.MODE_PRIVATE );

        if ( preferences != null )
        {
            if ( preferences.contains( "STATUS" ) ) {
                status = PlaylistStatus.valueOf( preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
            }
        }

        return status;
    }

    /**
     * These helpers read the persisted status, not the instance field, so they work from any
     * ContextWrapper without a service instance.
     */
    static boolean isExpanding( ContextWrapper contextWrapper )
    {
        PlaylistStatus state = readStatus( contextWrapper );

        return state == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
    {
        PlaylistStatus state = readStatus( contextWrapper );

        return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
    {
        PlaylistStatus state = readStatus( contextWrapper );

        return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
    }

    /**
     * A null playlist, a null or empty filename or an IOException all fall through to ERROR_SAVING
     * and an error broadcast; only a completed save returns early with SAVED.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        if ( playlist != null )
        {
            if ( filename != null )
            {
                if ( !"".equals( filename ) )
                {
                    try {
                        setStatus( PlaylistStatus.SAVING );

                        // The playlist is wrapped in a loader for writing and stored in the shared
                        // field so a cancel can reach it.
                        loader = new Playlist.PlaylistLoader(playlist);

                        if ( loader == null ) {
                            return;
                        }

                        loader.save( Podcast36458_PlaylistManager.this, filename );

                        setStatus( PlaylistStatus.SAVED );

                        broadcastPlaylistSaved( filename );

                        return;
                    }
                    catch ( IOException ex ) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // A running save is left alone; only a load is marked cancelled when the service is
        // destroyed.
        if ( status != PlaylistStatus.SAVING && loader != null ) { // Try to stop loading asap.
            if ( loader.isLoading() || loader.isSaving() )
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ( expander != null ) { // Try to stop expanding asap.
            if ( expander.isPending() || expander.isRunning() )
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time, so the branches never
     * overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent )
    {
        if ( intent != null )
        {
            final String action = intent.getAction();

            if ( ACTION_LOAD.equals( action ) )
            {
                setStatus( PlaylistStatus.LOADING );

                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                final long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT );

                Playlist playlist;

                if ( filename == null || "".equals( filename ) )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );

                    return;
                }

                playlist = loadPlaylist( filename, maxAgeMillis );

                // Checked after the load so a cancelled run reports CANCELLED_LOADING rather than
                // NOT_LOADED; the expander test also covers a builder from an earlier EXPAND.
                if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) )
                {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( filename, null );

                    return;
                }

                if ( playlist == null )
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction( PLAYLIST_NOT_LOADED_BROADCAST );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                    // The status name (STALE, NOT_FOUND or ERROR_LOADING) lets receivers tell why
                    // nothing was loaded.
                    broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
                    broadcastIntent.putExtra( EXTRA_FILENAME, filename );

                    broadcastManager.sendBroadcast( broadcastIntent );

                    return;
                }

                if ( playlist != null )
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction( PLAYLIST_LOADED_BROADCAST );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                    // Stored before the broadcast so receivers calling getCurrentPlaylist already
                    // see the new playlist.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                    broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

                    broadcastManager.sendBroadcast( broadcastIntent );
                }

                return;
            }

            if ( ACTION_EXPAND.equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );

                boolean saveAfterExpanding;
                Playlist originalPlaylist;
                Playlist expandedPlaylist = null;
                String expandedPlaylistID = null;
                String filename = "";
                int filesResID = 0;
                int titlesResID = 0;
                int descriptionsResID = 0;
                int trackTypesResID = 0;

                // EXPAND builds on whatever playlist is current, so a LOAD or setCurrentPlaylist
                // has to come first.
                originalPlaylist = getCurrentPlaylist();

                if ( originalPlaylist == null )
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, expandedPlaylistID );

                    return;
                }

                expandedPlaylistID = originalPlaylist.id;

                // All four IDs go straight to getStringArray below, so the intent has to carry a
                // valid string-array ID for each one.
                filesResID = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                titlesResID = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                descriptionsResID = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                trackTypesResID = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                filename = intent.getStringExtra( EXTRA_FILENAME );
                // A null filename still passes this test, since it is not equal to "";
                // savePlaylist then ends in ERROR_SAVING.
                saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

                if ( cancelled )
                {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, originalPlaylist.id );

                    return;
                }
                else if ( originalPlaylist != null )
                {
                    Resources resources;

                    resources = getResources();

                    if ( resources != null )
                    {
                        Playlist.PlaylistBuilder builder;
                        String[] filesArray;
                        String[] titlesArray;
                        String[] descriptionsArray;
                        String[] trackTypesArray;

                        expander = new Playlist.PlaylistBuilder( originalPlaylist.id, originalPlaylist.title );

                        if ( expander == null ) {
                            return;
                        }

                        filesArray = resources.getStringArray( filesResID );
                        titlesArray = resources.getStringArray( titlesResID );
                        descriptionsArray = resources.getStringArray( descriptionsResID );
                        trackTypesArray = resources.getStringArray( trackTypesResID );
                        builder = expander;

                        // The builder starts from the original tracks and metadata and then
                        // receives the four resource arrays through addTracks.
                        builder.tracks = originalPlaylist.tracks;
                        builder.link = originalPlaylist.link;
                        builder.owner = originalPlaylist.ownerClassName;
                        builder.description = originalPlaylist.description;
                        builder.imageUrl = originalPlaylist.imageUrl;

                        expandedPlaylist = builder.addTracks( filesArray, titlesArray, descriptionsArray, trackTypesArray ).build();
                    }
                }

                // Checked after build so a cancel that came in during expansion reports
                // CANCELLED_EXPANDING.
                if ( expander != null )
                {
                    if ( expander.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, expandedPlaylistID );

                        return;
                    }
                }

                if ( expandedPlaylist != null )
                {
                    setStatus( PlaylistStatus.EXPANDED );

                    AudioService.onPlaylistExpanded( expandedPlaylist );

                    if ( expandedPlaylist != null )
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( PLAYLIST_EXPANDED_BROADCAST );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                        // The expanded playlist replaces the current one only after AudioService
                        // has been told of it.
                        currentPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );

                        broadcastManager.sendBroadcast( broadcastIntent );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, expandedPlaylistID );

                    return;
                }

                // Runs after the EXPANDED broadcast, so status then moves on to SAVING and then
                // SAVED or ERROR_SAVING.
                if ( saveAfterExpanding )
                {
                    savePlaylist( expandedPlaylist, filename );
                }

                return;
            }

            if ( ACTION_SAVE.equals( action ) )
            {
                setStatus( PlaylistStatus.SAVING );

                // Saves the static current playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist( getCurrentPlaylist(), intent.getStringExtra( EXTRA_FILENAME ) );

                return;
            }

            // Nothing is left to do here; the flag and the stop were already applied in
            // onStartCommand.
            if ( ACTION_CANCEL.equals( action ) )
            {
                return;
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches a
     * job that is running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId )
    {
        if ( intent != null )
        {
            if ( ACTION_CANCEL.equals( intent.getAction() ) )
            {
                cancelled = true;

                if ( loader != null ) { // Try to stop loading asap.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if ( expander != null ) { // Try to stop expanding asap.
                    expander.cancel();
                }

                // Stopping the service also triggers onDestroy, which repeats the cancel attempts.
                stopSelf();
            }
        }

        return super.onStartCommand( intent, flags, startId );
    }

    /**
     * commit writes synchronously, so readStatus in other components sees the new value as soon as
     * this returns.
     */
    private void setStatus( PlaylistStatus value )
    {
        status = value;

        saveStatus( "STATUS", value );
    }

    private void saveStatus(String key, PlaylistStatus value )
    {
        SharedPreferences preferences = null;
        SharedPreferences.Editor editor = null;

        preferences = getSharedPreferences( getPackagePrefix().substring( 0, getPackagePrefix().length() - 1 ), Context.MODE_PRIVATE );

        if ( preferences != null )
        {
            editor = preferences.edit();

            if ( editor != null )
            {
                editor.putString( key, value.name() );

                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved( String filename )
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( Podcast36458_PlaylistManager.PLAYLIST_SAVED_BROADCAST );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

        broadcastIntent.putExtra( Podcast36458_PlaylistManager.EXTRA_FILENAME, filename );

        broadcastManager.sendBroadcast( broadcastIntent );
    }

    /**
     * Carries the current status name, plus the filename and playlist ID when they are known.
     */
    private void broadcastError( String filename, String expandedPlaylistID )
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( Podcast36458_PlaylistManager.ERROR_BROADCAST );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

        broadcastIntent.putExtra( Podcast36458_PlaylistManager.EXTRA_STATUS, status.name() );

        if ( filename != null ) {
            broadcastIntent.putExtra( Podcast36458_PlaylistManager.EXTRA_FILENAME, filename );
        }

        if ( expandedPlaylistID != null ) {
            broadcastIntent.putExtra( Podcast36458_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylistID );
        }

        broadcastManager.sendBroadcast( broadcastIntent );
    }
}
