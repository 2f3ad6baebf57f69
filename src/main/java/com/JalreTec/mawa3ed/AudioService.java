/*
 * A PLAY request settles on a playlist and an index. startTrack then releases any old MediaPlayer,
 * builds a new one, picks the source and prepares it asynchronously. onPrepared seeks to any
 * waiting position and calls resume, which takes audio focus, starts playback and goes foreground.
 * Every state change passes through setState, which mirrors the state into the playlist and
 * broadcasts it. The static instance lets playlist managers hand over loaded or expanded
 * playlists, which are applied on the service's handler.
 */
package com.JalreTec.mawa3ed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist in the background with Android's MediaPlayer: assets, local files,
 * downloaded episodes, remote files and live streams. Screens bind to it and start it with the
 * PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it tells them of each change by local broadcasts
 * and shows a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener
{
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.example.mawa3ed.audio.action.";
    private static final String BROADCAST = "com.example.mawa3ed.broadcast.";
    private static final String EXTRA = "com.example.mawa3ed.extra.";
    private static final String CHANNEL = "audio_player";
    /**
     * How often, in milliseconds, the position is broadcast while playing.
     */
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The running service, for the playlist managers' hooks. */
    private static AudioService instance;

    /** Set by screens: 0 for the audio list, 2 for the podcast screens; it goes out with each state change. */
    public int playerType;
    public int resumeFlags;
    /** The index of the track being played in the playlist. */
    public int trackIndex = -1;

    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    private boolean localFile;
    private boolean active;
    /**
     * Read and reset to true by each play, so setResumeRequested(false) affects only the next
     * PLAY.
     */
    private boolean resumeRequested = true;
    /**
     * Milliseconds to seek to once the next player is prepared. It is set by seekTo before
     * preparation and by play while a playlist is being loaded.
     */
    private int startPosition;
    /**
     * Set from a TITLE extra, but startTrack replaces it with the title of the track it starts.
     */
    private String nowPlayingText;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private BroadcastReceiver playlistReceiver;
    private final Handler handler = new Handler();
    /**
     * The runnable reposts itself only while the state is Playing, so pausing ends the loop at its
     * next run. release removes it at once.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run()
        {
            if ( state == PlayerState.Playing ) {
                broadcastPosition();
                handler.postDelayed( this, POSITION_INTERVAL_MILLIS );
            }
        }
    };

    /** A playlist manager has loaded a playlist: the service takes it if it was waiting for it. */
    public static void onPlaylistLoaded( Playlist loaded )
    {
        final AudioService service = instance;
        // The hand-over is posted to the handler so the service's fields change on its thread.
        // takePendingPlaylist checks the id again, since the wait may have ended in between.
        if ( service != null && loaded != null && loaded.id.equals( service.pendingPlaylistId ) ) {
            final Playlist playlist = loaded;
            service.handler.post( new Runnable() {
                @Override
                public void run()
                {
                    service.takePendingPlaylist( playlist );
                }
            } );
        }
    }

    /** A playlist manager has expanded a playlist: a service holding it takes the expansion and stays on its track. */
    public static void onPlaylistExpanded( final Playlist expanded )
    {
        final AudioService service = instance;
        if ( service != null && expanded != null ) {
            service.handler.post( new Runnable() {
                @Override
                public void run()
                {
                    if ( expanded.isSamePlaylist( service.playlist ) ) {
                        if ( service.currentItem != null ) {
                            // The current item is looked up again in the expanded list, so
                            // trackIndex keeps pointing at the track being played.
                            service.trackIndex = expanded.indexOf( service.currentItem );
                            expanded.setCurrentIndex( service.trackIndex );
                        }
                        service.playlist = expanded;
                    }
                }
            } );
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Cleared in onDestroy only while it still points at this service.
        instance = this;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // Channels exist from Android O on. Low importance shows the notification without a
            // sound.
            NotificationChannel channel = new NotificationChannel( CHANNEL, getString( R.string.audio_player_notification_channel ), NotificationManager.IMPORTANCE_LOW );
            ( (NotificationManager) getSystemService( NOTIFICATION_SERVICE ) ).createNotificationChannel( channel );
        }
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        return new ServiceBinder<>( this );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // A null intent or a missing action matches no action and does nothing.
        String action = intent != null && intent.getAction() != null ? intent.getAction() : "";
        if ( intent != null && intent.hasExtra( EXTRA + "PLAYER_TYPE" ) ) {
            // The player type is applied before the action, so state broadcasts caused by this
            // request already carry it.
            playerType = intent.getIntExtra( EXTRA + "PLAYER_TYPE", playerType );
        }
        if ( action.equals( getPlayAction() ) ) {
            play( intent );
        } else if ( action.equals( getPauseAction() ) ) {
            pause();
        } else if ( action.equals( getStopAction() ) ) {
            stop();
        } else if ( action.equals( getNextAction() ) ) {
            // When the playlist cannot move on, the request is ignored and the current track is
            // left as it is.
            if ( playlist != null && playlist.next( Playlist.AdvanceReason.MANUAL ) ) {
                startTrack( playlist.getCurrentIndex(), 0 );
            }
        } else if ( action.equals( getPrevAction() ) ) {
            if ( playlist != null && playlist.previous() ) {
                startTrack( playlist.getCurrentIndex(), 0 );
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        release();
        handler.removeCallbacksAndMessages( null );
        unregisterPlaylistReceiver();
        if ( instance == this ) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction()
    {
        return ACTION + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION + "STOP";
    }

    public String getNextAction()
    {
        return ACTION + "NEXT";
    }

    public String getPrevAction()
    {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** The screens hand over the playlist they show; the track being played goes on playing. */
    public void setPlaylist( Playlist playlist )
    {
        this.playlist = playlist;
    }

    public void setActive( boolean active )
    {
        this.active = active;
    }

    public boolean isActive()
    {
        return active;
    }

    /** Whether a PLAY for the paused track goes on from where it stopped; false makes the next PLAY start it anew. */
    public void setResumeRequested( boolean resumeRequested )
    {
        this.resumeRequested = resumeRequested;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode( Playlist.RepeatMode repeatMode )
    {
        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlayerState getState()
    {
        return state;
    }

    public int getPlayerType()
    {
        return playerType;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public String getTitle()
    {
        return currentItem != null && currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : getString( R.string.no_track );
    }

    public String getNowPlayingText()
    {
        return nowPlayingText != null ? nowPlayingText : getTitle();
    }

    public boolean isPrepared()
    {
        return player != null && ( state == PlayerState.Playing || state == PlayerState.Paused );
    }

    public boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming()
    {
        return state != PlayerState.Stopped && streaming;
    }

    public boolean isPlayingLocalFile()
    {
        return state != PlayerState.Stopped && localFile;
    }

    /** The position in the track in milliseconds, 0 when nothing is prepared. */
    public int getCurrentPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : 0;
    }

    /** The track's length in milliseconds, -1 when unknown. */
    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo( int position )
    {
        if ( isPrepared() ) {
            player.seekTo( position );
        } else {
            startPosition = position;
        }
    }

    private void play( Intent intent )
    {
        // Without TRACK_INDEX, the playlist's current index is used, or 0 when there is no
        // playlist.
        int index = intent.getIntExtra( EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
        int seekTo = intent.getIntExtra( EXTRA + "SEEK_TO", 0 );
        String playlistId = intent.getStringExtra( EXTRA + "PLAYLIST_ID" );
        if ( intent.hasExtra( EXTRA + "TITLE" ) ) {
            nowPlayingText = intent.getStringExtra( EXTRA + "TITLE" );
        }
        boolean resume = resumeRequested;
        resumeRequested = true;

        // A request without PLAYLIST_ID, or naming the held playlist, plays from the held
        // playlist. Without a load intent, play also goes on with whatever playlist is held.
        if ( playlistId != null && ( playlist == null || !playlistId.equals( playlist.id ) ) ) {
            // A play request from a notification or a finished download names a playlist that the
            // service does not hold: its manager loads it, and playing waits for it.
            PendingIntent load = intent.getParcelableExtra( EXTRA + "PLAYLIST_LOAD_INTENT" );
            String prefix = intent.getStringExtra( EXTRA + "PLAYLIST_MANAGER_PREFIX" );
            if ( load != null ) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                startPosition = seekTo;
                // The receiver is registered before the load is sent, so an early failure answer
                // is not missed.
                waitForPlaylist( prefix );
                try {
                    load.send();
                } catch ( PendingIntent.CanceledException e ) {
                    pendingPlaylistId = null;
                    broadcastError( getString( R.string.error_no_playlist ) );
                }
                return;
            }
        }
        if ( playlist == null ) {
            broadcastError( getString( R.string.error_no_playlist ) );
            return;
        }
        // For example, index 7 in a five-track list becomes 0. In an empty playlist the index is
        // left unchanged.
        if ( !playlist.isValidIndex( index ) && playlist.size() > 0 ) {
            index = 0;
        }
        // Playback resumes only when paused on the same index and the same item. Paused on track
        // 2, a PLAY for track 2 goes on, while a PLAY for track 3 starts anew. Without SEEK_TO,
        // the paused position is kept.
        if ( resume && state == PlayerState.Paused && index == trackIndex && getCurrentItem().isSameAs( playlist.getItem( index ) ) ) {
            if ( intent.hasExtra( EXTRA + "SEEK_TO" ) ) {
                player.seekTo( seekTo );
            }
            resume();
            return;
        }
        startTrack( index, seekTo );
    }

    private void waitForPlaylist( String prefix )
    {
        // Only one wait exists at a time; a new request drops the earlier receiver.
        unregisterPlaylistReceiver();
        // Without a prefix, no failure can be heard, and the wait ends only through
        // onPlaylistLoaded.
        if ( prefix == null ) {
            return;
        }
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive( Context context, Intent intent )
            {
                // The hook normally hands the playlist over first; a load that found no playlist
                // ends the wait.
                if ( intent.getAction().endsWith( "PLAYLIST_NOT_LOADED" ) || intent.getAction().endsWith( "ERROR" ) ) {
                    pendingPlaylistId = null;
                    broadcastError( getString( R.string.error_no_playlist ) );
                }
                // The receiver is removed after any matching broadcast.
                unregisterPlaylistReceiver();
            }
        };
        // A manager answers with its own prefix followed by "broadcast.PLAYLIST_NOT_LOADED" or
        // "broadcast.ERROR".
        IntentFilter filter = new IntentFilter( prefix + "broadcast.PLAYLIST_NOT_LOADED" );
        filter.addAction( prefix + "broadcast.ERROR" );
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        LocalBroadcastManager.getInstance( this ).registerReceiver( playlistReceiver, filter );
    }

    private void unregisterPlaylistReceiver()
    {
        if ( playlistReceiver != null ) {
            LocalBroadcastManager.getInstance( this ).unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }
    }

    private void takePendingPlaylist( Playlist loaded )
    {
        if ( loaded.id.equals( pendingPlaylistId ) ) {
            pendingPlaylistId = null;
            unregisterPlaylistReceiver();
            playlist = loaded;
            // Starts the track and position kept from the request that began the wait.
            startTrack( pendingTrackIndex, startPosition );
        }
    }

    /** Prepares and plays a track of the playlist from the given position. */
    private void startTrack( int index, int position )
    {
        AudioItem item = playlist.getItem( index );
        // The old player is released before the null check, so a missing item also ends the
        // current playback.
        release();
        if ( item == null ) {
            setState( PlayerState.Stopped );
            return;
        }
        playlist.setCurrentIndex( index );
        // TRACK_CHANGED goes out only when the index or the item differs; restarting the same
        // track sends none.
        if ( index != trackIndex || !item.isSameAs( currentItem ) ) {
            trackIndex = index;
            currentItem = item;
            broadcast( new Intent( BROADCAST + "TRACK_CHANGED" ).putExtra( EXTRA + "TRACK_INDEX", index ) );
        }
        // A TITLE given with PLAY thus lasts only when a paused track is resumed instead of
        // started.
        if ( nowPlayingText == null || !nowPlayingText.equals( item.title ) ) {
            nowPlayingText = item.title;
            broadcast( new Intent( BROADCAST + "NOW_PLAYING_TEXT_CHANGED" ).putExtra( EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText() ) );
        }
        startPosition = position;
        player = new MediaPlayer();
        player.setAudioStreamType( AudioManager.STREAM_MUSIC );
        player.setOnPreparedListener( this );
        player.setOnCompletionListener( this );
        player.setOnErrorListener( this );
        player.setOnSeekCompleteListener( new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete( MediaPlayer mediaPlayer )
            {
                broadcastPosition();
            }
        } );
        try {
            // The downloaded copy's path comes from AudioCacheMap's file-name rule through its
            // empty map, so no cache map has to be loaded. Example: a REMOTE item whose file
            // exists there plays from disk, with localFile true and streaming false.
            File cached = new File( AudioCacheMap.EMPTY.getFilePath( item.url ) );
            localFile = item.isLocalFile() || ( item.isRemote() && cached.exists() );
            // A live stream never counts as local. A PODCAST item is neither local nor streaming
            // and is opened by its address.
            streaming = ( item.isRemote() || item.isLiveStream() ) && !localFile;
            if ( item.isAsset() ) {
                // Asset names are relative to the playlist's folder.
                AssetFileDescriptor descriptor = getAssets().openFd( playlist.folder + "/" + item.url );
                player.setDataSource( descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength() );
                // MediaPlayer allows the caller to close the descriptor once setDataSource
                // returns.
                descriptor.close();
            } else if ( item.isRemote() && cached.exists() ) {
                player.setDataSource( cached.getPath() );
            } else {
                player.setDataSource( item.url );
            }
            setState( PlayerState.Preparing );
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch ( IOException | RuntimeException e ) {
            // A missing asset or an address the player refuses ends here, with the state set to
            // Stopped and an error broadcast.
            fail( getString( R.string.error_unable_to_play, item.title ) );
        }
    }

    @Override
    public void onPrepared( MediaPlayer mediaPlayer )
    {
        // The position is used once and then reset, so the next track starts at 0.
        if ( startPosition > 0 ) {
            mediaPlayer.seekTo( startPosition );
        }
        startPosition = 0;
        resume();
    }

    private void resume()
    {
        AudioManager audioManager = (AudioManager) getSystemService( AUDIO_SERVICE );
        audioManager.requestAudioFocus( this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN );
        player.start();
        setState( PlayerState.Playing );
        // Each start rebuilds the notification, so it shows the current title.
        startForeground( R.id.audio_player_notification, buildNotification() );
        // Any pending run is removed first, so only one position loop runs.
        handler.removeCallbacks( positionUpdater );
        handler.post( positionUpdater );
    }

    private void pause()
    {
        // Only a playing track can be paused; a pause while Preparing is ignored, and onPrepared
        // still starts playback.
        if ( state == PlayerState.Playing ) {
            player.pause();
            setState( PlayerState.Paused );
            broadcastPosition();
            // false keeps the notification on screen while leaving the foreground state.
            stopForeground( false );
        }
    }

    private void stop()
    {
        // The track index and current item are kept, so screens still show the last track.
        release();
        setState( PlayerState.Stopped );
    }

    @Override
    public void onCompletion( MediaPlayer mediaPlayer )
    {
        // When next returns false, playback stops.
        if ( playlist != null && playlist.next( Playlist.AdvanceReason.COMPLETED ) ) {
            startTrack( playlist.getCurrentIndex(), 0 );
        } else {
            stop();
        }
    }

    @Override
    public boolean onError( MediaPlayer mediaPlayer, int what, int extra )
    {
        fail( getString( R.string.error_unable_to_play, getCurrentItem().title ) );
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }

    @Override
    public void onAudioFocusChange( int focusChange )
    {
        // A phone call or another player takes the audio focus: playing pauses.
        if ( focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ) {
            pause();
        }
    }

    /** Ends the track that cannot be played and tells the screens; the player is ready for another. */
    private void fail( String message )
    {
        release();
        setState( PlayerState.Stopped );
        broadcastError( message );
    }

    private void release()
    {
        // Focus is given up only when a player existed, and the notification is removed.
        handler.removeCallbacks( positionUpdater );
        if ( player != null ) {
            player.release();
            player = null;
            ( (AudioManager) getSystemService( AUDIO_SERVICE ) ).abandonAudioFocus( this );
        }
        stopForeground( true );
    }

    private Notification buildNotification()
    {
        // The notification opens the screen that owns the playlist, else the app's start screen.
        Intent open = getPackageManager().getLaunchIntentForPackage( getPackageName() );
        if ( playlist != null && playlist.ownerClassName != null ) {
            open = new Intent().setClassName( this, playlist.ownerClassName );
        }
        // With SINGLE_TOP, a screen already on top gets the intent instead of a second copy being
        // opened.
        open.putExtra( "fromNotification", true ).addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
        return new NotificationCompat.Builder( this, CHANNEL )
                .setContentTitle( getNowPlayingText() )
                .setContentText( playlist != null ? playlist.title : "" )
                .setSmallIcon( android.R.drawable.ic_media_play )
                .setContentIntent( PendingIntent.getActivity( this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT ) )
                .addAction( android.R.drawable.ic_media_pause, getString( R.string.pause ),
                        PendingIntent.getService( this, 1, new Intent( getPauseAction(), null, this, AudioService.class ), 0 ) )
                .setOngoing( true )
                .build();
    }

    private void setState( PlayerState newState )
    {
        state = newState;
        if ( playlist != null ) {
            // The playlist keeps a copy of the state, which its screens can read.
            playlist.state = newState;
        }
        // Every call is broadcast, even when the state has not changed.
        broadcast( new Intent( BROADCAST + "STATE_CHANGED" )
                .putExtra( EXTRA + "STATE", newState.name() )
                .putExtra( EXTRA + "PLAYER_TYPE", playerType )
                .putExtra( EXTRA + "CURRENT_ITEM", getCurrentItem() ) );
    }

    private void broadcastPosition()
    {
        broadcast( new Intent( BROADCAST + "POSITION_CHANGED" )
                .putExtra( EXTRA + "SEEK_POSITION", getCurrentPosition() )
                .putExtra( EXTRA + "FILE", getCurrentItem().url ) );
    }

    private void broadcastError( String message )
    {
        broadcast( new Intent( BROADCAST + "ERROR" ).putExtra( EXTRA + "ERROR_MESSAGE", message ) );
    }

    private void broadcast( Intent intent )
    {
        // CATEGORY_DEFAULT lets the broadcast match filters that list that category.
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
    }
}
