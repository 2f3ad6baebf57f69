/*
 * Runs playlist requests one at a time on the IntentService worker thread: LOAD reads a file,
 * EXPAND rebuilds the current playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Each outcome goes out as a local broadcast, and the static
 * currentPlaylist carries the result from one request to the next, so EXPAND and SAVE need a prior
 * LOAD or setCurrentPlaylist. Every status change is also written to a private SharedPreferences
 * file, which getState and the is... helpers read from any component. A CANCEL intent is handled
 * in onStartCommand on the main thread by flagging the live loader and builder, and the worker
 * checks those flags after each step.
 */
package com.JalreTec.mawa3ed;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast36457_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service instance: a playlist loaded in one run can be expanded or
     * saved by a later one.
     */
    private static Playlist currentPlaylist;
    /**
     * Once set by CANCEL it stays true for this instance, so each later LOAD or EXPAND handled by
     * it reports as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the persisted status; sendError and PLAYLIST_NOT_LOADED put its name in
     * their extras, and onDestroy reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {
        return "com.example.mawa3ed.Podcast36457.PlaylistManager.";
    }

    public Podcast36457_PlaylistManager() {
        super("Podcast36457_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which needs a positive age; a
     * LOAD intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.example.mawa3ed.Podcast36457.PlaylistManager.action.LOAD", null, context, Podcast36457_PlaylistManager.class);
        intent.putExtra("com.example.mawa3ed.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.mawa3ed.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone while the status is SAVING; otherwise a loader that is
        // mid-load or mid-save is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && (this.loader != null) && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.builder != null) && (this.builder.isPending() || this.builder.isRunning())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.mawa3ed.Podcast36457.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                @Nullable final String filename = intent.getStringExtra("com.example.mawa3ed.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs = intent.getLongExtra("com.example.mawa3ed.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null filename is left out of the error broadcast by sendError, so receivers
                // get only the ERROR_LOADING status.
                if ((filename == null) || ("".equals(filename))) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading finishes, so a cancel discards even a successfully
                    // read playlist and leaves currentPlaylist as it was; a cancelled builder left
                    // over from an earlier EXPAND on this instance also counts.
                    if (this.cancelled || ((this.loader != null) && (this.loader.isCancelled())) || ((this.builder != null) && (this.builder.isCancelled()))) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.sendError(filename, null);
                    } else {
                        if (playlist != null) {
                            final String playlistId = playlist.id;
                            currentPlaylist = playlist;
                            this.sendPlaylistLoaded(playlistId, filename);
                        } else {
                            // Reached when the file was stale, missing or unreadable; the status
                            // extra carries the reason set inside loadPlaylist, such as STALE.
                            final Intent locIntent = new Intent();
                            locIntent.setAction("com.example.mawa3ed.Podcast36457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            locIntent.addCategory("android.intent.category.DEFAULT");
                            locIntent.putExtra("com.example.mawa3ed.PlaylistManager.extra.STATUS", this.status.name());
                            locIntent.putExtra("com.example.mawa3ed.PlaylistManager.extra.FILENAME", filename);
                            this.broadcastManager.sendBroadcast(locIntent);
                        }
                    }
                }
            } else if ("com.example.mawa3ed.Podcast36457.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                @Nullable final String playlistId;
                final Playlist expandedPlaylist;
                // Read once into a local, so a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through expanding.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    // An absent extra leaves 0, which is not a valid resource id, so
                    // getStringArray in expandPlaylist throws Resources.NotFoundException.
                    final int filesResourceId = intent.getIntExtra("com.example.mawa3ed.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra("com.example.mawa3ed.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descResourceId = intent.getIntExtra("com.example.mawa3ed.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResourceId = intent.getIntExtra("com.example.mawa3ed.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    @Nullable final String filename = intent.getStringExtra("com.example.mawa3ed.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off, but a null filename passes this test and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.example.mawa3ed.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel seen before expanding sends the error here, and ends the request.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendError(null, playlistToExpand.id);
                        return;
                    } else {
                        expandedPlaylist = expandPlaylist(playlistToExpand, filesResourceId, titlesResourceId, descResourceId, trackTypesResourceId);
                    }

                    // A cancel that arrives while the builder runs discards the built playlist,
                    // and the error carries the id of the playlist that was being expanded.
                    if ((this.builder != null) && (this.builder.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the new playlist before the broadcast, and
                            // sendPlaylistExpanded also makes it the currentPlaylist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                this.sendPlaylistExpanded(expandedPlaylist);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.sendError(null, playlistId);
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendError(null, null);
                }
            } else {
                if ("com.example.mawa3ed.Podcast36457.PlaylistManager.action.SAVE".equals(action)) {
                    // savePlaylist checks its inputs itself, so a null currentPlaylist or a
                    // missing filename ends in ERROR_SAVING.
                    this.setStatus(PlaylistStatus.SAVING);
                    savePlaylist(currentPlaylist, intent.getStringExtra("com.example.mawa3ed.PlaylistManager.extra.FILENAME"));
                } else {
                    if ("com.example.mawa3ed.Podcast36457.PlaylistManager.action.CANCEL".equals(action)) {
                        // Cancellation is handled in onStartCommand.
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while an
        // earlier request is still running; the intent is still passed to super and later reaches
        // onHandleIntent, where it does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.example.mawa3ed.Podcast36457.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.builder != null) {
                    this.builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE work on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Nullable
    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    /**
     * Reads the persisted status, so it works without a bound service; the value is whatever the
     * last setStatus wrote, even from a run that has ended.
     */
    static boolean isExpanding(ContextWrapper context) {
        @NonNull final PlaylistStatus status = getState(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        @NonNull final PlaylistStatus status = getState(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        @NonNull final PlaylistStatus status = getState(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Nullable
    private Playlist loadPlaylist(@Nullable final String filename, final long maxAgeMillisecs) {
        Playlist result = null;
        @Nullable PlaylistStatus newStatus;

        // A fresh loader for each request replaces the previous one, so CANCEL and onDestroy
        // always flag the load in progress.
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                // Taken before loading, then compared with the file's timestamp: with a max age of
                // 86,400,000 ms, a timestamp 90,000,000 ms old gives diff above the limit and
                // STALE, and a timestamp in the future gives a negative diff and is also STALE.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancel without a failure leaves newStatus null, so the status stays LOADING
                // until onHandleIntent sets CANCELLED_LOADING.
                if ((this.loader.isCancelled()) || (this.loader.isFailed())) {
                    newStatus = this.loader.isFailed() ? PlaylistStatus.ERROR_LOADING : null;
                } else {
                    final long diff = currentTimeMillis - this.loader.timestamp;
                    if ((maxAgeMillisecs > 0) && ((diff < 0) || (diff > maxAgeMillisecs))) {
                        newStatus = PlaylistStatus.STALE;
                    } else {
                        // FRESH is stored before AudioService hears of the playlist, so status
                        // checks made from that callback already see it.
                        result = this.loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                        newStatus = null;
                    }
                }
            } catch (@NonNull final FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (@NonNull final IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }
        return result;
    }

    @Nullable
    private Playlist expandPlaylist(@Nullable final Playlist playlistToExpand,
                                    final int filesResourceId,
                                    final int titlesResourceId,
                                    final int descResourceId,
                                    final int trackTypesResourceId) {
        Playlist result = null;
        if (playlistToExpand != null) {
            final Resources resources = getResources();
            if (resources != null) {
                // Kept in a field so CANCEL and onDestroy can cancel it; only the metadata is
                // copied from the original, and the tracks come from the four resource arrays.
                this.builder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                if (this.builder != null) {
                    final String[] files = resources.getStringArray(filesResourceId);
                    final String[] titles = resources.getStringArray(titlesResourceId);
                    final String[] descriptions = resources.getStringArray(descResourceId);
                    final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                    this.builder.description = playlistToExpand.description;
                    this.builder.artwork = playlistToExpand.artwork;
                    this.builder.author = playlistToExpand.author;
                    this.builder.owner = playlistToExpand.ownerClassName;
                    this.builder.category = playlistToExpand.category;
                    result = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        return (result);
    }

    /**
     * Any failed precondition or IOException falls through to ERROR_SAVING and an error broadcast
     * with the filename; only a completed save returns early with SAVED.
     */
    private void savePlaylist(@Nullable final Playlist playlistToSave, @Nullable final String filename) {
        if ((playlistToSave != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can see it, though onDestroy does not cancel it
            // while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlistToSave);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                this.sendPlaylistSaved(filename);
                return;
            } catch (@NonNull final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * Writes the field and then the preferences; commit writes synchronously, so getState sees the
     * new value once this returns.
     */
    private void setStatus(@NonNull final PlaylistStatus newStatus) {
        this.status = newStatus;
        setStatus("STATUS", newStatus);
    }

    private void sendPlaylistSaved(@Nullable final String filename) {
        @NonNull final Intent locIntent = new Intent();
        locIntent.setAction("com.example.mawa3ed.Podcast36457.PlaylistManager.broadcast.PLAYLIST_SAVED");
        locIntent.addCategory("android.intent.category.DEFAULT");
        locIntent.putExtra("com.example.mawa3ed.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(locIntent);
    }

    private void sendPlaylistLoaded(@Nullable final String playlistId, @Nullable final String filename) {
        @NonNull final Intent locIntent = new Intent();
        locIntent.setAction("com.example.mawa3ed.Podcast36457.PlaylistManager.broadcast.PLAYLIST_LOADED");
        locIntent.addCategory("android.intent.category.DEFAULT");
        locIntent.putExtra("com.example.mawa3ed.PlaylistManager.extra.FILENAME", filename);
        locIntent.putExtra("com.example.mawa3ed.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(locIntent);
    }

    private void sendPlaylistExpanded(@NonNull final Playlist playlist) {
        @NonNull final Intent locIntent = new Intent();
        locIntent.setAction("com.example.mawa3ed.Podcast36457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        locIntent.addCategory("android.intent.category.DEFAULT");
        // Sending the broadcast also makes the expanded playlist the current one.
        currentPlaylist = playlist;
        locIntent.putExtra("com.example.mawa3ed.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(locIntent);
    }

    /**
     * The status extra is read from the field, so callers set the status before calling; null
     * arguments are left out of the intent.
     */
    private void sendError(@Nullable final String filename, @Nullable final String playlistId) {
        @NonNull final Intent locIntent = new Intent();
        locIntent.setAction("com.example.mawa3ed.Podcast36457.PlaylistManager.broadcast.ERROR");
        locIntent.addCategory("android.intent.category.DEFAULT");
        locIntent.putExtra("com.example.mawa3ed.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            locIntent.putExtra("com.example.mawa3ed.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            locIntent.putExtra("com.example.mawa3ed.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(locIntent);
    }

    @NonNull
    static PlaylistStatus getState(@NonNull final ContextWrapper context) {
        // UNKNOWN when nothing has been stored yet; a stored string that is not a PlaylistStatus
        // constant name makes valueOf throw IllegalArgumentException.
        @NonNull PlaylistStatus result = PlaylistStatus.UNKNOWN;
        @Nullable final SharedPreferences settings = context.getSharedPreferences("com.ExampleDev.mawa3ed.Podcast36457.PlaylistManager", MODE_PRIVATE);
        if ((settings != null) && (settings.contains("STATUS"))) {
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return (result);
    }

    /**
     * The key is always "STATUS", the same key getState reads.
     */
    private void setStatus(@NonNull String key, @NonNull PlaylistStatus status) {
        @Nullable SharedPreferences settings = getSharedPreferences("com.ExampleDev.mawa3ed.Podcast36457.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            @Nullable SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
