/*
 * A started and bound Android service that holds one in-memory AudioCacheMap of audio items and
 * runs downloads, cache-file loads and saves through the helper services FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Requests arrive either as intents in
 * onStartCommand or as direct calls through the binder. Each request starts a helper and records
 * what is in flight in loadingFileName, savingFileName, pendingDownloads and activeDownloadCount.
 * Helpers answer with local broadcasts, which the four inner receivers registered in onCreate turn
 * into item-state changes, counter updates and AudioCache broadcasts of their own. A static
 * registry keyed by cache-file name passes AudioCacheMap instances between this service and the
 * helpers. While downloads run, the service stays in the foreground with one progress
 * notification; when the last download ends it saves the cache and leaves the foreground.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCacheApi query delegates to the current cacheMap. When cacheMap is null, which happens
 * after onDestroy, queries return neutral values (-1, NONE, "", false or an empty item) and
 * setters do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Assigned in onCreate. Every broadcast method sends through it, so none of them may run
     * before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When set, it is notified after each status broadcast, in addition to the local STATUS_CHANGE
     * broadcast.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Name of the cache file that cacheMap belongs to; it stays empty until setCurrentFile is
     * called. Download and cancel intents carry this name, and the downloader receiver compares it
     * to tell whether a result belongs to the file now in memory.
     */
    private String currentFileName = "";
    /**
     * Cache file the loader is currently reading; a second load request for the same file is
     * dropped. Loader broadcasts about any other file are ignored, apart from merge requests. It
     * is reset to "" in onCreate, on completion and in onDestroy.
     */
    private String loadingFileName;
    /**
     * Cache file the saver is currently writing; a second save request for the same file is
     * dropped. Only saver broadcasts naming this file are acted on.
     */
    private String savingFileName;
    /**
     * File to load once the running save ends, whether it succeeded, was cancelled or failed; it
     * is cleared as soon as that load is started.
     */
    private String queuedFileName = "";
    /**
     * Millisecond timestamps. A save is due only while the last change is strictly newer than the
     * last confirmed save. For example, a change at 5000 with a save confirmed at 4000 gives
     * isSaveNeeded true.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * URIs whose downloads this service started or saw start. It is created lazily and set back to
     * null once it empties, so null means that nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per download that actually starts and lowered by the matching terminal
     * broadcast. It is clamped at zero, and reaching zero triggers a save and takes the service
     * out of the foreground.
     */
    private int activeDownloadCount;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change the same notification instead of creating
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Initial capacity used for every new AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() { return 1024; }
    /**
     * Process-wide registry shared by every service instance and by the helpers that look maps up
     * by file name. It is created lazily as a ConcurrentHashMap because it can be reached from
     * more than one service.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Every call uses the same notification id, so repeated calls replace one notification. The
     * counter therefore tracks running downloads, not shown notifications.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Uses the "audio_cache" channel, which onCreate creates on Android O and later. The
     * notification is ongoing, alerts only once and shows no timestamp.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * With a live instance, saveCache is called directly and applies the change check itself.
     * Otherwise a SAVE_CACHE intent is sent with ONLY_IF_CHANGED, so the started service applies
     * the same check. That intent carries no FILENAME, so onStartCommand falls back to
     * currentFileName.
     */
    static void saveCacheIfChanged(Context context, AudioCacheService cacheService) {
        if (cacheService != null) {
            cacheService.saveCache();
        } else {
            Intent saveIntent = new Intent("com.example.mawa3ed.AudioCache.action.SAVE_CACHE",
                    null,
                    context.getApplicationContext(),
                    AudioCacheService.class);
            saveIntent.putExtra("com.example.mawa3ed.extra.ONLY_IF_CHANGED", true);
            context.startService(saveIntent);
        }
    }

    /**
     * A null or empty key is ignored. A null map removes the key's entry, and a non-null map
     * replaces any existing one, so each file name maps to at most one AudioCacheMap.
     */
    public static void registerCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Stores a lasting flag in the private "AudioCacheService" preferences, for example
     * "notfound_a.cache" for key "a.cache". mergeFile reads it so that a file already merged, or
     * known to be missing, is not loaded again. apply writes the flag asynchronously.
     */
    private static void markNotFound(final Context context, final String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty key and for any key whose flag was never written.
     */
    private static boolean isNotFound(final Context context, final String key) {
        boolean result = false;
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + key, false);
            }
        }
        return result;
    }

    /**
     * Returns null for a null or empty key, before the first registration, and for unknown keys.
     * switchCache and the loader receiver treat null as "not loaded yet".
     */
    public static AudioCacheMap getCacheMap(final String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);

        }
        return null;
    }

    /**
     * The map is registered under the path before the saver starts, because the saver receives
     * only the file name and must find the map in the registry. savingFileName is cleared by
     * AudioCacheSaverReceiver when the saver reports back, and until then repeat saves of the same
     * file are dropped. An empty path, for example when no current file is set, does nothing.
     */
    private void startSaver(final String filePath, AudioCacheMap cacheMap) {
        if (filePath != null && filePath.length() > 0 && cacheMap != null) {
            if (!filePath.equals(savingFileName)) {
                Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filePath, cacheMap);
                serviceIntent.putExtra("com.example.mawa3ed.extra.FILENAME", filePath);
                savingFileName = filePath;
                ContextCompat.startForegroundService(this, serviceIntent);
            }
        }
    }

    /**
     * Writes the current map under currentFileName, but only when a status change is newer than
     * the last confirmed save.
     */
    private void saveCache() {
        if (isSaveNeeded()) {
            final long startTime = System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the confirmed save counts
     * as saved.
     */
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under any path with no change check; the SAVE_CACHE action without
     * ONLY_IF_CHANGED uses this path.
     */
    private void saveFile(final String filePath) {
        startSaver(filePath, cacheMap);
    }

    private void saveCurrentCache() {
        registerCacheMap(currentFileName, cacheMap);
        saveFile(currentFileName);
    }

    /**
     * Loading is asynchronous: the loader's LOADED, FILE_NOT_FOUND, CANCELLED or ERROR broadcast
     * reaches AudioCacheLoaderReceiver, which clears loadingFileName. A load that is started
     * directly also consumes a matching queued request, so the same file is not loaded twice.
     */
    final void loadCache(final String filePath) {
        if (filePath != null && filePath.length() > 0) {
            if (!filePath.equals(loadingFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.example.mawa3ed.extra.FILENAME", filePath);
                loadingFileName = filePath;
                startService(loadIntent);
                if (filePath.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    private void switchCache(final String filePath, final boolean merge) {
        // If no map is registered for this file, the map in memory (when merging) or an empty one
        // is registered and a load is requested. The loader's LOADED broadcast later adopts the
        // filled map through switchCache with merge set to true.
        AudioCacheMap cacheMap = getCacheMap(filePath);
        if (cacheMap == null) {
            // A fresh map is used when not merging, or when nothing is in memory, so items of the
            // previous file do not carry over into the new one.
            if (!merge || this.cacheMap == null) {
                this.cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            }
            this.cacheMap.statusListener = statusChangeListener;
            registerCacheMap(filePath, this.cacheMap);
            loadCache(filePath);
        } else {
            // Listeners are attached so that deletions and status changes in the adopted map reach
            // this service's broadcasts.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusChangeListener;
            // The identity check stops a map from being merged into itself when the registered map
            // is already the one in memory.
            if (merge && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        // Set in both branches after the map is switched, so later saves and download tags point
        // at the new file.
        currentFileName = filePath;
    }

    /**
     * Safe when the set is null or the URI is null; both give false.
     */
    final boolean isPendingDownload(final String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * The set ignores duplicate URIs, so the download broadcast adding a URI already added by
     * downloadWithOptions has no effect.
     */
    private void addPendingDownload(final String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    @Override
    public final int getProgress(final String uri) {
        // Returns -1 when no map is held, which callers can tell apart from any real progress
        // value.
        return cacheMap != null ? cacheMap.getProgress(uri) : -1;
    }

    /**
     * The progress and status setters below each delegate to the current map and do nothing when
     * none is held.
     */
    public final void setProgress(String uri, int pct) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, pct);
        }
    }

    public final void setProgressAndStatus(String uri, int pct, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(uri, pct, state);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, state);
        }
    }

    /**
     * All AudioCache broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered in this process with a matching filter get them. File events carry the
     * name in the FILENAME extra.
     */
    final void broadcastCancelled(String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.mawa3ed.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.mawa3ed.extra.FILENAME", filePath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.mawa3ed.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.mawa3ed.extra.FILENAME", filePath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.mawa3ed.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.mawa3ed.extra.FILENAME", filePath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Unlike the file events, the file path goes in the FILE extra, next to the human-readable
     * ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(final String filePath, final String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.mawa3ed.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.mawa3ed.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.example.mawa3ed.extra.FILE", filePath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A generic error with an empty FILE and no message, used when a helper fails without details.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.mawa3ed.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.mawa3ed.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The download-related broadcasts below all carry the source URI as FROM_URI and the local
     * file path as TO_PATH.
     */
    private void broadcastDownloading(String uri, String localPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.mawa3ed.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.mawa3ed.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.example.mawa3ed.extra.TO_PATH", localPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String uri, String localPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.mawa3ed.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.mawa3ed.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.example.mawa3ed.extra.TO_PATH", localPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String uri, String localPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.mawa3ed.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.mawa3ed.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.example.mawa3ed.extra.TO_PATH", localPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String uri, String localPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.mawa3ed.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.mawa3ed.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.example.mawa3ed.extra.TO_PATH", localPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every status change stamps lastChangeTime, which makes isSaveNeeded true until the next
     * confirmed save. The state travels as its enum name, so READY is sent as "READY".
     */
    final void broadcastStatusChange(String uri, CacheItem.CacheState status) {
        lastChangeTime = System.currentTimeMillis();
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.mawa3ed.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.mawa3ed.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.example.mawa3ed.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(broadcastIntent);

        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    /**
     * Attached to every map this service creates or adopts. A successful deletion becomes a
     * DELETED broadcast, and a failure becomes an ERROR broadcast with a localized message naming
     * the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(final String key, final String path, final boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Java runs field initializers in the order they appear, so deleteListener, declared above, is
     * already set when this map is built.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Declared after cacheMap, so the initial map starts without a status listener; onCreate
     * attaches this one.
     */
    private AudioCacheApi.StatusListener statusChangeListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.CacheState status) {
            broadcastStatusChange(key, status);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder around this instance, so bound clients call the public
        // methods directly on the service.
        return new ServiceBinder<>(this) ;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, instead of onBind, when a client binds
        // again after all clients have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Android O and later need the channel before the foreground notification can be posted.
        // It is kept quiet: low importance, hidden on the lock screen, and no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // If cacheMap is null or EMPTY, create a new one
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        // The initial map has no status listener (see the field order above), so it is attached
        // here before any download can change a state.
        cacheMap.statusListener = statusChangeListener;

        // Each receiver is registered once per instance, guarded by its field, and unregistered in
        // onDestroy. This keeps helper broadcasts from being delivered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter;
             filter = new IntentFilter("com.example.mawa3ed.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.mawa3ed.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.mawa3ed.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.mawa3ed.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.mawa3ed.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.mawa3ed.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.mawa3ed.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.mawa3ed.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Registration marks the start of a fresh instance, so there is no save running
                // yet.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.mawa3ed.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.mawa3ed.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.mawa3ed.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.mawa3ed.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no load is running yet.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.mawa3ed.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.mawa3ed.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.mawa3ed.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every action from here on returns START_NOT_STICKY, so the system does not restart the
        // service with a null intent after killing it.
        final String action = intent.getAction();
        if (action.equals("com.example.mawa3ed.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.example.mawa3ed.AudioCache.action.SAVE_CACHE")) {
            String filePath = intent.getStringExtra("com.example.mawa3ed.extra.FILENAME");
            // An intent without a file name targets the current file. If both are empty,
            // startSaver ignores the request.
            if ((filePath == null || filePath.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filePath = currentFileName;
            }

            final boolean onlyIfChanged = intent.getBooleanExtra("com.example.mawa3ed.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save runs only when a status change is newer than the last
            // confirmed save; without it, the save always runs.
            if (!onlyIfChanged || isSaveNeeded()) {
                saveFile(filePath);
            }
        } else if (action.equals("com.example.mawa3ed.AudioCache.action.LOAD_CACHE")) {
            String filePath = intent.getStringExtra("com.example.mawa3ed.extra.FILENAME");
            if ((filePath == null || filePath.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filePath = currentFileName;
            }
            loadCache(filePath);
        } else if (action.equals("com.example.mawa3ed.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.example.mawa3ed.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra("com.example.mawa3ed.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.example.mawa3ed.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.example.mawa3ed.extra.AUTOPLAY", false);
            // Optional PendingIntent that is fired once the download completes with autoplay set;
            // it is passed through the downloader unchanged.
            final android.app.PendingIntent overlayIntent = (android.app.PendingIntent)intent.getParcelableExtra("com.example.mawa3ed.extra.AUTOPLAY_INTENT");
            downloadWithOptions(uri, overwrite, autoplay, overlayIntent);
        } else if (action.equals("com.example.mawa3ed.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.example.mawa3ed.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, so helper broadcasts arriving during teardown no longer
     * touch the map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cacheMap is still set, because startSaver ignores a null map; the saver
        // then works from the registry entry that startSaver records.
        saveCache();

        // Listeners are detached so that a map still held in the registry no longer calls back
        // into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Requires a non-null path, and an empty path is ignored. Selecting the current file again
     * does nothing. With no current file yet, items added so far are merged into the new file's
     * map instead of being dropped. Otherwise the current cache is saved and replaced by the new
     * file's map without merging.
     */
    public final void setCurrentFile(final String filePath) {
        if (filePath.length() > 0) {
            // If there is already a cache defined, save it first
            if (cacheMap != null) {
                if (filePath.equals(currentFileName)) return;

                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(filePath, true);
                    return;
                }
                saveCurrentCache();
            }
            switchCache(filePath, false);
        }
    }

    public final void setKeepCached(String uri, boolean keepCached) {
        if (cacheMap != null) {
            cacheMap.setKeepCached(uri, keepCached);
        }
    }

    public final boolean download(String uri, boolean autoplay) {
        // Uses no overwrite and no completion intent.
        return downloadWithOptions(uri, false, autoplay, null);
    }

    /**
     * Returns true when the URI is already pending, already downloaded with its file on disk, or a
     * download was started. Returns false when there is no map, the URI is null or empty, or
     * storage is not available. In the last case the item's status is left unchanged.
     */
    public final boolean downloadWithOptions(String uri, boolean overwrite, boolean autoplay, PendingIntent overlayIntent) {
        if (isPendingDownload(uri)) {
            return true;
        }

        if (cacheMap != null && uri != null && uri.length() > 0) {

            // Check cache (CacheItem state and actual file)
            // Signals READY state if already in cache
            if (!overwrite && cacheMap.isDownloaded(uri)) {
                String filePath = cacheMap.getFilePath(uri);
                File pathFile = new File(filePath);
                if (pathFile.exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, filePath);
                    return true;
                }
            }

            if (StorageChecker.isAvailable()) {
                cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);

                // mkdirs returns false when the folder already exists, so its result says nothing
                // about success here.
                File folder = new File(cacheMap.getDirectory());
                //noinspection ResultOfMethodCallIgnored
                folder.mkdirs();

                // The temporary path is stored on the item before the downloader starts, so it is
                // known while the download is running.
                String tempPath = cacheMap.getTempFilePath(uri);
                cacheMap.setTempPath(uri, tempPath);

                Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("com.example.mawa3ed.extra.FROM_URI", uri);
                // TO_PATH is the item's final file path; the DOWNLOADED broadcast echoes it back
                // as localPath.
                serviceIntent.putExtra("com.example.mawa3ed.extra.TO_PATH", cacheMap.getFilePath(uri));
                serviceIntent.putExtra("com.example.mawa3ed.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.example.mawa3ed.extra.AUTOPLAY", autoplay);
                // The current file name is recorded at start so results can be matched even if
                // setCurrentFile switches files before the download ends.
                serviceIntent.putExtra("com.example.mawa3ed.extra.AUDIO_CACHE_FILENAME", currentFileName);
                serviceIntent.putExtra("com.example.mawa3ed.extra.TIMESTAMP", System.currentTimeMillis());
                if (overlayIntent != null) {
                    serviceIntent.putExtra("com.example.mawa3ed.extra.AUTOPLAY_INTENT", overlayIntent);
                }
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the cache check above is skipped.
                serviceIntent.putExtra("com.example.mawa3ed.extra.OVERWRITE", false);
                // A response with an HTML type is rejected by the downloader and not stored as
                // audio.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                serviceIntent.putStringArrayListExtra("com.example.mawa3ed.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The foreground notification is raised only for a download that really starts, so
                // each count increment meets the terminal broadcast that lowers it.
                Notification notification = getNotificationBuilder().setContentText("").build();
                showForegroundNotification(notification);
                startService(serviceIntent);

                // Added after the start so that an immediate repeat request returns true early.
                // The DOWNLOADING broadcast adds the URI again, which has no effect.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the loader to read another cache file and merge it into memory. The merge, the deletion
     * of that file and its not-found flag are handled in the LOADED branch of
     * AudioCacheLoaderReceiver. loadingFileName is not set here, so a merge never blocks or is
     * blocked by a normal load. Requires a non-null path.
     */
    public final void mergeFile(final String filePath) {
        if (filePath.length() > 0 && !isNotFound(this, filePath) && !filePath.equals(currentFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.example.mawa3ed.extra.FILENAME", filePath);
            loadIntent.putExtra("com.example.mawa3ed.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }

    @Override
    public final CacheItem.CacheState getStatus(String uri) {
        // With no map, every URI reports NONE.
        return cacheMap != null ? cacheMap.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public final void cancelDownload(String uri) {
        // Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast
        // then updates the state, the pending set and the foreground counter, not this method.
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(uri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent serviceIntent = new Intent("com.example.mawa3ed.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                serviceIntent.putExtra("com.example.mawa3ed.extra.FROM_URI", uri);
                serviceIntent.putExtra("com.example.mawa3ed.extra.TIMESTAMP", System.currentTimeMillis());
                serviceIntent.putExtra("com.example.mawa3ed.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(serviceIntent);
            }
        }
    }

	/**
	 * Returns true whenever storage is available and the item is marked downloaded, even when the
	 * path is empty or the deletion is still running. The real outcome arrives later as a DELETED
	 * or ERROR broadcast.
	 */
	public final boolean deleteCachedFile(String uri) {
        // Delete any local file
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (StorageChecker.isAvailable() && cacheMap.isDownloaded(uri)) {
                final String filePath = cacheMap.getFilePath(uri);
                if (filePath != null && filePath.length() > 0) {
                    File destFile = new File(filePath);
                    // An existing file is deleted on a background task and the map is updated in
                    // the callback. A file already missing only gets its map entry reset, with no
                    // broadcast.
                    if (destFile.exists()) {
                        // Copied into a final local so the anonymous listener can use the URI
                        // after this method has returned.
                        final String fileName = uri;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onDeleteResult(boolean result) {
                                if (result) {
                                    cacheMap.setKeepCached(fileName, false);
                                    cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
                                    broadcastDeleted(fileName, filePath);
                                } else {
                                    broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        task.execute(filePath);
                    } else {
                        cacheMap.setKeepCached(uri, false);
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final CacheItem getItem(String uri) {
        // Returns an empty item rather than null when no map is held, so callers need no null
        // check.
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    public final boolean isInCache(String uri) {
        return cacheMap != null ? cacheMap.isInCache(uri) : false;
    }

    public final boolean isDownloaded(String uri) {
        return cacheMap != null ? cacheMap.isDownloaded(uri) : false;
    }

    public final String getFilePath(String uri) {
        return cacheMap != null ? cacheMap.getFilePath(uri) : "";
    }

    public final String getLocalUrl(String uri) {
        return cacheMap != null ? cacheMap.getLocalUrl(uri) : "";
    }

    /**
     * Handles downloader broadcasts. Results are applied to the current map when the download was
     * tagged with the current file name, or when the map already has the URI. cacheMap is read
     * without a null check; the receivers are unregistered before onDestroy nulls it, and other
     * paths replace it only with non-null maps.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCachedFile = false;
            String fileName = intent.getStringExtra("com.example.mawa3ed.extra.AUDIO_CACHE_FILENAME");
            // isCachedFile means the download was started while the same cache file was current.
            if (fileName != null && fileName.equals(currentFileName)) {
                isCachedFile = true;
            }

            if ("com.example.mawa3ed.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.example.mawa3ed.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCachedFile || cacheMap.isInCache(uri)) {
                        String localPath = intent.getStringExtra("com.example.mawa3ed.extra.TO_PATH");
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        // Downloads started elsewhere also enter the pending set, so their
                        // terminal broadcast lowers the counter.
                        addPendingDownload(uri);
                        broadcastDownloading(uri, localPath);
                    }
                }
            }

            if ("com.example.mawa3ed.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.example.mawa3ed.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCachedFile || cacheMap.isInCache(uri)) {
                        String localPath = intent.getStringExtra("com.example.mawa3ed.extra.TO_PATH");
                        // A completed download is marked keep-cached and DOWNLOADED, and that
                        // status change also stamps lastChangeTime for the next save.
                        cacheMap.setKeepCached(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.example.mawa3ed.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent overlayIntent = (PendingIntent)intent.getParcelableExtra("com.example.mawa3ed.extra.AUTOPLAY_INTENT");
                            if (overlayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download itself
                                    // still counts as complete.
                                    overlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Evaluated before the URI is removed from the set below, because
                        // isPendingDownload would give false afterwards.
                        boolean decrementCount = isCachedFile || isPendingDownload(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, localPath);

                        // For example, two downloads raise the count to 2. The first DOWNLOADED
                        // lowers it to 1 and the notification stays. The second lowers it to 0,
                        // which saves the cache and removes the foreground notification.
                        if (decrementCount) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // File that has been downloaded doesn't belong to the current cache file
                    if (!isCachedFile) {
                        String localPath = intent.getStringExtra("com.example.mawa3ed.extra.TO_PATH");
                        // The updater receives all of the downloader's extras plus the cache file
                        // name, key and path, so it can record the download in that other file.
                        // Its SAVED broadcast is handled by AudioCacheUpdaterReceiver, which
                        // lowers the counter only if the URI is still pending here.
                        if (fileName != null && fileName.length() > 0 &&
                                uri != null && uri.length() > 0 &&
                                localPath != null && localPath.length() > 0) {
                            // Let the AudioCacheUpdater record it in its own cache file
                            Intent updaterIntent = new Intent("com.example.mawa3ed.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.mawa3ed.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.example.mawa3ed.extra.KEY", uri);
                            updaterIntent.putExtra("com.example.mawa3ed.extra.PATH", localPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }

            if ("com.example.mawa3ed.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.example.mawa3ed.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCachedFile || cacheMap.isInCache(uri)) {
                        // Byte counts from the downloader; they set the notification's progress
                        // bar below.
                        long pct = intent.getLongExtra("com.example.mawa3ed.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.example.mawa3ed.extra.TOTAL_BYTES", 0);

                        String localFileName = "";
                        String localPath = intent.getStringExtra("com.example.mawa3ed.extra.TO_PATH");
                        // Only the last path segment is shown; for example "/files/audio/abc.mp3"
                        // gives "abc.mp3". A backslash is the separator only when no '/' occurs,
                        // and a path with neither separator is shown whole.
                        if (localPath != null) {
                            int slashIndex = localPath.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = localPath.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                localFileName = localPath.substring(slashIndex + 1);
                            } else {
                                localFileName = localPath;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(localFileName)
                                .setProgress((int)max, (int)pct, false)
                                .build();
                        // Posting with the foreground notification's id updates that notification
                        // in place instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if ("com.example.mawa3ed.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.example.mawa3ed.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCachedFile || cacheMap.isInCache(uri)) {
                        // The CANCELLED state is set even when the counter is not touched, for
                        // example when the download was not started or seen by this service.
                        cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                        boolean decrementCount = isCachedFile || isPendingDownload(uri);
                        if (decrementCount) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            if ("com.example.mawa3ed.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.example.mawa3ed.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCachedFile || cacheMap.isInCache(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                        final String errorMessage = intent.getStringExtra("com.example.mawa3ed.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // A message from the downloader is forwarded with the URI. Without
                            // one, the generic error with an empty FILE is sent.
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.mawa3ed.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.mawa3ed.extra.FROM_URI", uri);
                            errorIntent.putExtra("com.example.mawa3ed.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Decided before the removal, so the URI only lowers the counter when this
                        // service was tracking it.
                        boolean decrementCount = isCachedFile || isPendingDownload(uri);
                        if (decrementCount) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts for the file in savingFileName, and clears it afterwards so the next
     * save of that file can start. After success, cancellation or failure alike, any queued file
     * is loaded next.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String response = intent.getAction();

            if ("com.example.mawa3ed.AudioCacheSaver.broadcast.SAVED".equals(response)) {
                String filePath = intent.getStringExtra("com.example.mawa3ed.extra.FILENAME");
                if (filePath != null && filePath.equals(savingFileName)) {
                    // Using the arrival time makes isSaveNeeded false for every change stamped
                    // before this moment.
                    final long endTime = System.currentTimeMillis();
                    lastSaveTime = endTime;
                    broadcastSaved(filePath);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.example.mawa3ed.AudioCacheSaver.broadcast.CANCELLED".equals(response)) {
                String filePath = intent.getStringExtra("com.example.mawa3ed.extra.FILENAME");
                if (filePath != null && filePath.equals(savingFileName)) {
                    broadcastCancelled(filePath);
                    savingFileName = "";
                    // Load next cache
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.example.mawa3ed.AudioCacheSaver.broadcast.ERROR".equals(response)) {
                String filePath = intent.getStringExtra("com.example.mawa3ed.extra.FILENAME");
                if (filePath != null && filePath.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    // Load next cache
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A merge request folds another cache file into memory. A normal load
     * of the current file switches to the loaded map. Any other load only clears loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.mawa3ed.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filePath = intent.getStringExtra("com.example.mawa3ed.extra.FILENAME");
                if (filePath != null && filePath.length() > 0) {
                    final boolean mergeAndDeleteRequest = intent.getBooleanExtra("com.example.mawa3ed.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDeleteRequest) {
                        boolean mergeAndDelete = false;
                        if (filePath != null && filePath.length() > 0 && !filePath.equals(currentFileName)) {
                            // The loader is expected to have registered the map it read under this
                            // file name. If no map is found, nothing is merged and the method
                            // returns at the end of the branch without a broadcast.
                            AudioCacheMap unloadedMap = AudioCacheService.getCacheMap(filePath);
                            if (unloadedMap != null) {
                                // Adopt the cache map loaded by the AudioCacheLoader
                                unloadedMap.deleteListener = deleteListener;
                                unloadedMap.statusListener = statusChangeListener;
                                // In-memory items are merged into the loaded map, which then
                                // becomes the current map under the current file name.
                                if (unloadedMap != cacheMap && cacheMap != null) {
                                    unloadedMap.mergeFrom(cacheMap);
                                }
                                cacheMap = unloadedMap;
                                registerCacheMap(currentFileName, cacheMap);

                                // Delete the saved file since it's just become part of the in-memory CacheMap
                                File destFile = getFileStreamPath(filePath);
                                final String destPath = destFile.getAbsolutePath();
                                if (destFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleteResult(boolean result) {
                                            // Don't raise any deletion events - the file has been merged with cacheMap
                                        }
                                    });
                                    task.execute(destPath);
                                }

                                // Mark in SharedPreferences that it's been loaded and deleted, so it's not needed again
                                markNotFound(AudioCacheService.this, filePath);

                                // The merged file's registry entry is dropped, because its
                                // contents now live under the current file name.
                                if (filePath.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filePath);
                                }
                                mergeAndDelete = true;
                            }
                        }
                        if (mergeAndDelete) {
                            // Stamping a change makes the next saveCache write the merged map to
                            // the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filePath);
                            return;
                        }
                    } else if (filePath.equals(currentFileName)) {
                        // Adopts the map the loader registered for this file, merging in items
                        // that were added while the load ran.
                        switchCache(filePath, true);
                        if (filePath.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filePath);
                        loadingFileName = "";
                    } else if (filePath.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
                return;
            }

            if ("com.example.mawa3ed.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filePath = intent.getStringExtra("com.example.mawa3ed.extra.FILENAME");
                // Only the load this service is waiting for is reported as cancelled.
                if (filePath != null && filePath.equals(loadingFileName)) {
                    broadcastCancelled(filePath);
                    loadingFileName = "";
                }
                return;
            }

            if ("com.example.mawa3ed.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filePath = intent.getStringExtra("com.example.mawa3ed.extra.FILENAME");
                final boolean mergeAndDeleteRequest = intent.getBooleanExtra("com.example.mawa3ed.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is flagged so that mergeFile skips it from
                // now on; a missing normal load is reported as an error.
                if (mergeAndDeleteRequest) {
                    markNotFound(AudioCacheService.this, filePath);
                } else if (filePath != null && filePath.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }

            if ("com.example.mawa3ed.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filePath = intent.getStringExtra("com.example.mawa3ed.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.example.mawa3ed.extra.MERGE_AND_DELETE", false);
                // Merge failures stay silent; only the awaited normal load reports an error.
                if (!mergeAndDelete && filePath != null && filePath.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
        }
    }

    /**
     * Handles the updater, which records downloads that finished for a cache file other than the
     * current one. Downloads still pending here lower the counter in the same way as downloader
     * results.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String response = intent.getAction();

            if ("com.example.mawa3ed.AudioCacheUpdater.broadcast.SAVED".equals(response)) {
                String uri = intent.getStringExtra("com.example.mawa3ed.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // Regardless of whether we are downloading it anymore, it was downloaded
                    // and the broadcast can be raised for anyone needing it
                    String localPath = intent.getStringExtra("com.example.mawa3ed.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.example.mawa3ed.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent overlayIntent = (PendingIntent)intent.getParcelableExtra("com.example.mawa3ed.extra.AUTOPLAY_INTENT");
                        if (overlayIntent != null) {
                            try {
                                overlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Downloads already settled by the downloader receiver were removed from the
                    // pending set there, so they are broadcast again without lowering the counter
                    // a second time.
                    final boolean wasPending = isPendingDownload(uri);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, localPath);
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, localPath);
                    }
                }
                return;
            }

            if ("com.example.mawa3ed.AudioCacheUpdater.broadcast.CANCELLED".equals(response)) {
                String uri = intent.getStringExtra("com.example.mawa3ed.extra.KEY");
                // Cancellation and errors from the updater only release the pending entry and the
                // counter, without any broadcast.
                if (uri != null && uri.length() > 0 && isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCache();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.example.mawa3ed.AudioCacheUpdater.broadcast.ERROR".equals(response)) {
                String uri = intent.getStringExtra("com.example.mawa3ed.extra.KEY");
                if (uri != null && uri.length() > 0 && isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCache();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }

}
