/*
 * Shows one podcast episode with play and pause buttons, a seek bar, time texts, a status line and
 * download entries, and drives playback and caching through two bound services, AudioService and
 * AudioCacheService. onStart loads the shown track, binds both services and registers three local
 * broadcast receivers; onStop saves the cache, unbinds and unregisters them again. User actions
 * reach the services as direct calls when a service is connected, or as start-service intents. The
 * results come back as broadcasts, which the receivers match against the shown item's url before
 * updating the status text, seek bar, buttons and menu items. The playlist and currentTrackIndex
 * are the state every helper reads, and most helpers do nothing when a service or view is still
 * null.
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

public class Podcast36457_Episode extends AndromoActivity {

    /**
     * Shared by every instance of the screen and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Static and read by onPrepareOptionsMenu and onCreateContextMenu; while it is false, both
     * hide or leave out the download entries whatever the cache state is.
     */
    private static boolean downloadsEnabled;

    /**
     * Captured in onCreateOptionsMenu, so these stay null until the menu has been created; every
     * use checks for null before touching them.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Looked up lazily with findViewById and then kept; statusText is cleared again in onStop, so
     * the next start looks it up anew.
     */
    private ProgressBar downloadProgress;
    private View buttonsView;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Visibility the next blink tick applies; it flips after each tick, so the current time text
     * alternates between shown and hidden.
     */
    private boolean blinkVisible;

    /**
     * The three receivers are non-null only between onStart and onStop, so null also means that a
     * receiver is not registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Either taken from the playlist manager or replaced by the instance the audio service already
     * holds; the index is -1 until loadTrack has found an item.
     */
    private Playlist playlist;
    private int currentTrackIndex = -1;
    /**
     * Replaced in onStart by the default mode from the preferences, so STREAM applies only before
     * the first start.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * When false, onCreateOptionsMenu removes the share entry from the options menu.
     */
    private boolean shareEnabled;

    /**
     * serviceBound turns true only when the connection callback gets a non-null service;
     * audioBindPending is set when a bind is requested and cleared only in onStop, so onStart
     * never asks for a second bind while one is outstanding.
     */
    private boolean serviceBound;
    private boolean audioBindPending;
    private AudioService audioService;
    /**
     * Same pair of flags for the cache service, cleared together in onStop.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindPending;
    private AudioCacheService audioCacheService;
    /**
     * Runs the delayed status refresh that follows a deleted download.
     */
    private Handler handler = new Handler();
    // toggles the current time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                // blinkVisible holds the state to apply on this tick and is then inverted, so two
                // ticks give one hide and one show.
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starting tint as a fixed ARGB value; applyTintColor replaces it with the theme or toolbar
     * tint once one is known.
     */
    private int tintColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Built once so updatePlayPauseButtons can swap these same two instances onto the button
     * container as the playing state changes.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Always starts the service so the intent's action and extras are delivered; binds only when
     * no service is connected yet, in which case the connection callback refreshes the controls,
     * and otherwise refreshes them at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            audioBindPending = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            refreshProgress();
        }
    }

    /**
     * Skips ids already in the menu, so each entry appears at most once even if two checks would
     * add it.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int titleId) {
        if (menu.findItem(menuId) == null) {
            menu.add(Menu.NONE, menuId, Menu.NONE, titleId);
        }
    }
    
    /**
     * Looked up on first use by setCurrentTimeText and setTotalTimeText; the blink timer and
     * stopBlink only act once timeCurrentText has been found.
     */
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private SeekBar seekBar;

    /**
     * Plays the shown track in the mode read from the preferences in onStart.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playEpisode(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the service is on the shown track; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Follows download progress, cancellation and errors for the shown item only; broadcasts for
     * any other url, and actions without a branch here, change nothing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.mawa3ed.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.mawa3ed.extra.FROM_URI");
                // getCurrentItemUrl gives an empty string when no track is loaded, and empty urls
                // are rejected first, so nothing matches before a track is shown.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
                    long progressBytes = intent.getLongExtra("com.example.mawa3ed.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.mawa3ed.extra.TOTAL_BYTES", 0);
                    // With a known total the text reads as progress of total and the bar is shown;
                    // with a total of zero or less only the bytes so far are shown and the bar is
                    // left as it is.
                    if (totalBytes > 0) {
                        String message = TextFormatter.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(message);

                        // Both counts go through TextFormatter.toKilobytes because ProgressBar
                        // takes int values, while the byte counts arrive as longs.
                        int downloadProgressKilo = TextFormatter.toKilobytes(progressBytes);
                        int downloadTotalKilo = TextFormatter.toKilobytes(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
						if (downloadProgress != null) {
                            downloadProgress.setMax(downloadTotalKilo);
                            downloadProgress.setProgress(downloadProgressKilo);
                            // The bar hides itself once progress reaches the total; for example
                            // max 4883 and progress 4883 gives GONE, while 4882 keeps it visible.
                            downloadProgress.setVisibility(downloadProgressKilo < downloadTotalKilo ? View.VISIBLE : View.GONE);
                        }
					
                    } else {
                        String message = TextFormatter.formatBytes(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(message);
                    }
                    // Progress can start or end a download, which changes which of download,
                    // cancel and delete should be offered.
                    updateMenuItems();
                }
            } else if ("com.example.mawa3ed.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.mawa3ed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
                    // Cancellation shows the CANCELLED label and hides the bar, so the last
                    // progress value does not remain on screen.
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.example.mawa3ed.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.mawa3ed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
                    String message = intent.getStringExtra("com.example.mawa3ed.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is shown inside the error text;
                    // without one, the generic ERROR label of the cache state is shown.
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts; every branch except LOADED first checks that the url or
     * file extra is the shown item's url.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.mawa3ed.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.mawa3ed.extra.FILENAME");
                // LOADED counts only for the two cache file names this screen sets up when the
                // cache service connects and in onStart; loads of other files are ignored.
                boolean audioFilename = filename != null && filename.equals("audio_cache.dat");
                boolean podcastFilename = filename != null && filename.equals("Podcast36457_cache.dat");
                if (audioFilename || podcastFilename) {
                    updateMenuItems();
                }
            } else if ("com.example.mawa3ed.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.mawa3ed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
                    updateMenuItems();
                }
            } else if ("com.example.mawa3ed.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.example.mawa3ed.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.mawa3ed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                    // update cache
                    if (audioCacheService != null && playlist != null) {
                        int seekPosition = -1;
                        if (audioService != null) {
                            seekPosition = audioService.getCurrentPosition();
                        }
                        // seekPosition stays -1 only when no audio service is connected, because
                        // the value from getCurrentPosition replaces it otherwise.
                        if (seekPosition != -1) {
                            audioCacheService.setProgressAndStatus(fromUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.example.mawa3ed.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.mawa3ed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
                    // The deleted message stays for a moment and is then replaced by the real
                    // status, computed when the delayed task runs, not when the broadcast arrived.
                    setStatusMessage(context.getString(R.string.status_deleted)); 
                    if (handler != null) {
                        // After 4500 ms, that is 4.5 seconds, the fields are read again, so a
                        // service that disconnected in between simply takes the fallback path.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
								if (audioService != null) {

                                // A playing or paused player wins over the cache entry; only
                                // otherwise is the cache state shown for the shown url.
                                if (audioService.isPlaying()) {
									showCacheStatus(CacheItem.CacheState.PLAYING);
                                } else if (audioService.isPaused()) {
									showCacheStatus(CacheItem.CacheState.PAUSED);
                                } else {
                                    if (audioCacheService != null) {
                                        CacheItem.CacheState status = audioCacheService.getStatus(getCurrentItemUrl());
										showCacheStatus(status);
                                    }
                                }
                    } else {
									// Without an audio service only the cache state can be shown;
									// without either service the deleted message stays.
									if (audioCacheService != null) {
                                       CacheItem.CacheState status = audioCacheService.getStatus(getCurrentItemUrl());
									   showCacheStatus(status);
                                    }
                            }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears at once, while the status line is refreshed later by the
                    // delayed task.
                    Toast.makeText(Podcast36457_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.example.mawa3ed.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.mawa3ed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
                    // Cancellation from the cache service shows the label and refreshes the menu;
                    // unlike the downloader branch it leaves the progress bar alone.
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.example.mawa3ed.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.mawa3ed.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
                    // Same message rule as the downloader error branch: a non-empty message wins
                    // over the generic label.
                    String message = intent.getStringExtra("com.example.mawa3ed.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.example.mawa3ed.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the url under the FILE extra instead of FROM_URI, but the
                // match rule is the same.
                String file = intent.getStringExtra("com.example.mawa3ed.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentItemUrl())) {
                    String statusText = intent.getStringExtra("com.example.mawa3ed.extra.STATUS");
                    if (statusText != null) {
                        // The extra must be the exact name of a CacheState constant; Enum.valueOf
                        // throws IllegalArgumentException for any other text.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusText);
                        showCacheStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows the label that CacheState
     * gives for this context.
     */
    private void showCacheStatus(CacheItem.CacheState status) {
        // statusText is cleared in onStop, so it is looked up again here on first use after a
        // restart.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Sets free text on the status line, such as error, progress or buffering messages, instead of
     * a state label.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Hides the download bar if the layout has one; nothing happens when the view is missing.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Same rule as the receivers use: a null or empty name never matches, and otherwise it must
     * equal the shown item's url.
     */
    private boolean isCurrentFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentItemUrl())) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * True when the service holds this same playlist, whatever track it is on; stop, rewind and
     * track-change handling depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Only DOWNLOADING counts here; isQueuedOrDownloading also accepts QUEUED.
     */
    private boolean isDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(fileName);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Used to offer cancellation, which applies to queued downloads as well as running ones.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(fileName);
        return status == CacheItem.CacheState.DOWNLOADING || status == CacheItem.CacheState.QUEUED;
    }


    /**
     * True whenever the service holds this playlist at the shown index, whether it is playing,
     * paused or stopped, so callers test isPlaying or isPaused on top of it.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex;
    }

    /**
     * Brings the download, cancel and delete items in line with the cache and calls
     * supportInvalidateOptionsMenu only when one of them actually changed, so frequent progress
     * broadcasts do not rebuild the menu each time. onPrepareOptionsMenu recomputes the same items
     * with its own rules on every rebuild.
     */
    private void updateMenuItems() {
        boolean switchChanged = false;
        // Without a cache service or a playlist no cache state can be read, so all three items are
        // hidden.
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                switchChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                switchChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                switchChanged = true;
            }
        } else {
            String fileName = getCurrentItemUrl();
            AudioItem item = playlist.getItem(currentTrackIndex);
            // An item can be cached only when it is remote and not yet downloaded.
            boolean isCacheable = item != null && item.isRemote() && !audioCacheService.isDownloaded(fileName);
            if (downloadItem != null) {
                boolean isCurrentlyVisible = downloadItem.isVisible();
                boolean shouldBeVisible = isCacheable && isDownloadAvailable(fileName);
                if (isCurrentlyVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    switchChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isCurrentlyVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = isCacheable && isDownloading(fileName);
                if (isCurrentlyVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    switchChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean isCurrentlyVisible = deleteItem.isVisible();
                // Delete is offered only for a remote item whose file is already in the cache.
                boolean shouldBeVisible = item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentItemUrl());
                if (isCurrentlyVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    switchChanged = true;
                }
            }
        }

        if (switchChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Gives NONE when the cache service is not connected, the same value the cache reports for an
     * unknown file.
     */
    private CacheItem.CacheState getCacheItemStatus(String fileName) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(fileName);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Prefers any state the cache knows over the fallback. For example, a player state of Playing
     * with a cache state of STREAMING shows STREAMING, while a cache state of NONE shows the
     * fallback PLAYING.
     */
    private CacheItem.CacheState resolveStatus(String fileName, CacheItem.CacheState status) {
        if (audioCacheService != null) {
            CacheItem.CacheState cacheItemStatus = audioCacheService.getStatus(fileName);
            if (cacheItemStatus != CacheItem.CacheState.NONE) {
                return cacheItemStatus;
            }
        }
        return status;
    }

    /**
     * Returns an empty string when there is no playlist or no item at the index, for example at
     * -1, which every url comparison in this class treats as no match.
     */
    private String getCurrentItemUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                return item.url;
            }
        }
        return "";
    }

    /**
     * Does nothing until the cache service is connected; the connection callback calls it again
     * then.
     */
    private void updateStatusFor(String fileName) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(fileName);
            showCacheStatus(status);
        }
    }

    /**
     * Exactly one of play and pause is visible, and a tap on the container does the opposite of
     * the current state: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The seek bar's position becomes the start position for every play request, so playback
     * starts where the bar stands; without a bar it is 0.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Only a positive cached position is applied, so a position of 0 or no entry leaves the bar as
     * it is.
     */
    private void updateSeekFromCache(String fileName) {
        if (audioCacheService != null) {
            int cachedPosition = audioCacheService.getProgress(fileName);
            if (cachedPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(cachedPosition);
                setCurrentTimeText(TextFormatter.formatTime(cachedPosition));
            }
        }
    }

    /**
     * Acts only when the service holds this playlist at the shown track; the cache entry is marked
     * PAUSED before the PAUSE intent goes to the service.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentItemUrl(), CacheItem.CacheState.PAUSED);
            }
            Intent serviceIntent = new Intent("com.example.mawa3ed.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(serviceIntent);
        }
    }

    /**
     * Chooses how to play the shown item: local files and assets play directly, cached remote
     * files play from the cache, and remote files that are not cached are streamed or downloaded
     * depending on the mode. Live streams and items that are neither local nor remote are not
     * played.
     */
    private void playEpisode(PlaybackMode mode) {
        if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
            // The service gets this playlist before any PLAY intent, so the track index in that
            // intent refers to the shown playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Player type 2 is also sent in every PLAY intent and is the only type that
                // AudioServiceReceiver accepts as this screen's playback.
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                // Local files and assets never need the cache service; the cache call below is
                // made only if that service happens to be connected.
                if (item.isLocalFile() || item.isAsset()) {
                    // local file
                    Intent serviceIntent = new Intent("com.example.mawa3ed.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("com.example.mawa3ed.extra.TRACK_INDEX", currentTrackIndex);
                    serviceIntent.putExtra("com.example.mawa3ed.extra.PLAYER_TYPE", 2);
                    // The seek position is sent with the intent and also stored in the cache, so
                    // the same spot is restored if the screen is opened again.
                    int seekPosition = getSeekProgress();
                    serviceIntent.putExtra("com.example.mawa3ed.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.url, seekPosition);
                    }
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    startAudioService(serviceIntent);
                } else if (item.isLiveStream() || !item.isRemote()) {
                    // nothing to play
                } else {
                    // read from cache or stream or download
                    if (audioCacheService != null) {
                        // A cached copy always plays, whichever mode was asked for.
                        boolean fileIsCached = audioCacheService.isDownloaded(item.url);
                        if (fileIsCached) {
                            // play from cache
                            Intent serviceIntent = new Intent("com.example.mawa3ed.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("com.example.mawa3ed.extra.TRACK_INDEX", currentTrackIndex);
                            serviceIntent.putExtra("com.example.mawa3ed.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekProgress();
                            serviceIntent.putExtra("com.example.mawa3ed.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(item.url, seekPosition);
                            CacheItem.CacheState status;
                            // STREAMING is shown only when the service already has this same file
                            // and reports that it is streaming; any other case shows PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().url)) {
                                if (audioService.isStreaming()) {
                                    status = CacheItem.CacheState.STREAMING;
                                } else {
                                    status = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                status = CacheItem.CacheState.PLAYING;
                            }
                            showCacheStatus(status);
                            startAudioService(serviceIntent);
                        } else {
                            // not in cache
                            if (mode == PlaybackMode.STREAM) {
                                // streaming mode
                                Intent serviceIntent = new Intent("com.example.mawa3ed.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("com.example.mawa3ed.extra.TRACK_INDEX", currentTrackIndex);
                                serviceIntent.putExtra("com.example.mawa3ed.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekProgress();
                                serviceIntent.putExtra("com.example.mawa3ed.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.url, seekPosition);
                                CacheItem.CacheState status;
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingLocalFile()) {
                                    status = CacheItem.CacheState.PLAYING;
                                } else {
                                    status = CacheItem.CacheState.STREAMING;
                                }
                                showCacheStatus(status);
                                startAudioService(serviceIntent);
                            } else {
                                // download and play mode
                                if (isDownloadAvailable(item.url)) {
                                    String fromUri = item.url;
                                    if (fromUri != null && fromUri.length() > 0) {
                                        // The download needs storage; without it the user gets a
                                        // toast and the seek position is not stored.
                                        if (StorageChecker.isAvailable()) {
                                            int seekPosition = getSeekProgress();
                                            // The position is stored before the download starts,
                                            // so playback after the download can begin at the
                                            // bar's spot; the call passes true where the plain
                                            // download entry passes false.
                                            audioCacheService.setProgress(item.url, seekPosition);
                                            if (!audioCacheService.download(fromUri, true)) {
                                                Toast.makeText(Podcast36457_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(Podcast36457_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Without the cache service it cannot be told whether a remote file is
                        // cached, so nothing plays and a toast explains it.
                        Toast.makeText(Podcast36457_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

    }

    /**
     * Shows the item at the given index; a missing playlist or an index without an item, such as
     * -1, returns without changing the shown track.
     */
    private void loadTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        // The index changes only after the item has been found, so currentTrackIndex always points
        // at an existing item once it is no longer -1.
        currentTrackIndex = trackIndex;

        String title = item.title;
        String description = item.description;
        String dateText = "";
        // A date DateParser can read is shown relative to now with minute resolution and
        // abbreviated units; a date it cannot read is shown as the raw text.
        if (item.date != null && item.date.length() > 0) {
            Date itemDate = DateParser.parse(item.date);
            Date now = new Date();
            if (itemDate != null) {
                dateText = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateText = item.date;
            }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        // The counter is one-based: index 0 in a playlist of 12 items passes 1 and 12 to the
        // string resource.
        if (currentTrackIndex != -1 && playlist != null) {
            String trackCountText = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackCountText);
                trackText.setVisibility(View.VISIBLE);
            }
        } else if (trackText != null) {
            trackText.setVisibility(View.GONE);
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        // An empty date text hides the date view instead of showing a blank line.
        if (dateText != null && dateText.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(dateText);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else if (dateTextView != null) {
            dateTextView.setVisibility(View.GONE);
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description is replaced by the no-description string; an empty one is shown
            // as it is.
            descriptionText.setText(description == null ? getString(R.string.no_description) : description);
        }

        String artistText = ""; // no artist
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        if (artistText.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artistText);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // The status line is refreshed first; the download bar is then hidden unless this item is
        // downloading, so a bar left from another track does not remain.
        updateStatusFor(item.url);

        if (getCacheItemStatus(item.url) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        // A saved position from the cache is put on the bar before playback state is read from the
        // service.
        updateSeekFromCache(item.url);

        // The duration is multiplied by 1000 for the bar's maximum, so a duration of 1800 gives a
        // maximum of 1800000, the same unit as the positions from the service.
        if (item.duration > 0) {  // non-zero duration
            setTotalTimeText(TextFormatter.formatDuration(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Menu items and controls depend on the newly set index, so they are refreshed last.
        updateGoToCurrentTrackItem();
        updateMenuItems();
        updateStatusFromService();

        getActivityTitleForAnalytics();
        String extraText = "Podcast (" + ActivityIdResolver.getActivityName(this, trackingId) + ")";
    }

    /**
     * Applies the service's current state to the controls the same way the STATE_CHANGED broadcast
     * does, but without checking that the service is on the shown track.
     */
    private void updateStatusFromService() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlayerState state = audioService.getState();
            // Playing stops the blink and shows the cache state if there is one; Paused starts the
            // blink; Stopped resets the bar to 0:00.
            if (state == AudioService.PlayerState.Playing) {
                refreshProgress();
                stopBlink();
                showCacheStatus(resolveStatus(getCurrentItemUrl(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlayerState.Paused) {
                startBlink();
                showCacheStatus(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlayerState.Stopped) {
                resetSeekBar();
                stopBlink();
                showCacheStatus(resolveStatus(getCurrentItemUrl(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlayerState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null && item.isRemote()) {
                        // Buffering is shown only for a remote item that is not in the cache,
                        // since a cached file is read locally.
                        if (audioCacheService == null || !audioCacheService.isDownloaded(item.url)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * The view is looked up on first use; without a time view the text is dropped.
     */
    private void setCurrentTimeText(String currentTime) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(totalTime);
        }
    }

    /**
     * Polls the service once a second and copies its position to the bar and the current time text
     * when the service is on the shown track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Nothing runs without a seek bar or a service, or when the service neither plays nor
            // is paused, and the loop ends there.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean samePlaylistTrack = samePlaylist && audioService.trackIndex == currentTrackIndex;
                if (samePlaylistTrack) {
                    int position = audioService.getCurrentPosition();
                    // A position of zero or below is shown as 0:00 instead of being formatted.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TextFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                // The task posts itself again only while playing, so a pause gives one last update
                // and then stops the loop until refreshProgress starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * A tint of -1 means that the theme's toolbar tint is used; when the theme has no such
     * attribute the previous tint is kept. Any other value is taken as it is.
     */
    private void applyTintColor(int tintColor) {
        if (tintColor == -1) {
            int defaultColor = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (defaultColor != 0) {
                tintColor = ThemeAttributes.getTintColor(ThemeAttributes.obtainStyle(this, defaultColor));
                this.tintColor = tintColor;
            }
        } else {
            this.tintColor = tintColor;
        }
        // The same tint is applied to the play and pause icons and to the current time, status,
        // total time, track and date texts.
        ImageView firstColorImage = (ImageView) findViewById(R.id.play);
        if (firstColorImage != null) {
            firstColorImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView secondColorImage = (ImageView) findViewById(R.id.pause);
        if (secondColorImage != null) {
            secondColorImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView firstColorText = (TextView) findViewById(R.id.time_current);
        if (firstColorText != null) {
            firstColorText.setTextColor(this.tintColor);
        }
        TextView secondColorText = (TextView) findViewById(R.id.status_text);
        if (secondColorText != null) {
            secondColorText.setTextColor(this.tintColor);
        }
        TextView thirdColorText = (TextView) findViewById(R.id.time_total);
        if (thirdColorText != null) {
            thirdColorText.setTextColor(this.tintColor);
        }
        TextView fourthColorText = (TextView) findViewById(R.id.track_text);
        if (fourthColorText != null) {
            fourthColorText.setTextColor(this.tintColor);
        }
        TextView fifthColorText = (TextView) findViewById(R.id.date_text);
        if (fifthColorText != null) {
            fifthColorText.setTextColor(this.tintColor);
        }
    }

    /**
     * The item is shown when the service holds this playlist and the playlist's current index
     * differs from the shown track, and the menu is rebuilt only when visibility changes.
     */
    private void updateGoToCurrentTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean shownBefore = goToCurrentTrackItem.isVisible();
            boolean shownNow = audioService != null && currentTrackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (shownBefore != shownNow) {
                goToCurrentTrackItem.setVisible(shownNow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Follows the audio service's broadcasts about state, position, track changes and errors;
     * now-playing text changes are received but ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.mawa3ed.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.example.mawa3ed.extra.STATE");
                // A missing player type reads as 0 and so fails the check for type 2.
                int playerType = intent.getIntExtra("com.example.mawa3ed.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.example.mawa3ed.extra.CURRENT_ITEM");
                // State changes apply only when they are for player type 2, the playlist's current
                // index is the shown track, and the broadcast item matches the playlist's current
                // item; any other broadcast resets the controls.
                if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == currentTrackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    // stateName must be the exact name of a PlayerState constant, or valueOf
                    // throws.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlayerState.Playing);
                    if (state == AudioService.PlayerState.Playing) {
                        refreshProgress();
                        stopBlink();
                        showCacheStatus(resolveStatus(getCurrentItemUrl(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlayerState.Paused) {
                        startBlink();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        showCacheStatus(resolveStatus(getCurrentItemUrl(), CacheItem.CacheState.STOPPED));

                    } else if (state == AudioService.PlayerState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(currentTrackIndex);
                            if (playlistItem != null && playlistItem.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(playlistItem.url)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Playing is the state in which the go-to-current-track item is checked again.
                    if (AudioService.PlayerState.valueOf(stateName) == AudioService.PlayerState.Playing) {
                        updateGoToCurrentTrackItem();
                    }
                } else {
                    // Another track or another player is active, so this screen shows a stopped
                    // state. For example, while track 3 is shown and track 5 plays, the bar shows
                    // 0:00 and the play button is shown.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }

            } else if ("com.example.mawa3ed.broadcast.POSITION_CHANGED".equals(action)) { // audio position
                String file = intent.getStringExtra("com.example.mawa3ed.extra.FILE");
                // Only positions for the shown url are applied, and each one is also stored in the
                // cache, so updateSeekFromCache can restore it later.
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.example.mawa3ed.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TextFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("com.example.mawa3ed.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.example.mawa3ed.broadcast.TRACK_CHANGED".equals(action)) {
                // Only a track change of this screen's playlist is followed. The service's track
                // index defaults to -1 when missing; loadTrack returns early for it, since no item
                // exists at -1.
                int trackIndex = intent.getIntExtra("com.example.mawa3ed.extra.TRACK_INDEX", -1);
                if (trackIndex != currentTrackIndex && isPlaylistActive()) {
                    loadTrack(trackIndex);
                }
            } else if ("com.example.mawa3ed.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the service is connected, and it is not
                // checked against the shown url.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Puts the bar at 0 and the time text at 0:00; the bar's maximum is left as it is.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks the bar up again on every call and takes one of two paths: when the service is not
     * prepared or is on another track, the bar shows the cached position; otherwise it shows the
     * live position and duration and starts the once-per-second updater.
     */
    private void refreshProgress() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Nothing happens without a bar or a connected service, so the seek listener and buttons
        // are set up only once both exist.
        if (seekBar == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean samePlaylistTrack = samePlaylist && audioService.trackIndex == currentTrackIndex;
        if (!audioService.isPrepared() || !samePlaylistTrack) {
            // The cached path leaves the bar's maximum unchanged, and without the cache service or
            // an item the time text is left as it is.
            AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
            if (audioCacheService != null && item != null) {
                int cachedPosition = audioCacheService.getProgress(item.url);
                if (cachedPosition > 0) {
                    seekBar.setProgress(cachedPosition);
                    setCurrentTimeText(TextFormatter.formatTime(cachedPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        } else {
            // The maximum comes from the service's duration, in the same unit as
            // getCurrentPosition.
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getCurrentPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTimeText(TextFormatter.formatTime(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            setTotalTimeText(duration > 0 ? TextFormatter.formatTime(duration) : "0:00");
            // The updater is posted only while playing; a paused track shows a fixed position.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }

        // The listener is installed again on each refresh; drags by the user seek the service only
        // when it is on the shown track, but the position is always stored in the cache, so a
        // later play starts from it through getSeekProgress.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean samePlaylistTrack = samePlaylist && audioService.trackIndex == currentTrackIndex;
                    if (samePlaylistTrack) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TextFormatter.formatTime(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentItemUrl(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The pause button is shown only when the service is playing the shown track, not for
        // another track of the same playlist.
        boolean playing = audioService.isPlaying() && samePlaylistTrack;
        updatePlayPauseButtons(playing);
    }

    /**
     * Compares only indexes: true when the playlist's current index is the one shown, whatever the
     * service is doing.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping the blink makes the time text visible again, so a pause that ends while the text is
     * hidden does not leave it invisible.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Download is offered unless the item is queued, downloading, downloaded or playing, so states
     * such as NONE, STREAMING or ERROR allow it.
     */
    private boolean isDownloadAvailable(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(fileName);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Stays -1 until onCreate resolves it from the activity id.
     */
    int trackingId = -1;

    /**
     * Adopts the bound service and reconciles playlists: an empty service gets this playlist, the
     * same playlist is replaced by the service's instance, and a different playlist is replaced
     * only while the service is not preparing, playing or paused. A busy service keeps its own
     * playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder b = (ServiceBinder) service;
            // The binder holds the service in serviceRef; when get() gives null the callback
            // stops, and serviceBound stays false.
            audioService = (AudioService) b.serviceRef.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;

            // Progress is refreshed before the playlists are reconciled, so it compares against
            // the playlist the screen held until now.
            refreshProgress();
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // Taking the service's instance means that index and state changes made by the
                    // service are seen here as well.
                    playlist = currentPlaylist;
                } else if (currentPlaylist.state != AudioService.PlayerState.Preparing
                        && currentPlaylist.state != AudioService.PlayerState.Playing
                        && currentPlaylist.state != AudioService.PlayerState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
                // Returning to a paused episode restarts the blink, since no STATE_CHANGED
                // broadcast is sent for a state that already holds.
                if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex && audioService.getState() == AudioService.PlayerState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                // Without its own playlist, the screen takes the service's playlist only when it
                // plays with type 2 and belongs to this activity class, then shows its current
                // track.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String activityClassName = Podcast36457_Episode.this.getClass().getName();
                        // The owner matches when its class name equals this class, or when this
                        // class name contains the owner name.
                        if (activityClassName.equals(currentPlaylist.ownerClassName) || activityClassName.contains(currentPlaylist.ownerName)) {
                            playlist = currentPlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // audioBindPending stays set, so onStart does not bind again until onStop has unbound.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder b = (ServiceBinder) service;
            // The flag is set even when serviceRef gives null; the cache setup below then does
            // nothing.
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // The two cache file names are given to the service on each connect, and onStart
                // gives them again when the service is already bound.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast36457_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null) {
                        updateStatusFor(item.url);

                        // The cached position is applied only when the service is not on the shown
                        // track, since in that case the live position from the service is the one
                        // shown.
                        if (audioService == null
                                || !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex)) {
                            updateSeekFromCache(item.url);
                        }
                    }
                    // Menu items are refreshed only with a playlist; without one, the download
                    // entries stay as they were.
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and buttons; loading the track, binding and receivers are left to
        // onStart, which runs after this on every start.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36457_activity_title);

        // add podcast controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Play, pause and the container get a context menu on long press, built by
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (trackingId == -1) {
            trackingId = ActivityIdResolver.getActivityId(this, "com.JalreTec.mawa3ed.Podcast36457");
        }

        if (savedInstanceState != null) {
            // The saved index is kept in currentTrackIndex, which onStart then passes to
            // loadTrack.
            currentTrackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrackIndex != -1) {
                loadTrack(currentTrackIndex);
            }
        }
        if (playlist != null && currentTrackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast36457_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 takes the tint from the theme until onToolbarSwatchReady supplies one.
        applyTintColor(-1);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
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

        // Passes the inflater and true on to the base activity's three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;

        switch (menuItem.getItemId()) {
            // Shows the playlist's current track, or toasts when it has none or no playlist
            // exists.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            // Stop is sent only when the service holds this playlist, so another screen's playback
            // is left alone.
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.example.mawa3ed.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentItemUrl());
                }
                return true;
            // Without a connected cache service the same request goes out as a DOWNLOAD intent
            // with AUTOPLAY false.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentItemUrl(), false);
                } else {
                    intent = new Intent("com.example.mawa3ed.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.example.mawa3ed.extra.FROM_URI", getCurrentItemUrl());
                    intent.putExtra("com.example.mawa3ed.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Delete follows the same pattern: a direct call when connected, otherwise a DELETE
            // intent for the shown url.
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentItemUrl());
                } else {
                    intent = new Intent("com.example.mawa3ed.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.example.mawa3ed.extra.FROM_URI", getCurrentItemUrl());
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Rewinding seeks the service to 0 and clears the stored position of the playlist's
            // current item; the bar is reset only when the service is on the shown track.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if(audioCacheService!=null&& playlist!=null){
                        AudioItem item = playlist.getCurrentItem();
                        if(item!=null) {
                            audioCacheService.setProgress(item.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Shares the title, with author, narrator and date in parentheses when present,
            // followed by the url. For example, author and narrator with a date DateParser cannot
            // read give "Title (Author, Narrator) url".
            case R.id.share:
                String messageDetail = "";
                String shareText = getTitle().toString();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null) {
                        String title = item.title;
                        String author = item.author;
                        String narrator = item.narrator;
                        String published = item.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasNarrator = narrator != null && narrator.length() > 0;
                        boolean hasPublished = published != null && published.length() > 0;
                        if (hasAuthor || hasNarrator || hasPublished) {
                            title += " (";
                            if (hasAuthor) {
                                title += author;
                                if (hasNarrator) {
                                    title += ", " + narrator;
                                }
                                if (hasPublished) {
                                    Date date = DateParser.parse(published);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasNarrator) {
                                title += narrator;
                                if (hasPublished) {
                                    Date date = DateParser.parse(published);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPublished) {
                                Date date = DateParser.parse(published);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        messageDetail = title + " " + item.url;
                    }
                    // With a playlist the activity title is replaced by the detail, which stays
                    // empty when no item is at the index.
                    shareText = messageDetail;
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string before being sent as plain text.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                // Go-to-current-track is shown when the service holds this playlist and its
                // current index is valid and differs from the shown index.
                goToCurrentTrackItem.setVisible(samePlaylist && index != -1 && index != currentTrackIndex);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }
        // Download entries are hidden when downloads are disabled, the cache service is missing or
        // no playlist is loaded.
        if (!downloadsEnabled || audioCacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            String fileName = getCurrentItemUrl();
            AudioItem item = playlist.getItem(currentTrackIndex);
            boolean isCacheable = item != null && item.isRemote() && !audioCacheService.isDownloaded(fileName);
            if (downloadItem != null) {
                downloadItem.setVisible(isCacheable && isDownloadAvailable(fileName));
            }
            if (cancelDownloadItem != null) {
                // Unlike updateMenuItems, cancel is shown here for queued downloads as well as
                // running ones.
                cancelDownloadItem.setVisible(isCacheable && isQueuedOrDownloading(fileName));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentItemUrl()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(currentTrackIndex);
        // A remote item that is not cached gets download, cancel, stream, pause and stop entries
        // as its state allows; any other item gets play, pause and stop.
        if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentItemUrl())) {
            if (downloadsEnabled && isDownloadAvailable(getCurrentItemUrl())) {
                addMenuItem(menu, CXT_MENU_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, CXT_MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentItemUrl())) {
                addMenuItem(menu, CXT_MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
            CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(getCurrentItemUrl()) : CacheItem.CacheState.NONE;
            // Streaming is offered unless the item is already streaming, downloading, downloaded,
            // playing or paused.
            boolean showStream =
                    status != CacheItem.CacheState.STREAMING
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING
                            && status != CacheItem.CacheState.PAUSED;
            if (showStream) {
                addMenuItem(menu, CXT_MENU_ID_STREAM, R.string.audio_context_menu_stream);
            }
			if (isCurrentTrackPlaying()&& audioService.isPlaying()) {
                addMenuItem(menu, CXT_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, CXT_MENU_ID_STOP, R.string.audio_context_menu_stop);
            }
        } else {
            if (audioService == null) {
               if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, CXT_MENU_ID_PLAY, R.string.audio_context_menu_play);
                }
            } else {
				// Play is offered unless the shown track is playing; pause only while it plays;
				// stop while it plays or is paused.
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, CXT_MENU_ID_PLAY, R.string.audio_context_menu_play);
                }
				if (isCurrentTrackPlaying()&& audioService.isPlaying()) {
                    addMenuItem(menu, CXT_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CXT_MENU_ID_STOP, R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind is offered only once the bar has moved past 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, CXT_MENU_ID_REWIND, R.string.audio_context_menu_rewind);

        }

        // Delete appears for any downloaded item, whatever the branch above chose.
        if (audioCacheService.isDownloaded(getCurrentItemUrl())) {
            addMenuItem(menu, CXT_MENU_ID_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Ids for entries that onCreateContextMenu adds and onContextItemSelected handles.
     */
    private static final int CXT_MENU_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CXT_MENU_ID_DOWNLOAD = 12;
    private static final int CXT_MENU_ID_CANCEL_DOWNLOAD = 13;
    private static final int CXT_MENU_ID_STREAM = 14;
    private static final int CXT_MENU_ID_PLAY = 15;
    private static final int CXT_MENU_ID_PAUSE = 16;
    private static final int CXT_MENU_ID_STOP = 17;
    private static final int CXT_MENU_ID_REWIND = 18;
    private static final int CXT_MENU_ID_DELETE = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case CXT_MENU_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem ati = playlist.getItem(currentTrackIndex);
                    if (ati != null) {
                        // Each request gets a fresh id from IdGenerator, and this id is passed
                        // with the playlist, index and title to build the pending intent for
                        // playback after the download.
                        int requestId = IdGenerator.next();
                        PendingIntent pi = Podcast36457.createPendingIntent(
                                Podcast36457_Episode.this, playlist, currentTrackIndex, ati.title, requestId);
                        if (audioCacheService != null) {
                            // With the cache service connected the pending intent goes along with
                            // the call; otherwise it is sent as the AUTOPLAY_INTENT extra with
                            // AUTOPLAY true.
                            audioCacheService.downloadWithOptions(getCurrentItemUrl(), false, true, pi);
                        } else {
                            intent = new Intent("com.example.mawa3ed.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.mawa3ed.extra.FROM_URI", getCurrentItemUrl());
                            intent.putExtra("com.example.mawa3ed.extra.AUTOPLAY", true);
                            intent.putExtra("com.example.mawa3ed.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }
                        // Without a playlist or item nothing is requested and the case returns
                        // true.
                        break;
                    }
                }
                return true;
            case CXT_MENU_ID_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentItemUrl(), false);
                } else {
                    intent = new Intent("com.example.mawa3ed.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.example.mawa3ed.extra.FROM_URI", getCurrentItemUrl());
                    intent.putExtra("com.example.mawa3ed.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case CXT_MENU_ID_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentItemUrl());
                }
                return true;
            case CXT_MENU_ID_STREAM:
                // Stream forces STREAM mode whatever the preference, while play uses the preferred
                // mode.
                playEpisode(PlaybackMode.STREAM);
                break;
            case CXT_MENU_ID_PLAY:
                playEpisode(playbackMode);
                break;
            case CXT_MENU_ID_PAUSE:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case CXT_MENU_ID_STOP:
                if (isPlaylistActive()) {
                    intent = new Intent("com.example.mawa3ed.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case CXT_MENU_ID_REWIND:
                // Same rewind steps as the options menu entry.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if(audioCacheService!=null&& playlist!=null){
                        AudioItem it = playlist.getCurrentItem();
                        if(it!=null) {
                            audioCacheService.setProgress(it.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case CXT_MENU_ID_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentItemUrl());
                } else {
                    intent = new Intent("com.example.mawa3ed.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.example.mawa3ed.extra.FROM_URI", getCurrentItemUrl());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36457_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int tintColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }

            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }

        }
        applyTintColor(tintColor);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

	 @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("Track", currentTrackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The playlist manager supplies the playlist only when none is held, so a playlist adopted
        // from the service survives a restart.
        if (playlist == null) {
            playlist = Podcast36457_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A restored index wins over the intent's TRACK_INDEX, which is only used when no
            // track has been shown yet.
            if (currentTrackIndex != -1) {
                loadTrack(currentTrackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound without being started; it is started only by play, pause and
        // stop commands.
        if (!serviceBound && !audioBindPending) {
            audioBindPending = true;
            Intent intent = new Intent("com.example.mawa3ed.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.example.mawa3ed.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started and bound, with BIND_IMPORTANT; when it is already bound,
        // only the cache files are selected again.
        if (!cacheServiceBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent cacheIntent = new Intent("com.example.mawa3ed.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, audioCacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast36457_cache.dat");
        }

        // Each receiver is created and registered only when it is null, so a second onStart
        // without onStop registers none twice.
        if (audioServiceReceiver == null) {
            IntentFilter i = new IntentFilter("com.example.mawa3ed.broadcast.STATE_CHANGED");
            i.addAction("com.example.mawa3ed.broadcast.NOW_PLAYING_TEXT_CHANGED");
            i.addAction("com.example.mawa3ed.broadcast.POSITION_CHANGED");
            i.addAction("com.example.mawa3ed.broadcast.TRACK_CHANGED");
            i.addAction("com.example.mawa3ed.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, i);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter i = new IntentFilter("com.example.mawa3ed.FileDownloader.broadcast.DOWNLOADED");
            i.addAction("com.example.mawa3ed.FileDownloader.broadcast.PROGRESS");
            i.addAction("com.example.mawa3ed.FileDownloader.broadcast.CANCELLED");
            i.addAction("com.example.mawa3ed.FileDownloader.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, i);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter i = new IntentFilter("com.example.mawa3ed.AudioCache.broadcast.DOWNLOADED");
            i.addAction("com.example.mawa3ed.AudioCache.broadcast.LOADED");
            i.addAction("com.example.mawa3ed.AudioCache.broadcast.DOWNLOADING");
            i.addAction("com.example.mawa3ed.AudioCache.broadcast.STATUS_CHANGE");
            i.addAction("com.example.mawa3ed.AudioCache.broadcast.ALREADY_IN_CACHE");
            i.addAction("com.example.mawa3ed.AudioCache.broadcast.DELETED");
            i.addAction("com.example.mawa3ed.AudioCache.broadcast.CANCELLED");
            i.addAction("com.example.mawa3ed.AudioCache.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, i);
            }
        }

        refreshProgress();
    }

    @Override
    public void onStop() {
        // The cache is saved while audioCacheService is still set, before the unbind below clears
        // it.
        super.onStop();
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        // A bind still on its way is undone as well. Unbinding clears the pending flags too, so
        // the next onStart binds again, instead of waiting for a callback that will never come.
        if (serviceBound || audioBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            audioBindPending = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindPending) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // statusText is looked up again by the next showCacheStatus, and seekBar by getSeekBar or
        // refreshProgress.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

	 @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast36457_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

}
