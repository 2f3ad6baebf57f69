/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome through in-app broadcasts. A load reads a stored playlist through
 * Playlist.PlaylistLoader, checks its age and makes it the static current playlist. An expand
 * builds a new playlist from the current one plus four string-array resources through
 * Playlist.PlaylistBuilder, and may then save it. Each status change goes both to a field and to
 * private shared preferences, so the static helpers can read progress from any context. Cancel
 * intents are caught in onStartCommand, which flags the running loader or builder.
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

public class Audio505431_PlaylistManager extends IntentService {

   /**
    * Builder from the latest expand. It is volatile because onStartCommand cancels it from the
    * main thread while onHandleIntent may be using it on the worker thread.
    */
   private volatile Playlist.PlaylistBuilder expander;

   /**
    * Last status set. Error and NOT_LOADED broadcasts copy its name, and onDestroy checks it, so
    * setStatus must run before those broadcasts.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Loader from the latest load or save, replaced on each one, so that cancel and onDestroy can
    * reach the one in progress.
    */
   private volatile Playlist.PlaylistLoader store;

   /**
    * Static, so it outlives a single service instance. Load and expand set it; expand and save
    * read it.
    */
   private static Playlist currentPlaylist;

   private android.support.v4.content.LocalBroadcastManager broadcastManager;

   /**
    * Set only by a cancel intent and never cleared, so it stays true for the rest of this
    * instance's life.
    */
   private volatile boolean cancelled;

   private static final String PACKAGE = "com.example.mawa3ed.Audio505431";
   /**
    * Shared by actions and broadcasts and exposed through getActionPrefix.
    */
   private static final String PREFIX = PACKAGE + ".PlaylistManager.";
   private static final String EXTRA_PREFIX = "com.example.mawa3ed.PlaylistManager.extra.";

   /**
    * Carries the filename and the loaded playlist's id.
    */
   public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

   /**
    * Carries the status name giving the reason, plus the filename.
    */
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

   /**
    * Carries only the new playlist's id.
    */
   public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

   public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
   
   /**
    * Carries the status name, plus the filename or playlist id when one is known.
    */
   public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

   static final String ACTION_LOAD = PREFIX + "action.LOAD";
   static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
   static final String ACTION_SAVE = PREFIX + "action.SAVE";
   static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
   
   static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   static final String EXTRA_MP3_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   static final String EXTRA_MP3_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   static final String EXTRA_AUDIO_LANGUAGES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   /**
    * A value of zero or less turns off the staleness check in loadPlaylist.
    */
   static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

   /**
    * Builds an explicit load intent with a maximum age of 0, so any stored playlist is accepted
    * however old it is.
    */
   static Intent createLoadIntent(Context context, String filename) {

      final Intent intent = new Intent(ACTION_LOAD, null, context, Audio505431_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

      return intent;
   }

   private static final String PREFERENCES_NAME = PACKAGE + ".PlaylistManager";
   private static final String PREF_STATUS = "STATUS";

   public Audio505431_PlaylistManager() {
      super("Audio505431_PlaylistManager");
   }

   /**
    * A null playlist or a null or empty file ends with ERROR_SAVING and an error broadcast before
    * anything is written. An IOException ends the same way, with the filename.
    */
   private void savePlaylist(Playlist playlist, String file) {

      if (playlist == null || file == null || "".equals(file)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(file, null);
         return;
      }

      setStatus(PlaylistStatus.SAVING);

      store = new Playlist.PlaylistLoader(playlist);

      if (store == null) return;

      try {
         store.save(this, file);
         setStatus(PlaylistStatus.SAVED);
         broadcastPlaylistSaved(file);
      } catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(file, null);
      }
   }

   /**
    * Returns null for a cancelled, failed, stale, missing or unreadable playlist, each leaving its
    * own status. A cancelled load leaves LOADING for the caller to override.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

      Playlist playlist = null;

      store = new Playlist.PlaylistLoader();

      if (store != null) {

         try {
            // Taken before the read, so the time spent reading does not add to the age.
            final long now = System.currentTimeMillis();

            store.load(this, filename);

            // A cancelled load returns null without changing the status, so the caller's cancel
            // check reports it; a failed one sets ERROR_LOADING for the NOT_LOADED broadcast.
            if (store.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (store.isCancelled() || store.isFailed()) return playlist;

            // Example: with a maximum of 86400000 and a timestamp 90000000 ms before now, the age
            // is over the limit, giving STALE and null. A timestamp in the future gives a negative
            // age and is also stale.
            long age = now - store.timestamp;

            // a non-positive maximum age accepts the stored playlist regardless of its age
            if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
               setStatus(PlaylistStatus.STALE);
               return playlist;
            }

            playlist = store.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before the caller broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
         } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * The field serves this instance's broadcasts, and the preference serves readStatus from other
    * components.
    */
   private void setStatus(PlaylistStatus status) {

      this.status = status;

      writeStatus(PREF_STATUS, status);
   }

   private void writeStatus(String key, PlaylistStatus value) {

      SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously, so a readStatus right after this returns already sees
            // the new value.
            editor.commit();
         }
      }
   }

   private void broadcastPlaylistSaved(String filename) {

      Intent intent = new Intent();

      intent.setAction(BROADCAST_PLAYLIST_SAVED);

      intent.addCategory(Intent.CATEGORY_DEFAULT);

      intent.putExtra(EXTRA_FILENAME, filename);

      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastError(String filename, String playlistId) {

      Intent intent = new Intent();

      intent.setAction(BROADCAST_ERROR);

      intent.addCategory(Intent.CATEGORY_DEFAULT);

      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

      broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
    * the stored name matches no constant.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {

      PlaylistStatus result = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

      if (prefs != null) {
         if (prefs.contains(PREF_STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   /**
    * These helpers read the persisted status, so they reflect the last status written even after
    * the service has stopped.
    */
   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Broadcast actions begin with this prefix too, so receivers can build their filters from it.
    */
   public static String getActionPrefix() {
      return PREFIX;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Must be set before any intent is handled, because every broadcast goes through it. Its
      // broadcasts stay inside the app process.
      broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {

      if (intent != null) {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (store != null)
               store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
               expander.cancel();
            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onDestroy() {

      if (status != PlaylistStatus.SAVING && store != null){
         if (store.isLoading () || store.isSaving () )
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (expander != null)
         if (expander.isPending () || expander.isRunning() )
            expander.cancel();

      super.onDestroy();
   }

   /**
    * Runs on the worker thread and handles intents one after another, so load, expand and save
    * never overlap within this service.
    */
   @Override
   protected void onHandleIntent(Intent intent) {

      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            // Persisted first, so isLoadingOrExpanding is true for the whole read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                  86400000L);

            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

            // Any of the three flags discards even a loaded playlist and overrides the status set
            // by loadPlaylist. A builder left cancelled by an earlier expand counts as well.
            if (cancelled  || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }

            if (playlist != null) {
               if (playlist != null) {
                  final Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Set before the broadcast, so receivers calling getCurrentPlaylist see the new
                  // playlist.
                  currentPlaylist = playlist;
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
            } else {
               final Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // The status here is the reason, for example STALE, NOT_FOUND or ERROR_LOADING.
               broadcastIntent.putExtra(EXTRA_STATUS, status.name());
               broadcastIntent.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(broadcastIntent);
            }
         } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            boolean saveAfterExpanding = false;

            if (currentPlaylist != null) {

               String currentPlaylistId = currentPlaylist.id;
               // The four ids default to 0 and go straight to getStringArray, which throws
               // Resources.NotFoundException for an id that is not an array resource. All four
               // must be supplied.
               int mp3FilesId = intent.getIntExtra(EXTRA_MP3_FILES_RES_ID, 0);
               int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int mp3DescriptionsId = intent.getIntExtra(EXTRA_MP3_DESCRIPTIONS_RES_ID, 0);
               int audioLanguagessId = intent.getIntExtra(EXTRA_AUDIO_LANGUAGES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);

               // A missing filename is null, which does not equal "", so the save flag is still
               // read; savePlaylist then rejects the null name with ERROR_SAVING.
               if (!"".equals(filename))
                  saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               Playlist playlist = null;

               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, currentPlaylist.id);
                  return;
               } else if (currentPlaylist != null) {
                  Resources resources = getResources();
                  if (resources != null) {
                     // The new playlist keeps the current one's id, title and metadata, and adds
                     // the tracks from the four parallel arrays.
                     expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                     if (expander != null) {
                        String[] filesMp3 = resources.getStringArray(mp3FilesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] mp3Descriptions = resources.getStringArray(mp3DescriptionsId);
                        String[] audioLanguages = resources.getStringArray(audioLanguagessId);
                        expander.author = currentPlaylist.author;
                        expander.owner = currentPlaylist.ownerClassName;
                        expander.language = currentPlaylist.language;
                        expander.description = currentPlaylist.description;
                        expander.artwork = currentPlaylist.artwork;
                        playlist = expander.addTracks(filesMp3, titles, mp3Descriptions, audioLanguages).build();
                     }
                  }
               }

               // Catches a cancel that arrived through onStartCommand while the build was running.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, currentPlaylistId);
                  return;
               }

               if (playlist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is told first; then the current playlist is replaced before the
                  // broadcast, so receivers read the expanded one.
                  AudioService.onPlaylistExpanded(playlist);
                  if (playlist != null) {
                     final Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
                  // Runs after the EXPANDED broadcast. The status then moves on to SAVING and ends
                  // as SAVED or ERROR_SAVING.
                  if (saveAfterExpanding) savePlaylist(playlist, filename);
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, currentPlaylistId);
               }
            } else {
               // Without a current playlist there is nothing to expand, so the error broadcast
               // carries neither a filename nor an id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Status is set to SAVING both above and inside savePlaylist. A null current playlist
            // ends with ERROR_SAVING and the filename.
            savePlaylist(currentPlaylist, filename);

         } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
         }
      }
   }
}
