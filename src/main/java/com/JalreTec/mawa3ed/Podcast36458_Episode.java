/*
 * Shows one episode of a playlist and drives its playback, download and cache state from a screen
 * with title, description, seek bar, status text and play/pause buttons. onStart binds an audio
 * player service and an audio cache service and registers three local broadcast receivers; onStop
 * releases all of them, so every service reference may be null between those calls and each use is
 * guarded. The shown episode is chosen by trackIndex, which showTrack sets from saved state, the
 * launching intent, a new intent or a TRACK_CHANGED broadcast. In the cache, each episode is
 * identified by its url. Playback requests reach the audio service as intents, and the receivers
 * and a one-second progress loop push service and cache events back into the status text, seek
 * bar, buttons and menus.
 */
package com.JalreTec.mawa3ed;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Overrides the superclass's toolbar, menu and ad hooks. Lifecycle order matters: onStart creates
 * the bindings and receivers that onStop tears down, and the connection callbacks arrive
 * asynchronously after onStart returns, so code that runs before them sees null services.
 */
public class Podcast36458_Episode extends AndromoActivity {
    // The tracking id for this activity.
    int trackingId = -1;

    // Android manager, helps with broadcasting messages
    private LocalBroadcastManager broadcastManager;

    // The current index in the playlist
    private int trackIndex = -1;

    // A reference to the playlist
    private Playlist playlist;

    // References to the menu items
    private MenuItem gotoCurrentItem;
    /**
     * These option items are captured in onCreateOptionsMenu and stay null until the menu is first
     * built, which is why updateMenuItems and onPrepareOptionsMenu null-check each one before
     * touching it.
     */
    private MenuItem downloadItem;
    /**
     * Shown only while the current remote file is in the download pipeline; updateMenuItems and
     * onPrepareOptionsMenu set its visibility from the cache service's status for the current url.
     */
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Controls the share menu visibility
    private boolean shareEnabled = false;

    // User preference for play button behavior(stream or cached)
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    // > Audio service
    // A reference to the bound audio service
    private AudioService audioService;

    // A reference to the AudioCacheService
    private AudioCacheService cacheService;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. Together with
     * audioBindPending it stops onStart from issuing a second bindService while one is already
     * connected or in flight.
     */
    private boolean audioConnected;
    /**
     * Set just before each bindService call for the audio service, in onStart and
     * startAudioService, so that repeated onStart calls do not bind twice; onStop resets it
     * together with audioConnected.
     */
    private boolean audioBindPending;

    /**
     * Becomes true as soon as cacheConnection receives the binder, even when the held service
     * reference turns out to be null. While it is true, onStart only reloads the cache files
     * instead of binding again.
     */
    private boolean cacheServiceBound;
    /**
     * Guards the window between bindService and onServiceConnected for the cache service, so a
     * second onStart in that window does not start and bind the service a second time; onStop
     * clears it.
     */
    private boolean cacheBindPending;

    // A receiver for the service broadcast messages
    private AudioServiceReceiver audioReceiver;

    // A receiver for the file downloader broadcast messages
    private FileDownloaderReceiver downloadReceiver;

    // A receiver for the service broadcast messages
    private AudioCacheServiceReceiver cacheReceiver;

    // >

    // Download progress indicator
    private ProgressBar downloadProgress;

    // Handler to run the delayed status reset
    private final Handler handler = new Handler();

    // The current accent color
    private int accentColor = 0xDFFFFFFF;

    // The current toolbar background color
    private int toolbarColor;

    // A click listener for the play button
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Both listeners are created once with the activity; updatePlayPauseButtons swaps which one
     * handles clicks on the buttons group, while the play and pause buttons keep their own
     * listener from onCreate.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // The buttons group
    private View buttonsView;
    /**
     * Looked up lazily in onCreate and updatePlayPauseButtons. Once updatePlayPauseButtons has run
     * with both buttons present, exactly one of play and pause is visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cached lookup of the elapsed-time view. stopStatusBlink acts only after this view has been
     * found, because its job is to make the view visible again after blinking.
     */
    private TextView currentTimeText;
    /**
     * Found lazily by setTotalTime. It shows the service duration in setupSeekBar or the item's
     * own duration in showTrack, whichever ran last.
     */
    private TextView totalTimeText;

    // The status text view
    private TextView statusText;

    // The seek bar
    private SeekBar seekBar;

    // Whether downloads are offered in the context menu and options menu
    private static boolean downloadsEnabled = false;

    // Decides whether the parent activity can be reached
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Connection to the audio service
    private ServiceConnection audioConnection = new ServiceConnection() {
        // The binder is a ServiceBinder holding a reference to the service. If that reference yields
        // null, nothing else runs, and audioConnected stays false so a later start can try again.
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null) {
                return;
            }

            audioConnected = true;
            // setupSeekBar needs audioService to decide between live position and saved position,
            // so it runs only now that the service is known.
            setupSeekBar();

            // Two cases follow. When this screen already has a playlist, that playlist is pushed
            // to the service. When it has none, the block further down may adopt the service's own
            // playlist.
            if (playlist != null) {
                // Hand our playlist to the service, unless it is busy with its own
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is replaced only when it is idle. One that is
                // preparing, playing or paused for a different list is left in place, so opening
                // this screen never interrupts other playback.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // When both objects describe the same list, the local reference switches
                        // to the service's instance, so the current index and state read
                        // afterwards come from the object the service updates.
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.state != AudioService.PlayerState.Preparing
                            && servicePlaylist.state != AudioService.PlayerState.Playing
                            && servicePlaylist.state != AudioService.PlayerState.Paused) {
                        audioService.setPlaylist(playlist);
                        // Player type 2 matches the PLAYER_TYPE extra in every intent this class
                        // sends and the filter in AudioServiceReceiver, so broadcasts for this
                        // service state are accepted here.
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu, because the go-to-current item depends on whether the
                // service now holds this playlist.
                supportInvalidateOptionsMenu();

                // Blink the time if the shown track is the paused one
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.getState() == AudioService.PlayerState.Paused) {
                    // Blinking starts only when the paused item is the item shown. For example,
                    // playlist current index 3, trackIndex 3, service state Paused and isSameAs
                    // true makes the elapsed time start blinking; trackIndex 4 would not.
                    AudioItem currentTrackInfo = playlist.getCurrentItem();
                    if (currentTrackInfo != null && currentTrackInfo.isSameAs(audioService.getCurrentItem())) {
                        startStatusBlink();
                    }
                }
                // Returns so that the adoption branch below runs only when this screen started
                // without a playlist.
                return;
            }

            // Take over the service's playlist if it belongs to this activity
            Playlist servicePlaylist = audioService.getPlaylist();
            // Adoption needs a non-empty service playlist played under player type 2 whose owner
            // matches this class. The owner matches if ownerClassName equals this class's name or
            // if this class's name contains ownerName.
            if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                String className = Podcast36458_Episode.this.getClass().getName();
                if (className.equals(servicePlaylist.ownerClassName) || className.contains(servicePlaylist.ownerName)) {
                    playlist = servicePlaylist;
                    // showTrack at the service's current index fills every view and calls
                    // syncWithService, so the screen opens on whatever the service is handling.
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }

        // Called when the service process goes away unexpectedly. Clearing the reference makes
        // every guarded use treat playback as absent until the next bind.
        @Override public void onServiceDisconnected(ComponentName name) {
            audioConnected = false;
            audioService = null;
        }
    };

    // Connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the cache service in the same way as the audio
            // binder. The bound flag is set even when that reference is null.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            if (cacheService != null) {
                // Load the cache files
                cacheService.setCurrentFile("audio_cache.dat");
                // The shared cache file is made current first and the podcast-specific file is
                // merged into it. onStart repeats the same pair whenever it finds the service
                // still bound.
                cacheService.mergeFile("Podcast36458_cache.dat");

                if (playlist != null) {
                    // Status, saved position and menu items are refreshed only for the shown
                    // track. Until then they could not be computed, because each of them reads the
                    // cache service.
                    AudioItem currentTrackInfo = playlist.getItem(trackIndex);
                    if (currentTrackInfo != null) {
                        updateCacheStatus(currentTrackInfo.url);

                        // Restore the saved position unless the service is on this track
                        if (!isPlayingCurrentTrack()) {
                            // If the service is already on this track of the same playlist,
                            // setupSeekBar shows the live position, so the saved cache position is
                            // not applied over it.
                            restoreSeekProgress(currentTrackInfo.url);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        // Clearing both fields lets onStart bind again and makes the download menu entries hide on
        // their next update.
        @Override public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Builds the view hierarchy, wires the buttons and context menus, and selects the initial
     * track. Binding to the services is left to onStart, so the status and menu parts of showTrack
     * only fill in once the connections arrive.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The title comes from the activity title string resource, the same string returned for
        // analytics.
        setToolbarTitle(R.string.Podcast36458_activity_title);

        // Add the player controls
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub only once. setInflatedId(NO_ID) keeps the
        // inflated layout's own root id instead of replacing it with the stub's id.
        if (musicControlsStub != null) {
            // Set controls layout
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View childView = musicControlsStub.inflate();
            // inflate returns the new root view; a null result leaves the stub hidden instead of
            // showing an empty area.
            if (childView == null) {
                // Hide the stub
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Set play button click handler
        if (playButton == null) {
            // The lookup runs after the stub inflation above, because the play and pause buttons
            // live inside the inflated controls layout.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the buttons group opens the menu built by
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        // Set pause button click handler
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            // The buttons group gets its click listener later from updatePlayPauseButtons; here it
            // is only registered for the context menu.
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Get the activity tracking id
        if (trackingId == -1) trackingId = ActivityIdResolver.getActivityId(this, "com.JalreTec.mawa3ed.Podcast36458");

        // Check saved state
        if (savedInstanceState != null) {
            // Restores the index that onSaveInstanceState writes under "Track". Bundle.getInt
            // returns 0 when the key is missing.
            trackIndex = savedInstanceState.getInt("Track");

            // Without a playlist showTrack is skipped; onStart loads the playlist and repeats the
            // selection from trackIndex.
            if (playlist != null && trackIndex != -1) {
                // Update the contents
                showTrack(trackIndex);
            }
        }

        // If we still don't have the selected track in the playlist
        if (playlist != null && trackIndex == -1) {
            // The intent's TRACK_INDEX extra is used only when saved state gave no index; -1
            // stands for no selection.
            final Intent incomingIntent = getIntent();
            if (incomingIntent != null) {
                // Get the track from the intent
                int selectedTrackIndex = incomingIntent.getIntExtra("TRACK_INDEX", -1);

                // The playlist is replaced by the manager's current one before showTrack, so the
                // index is resolved against that list.
                playlist = Podcast36458_PlaylistManager.getCurrentPlaylist();

                showTrack(selectedTrackIndex);
            }
        }

        // Load the content ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded into its layout here and loaded again by onDelayedAdLoad.
        AdLoader.loadContentAd(this, adLayout);

        // Use the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize colors
        applyToolbarColor(-1);
    }

    /**
     * Adds nothing to the superclass; all service and receiver cleanup happens in onStop.
     */
    @Override public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Manage the colors of the ui
     * @param newColor The new color to use, or -1 to resolve it from the theme
     */
    private void applyToolbarColor(int newColor) {
        // Check if the new color was passed, otherwise resolve it
        if (newColor == -1) {
            // Resolve the widget color from the current theme
            final int widgetThemeResourceId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            // Stays unset when the theme has no toolbar_theme attribute; in that case newColor
            // stays -1 and accentColor keeps its earlier value, the initial field value on the
            // first call.
            final int themeBackgroundResourceId;
            // A zero resource id means the current theme defines no toolbar theme.
            if (widgetThemeResourceId != 0) {
                // Get the colors from the theme
                themeBackgroundResourceId = ThemeAttributes.getBackgroundResourceId(this, widgetThemeResourceId);

                int backgroundColor = ThemeAttributes.resolveColor(themeBackgroundResourceId);
                newColor = backgroundColor;
                // Only accentColor is used by the tinting below, so the resolved background color
                // becomes the accent for icons and text.
                accentColor = backgroundColor;
            }
        }
        else {
            // Use the passed-in color
            accentColor = newColor;
        }

        // Update color of elements in the appbar and the widget
        ImageView iv = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps the filter color wherever the icon has pixels, so the icon shape stays the
        // same and only its color changes. Because -1 is also the sentinel, an explicitly passed
        // color whose int value is -1 (0xFFFFFFFF) is resolved from the theme instead.
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The time, status, track and date texts take the accent color. Each lookup is
        // null-checked, so a layout missing one of them just skips that view.
        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Loads the playlist, shows the selected track, reads the play-mode preference, binds both
     * services and registers the three receivers. The connection callbacks then finish the job
     * that needs live services.
     */
    @Override public void onStart() {
        super.onStart();

        // If playlist is null, try and load the current playlist
		if (playlist == null) {
            // The manager's current playlist is taken only when none is held, so a playlist
            // adopted from the service or set by onNewIntent is kept.
            playlist = Podcast36458_PlaylistManager.getCurrentPlaylist();
		}

        // Stays -1 when there is no playlist or no selection, in which case nothing is shown until
        // a service callback or broadcast picks a track.
        int selectedTrackIndex = -1;

        // Get the selected track, either from the incoming intent, or from the state
		if (playlist != null) {
            // Check the track index, if already set on creation
			if (trackIndex != -1) {
                // Get the selected track from state
                selectedTrackIndex = trackIndex;
                // An index from saved state or from an earlier showTrack wins over the intent
                // extra.
                showTrack(selectedTrackIndex);
			}
            else {
                // Get the track from the intent
				final Intent incomingIntent = getIntent();
				
				if (incomingIntent != null) {
                    // The intent extra applies only when no index is held yet; -1 means the intent
                    // named no track.
                    selectedTrackIndex = incomingIntent.getIntExtra("TRACK_INDEX", -1);

                    if (selectedTrackIndex != -1) {
                        showTrack(selectedTrackIndex);
                    }
				}
			}
		}

        // Get the preferred play mode, streaming or from the cache
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// > Audio service

        // Bind the audio service
        if (!audioConnected && !audioBindPending) {
            // The pending flag is set before bindService, so an onStart that runs again before the
            // connection arrives will not bind twice.
            audioBindPending = true;
            // This START intent is only used to bind; the audio service is started through
            // startService later, when startAudioService sends a play request.
            final Intent audioStartIntent = new Intent("com.example.mawa3ed.audio.action.START", null, getApplicationContext(), AudioService.class);

            // Use the podcast player type
            int playerType = 2;

            // Add player type to the start service intent
            audioStartIntent.putExtra("com.example.mawa3ed.extra.PLAYER_TYPE", playerType);

            // Bind to the audio service
            bindService(audioStartIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Start and bind the AudioCache service
        if (!cacheServiceBound && !cacheBindPending) {
            // Set before starting and binding so that a quick second onStart does not repeat
            // either step.
            cacheBindPending = true;

            // Start the AudioCache service
            final Intent cacheServiceStartIntent = new Intent("com.example.mawa3ed.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so its own started state keeps it
            // running after onStop unbinds, for example while a download continues.
            startService(cacheServiceStartIntent);

            // Bind to the audio cache service
            bindService(cacheServiceStartIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else {
            // Reached when a bind is still pending or already done. Only a completed bind with a
            // live reference reloads the cache files; a pending bind relies on cacheConnection to
            // load them.
            if (cacheServiceBound) {
                if (cacheService != null) {
                    // Reload the cache files
                    cacheService.setCurrentFile("audio_cache.dat");
                    cacheService.mergeFile("Podcast36458_cache.dat");
                }
            }
        }

        // Create a filter for the audio-service broadcast messages
        if (audioReceiver == null) {
            // Each receiver is created only when its field is null. onStop unregisters it and
            // nulls the field, so each start registers exactly one instance of each receiver.
            IntentFilter audioIntentFilter = new IntentFilter("com.example.mawa3ed.broadcast.STATE_CHANGED");

            audioIntentFilter.addAction("com.example.mawa3ed.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.example.mawa3ed.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.example.mawa3ed.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.example.mawa3ed.broadcast.ERROR");

            // The default category is added to each filter together with the actions listed above.
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a receiver
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Register the receiver to listen for intent broadcasts
                broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
            }
        }
        // <

        // >> File Downloader service
        // Create a filter for the file downloader broadcast messages
        if (downloadReceiver == null) {
            // Actions for the file downloader, whose progress, cancel and error events drive the
            // status text and progress bar in FileDownloaderReceiver.
            IntentFilter downloaderIntentFilter = new IntentFilter("com.example.mawa3ed.FileDownloader.broadcast.DOWNLOADED");

            downloaderIntentFilter.addAction("com.example.mawa3ed.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.example.mawa3ed.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.example.mawa3ed.FileDownloader.broadcast.ERROR");

            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a receiver
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                // Register the receiver to listen for intent broadcasts
                broadcastManager.registerReceiver(downloadReceiver, downloaderIntentFilter);
            }
        }
        // <

        // >> Audio Cache service
        // Create a filter for the audio-cache-service broadcast messages
        if (cacheReceiver == null) {
            // Actions for the cache service; AudioCacheServiceReceiver matches each of them by its
            // action string.
            IntentFilter cacheIntentFilter = new IntentFilter("com.example.mawa3ed.AudioCache.broadcast.DOWNLOADED");

            cacheIntentFilter.addAction("com.example.mawa3ed.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("com.example.mawa3ed.AudioCache.broadcast.DOWNLOADING");
            cacheIntentFilter.addAction("com.example.mawa3ed.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.example.mawa3ed.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("com.example.mawa3ed.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.example.mawa3ed.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("com.example.mawa3ed.AudioCache.broadcast.ERROR");

            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a receiver and register a local listener
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                // Register the receiver to listen for intent broadcasts
                broadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
            }
        }
        // <

        setupSeekBar();
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onPause() {
        super.onPause();
    }

    /**
     * True when the service holds the same playlist and its current index equals the shown index.
     * The player's state is not checked, so a paused or stopped service at this index also counts.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Same-playlist test without the index check. It gates rewind and stop, which act on whatever
     * track of this playlist the service is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Uses only the playlist's own current index and never consults the service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Determine whether a file with the given cache status may be downloaded.
     * @param status The given status
     * @return `false` if the file is queued, downloading, downloaded or playing, otherwise `true`
     */
    private boolean isDownloadable(CacheItem.CacheState status) {
        // Already queued, in progress, done downloading or playing
        return status != CacheItem.CacheState.QUEUED
                && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED
                && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Determine whether the file can be downloaded, given its cache id.
     * @param fileName The cache file name to be downloaded.
     * @return `true` if the PodcastEpisode with the given file name can be downloaded, otherwise `false`
     */
    private boolean isDownloadable(String fileName) {
        // Without a bound cache service nothing is downloadable, so download entries stay hidden
        // until the binding arrives. After that, the status check decides.
        CacheItem.CacheState status;

        if (cacheService == null) {
            return false;
        }
        else {
            // The status is looked up by the episode url, which serves as the cache key throughout
            // this class.
            status = cacheService.getStatus(fileName);
        }

        return isDownloadable(status);
    }

    /**
     * Determine whether the `status` is the downloading status.
     * @param status The status representing a download state.
     * @return `true` if `status` is downloading, otherwise `false`
     */
    private boolean isDownloading(CacheItem.CacheState status) {
        // Only DOWNLOADING counts here. A QUEUED file is covered by isQueuedOrDownloading instead.
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Get the downloading status, from the AudioCache.
     * @param fileName The cache id (PodcastEpisode file name) used for cache look-up
     * @return `true` if the PodcastEpisode with the given file name is currently downloading, otherwise `false`
     */
    private boolean isDownloading(String fileName) {
        CacheItem.CacheState status;

        // Reports false with no cache service, so a cancel entry that depends on this stays hidden
        // rather than offering an action that cannot run.
        if (cacheService == null) {
            return false;
        }
        else {
            status = cacheService.getStatus(fileName);
        }

        return isDownloading(status);
    }

    /**
     * Check if the item is queued for download or currently downloading.
     * "Queued" corresponds to the cancellable state.
     * @param status The cache status of the file
     * @return `true` if the podcast episode with the status supplied is in the download queue, otherwise `false`
     */
    private boolean isQueuedOrDownloading(CacheItem.CacheState status) {
        // QUEUED and DOWNLOADING are the two states in which a cancel request is offered.
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Get the queued or downloading status from cache.
     * "Queued" corresponds to the cancellable state.
     * @param fileName The cache id to be checked
     * @return `true` if the PodcastEpisode with the given file name is in the download queue, otherwise `false`
     */
    private boolean isQueuedOrDownloading(String fileName) {
        CacheItem.CacheState status;

        // A missing cache service gives false, which hides the cancel entries in both menus.
        if (cacheService == null) {
            return false;
        }
        else {
            status = cacheService.getStatus(fileName);
        }

        return isQueuedOrDownloading(status);
    }

    /**
     * Replaces the stored intent so that later getIntent calls in onStart see the new TRACK_INDEX.
     * A null current playlist from the manager keeps the one already held.
     */
    @Override public void onNewIntent(Intent incomingIntent) {
        if (incomingIntent != null) {
            setIntent(incomingIntent);

            // Load the current playlist
            Playlist currentPlaylist = Podcast36458_PlaylistManager.getCurrentPlaylist();

            if (currentPlaylist != null) {
                this.playlist = currentPlaylist;
            }

            // Update the track
            int selectedTrackIndex = incomingIntent.getIntExtra("TRACK_INDEX", -1);
            // -1 leaves the current track on screen, so a new intent without an index does not
            // blank the view.
            if (selectedTrackIndex != -1) {
                // Show the selected track
                showTrack(selectedTrackIndex);
            }
        }
    }

    /**
     * Only the track index is saved; the playlist itself is fetched again from the manager on the
     * next start.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("Track", trackIndex);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the episode menu and keeps references to the items that other methods toggle later.
     * When sharing is off, the share item is removed from the menu entirely rather than hidden.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Set up the menu item references
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        // These references outlive the call, so updateMenuItems can change visibility without
        // waiting for the menu to be prepared.
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Include the AndroMo options menu items
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Recomputes the visibility of go-to-current and of the three download items every time the
     * menu is about to be shown, from the service and cache state at that moment.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            // Check `playlist` and `audioService` as prerequisites
            if (playlist != null && audioService != null) {
                boolean topLevelActivity = playlist.isSamePlaylist(audioService.getPlaylist());

                final int currentTrackIndex = playlist.getCurrentIndex();

                // For example, a service current index of 5 with trackIndex 2 shows the item, 2
                // with 2 hides it, and -1 hides it because nothing is current.
                boolean enableGotoCurrent = topLevelActivity && (currentTrackIndex != -1 && currentTrackIndex != trackIndex);
                gotoCurrentItem.setVisible(enableGotoCurrent);
            }
            else {
                // No prerequisites available, so no current track
                gotoCurrentItem.setVisible(false);
            }
        }

        // All three download items need downloadsEnabled, a bound cache service and a playlist; if
        // any is missing, the else branch hides all three.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            final String currentFile = getCurrentFile();
            final AudioItem currentFileInfo = playlist.getItem(trackIndex);

            // True only for a remote item that the cache does not already report as downloaded; an
            // empty url from getCurrentFile yields no item and so false.
            boolean fileCanBeDownloaded = (currentFileInfo != null && currentFileInfo.isRemote() && !cacheService.isDownloaded(currentFile));

            if (downloadItem != null) {
                // Show the download menu if the file can be downloaded (and the file is not already queued for download or being downloaded)
                downloadItem.setVisible(fileCanBeDownloaded && isDownloadable(currentFile));
            }

            if (cancelDownloadItem != null) {
                // Show the cancel menu if the file can be downloaded and is already queued for download or in progress
                cancelDownloadItem.setVisible(fileCanBeDownloaded && isQueuedOrDownloading(currentFile));
            }

            if (deleteItem != null) {
                // Show the delete menu if the remote file is already downloaded
                deleteItem.setVisible(currentFileInfo != null && currentFileInfo.isRemote() && cacheService.isDownloaded(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        // Include the AndroMo prepare options menu
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Download and delete fall back to service intents when the cache
     * service is not bound, so they still work before the binding completes.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // With a bound service, download is called with false as its second argument.
            // Otherwise a DOWNLOAD intent starts the service with AUTOPLAY false, so the file is
            // only fetched and not played.
            case R.id.download: {
                // Start downloading the file in the background
                if (cacheService != null) {
                    boolean setStatus = false;

                    cacheService.download(getCurrentFile(), setStatus);
                } else {
                    final Intent downloadIntent = new Intent("com.example.mawa3ed.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.example.mawa3ed.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.example.mawa3ed.extra.AUTOPLAY", false);

                    startService(downloadIntent);
                }
                return true;
            }

            // Cancelling is possible only through the bound service; without it the selection is
            // still consumed and nothing happens.
            case R.id.cancel_download: {
                // Cancel the download
                if (cacheService != null) {
                    String currentFile = getCurrentFile();
                    cacheService.cancelDownload(currentFile);
                }
                return true;
            }

            // Delete uses the bound service, or else starts the service with a DELETE intent
            // carrying the same url.
            case R.id.delete: {
                // Delete the file
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    final Intent downloadIntent = new Intent("com.example.mawa3ed.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.example.mawa3ed.extra.FROM_URI", getCurrentFile());

                    startService(downloadIntent);
                }
                return true;
            }

            // Builds the shared text from the episode details. If the playlist holds no item at
            // trackIndex, shareText stays empty and only the listening_to wrapper is sent.
            case R.id.share: {
                // Launch the Share intent
                final String chooserTitle = getTitle().toString();
                String shareText = "";

                // Add the episode information to the text
                if (playlist != null) {
                    AudioItem currentTrackInfo = playlist.getItem(trackIndex);

                    if (currentTrackInfo != null) {
                        final String trackName = currentTrackInfo.title;
                        final String trackAuthor = currentTrackInfo.author;
                        final String trackComposer = currentTrackInfo.narrator;

                        final String trackReleaseDate = currentTrackInfo.date;

                        boolean hasAuthor = (trackAuthor != null && trackAuthor.length() > 0);
                        boolean hasComposer = (trackComposer != null && trackComposer.length() > 0);
                        boolean hasReleaseDate = (trackReleaseDate != null && trackReleaseDate.length() > 0);

                        String episodeInfo = "";

                        // Examples: author A only gives "Title (A)"; A, composer C and a parseable
                        // date give "Title (A, C, date)"; C and date give "Title (C, date)"; a
                        // date alone gives "Title (date)".
                        if (hasAuthor || hasComposer || hasReleaseDate) {
                            // prepend the track name first

                            episodeInfo = trackName + " (";

                            if (hasAuthor) {
                                episodeInfo += trackAuthor;

                                if (hasComposer) {
                                    episodeInfo += ", " + trackComposer;
                                }

                                if (hasReleaseDate) {
                                    Date episodeDate = DateParser.parse(trackReleaseDate);

                                    // A release date that DateParser cannot parse is left out of
                                    // the text rather than shown raw, so date-only info can
                                    // produce "Title ()".
                                    if (episodeDate != null) {
                                        episodeInfo += ", " + DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasComposer) {
                                episodeInfo += trackComposer;

                                if (hasReleaseDate) {
                                    Date episodeDate = DateParser.parse(trackReleaseDate);

                                    if (episodeDate != null) {
                                        episodeInfo += ", " + DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasReleaseDate) {
                                // Only the release date is known
                                Date episodeDate = DateParser.parse(trackReleaseDate);
                                if (episodeDate != null) {
                                    episodeInfo += DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            episodeInfo += ")";
                        } else {
                            // No details, just use the name
                            episodeInfo = trackName;
                        }

                        // Also add the download link
                        shareText = episodeInfo + " " + currentTrackInfo.url;
                    }
                } else {
                    // Use the text of the toolbar
                    shareText = chooserTitle;
                }

                // Launch the intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // Plain-text ACTION_SEND is started directly; with no playlist, the activity title
                // stands in for the episode text.
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(shareIntent);
                return true;
            }

            // Opens the podcast preferences screen; the new play mode is read again by the next
            // onStart.
            case R.id.preferences: {
                final Intent preferencesIntent = new Intent(this, PodcastPreferences.class);

                startActivity(preferencesIntent);
                return true;
            }

            // Jumps the screen to the playlist's current item. Toasts explain a missing current
            // track or missing playlist instead of doing nothing silently.
            case R.id.goto_current_track: {
                // Get the current playing item
                int currentTrackIndex = -1;

                if (playlist != null) {
                    currentTrackIndex = playlist.getCurrentIndex();

                    if (currentTrackIndex != -1) {
                        // Show the current track
                        showTrack(currentTrackIndex);
                    } else {
                        // Notify that there is no current track
                        Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    // Notify that there is no current playlist
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }

                return true;
            }

            // Seeks the service to 0 and saves 0 as the progress of the playlist's current item,
            // which may differ from the shown one. The seek bar is reset only when the service is
            // on the shown track.
            case R.id.rewind: {
                // Rewind playback
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        // Update the current file's play progress in the cache
                        AudioItem currentTrackInfo = playlist.getCurrentItem();
                        if (currentTrackInfo != null) {
                            String currentFileName = currentTrackInfo.url;
                            int currentPosition = 0;

                            cacheService.setProgress(currentFileName, currentPosition);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            // Stop is sent as a STOP intent rather than a direct call, and only when the service
            // holds this playlist.
            case R.id.stop: {
                // Stop playing the file
                if (isPlaylistActive()) {
                    final Intent audioIntent = new Intent("com.example.mawa3ed.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(audioIntent);
                }
                return true;
            }

            // Other items, such as those added by the superclass menu, go to the superclass.
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * An originalColor of -1 means no swatch color; then only the accent changes. Otherwise the
     * controls and header backgrounds take the original toolbar color, while icons and texts take
     * newColor through applyToolbarColor.
     */
    @Override protected void onToolbarSwatchReady(int originalColor, int newColor) {
        // Update the colors in some UI elements
        if (originalColor != -1) {
            // Set the current toolbar color
            toolbarColor = originalColor;

            // Set the music controls and episode header colors to the default toolbar color
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        // Apply the new color to the controls
        applyToolbarColor(newColor);
    }

    /**
     * The layout must contain the music_controls stub and the episode views that onCreate and
     * showTrack look up.
     */
    @Override protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * startService keeps the player running on its own, independent of the binding. It binds again
     * only when not connected; when already connected no onServiceConnected will follow, so the
     * seek bar is refreshed right away.
     */
    private void startAudioService(Intent audioIntent) {
        // Start the Audio service
        startService(audioIntent);
        if (!audioConnected) {
            // Bind to the audio service
            audioBindPending = true;

            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        } else {
            // Already connected, update the seek bar
            setupSeekBar();
        }
    }

    /**
     * Start playing the current track.
     * @param playMode Whether to stream the file or to play it from the cache
     */
    private void startPlayback(PlaybackMode playMode) {
        // Requires a valid index into a loaded playlist; otherwise the request does nothing and no
        // feedback is shown.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service receives this playlist and the playback request before the PLAY intent
            // arrives, so it starts on the list shown here.
            if (audioService != null) {
                // Hand the playlist to the service
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem currentTrackInfo = playlist.getItem(trackIndex);
            if (currentTrackInfo != null) {
                // Local and bundled items play directly. Remote items go through the cache checks,
                // in this order: already downloaded, stream mode, then download into the cache.
                if (!currentTrackInfo.isLocalFile() && !currentTrackInfo.isAsset()) {
                    if (!currentTrackInfo.isLiveStream() && currentTrackInfo.isRemote()) {
                        if (cacheService != null) {
                            // A downloaded file plays from the cache even when streaming is
                            // preferred, so an existing copy is always used.
                            if (cacheService.isDownloaded(currentTrackInfo.url)) {
                                // Play the downloaded file
                                Intent playIntent = new Intent("com.example.mawa3ed.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.example.mawa3ed.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.example.mawa3ed.extra.PLAYER_TYPE", 2);
                                // Playback starts from the seek bar position in milliseconds, and
                                // the same value is stored as the file's cache progress, so both
                                // agree.
                                int position = getSeekPosition();
                                playIntent.putExtra("com.example.mawa3ed.extra.SEEK_TO", position);
                                cacheService.setProgress(currentTrackInfo.url, position);
                                // Shows STREAMING only if the service's current item is this file
                                // and it is still streaming; otherwise it shows PLAYING.
                                updateStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                startAudioService(playIntent);
                                return;
                            }

                            // STREAM mode sends the same PLAY intent for a file that is not
                            // downloaded. The service then plays from the network.
                            if (playMode == PlaybackMode.STREAM) {
                                // Stream the file
                                Intent playIntent = new Intent("com.example.mawa3ed.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.example.mawa3ed.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.example.mawa3ed.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                playIntent.putExtra("com.example.mawa3ed.extra.SEEK_TO", position);
                                cacheService.setProgress(currentTrackInfo.url, position);
                                // The opposite of the cached case: PLAYING when the service
                                // already plays this file from the cache, otherwise STREAMING.
                                updateStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                startAudioService(playIntent);
                                return;
                            }

                            // Reached in the cached play mode for a file not yet downloaded. The
                            // download is started with true as its second argument and the current
                            // position is saved first.
                            if (isDownloadable(currentTrackInfo.url)) {
                                // Download the file into the cache
                                String fileUrl = currentTrackInfo.url;
                                if (fileUrl != null && fileUrl.length() > 0) {
                                    // Downloading needs external storage; without it a toast is
                                    // shown and nothing is queued.
                                    if (StorageChecker.isAvailable()) {
                                        cacheService.setProgress(currentTrackInfo.url, getSeekPosition());
                                        // A false result from download means the request was not
                                        // started, which is reported with a toast.
                                        if (!cacheService.download(fileUrl, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }

                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                // Also reached when the url is null or empty; nothing is played or
                                // downloaded then.
                                return;
                            }
                        } else {
                            // Remote playback needs the cache service to check for a downloaded
                            // copy, so an unbound service ends the request with this toast.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Play the file directly
                    Intent playIntent = new Intent("com.example.mawa3ed.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    // Local and bundled items skip the cache checks and are shown as PLAYING;
                    // their position is still saved when the cache service is bound.
                    playIntent.putExtra("com.example.mawa3ed.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.example.mawa3ed.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    playIntent.putExtra("com.example.mawa3ed.extra.SEEK_TO", position);
                    if (cacheService != null) {
                        cacheService.setProgress(currentTrackInfo.url, position);
                    }
                    updateStatusState(CacheItem.CacheState.PLAYING);
                    startAudioService(playIntent);
                }
            }
        }
    }

    /**
     * Returns 0 without a seek bar, so playback then starts at the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Context menu item ids; they only need to differ from each other, and the switch in
     * onContextItemSelected maps them back to actions.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_ID        = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_ID = 13;
    private static final int CONTEXT_MENU_DELETE_ID          = 19;
    private static final int CONTEXT_MENU_STREAM_ID          = 14;

    // Have a separate context menu item for play and streaming separately
    private static final int CONTEXT_MENU_PLAY_ID            = 15;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID = 11;

    private static final int CONTEXT_MENU_STOP_ID            = 17;
    private static final int CONTEXT_MENU_PAUSE_ID           = 16;

    private static final int CONTEXT_MENU_REWIND_ID          = 18;

    /**
     * Adds an item unless one with the same id is already present, so the repeated pause and stop
     * checks below cannot add duplicates. Group and order are both 0, so items appear in the order
     * added.
     */
    private static void addMenuItem(ContextMenu contextMenu, int itemId, int titleResId) {
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(0, itemId, 0, titleResId);
        }
    }

    /**
     * Built fresh on each long press from the current cache and service state. Without a cache
     * service or playlist only the header title is set.
     */
    @Override public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(contextMenu, view, menuInfo);

        if (contextMenu == null) return;

        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            final AudioItem currentTrackInfo = playlist.getItem(trackIndex);

            // The same test the options menu uses: a remote item not yet downloaded.
            boolean fileCanBeDownloaded = (currentTrackInfo != null && currentTrackInfo.isRemote() && !cacheService.isDownloaded(getCurrentFile()));

            // Create the context menu, given the current cache state
            if (fileCanBeDownloaded) {
                // Start downloading and playing the current track
                if (downloadsEnabled && isDownloadable(getCurrentFile())) {
                    // Both download entries need downloadsEnabled and a downloadable status,
                    // meaning not queued, downloading, downloaded or playing.
                    addMenuItem(contextMenu, CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID, R.string.audio_context_menu_download_and_play);

                    addMenuItem(contextMenu, CONTEXT_MENU_DOWNLOAD_ID, R.string.audio_context_menu_download);
                }

                // Cancel the download currently in progress, or the download that's queued up
                if (isQueuedOrDownloading(getCurrentFile())) {
                    // A queued or active download of this file can be cancelled from here.
                    addMenuItem(contextMenu, CONTEXT_MENU_CANCEL_DOWNLOAD_ID, R.string.audio_context_menu_cancel_download);
                }

                // Offer streaming unless the file is already streaming, downloading, downloaded, playing or paused
                if (cacheService != null) {
                    CacheItem.CacheState status = CacheItem.CacheState.NONE;

                    status = cacheService.getStatus(getCurrentFile());
                    // Stream is offered when the status is none of streaming, downloading,
                    // downloaded, playing or paused; for example NONE or QUEUED still offers it.
                    if (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED) {
                        // Not streaming currently
                        addMenuItem(contextMenu, CONTEXT_MENU_STREAM_ID, R.string.audio_context_menu_stream);
                    }
                }

                // Pause playing the current file
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    // Currently playing
                    addMenuItem(contextMenu, CONTEXT_MENU_PAUSE_ID, R.string.audio_context_menu_pause);
                }

                // Stop playing the current file
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    // Currently playing or paused
                    addMenuItem(contextMenu, CONTEXT_MENU_STOP_ID, R.string.audio_context_menu_stop);
                }
            } else {
                // Check the state if the audioService has been loaded
                if (audioService == null) {
                    // Stopped
                    if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                        addMenuItem(contextMenu, CONTEXT_MENU_PLAY_ID, R.string.audio_context_menu_play);
                    }
                }
                else {
                    // Stopped or playing or paused
                    if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                        // Play is offered unless the service is on this track and playing; pause
                        // and stop follow from the same track test.
                        addMenuItem(contextMenu, CONTEXT_MENU_PLAY_ID, R.string.audio_context_menu_play);
                    }

                    // Pause playing the current file
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        // Currently playing
                        addMenuItem(contextMenu, CONTEXT_MENU_PAUSE_ID, R.string.audio_context_menu_pause);
                    }

                    // Stop playing the current file
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        // Currently playing or paused
                        addMenuItem(contextMenu, CONTEXT_MENU_STOP_ID, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Can only rewind if there's a progress made (more than zero)
            if (seekBar != null && seekBar.getProgress() > 0) {
                // Rewind playback
                addMenuItem(contextMenu, CONTEXT_MENU_REWIND_ID, R.string.audio_context_menu_rewind);
            }

            // Delete appears whenever the cache reports the current file as downloaded, in either
            // branch above.
            if (cacheService.isDownloaded(getCurrentFile())) {
                // Delete the current file
                addMenuItem(contextMenu, CONTEXT_MENU_DELETE_ID, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handles the context items. Handled items return true after the switch, and unknown ids go to
     * the superclass.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID: {
                if (playlist != null) {
                    final AudioItem currentTrackInfo = playlist.getItem(trackIndex);

                    if (currentTrackInfo != null) {
                        // Start downloading and playing the file when done
                        final int uniqueId = IdGenerator.next();

                        final PendingIntent pendingIntent = Podcast36458.createEpisodeIntent(this, playlist, trackIndex, currentTrackInfo.title, uniqueId);

                        if (cacheService != null) {
                            final boolean skipNotifications = false;

                            // The arguments passed are the url, skipNotifications false, true for
                            // autoplay, and the pending intent. The intent fallback carries the
                            // same three settings as extras.
                            cacheService.downloadWithOptions(getCurrentFile(), skipNotifications, true, pendingIntent);
                        } else {
                            final Intent downloadSrvIntent = new Intent("com.example.mawa3ed.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadSrvIntent.putExtra("com.example.mawa3ed.extra.FROM_URI", getCurrentFile());
                            downloadSrvIntent.putExtra("com.example.mawa3ed.extra.AUTOPLAY", true);
                            downloadSrvIntent.putExtra("com.example.mawa3ed.extra.AUTOPLAY_INTENT", pendingIntent);

                            startService(downloadSrvIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            case CONTEXT_MENU_DOWNLOAD_ID: {
                // Start downloading the file in the background
                if (cacheService != null) {
                    final boolean setStatus = false;

                    // A plain background download with false as the second argument, the same call
                    // as the options menu item.
                    cacheService.download(getCurrentFile(), setStatus);
                } else {
                    final Intent downloadServiceIntent = new Intent("com.example.mawa3ed.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadServiceIntent.putExtra("com.example.mawa3ed.extra.FROM_URI", getCurrentFile());
                    downloadServiceIntent.putExtra("com.example.mawa3ed.extra.AUTOPLAY", false);

                    startService(downloadServiceIntent);
                }
                break;
            }

            case CONTEXT_MENU_CANCEL_DOWNLOAD_ID: {
                // Cancel the download
                if (cacheService != null) {
                    String currentFile = getCurrentFile();

                    cacheService.cancelDownload(currentFile);
                }
                break;
            }

            // Streaming ignores the play-mode preference and always passes STREAM.
            case CONTEXT_MENU_STREAM_ID: {
                // Start streaming the current file
                startPlayback(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                break;
            }

            case CONTEXT_MENU_PLAY_ID: {
                // Start play-back with the preferred play mode
                startPlayback(playbackMode);
                getActivityTitleForAnalytics();
                break;
            }

            case CONTEXT_MENU_PAUSE_ID: {
                // Pause playing file
                if (isPlayingCurrentTrack()) {
                    // Only pauses when the service is on the shown track; pausePlayback repeats
                    // that check itself.
                    pausePlayback();
                }
                break;
            }

            case CONTEXT_MENU_STOP_ID: {
                // Stop playing the current file
                if (isPlaylistActive()) {
                    final Intent audioIntent = new Intent("com.example.mawa3ed.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(audioIntent);
                }
                break;
            }

            case CONTEXT_MENU_REWIND_ID: {
                // Rewind playback
                if (isPlaylistActive()) {
                    // Same behaviour as the options menu rewind: the service seeks to 0 and the
                    // current item's saved progress becomes 0.
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        // Update the current file's play progress in the cache
                        AudioItem currentTrackInfo = playlist.getCurrentItem();
                        if (currentTrackInfo != null) {
                            String currentFileName = currentTrackInfo.url;
                            int currentPosition = 0;

                            cacheService.setProgress(currentFileName, currentPosition);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            }

            case CONTEXT_MENU_DELETE_ID: {
                // Delete the file
                if (cacheService != null) {
                    // Deletion result arrives later as a DELETED broadcast, which updates status
                    // text and menus.
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    final Intent downloadServiceIntent = new Intent("com.example.mawa3ed.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    downloadServiceIntent.putExtra("com.example.mawa3ed.extra.FROM_URI", getCurrentFile());

                    startService(downloadServiceIntent);
                }

                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Saves the cache state while cacheService is still set, then unbinds both services and
     * unregisters the receivers. The cached status and seek bar views are dropped, so the next
     * start looks them up again.
     */
    @Override public void onStop() {
        super.onStop();

        // Save the cache state
        AudioCacheService.saveCacheIfChanged(this, cacheService);

        // Unbind from the audio service
        if (audioConnected || audioBindPending) {
            // A bind still on its way is undone as well; the pending flag is reset so onStart can
            // bind again.
            unbindService(audioConnection);
            audioConnected = false;
            audioBindPending = false;

            audioService = null;
        }

        // >> Cache
        if (cacheServiceBound || cacheBindPending) {
            // The cache service was also started, so unbinding here does not stop it; only this
            // screen's connection ends.
            unbindService(cacheConnection);

            cacheServiceBound = false;
            cacheBindPending = false;
            cacheService = null;
        }
        // <

        // Unregister from the intent receiver for the Audio service
        if (audioReceiver != null) {
            // Each receiver is unregistered and nulled, so onStart creates and registers a fresh
            // instance.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister receiver for file downloader broadcast messages
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        // Unregister receiver for audio cache intent broadcast messages
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Remove the status text view reference
        statusText = null;

        // Remove the reference to the seek bar
        seekBar = null;
    }

    /**
     * Falls back to NONE when no cache service is bound, so callers comparing with DOWNLOADING get
     * false.
     */
    private CacheItem.CacheState getCacheState(String fileName) {
        final CacheItem.CacheState UNKNOWN_STATUS = CacheItem.CacheState.NONE;

        if (cacheService != null) {
            return cacheService.getStatus(fileName);
        }
        else {
            return UNKNOWN_STATUS;
        }
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent activity names come from a string array resource.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36458_activity_title);
    }

    @Override public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Delegates the reachability decision to the shared ParentChecker with the "material"
     * argument.
     */
    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Loads the content ad again when the superclass signals a delayed ad load.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the content ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }

    /**
     * Looks up the seek bar lazily; onStop clears the field, so this is how later callers find it
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Reposts itself every 1000 ms through the seek bar while the service is playing. Pausing or
     * stopping ends the loop after one more run, and a null seek bar after onStop ends it too.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {

            // Update the progress (position)
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // Check the playlist state and the current track
                boolean isCurrentPlaylist = false;
                boolean isCurrentTrack = false;

                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    isCurrentPlaylist = true;
                    if (audioService.trackIndex == trackIndex) {
                        isCurrentTrack = true;
                    }
                }

                // The position is written only while the service is on the shown track of this
                // playlist; another track's progress leaves this screen alone.
                if (isCurrentPlaylist && isCurrentTrack) {
                    int progress = audioService.getCurrentPosition();

                    // A position of 0 or less shows "0:00" and an empty bar instead of formatting
                    // it.
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TextFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // Update progress again if playing
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks up the seek bar again, then shows either the live position or the saved one. Installs
     * the drag listener and sets the play/pause buttons. Does nothing without both a seek bar and
     * a bound service.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            // Check the playlist state and the current track
            boolean isCurrentPlaylist = false;
            boolean isCurrentTrack = false;

            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                isCurrentPlaylist = true;
                if (audioService.trackIndex == trackIndex) {
                    isCurrentTrack = true;
                }
            }

            // The live branch needs a prepared player on the shown track; the bar's maximum then
            // becomes the service duration in milliseconds.
            if (audioService.isPrepared() && isCurrentPlaylist && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());

                int progress = audioService.getCurrentPosition();

                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TextFormatter.formatTime(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // Update the total time
                String duration = "0:00";
                // When the service reports no duration, "0:00" is shown as the total.
                int seconds = audioService.getDuration();
                if (seconds > 0) {
                    duration = TextFormatter.formatTime(seconds);
                }
                setTotalTime(duration);

                // Start the progress update handler
                if (audioService.isPlaying()) {
                    // Update progress again if playing
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Restore the saved position from the cache
                AudioItem currentTrackInfo = null;

                // When the service is not on this track, the cache's saved progress for the shown
                // url is displayed instead.
                if (playlist != null) {
                    currentTrackInfo = playlist.getItem(trackIndex);
                }

                if (cacheService != null && currentTrackInfo != null) {
                    // Update the current position (`progress`)
                    int progress = cacheService.getProgress(currentTrackInfo.url);

                    // Update the current time
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TextFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Reset the seek bar
                    seekBar.setProgress(0);
                }
            }

            // Only user drags are acted on. The setProgress calls from the updater and broadcasts
            // arrive with fromUser false and are ignored here, so programmatic updates never seek
            // the player.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Update the Audio service seek value and the saved position
                    if (fromUser && audioService != null) {
                        // Check the playlist state and the current track
                        boolean isCurrentPlaylist = false;
                        boolean isCurrentTrack = false;

                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            isCurrentPlaylist = true;
                            if (audioService.trackIndex == trackIndex) {
                                isCurrentTrack = true;
                            }
                        }

                        // The player seeks only when it is on the shown track; otherwise the drag
                        // just moves the saved position.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            // Update the actual play-back playPosition
                            audioService.seekTo(progress);
                        }

                        // Update the current play position time
                        setCurrentTime(TextFormatter.formatTime(progress));

                        // The saved progress changes even when nothing is playing, so the next
                        // startPlayback, which reads the bar, resumes from the dragged point.
                        if (cacheService != null) {
                            // Update the play playPosition for the current file
                            final String currentFile = getCurrentFile();
                            cacheService.setProgress(currentFile, progress);
                        }
                    }
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            boolean isPlayingTrack = false;

            if (audioService != null && playlist != null) {
                isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex) && audioService.isPlaying();
            }

            // Shows pause only while the service is actually playing the shown track of this
            // playlist.
            final boolean currentlyPlaying = (audioService != null && isPlayingTrack);
            updatePlayPauseButtons(currentlyPlaying);
        }
    }

    /**
     * Starts playback with the preferred mode; shared by the play button and by the buttons group
     * when nothing is playing.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            // Play the track
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses the shown track; installed on the pause button and on the buttons group while
     * playing.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            // Pause playback
            pausePlayback();
        }
    }

    /**
     * Only the service's current track of this same playlist can be paused. The cache entry is
     * marked PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        // Pause playing file
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            if (cacheService != null) {
                // Mark the current file as paused in the cache
                String currentFile = getCurrentFile();
                cacheService.setStatus(currentFile, CacheItem.CacheState.PAUSED);
            }

            final Intent audioIntent = new Intent("com.example.mawa3ed.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(audioIntent);
        }
    }

    /**
     * Finds the buttons lazily, then swaps the group's click handler and shows exactly one of play
     * or pause according to currentlyPlaying.
     */
    private void updatePlayPauseButtons(boolean currentlyPlaying) {
        // Play button click handler
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            // Swap the on-click handler, between the play and pause listeners
            buttonsView.setOnClickListener(currentlyPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            // Show the play button only when not playing
            playButton.setVisibility(currentlyPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            // Show the pause button only when playing
            pauseButton.setVisibility(currentlyPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reacts to audio service broadcasts. State changes update buttons, blink and status only for
     * the shown track; position changes also write the saved progress into the cache.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName = null;
            
            if ("com.example.mawa3ed.broadcast.STATE_CHANGED".equals(action)) {
                // Get some text to display the 'Playing/Paused/Stopped' status
                final String audioStatus = intent.getStringExtra("com.example.mawa3ed.extra.STATE");

                // The default of 0 rejects broadcasts that carry no player type.
                final int playerType = intent.getIntExtra("com.example.mawa3ed.extra.PLAYER_TYPE", 0);
                final AudioItem currentTrackInfo = intent.getParcelableExtra("com.example.mawa3ed.extra.CURRENT_ITEM");

                // Accepted only for player type 2 when the broadcast item is the playlist's
                // current item and that index is the one shown. Any other state broadcast resets
                // this screen to its stopped look.
                if (playerType == 2 && playlist != null && currentTrackInfo != null && playlist.getCurrentIndex() == trackIndex && currentTrackInfo.isSameAs(playlist.getCurrentItem())) {
                    // Enum.valueOf throws on a null or unknown name, so the STATE extra must be a
                    // PlayerState constant name.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(audioStatus);

                    // Update buttons after state is known to determine which icon to show
                    updatePlayPauseButtons(playerState == AudioService.PlayerState.Playing);

                    // > update status and seek bar if service is now playing the current file
                    if (playerState == AudioService.PlayerState.Playing) {
                        // Initialize the seek bar
                        setupSeekBar();

                        // Update the status text
                        stopStatusBlink();
                        fileName = getCurrentFile();
                        // The cache status wins when it is known; for example a DOWNLOADED entry
                        // keeps its text, while NONE falls back to PLAYING.
                        updateStatusState(resolveCacheState(fileName, CacheItem.CacheState.PLAYING));
                    } else if (playerState == AudioService.PlayerState.Paused) {
                        // Update the status text
                        startStatusBlink();
                        updateStatusState(CacheItem.CacheState.PAUSED);
                    } else if (playerState == AudioService.PlayerState.Stopped) {
                        // Clear the status and reset the seek bar
                        resetSeekBar();

                        // Update the status text
                        stopStatusBlink();
                        fileName = getCurrentFile();
                        updateStatusState(resolveCacheState(fileName, CacheItem.CacheState.STOPPED));
                    } else if (playerState == AudioService.PlayerState.Preparing) {
                        // Update the status text
                        stopStatusBlink();
                        if (playlist != null) {
                            AudioItem currentItemInfo = playlist.getItem(trackIndex);
                            if (currentItemInfo != null && currentItemInfo.isRemote()) {
                                if (cacheService == null || !cacheService.isDownloaded(currentItemInfo.url)) {
                                    // Buffering text appears only for remote files the cache does
                                    // not hold; a downloaded file keeps its previous status while
                                    // preparing.
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // <

                    if (AudioService.PlayerState.valueOf(audioStatus) == AudioService.PlayerState.Playing) {
                        // Update the 'Playing current track' state
                        updateGotoCurrentItem();
                    }
                } else {
                    // Update the play-pause button state
                    resetSeekBar();
                    // Playback of another track or player resets the seek bar and shows the play
                    // button here.
                    updatePlayPauseButtons(false);

                    // Stop the status blinking
                    stopStatusBlink();
                }
            }
            else if ("com.example.mawa3ed.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar
                fileName = intent.getStringExtra("com.example.mawa3ed.extra.FILE");

                // Only the shown file is updated
                if (isCurrentFile(fileName)) {
                    // Update the progress playPosition and current time
                    final int progress = intent.getIntExtra("com.example.mawa3ed.extra.SEEK_POSITION", 0);

                    // Position updates apply only to the shown url. The saved progress is updated
                    // too, so leaving and returning restores it.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TextFormatter.formatTime(progress));
                    }

                    // Update the progress playPosition
                    if (cacheService != null) {
                        cacheService.setProgress(fileName, progress);
                    }
                }
            }
            else if ("com.example.mawa3ed.broadcast.TRACK_CHANGED".equals(action)) {
                // Update the current track
                final int newTrackIndex = intent.getIntExtra("com.example.mawa3ed.extra.TRACK_INDEX", -1);

                // Follows the service to its new track of this playlist. An index equal to the shown
                // one, or an unknown one that showTrack rejects, changes nothing.
                if (newTrackIndex != trackIndex && isPlaylistActive()) {
                    // Update the current track
                    showTrack(newTrackIndex);
                }
            }
            else if ("com.example.mawa3ed.broadcast.ERROR".equals(action)) {
                // Show a failure for the current track

                // Update with the 'Error' text
                if (audioService != null) {
                    // The error text is shown only while a service is bound, whatever track it
                    // concerns.
                    updateStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts for the shown url by updating the status text, progress
     * bar and menu items. Broadcasts for other files are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fromUri = null;

            if ("com.example.mawa3ed.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.mawa3ed.extra.FILENAME");

                // Only loads of the two cache files used by this screen refresh the menu.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast36458_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if ("com.example.mawa3ed.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.example.mawa3ed.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Only the shown file refreshes the menu; broadcasts for other files are
                    // ignored.
                    if (fromUri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                    // Another file
                }
                // Null or zero length not supported
            }
            else if ("com.example.mawa3ed.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.example.mawa3ed.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fromUri = intent.getStringExtra("com.example.mawa3ed.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Covers both a fresh download and a file that was already cached: the
                    // progress bar is hidden, menus are refreshed and the status shows DOWNLOADED.
                    if (fromUri.equals(getCurrentFile())) {
                        // Hide the progress bar
                        hideDownloadProgress();

                        // Update the menu items
                        updateMenuItems();

                        // Use the Cached status
                        updateStatusState(CacheItem.CacheState.DOWNLOADED);

                        if (fromUri != null && cacheService != null && playlist != null) {
                            // Check the current playing progress before updating the cache status
                            int position = -1;

                            if (audioService != null) {
                                // Get the current playing position
                                position = audioService.getCurrentPosition();
                            }

                            // -1 marks that no service position was available; then only the
                            // DOWNLOADED status is written.
                            if (position != -1) {
                                // Update the cache status with the playing progress
                                cacheService.setProgressAndStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                            }
                            else {
                                // Update only the status (no progress to set)
                                cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.example.mawa3ed.AudioCache.broadcast.DELETED".equals(action)) {
                fromUri = intent.getStringExtra("com.example.mawa3ed.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // The deleted text is shown briefly and replaced after a delay by the current
                    // state, so the status returns without another broadcast.
                    if (fromUri.equals(getCurrentFile())) {
                        // Update the status text
                        setStatusText(context.getString(R.string.status_deleted));

                        // Show the current state again after 4.5s
                        if (handler != null) {
                            // The delay before the status is restored, in milliseconds.
                            final int resetStatusDuration = 4500;

                            handler.postDelayed(new Runnable() {
                                @Override public void run() {
                                    // Reset the status
                                    if (audioService != null) {
                                        // Order of precedence when restoring: playing, then
                                        // paused, then the cache's own status. It runs later, so
                                        // both service references are checked again at that time.
                                        if (audioService.isPlaying()) {
                                            updateStatusState(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusState(CacheItem.CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            updateStatusState(cacheService.getStatus(getCurrentFile()));
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            updateStatusState(cacheService.getStatus(getCurrentFile()));
                                        }
                                    }

                                    // Update the menu items
                                    updateMenuItems();
                                }
                            }, resetStatusDuration);
                        }

                        // Notify the delete action
                        Toast toast = Toast.makeText(Podcast36458_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
                        // The toast uses the activity as context, so it appears even if the status
                        // view is not found.
                        toast.show();
                    }
                }
                // Null or zero length not supported
            }
            else if ("com.example.mawa3ed.AudioCache.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.example.mawa3ed.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    // A cancelled cache download shows CANCELLED and refreshes the menus so
                    // download can be offered again.
                    if (fromUri.equals(getCurrentFile())) {
                        // Update the status text
                        updateStatusState(CacheItem.CacheState.CANCELLED);

                        // Update the menu items
                        updateMenuItems();
                    }
                }
            }
            else if ("com.example.mawa3ed.AudioCache.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.example.mawa3ed.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // Update the status text
                        final String message = intent.getStringExtra("com.example.mawa3ed.extra.ERROR_MESSAGE");
                        // A message from the service is shown inside the error_message string;
                        // without one the generic ERROR status text is used.
                        if (message != null && message.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, message));
                        } else {
                            updateStatusState(CacheItem.CacheState.ERROR);
                        }

                        // Update the menu items
                        updateMenuItems();
                    }
                }
            }
            else if ("com.example.mawa3ed.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                fromUri = intent.getStringExtra("com.example.mawa3ed.extra.FILE");

                if (fromUri != null && fromUri.length() > 0) {
                    // the name of the file it applies to
                    if (fromUri.equals(getCurrentFile())) {
                        // Get the new status
                        final String status = intent.getStringExtra("com.example.mawa3ed.extra.STATUS");

                        if (status != null) {
                            // Update the status state
                            CacheItem.CacheState newStatus = CacheItem.CacheState.valueOf(status);
                            updateStatusState(newStatus);

                            // Pass through the new status to show/hide cancel and delete downloads
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to file downloader broadcasts for the shown url: byte progress text, the progress
     * bar, and cleanup after cancel or error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fromUri = null;

            if ("com.example.mawa3ed.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Update the status text
                fromUri = intent.getStringExtra("com.example.mawa3ed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // Update the status text
                        final long progress = intent.getLongExtra("com.example.mawa3ed.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.example.mawa3ed.extra.TOTAL_BYTES", 0);

                        // With a known total, text and bar both show progress, and both bar values
                        // go through toKilobytes so the int range suits large files. A total of 0
                        // or less shows only the byte count.
                        if (total > 0) {
                            setStatusText(TextFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                            final int kb_progress = TextFormatter.toKilobytes(progress);
                            final int kb_total = TextFormatter.toKilobytes(total);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(kb_total);
                                downloadProgress.setProgress(kb_progress);

                                // The bar hides itself once progress reaches the total; for
                                // example equal kilobyte values set it to GONE.
                                final int progressVisibility = kb_progress < kb_total ? View.VISIBLE : View.GONE;
                                downloadProgress.setVisibility(progressVisibility);
                            }
                        } else {
                            setStatusText(TextFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }

                        // Update the menu items
                        updateMenuItems();
                    }
                }
            }
            else if ("com.example.mawa3ed.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.example.mawa3ed.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // Update the status text
                        updateStatusState(CacheItem.CacheState.CANCELLED);

                        // Clear the progress bar
                        hideDownloadProgress();

                        // Update the menu items
                        updateMenuItems();
                    }
                }
            }
            else if ("com.example.mawa3ed.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.example.mawa3ed.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // Update the status text
                        final String message = intent.getStringExtra("com.example.mawa3ed.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, message));
                        } else {
                            updateStatusState(CacheItem.CacheState.ERROR);
                        }

                        // Clear the progress bar
                        hideDownloadProgress();

                        // Update the menu items
                        updateMenuItems();
                    }
                }
            }
        }
    }

    // Download progress bar and progress view
    private void hideDownloadProgress() {
        // Looks up the progress bar lazily and hides it; calling it when the bar is already hidden
        // is harmless.
        if (downloadProgress == null) {
            // Get a reference to the UI
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            // Reset the view
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a cache state to its display text. STOPPED and READY clear the status text rather than
     * showing a word.
     */
    private void updateStatusState(CacheItem.CacheState status) {
        if (statusText == null) {
            // Get a reference to the UI
            statusText = (TextView) findViewById(R.id.status_text);
        }

        // Update the status text
        if (statusText != null) {
            String statusString = "";
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusString = "";
            } else {
                statusString = status.getLabel(this);
            }

            statusText.setText(statusString);
        }
    }

    /**
     * Sets raw text such as buffering, deleted or download progress. It reuses the same lazily
     * found status view as updateStatusState.
     */
    private void setStatusText(String statusString) {
        if (statusText == null) {
            // Get a reference to the UI
            statusText = (TextView) findViewById(R.id.status_text);
        }

        // Update the status text
        if (statusText != null) {
            statusText.setText(statusString);
        }
    }

    /**
     * Null or empty names never match. When no track is shown, getCurrentFile returns an empty
     * string, so no broadcast is treated as current.
     */
    private boolean isCurrentFile(String fileName) {
        return (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()));
    }

    /**
     * Returns the shown item's url, the cache key, or an empty string when there is no playlist or
     * no item at trackIndex.
     */
    private String getCurrentFile() {
        String fileName = "";
        AudioItem currentTrackInfo = null;

        if (playlist != null) {
            currentTrackInfo = playlist.getItem(trackIndex);
        }

        if (currentTrackInfo != null) {
            fileName = currentTrackInfo.url;
        }

        return fileName;
    }

    /**
     * Fills every episode view for the given index. trackIndex changes only when the playlist has
     * an item there, so an invalid index leaves the screen and index untouched.
     */
    private void showTrack(int selectedTrackIndex) {
        if (playlist != null) {
            final AudioItem currentTrackInfo = playlist.getItem(selectedTrackIndex);

            if (currentTrackInfo != null) {
                // Set audio data
                trackIndex = selectedTrackIndex;

                String audioName = currentTrackInfo.title;
                String audioDescription = currentTrackInfo.description;
                String date_text = "";

                // >> Date from the release date
                String releaseDate = currentTrackInfo.date;

                String formattedDate;

                if (releaseDate != null && releaseDate.length() > 0) {
                    Date date = DateParser.parse(releaseDate);

                    Date now = new Date();

                    // A parseable date is shown relative to now, with a minimum unit of one
                    // minute; abbreviated flags keep it short.
                    if (date != null) {
                        // Format as date_text
                        formattedDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        // Use the release date text as it is
                        formattedDate = releaseDate;
                    }

                    // An unparseable release date is shown as its raw text; an empty or null one
                    // hides the date view below.
                    date_text = formattedDate;
                }

                // Set the information on the screen
                TextView tv = (TextView) findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(audioName);
                }

                // Update the track text
                tv = (TextView) findViewById(R.id.track_text);
                String trackText = "";
                if (trackIndex != -1 && playlist != null) {
                    // The position is shown 1-based: trackIndex 0 in a 10-item playlist passes 1
                    // and 10 to the x_of_y string.
                    trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (tv != null) {
                        tv.setText(trackText);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                tv = (TextView) findViewById(R.id.date_text);
                if (date_text != null && date_text.length() > 0) {
                    if (tv != null) {
                        tv.setText(date_text);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                tv = (TextView) findViewById(R.id.description_text);
                if (tv != null) {
                    // Only a null description is replaced by no_description; an empty string is
                    // shown as is.
                    if (audioDescription == null) {
                        audioDescription = getString(R.string.no_description);
                    }
                    tv.setText(audioDescription);
                }

                // The artist heading and its divider line
                TextView listHeading = (TextView) findViewById(R.id.artist_heading);
                View listHeadingLine = findViewById(R.id.artist_line);

                // Update the artist name, if set
                tv = (TextView) findViewById(R.id.artist_text);
                String artistName = "";

                if (artistName != null && artistName.length() > 0) {
                    if (listHeading != null) {
                        listHeading.setVisibility(View.VISIBLE);
                    }

                    if (listHeadingLine != null) {
                        listHeadingLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(artistName);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (listHeading != null) {
                        listHeading.setVisibility(View.GONE);
                    }

                    if (listHeadingLine != null) {
                        listHeadingLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Update the status state
                String fileName = currentTrackInfo.url;
                updateCacheStatus(fileName);

                // The progress bar is left alone while the file is downloading, so progress
                // broadcasts keep updating it.
                final boolean isDownloading = getCacheState(fileName) == CacheItem.CacheState.DOWNLOADING;

                // Hide the progress bar unless the file is downloading
                if (!isDownloading) {
                    // Clear the progress bar
                    hideDownloadProgress();
                }

                // The item duration is in seconds, while positions are in milliseconds, hence the
                // factor of 1000; for example 90 gives a maximum of 90000. A duration of 0 keeps
                // the previous maximum.
                if (currentTrackInfo.duration > 0) {
                    setTotalTime(TextFormatter.formatDuration(currentTrackInfo.duration));
                    if (getSeekBar() != null) {
                        // Update the maximum
                        int duration = currentTrackInfo.duration;
                        seekBar.setMax(duration * 1000);
                    }
                }

                // The saved position is applied after the maximum is set, so the bar does not
                // clamp it to the old maximum.
                restoreSeekProgress(fileName);

                // Update the menu items
                updateGotoCurrentItem();
                // Refreshes go-to-current and the download items for the new track before
                // syncWithService sets the buttons and status from the service.
                updateMenuItems();

                // Sync with the service
                syncWithService();

                getActivityTitleForAnalytics();
                String trackLogString = "Podcast (" + ActivityIdResolver.getActivityName(this, trackingId) + ")";
            }
        }
    }

    /**
     * Does nothing without a bound cache service, so the status text keeps its previous value
     * until cacheConnection calls this again.
     */
    private void updateCacheStatus(String fileName) {
        if (cacheService != null) {
            // Use the current cache state to update the status text
            updateStatusState(cacheService.getStatus(fileName));
        }
    }

    /**
     * Only a positive saved progress is applied; 0 leaves the seek bar and time text as they were.
     */
    private void restoreSeekProgress(String fileName) {
        if (cacheService != null) {
            final int progress = cacheService.getProgress(fileName);

            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TextFormatter.formatTime(progress));
            }
        }
    }

    /**
     * Go-to-current is shown only when the service holds this playlist with a track selected and
     * the playlist's current item is a different track. The menu is invalidated only when
     * visibility actually changes.
     */
    private void updateGotoCurrentItem() {
        // Update the menu items
        if (gotoCurrentItem != null) {
            // Only shown when the service plays another track of this playlist
            boolean currentPlaylist = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (trackIndex != -1);
            final boolean show = audioService != null && currentPlaylist && !isCurrentTrack();

            if (gotoCurrentItem.isVisible() != show) {
                gotoCurrentItem.setVisible(show);

                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the three download items for the shown file and invalidates the options menu only
     * when at least one visibility changed, avoiding needless menu rebuilds on frequent progress
     * broadcasts.
     */
    private void updateMenuItems() {
        boolean recreateMenu = false;

        if (cacheService != null && playlist != null) {
            final String currentFile = getCurrentFile();

            final AudioItem currentTrackInfo = playlist.getItem(trackIndex);
            boolean fileCanBeDownloaded = (currentTrackInfo != null && currentTrackInfo.isRemote() && !cacheService.isDownloaded(currentFile));

            // Show the download menu (only if the file can be downloaded AND the file is not already queued for download or being downloaded)
            if (downloadItem != null) {
                final boolean show = fileCanBeDownloaded && isDownloadable(currentFile);

                if (downloadItem.isVisible() != show) {
                    downloadItem.setVisible(show);
                    recreateMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                // Show the cancel menu if the file can be downloaded and is being downloaded
                final boolean show = fileCanBeDownloaded && isDownloading(currentFile);

                if (cancelDownloadItem.isVisible() != show) {
                    cancelDownloadItem.setVisible(show);
                    recreateMenu = true;
                }
            }

            if (deleteItem != null) {
                // Show the delete menu if the remote file is already downloaded
                final boolean show = currentTrackInfo != null && currentTrackInfo.isRemote() && cacheService.isDownloaded(getCurrentFile());

                if (deleteItem.isVisible() != show) {
                    deleteItem.setVisible(show);
                    recreateMenu = true;
                }
            }
        }
        else {
            // Make sure the menu items are hidden
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                recreateMenu = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                recreateMenu = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                recreateMenu = true;
            }
        }

        if (recreateMenu) {
            // Force the options menu to update itself
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Looks up the total-time view lazily and sets its text.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            // Set a reference to the text views
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        // Update the total duration
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * Looks up the elapsed-time view lazily; this lookup is what lets stopStatusBlink and the
     * blink runnable act on it.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            // Set a reference to the text views
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        // Update the current time
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    /**
     * Mirrors the service's overall state onto this screen when a track is shown, without waiting
     * for a broadcast. It assumes the service is on the shown track and does nothing when no
     * service is bound.
     */
    private void syncWithService() {
        // Sync-up with the service state
        if (audioService != null) {
            // Update the status header
            boolean currentlyPlaying = audioService.isPlaying();

            // Update buttons after state is known to determine which icon to show
            updatePlayPauseButtons(currentlyPlaying);

            // Update the seek bar and cache status from the service playerState (not from the specific broadcast messages)
            final AudioService.PlayerState serviceState = audioService.getState();

            // Playing starts the seek bar loop through setupSeekBar and shows the cache status,
            // falling back to PLAYING.
            if (serviceState == AudioService.PlayerState.Playing) {
                // Update the progress from the audio service timer
                setupSeekBar();

                // Update the status header
                stopStatusBlink();

                CacheItem.CacheState playbackStatus = CacheItem.CacheState.NONE;

                String fileName = getCurrentFile();
                CacheItem.CacheState discreteStatus = CacheItem.CacheState.PLAYING;

                playbackStatus = resolveCacheState(fileName, discreteStatus);

                updateStatusState(playbackStatus);
            } else if (serviceState == AudioService.PlayerState.Paused) {
                // Start the status blinking
                startStatusBlink();

                // Update the status text
                CacheItem.CacheState playbackStatus = CacheItem.CacheState.PAUSED;

                // Paused shows PAUSED and makes the elapsed time blink.
                updateStatusState(playbackStatus);
            } else if (serviceState == AudioService.PlayerState.Stopped) {
                // Clear the status and reset the seek bar
                resetSeekBar();

                // Update the status header
                stopStatusBlink();

                CacheItem.CacheState playbackStatus = CacheItem.CacheState.NONE;

                String fileName = getCurrentFile();
                CacheItem.CacheState discreteStatus = CacheItem.CacheState.STOPPED;

                playbackStatus = resolveCacheState(fileName, discreteStatus);

                // Stopped resets the bar to "0:00" and shows the cache status, falling back to
                // STOPPED, which updateStatusState renders as empty text.
                updateStatusState(playbackStatus);
            } else if (serviceState == AudioService.PlayerState.Preparing) {
                // Update the status header
                stopStatusBlink();
                if (playlist != null) {
                    AudioItem currentTrackInfo = playlist.getItem(trackIndex);
                    // Show buffering if the remote file has not been downloaded
                    if (currentTrackInfo != null && currentTrackInfo.isRemote()) {
                        if (cacheService == null || !cacheService.isDownloaded(currentTrackInfo.url)) {
                            // While preparing, buffering appears only for remote files the cache
                            // does not hold.
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the position display to 0 and "0:00"; the bar's maximum is kept.
     */
    private void resetSeekBar() {
        // Clear the status and reset the seek bar
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Get the cache status of a file, falling back to the given status.
     * @param fileName The PodcastEpisode file name
     * @param status The status to use when the cache has none
     * @return The cache status of `fileName`, or `status` if it is NONE
     */
    private CacheItem.CacheState resolveCacheState(final String fileName, CacheItem.CacheState status) {
        // For example, a cache status of DOWNLOADED is returned as is, while NONE or an unbound
        // cache service returns the given fallback such as PLAYING.
        CacheItem.CacheState wellKnownStatus = CacheItem.CacheState.NONE;

        if (cacheService != null) {
            wellKnownStatus = cacheService.getStatus(fileName);
        }

        if (wellKnownStatus == CacheItem.CacheState.NONE) {
            wellKnownStatus = status;
        }

        return wellKnownStatus;
    }

    /**
     * Starts the blink timer if it exists; each run of its runnable toggles the elapsed-time view.
     */
    private void startStatusBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Acts only once the elapsed-time view has been found, and always leaves that view visible,
     * whichever phase the blink was in.
     */
    private void stopStatusBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blink phase flag, starting false. The first run therefore hides the time, the next shows it,
     * and so on.
     */
    private boolean statusVisible;
    /**
     * The runnable does nothing until currentTimeText has been looked up. Each run sets visibility
     * from statusVisible and then flips the flag: false gives INVISIBLE and then true, true gives
     * VISIBLE and then false.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override public void run() {
            // Flash the current time text view by toggling the visibility
            if (currentTimeText != null) {
                int visibility = View.VISIBLE;

                if (statusVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }

                currentTimeText.setVisibility(visibility);

                statusVisible = !statusVisible;
            }
        }
    });
}
