package com.JalreTec.mawa3ed;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Podcast list screen. It binds to the audio service and the audio cache service in onStart and
 * unbinds from both in onStop. It keeps its playlist in step with what the service is playing, and
 * it reacts to local broadcasts from the playlist manager, the cache service, the audio service
 * and the ringtone service.
 */
public class Podcast36458 extends AndromoActivity
		implements PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener,
			EpisodeAdapter.OnPlayerStateListener, EpisodeAdapter.OnPlayerTrackListener,
			View.OnClickListener {

	private static final String PLAYLIST_FILE = "Podcast36458_playlist.json";
	private static final String CACHE_FILE = "Podcast36458_cache.dat";
	private static final String PLAYLIST_NAME = "Podcast36458/podcast_playlist_1";

	private static final String STATE_SHOWING_INFO = "ShowingTrackInfo";
	private static final String STATE_GETTING_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_NEEDS_REFRESH = "NeedRefreshAction";
	private static final String STATE_PROGRESS_ANIMATING = "StartProgressWhenActionReady";
	private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_STATUS_TEXT = "StatusText";

	private static final String LIST_INDEX = "listIndex";
	private static final String LIST_STATE = "playerState";
	private static final String CURRENT_PLAYLIST = "currentTrack";

	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String ANDROMO_PREFS = "com.JalreTec.mawa3ed.SoundBoardActivity";

	private static final int MENU_SET_RINGTONE = 1;
	private static final int MENU_SET_NOTIFICATION = 2;
	private static final int MENU_SET_ALARM = 3;
	private static final int MENU_SHARE = 4;

	private static final int MENU_DOWNLOAD_THEN_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE_FROM_CACHE = 19;
	private static final int MENU_TRACK_INFO = 6;

	static final int PERMISSION_WRITE_SETTINGS_RINGTONE = 1;
	static final int PERMISSION_WRITE_SETTINGS_NOTIFICATION = 2;
	static final int PERMISSION_WRITE_SETTINGS_ALARM = 3;
	static final int REQUEST_WRITE_SETTINGS = 50;

	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean downloadsEnabled;

	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	// Track info dialog contents, kept across recreation
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoComment;
	String infoDescription;
	AudioItem trackInfoItem;
	MetadataTask infoTask;
	volatile String downloadMessage;
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	private boolean needsRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi cacheSnapshot;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;

	// Theme support
	private int toolbarColor;
	int themeColor = -1;

	// Permission support
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	// Playlist
	private PlaybackMode playerType = PlaybackMode.STREAM;

	// General data
	private Toast toast = null;
	private int positionMarker = -536870913;
	private int durationMarker = -536870913;

	// Service state variables
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = false;
	private boolean shareVisible = false;
	private boolean blinkVisible = false;

	// Posts work to the UI thread
	private final Handler uiHandler = new Handler();

	private int displayRotation = -1;

	private int autoPlayTrack = -1;

	/**
	 * ServiceConnection is implemented as an inner class because it needs access to the
	 * Activity's fields. Specifically, it sets the audioService field so that the activity
	 * can call methods that are defined in AudioService.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		// The binder wraps the service behind serviceRef, so audioService can be null if that
		// reference is empty; every later use checks for this. An empty service playlist is
		// replaced with this one. A non-empty one is adopted only when it is the same playlist, so
		// the list shows the live instance with its current index instead of a copy.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else {
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
						if (episodeAdapter != null) {
							episodeAdapter.setPlaylist(audioPlaylist);
						}
					}
				}
				// Cache state is synced after every service connect, because playing and streaming
				// marks depend on which track the service holds.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				// A track requested through the AutoPlayTrack extra takes precedence over
				// autoPlayFirst. Both are consumed here so a later reconnect does not start
				// playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
			// The goto-current-track item depends on the service playlist, so the menu is rebuilt
			// once the service is known.
			supportInvalidateOptionsMenu();  // Audio service determines which items to display
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * ServiceConnection for download service is implemented as an inner class for the same reason
	 * the audio service is. See comments above.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// The cache service is pointed at the shared cache file first, and then this screen's
		// CACHE_FILE is merged in. The adapter gets the service so rows can show download state.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			audioCacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeFile(CACHE_FILE);
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}
			EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (episodeAdapter != null) {
				episodeAdapter.setCacheSnapshot(cacheService);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		// Dropping the snapshot keeps rows from showing stale cache state after the service goes
		// away.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			cacheSnapshot = null;
			EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (episodeAdapter != null) {
				episodeAdapter.setCacheSnapshot(null);
			}
		}
	};

	// Used to display a blinking "buffering" indicator during track buffering
	private BlinkTimer blinkHandler = new BlinkTimer(
		new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		}
	);
	/**
	 * Updates seek bar and current position 
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					// Fetch current time text view, if not already available
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TextFormatter.formatTime(seekPosition));
					}
				} else {
					seekBar.setProgress(seekPosition);
					// Fetch current time text view, if not already available
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}
				// If music is playing, queue up this runnable to update
				// the seek bar one second from now.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A color of -1 means no suggestion was made, and the current toolbar color is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int type) {
		// Accept suggested toolbar color
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Restores the track-info dialog state and then decides how the playlist is obtained. If the
	 * playlist manager is already loading or expanding, no new request is sent and the result
	 * arrives as a broadcast. An expandable playlist is loaded from file. A static one is built
	 * directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast36458_activity_title);
		// Display the layout
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolve theme color once
		if (themeColor == -1) {
			themeColor = ActivityIdResolver.resolve(this);
		}
		// Whether the track info dialog is showing or being fetched
		boolean restoringTrackInfo;
		// Restore persistent parameters from saved state
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_INFO);
			showingTrackInfo = restoringTrackInfo;
			downloadMessage = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			// Restore track info item we were getting
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_INFO);
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			infoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			infoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			infoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			infoComment = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			infoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressPending = savedInstanceState.getBoolean(STATE_PROGRESS_ANIMATING);
			needsRefresh = savedInstanceState.getBoolean(STATE_NEEDS_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		if (!Podcast36458_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check if the playlist is expandable, only if loading was not already in progress
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Podcast36458_track_types, R.array.Podcast36458_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				// Reuse a playlist up to a day old, unless track info is being restored
				long maxAge = (!showingTrackInfo && !restoringTrackInfo)
					? AlarmManager.INTERVAL_DAY : 0L;
				loadPlaylist(maxAge);
			} else {
				// Create (or recreate) playlist from static assets
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = PLAYLIST_NAME;
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
					R.array.Podcast36458_track_files, R.array.Podcast36458_track_titles,
					R.array.Podcast36458_track_descriptions, R.array.Podcast36458_track_types);
				trackBuilder.source = Playlist.PlaylistSource.MANUAL;
				trackBuilder.shuffleMode = currentShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.owner = Podcast36458_Episode.class.getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// Without saved state, the expandable flag is recomputed. With saved state, the
			// restored values are kept because the manager is still working.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast36458_track_types, R.array.Podcast36458_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Podcast36458_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Handle screen orientation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The item is shown only when the service plays this same playlist and it has a current
		// index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enableGoto = false;
			if (playlist != null && audioService != null) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				enableGoto = playingThisPlaylist && currentIndex != -1;
			}
			item.setVisible(enableGoto);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Provide menu layout to Android
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Check whether we have share data to present
		if (shareVisible) {
			// Check whether we should show share menu item
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove share menu item, since we have nothing to share
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. A progress request made before
		// the menu existed, recorded in progressPending, is started now.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		// The list position is saved before expanding so the scroll position survives the list
		// being rebuilt.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			// Event name and title for analytics
			eventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		// The shuffle items assign a local that is never applied. They report unhandled so the
		// superclass can act on them.
		case R.id.shuffle_mode_off: {
			// The shuffle mode is not changed here
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			// The shuffle mode is not changed here
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			handled = false;
			break;
		}
		case R.id.share: {
			// Get title of current track (blank if none or unknown)
			String title = "";
			// The share text comes from the service when it is active: the "listening to" title
			// when known, followed by the item address. Otherwise it comes from this playlist's
			// current item. If both give nothing, the app name is used.
			if (audioService != null && audioService.isActive()) {
				// Get current title from audio service
				String audioTitle = audioService.getTitle();
				// Form a string with the audio title for sharing (if known)
				if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to, audioTitle);
				}
				// Append the address of the current item
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				title = describeItem(playlist.getCurrentItem());
			}
			// Fallback to the generic app string if we have no string defined
			if (title.length() == 0) {
				title = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, themeColor));
			}
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, title);
			// Issue the command 
			startActivity(sharingIntent);
			break;
		}
		case R.id.goto_current_track: {
			Intent intent = null;
			// If we're playing music, and we are playing the same playlist as we are displaying
			if (playlist != null && audioService != null) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// See whether we are playing a track
				int currentIndex = playlist.getCurrentIndex();
				// The playlist is published to the manager before launching, because the episode
				// screen is given only the track index.
				if (playingThisPlaylist && currentIndex != -1) {
					// Go to activity for playing current list
					intent = new Intent(this, Podcast36458_Episode.class);
					// When Clear Top is set, all activities on top of the matching one are destroyed 
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Pass the index of the track being played
					intent.putExtra("TRACK_INDEX", currentIndex);
					Podcast36458_PlaylistManager.setCurrentPlaylist(playlist);
				}
			}
			if (intent != null) {
				// Start the desired activity
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
		}
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		default:
			handled = false;
			break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Coming back to the screen reloads an expandable playlist. An already EXPANDED state triggers
	 * a fresh expansion, while a SAVED state reloads from file with the one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus state = Podcast36458_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (state == PlaylistStatus.SAVED) {
				loadPlaylist(AlarmManager.INTERVAL_DAY);
			}
		}
	}

	/**
	 * Marks that the activity is being recreated for a configuration change. onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save item being processed, if any
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable(STATE_GETTING_INFO, trackInfoItem);
		}
		// Persist important UI status info
		savedInstanceState.putString(STATE_LAST_BAD_HTML, downloadMessage);
		savedInstanceState.putBoolean(STATE_SHOWING_INFO, showingTrackInfo);
		// The scroll offset is read only while the dialog view exists. Otherwise the last stored
		// trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(STATE_TRACK_INFO_TITLE, infoTitle);
		savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, infoAlbum);
		savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, infoArtist);
		savedInstanceState.putString(STATE_TRACK_INFO_YEAR, infoYear);
		savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, infoComment);
		savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, infoDescription);
		savedInstanceState.putBoolean(STATE_PROGRESS_ANIMATING, progressPending);
		savedInstanceState.putBoolean(STATE_NEEDS_REFRESH, needsRefresh);
		savedInstanceState.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Binding starts only when neither bound nor already starting, which prevents a second bind
	 * while the first one is still pending. The cache service is both started and bound so it
	 * outlives this screen's binding.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Get current play mode from preferences
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Start the service, but only if it is not already bound or starting
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.example.mawa3ed.audio.action.START", null, this, AudioService.class);
			// Supply player type to service
			intent.putExtra("com.example.mawa3ed.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound && !audioCacheStarted) {
			// Start the audio cache service
			audioCacheStarted = true;
			Intent intent = new Intent("com.example.mawa3ed.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeFile(CACHE_FILE);
		}
		// Receivers are registered only when null. onStop unregisters them and nulls them, so each
		// start registers exactly once.
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.mawa3ed.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.example.mawa3ed.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.example.mawa3ed.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.example.mawa3ed.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.example.mawa3ed.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.example.mawa3ed.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.example.mawa3ed.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create and register a receiver for audio cache service events
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
		}
		if (audioServiceReceiver == null) {
			// Register the service receiver, for reacting to service event broadcasts
			IntentFilter intentFilter = new IntentFilter("com.example.mawa3ed.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.example.mawa3ed.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.example.mawa3ed.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.example.mawa3ed.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.example.mawa3ed.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create and register a receiver for audio service events
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (setRingtoneReceiver == null) {
			// Register receiver for set ringtone broadcasts
			IntentFilter intentFilter = new IntentFilter("com.example.mawa3ed.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.example.mawa3ed.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create and register a receiver for set ringtone events
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null) {
			// Register the service receiver, for reacting to playlist loading broadcasts
			IntentFilter intentFilter = new IntentFilter(
				"com.example.mawa3ed.Podcast36458.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.example.mawa3ed.Podcast36458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.example.mawa3ed.Podcast36458.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.example.mawa3ed.Podcast36458.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.example.mawa3ed.Podcast36458.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create and register a receiver for playlist manager events
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is saving or expanding, since that work
	 * saves on completion anyway. Then it releases both services and all receivers. The cache is
	 * saved before the cache service is unbound, while cacheService is still non-null.
	 */
	@Override
	public void onStop() {
		// Call superclass method
		super.onStop();
		// If playlist is expandable
		if (playlistExpandable) {
			// If we are not currently saving or expanding (in which case the playlist is saved upon completion)
			if (!Podcast36458_PlaylistManager.isSavingOrExpanding(this)) {
				// Save playlist to disk
				savePlaylist();
			}
		}
		// Make the task we are about to cancel eligible for garbage collection
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// If we're connected to the audio service, or a bind is still on its way
		if (serviceBound || serviceStarting) {
			// Disconnect from the audio service
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
		if (episodeAdapter != null) {
			episodeAdapter.setCacheSnapshot(null);
		}
		// Save cache, if there are any changes
		AudioCacheService.saveCacheIfChanged(this, cacheService);
		// If we're bound to the cache service, or a bind is still on its way
		if (audioCacheBound || audioCacheStarted) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			cacheService = null;
		}
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			// Unregister our receiver
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			// Unregister receiver
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			// Unregister our receiver
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Forget references to shared objects that should be GC'd
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	public void onClick(View view) {

		// Check status of parameter passed in
		if (view != null) {
			switch (view.getId()) {
			// Hands this playlist to the service before playing, so the service plays what this
			// screen displays. A null playlist sends track index 0.
			case R.id.play:
				// If the audio service is instantiated
				if (audioService != null) {
					// Specify playlist
					audioService.setPlaylist(playlist);
					// Specify type of player to use
					audioService.playerType = 2;
					// Things needed for broadcasting intent
					String playAction = audioService.getPlayAction();
					Intent intent = new Intent(playAction, null, this, audioService.getClass());
					// Start playing the current track
					intent.putExtra("com.example.mawa3ed.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					// Specify type of player to use
					intent.putExtra("com.example.mawa3ed.extra.PLAYER_TYPE", 2);
					startService(intent);
					// Event name and title for analytics
					eventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				// If the audio service is instantiated
				if (audioService != null) {
					// Things needed for broadcasting intent
					String pauseAction = audioService.getPauseAction();
					Intent intent = new Intent(pauseAction, null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					// Things needed for broadcasting intent
					String stopAction = audioService.getStopAction();
					Intent intent = new Intent(stopAction, null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Prev and next go through the service only when it is playing this playlist.
			// Otherwise they just move this list's current index and redraw it.
			case R.id.prev:
				// If we are playing the audio from this activity
				if (isPlayingThisPlaylist()) {
					// Things needed for broadcasting intent
					String prevAction = audioService.getPrevAction();
					Intent prevIntent =
						new Intent(prevAction, null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					// Reset the track display to the new current track
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				// If we are playing the audio from this activity
				if (isPlayingThisPlaylist()) {
					// Things needed for broadcasting intent
					String nextAction = audioService.getNextAction();
					Intent nextIntent = new Intent(nextAction, null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					// Reset the track display to the new current track
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			// The shuffle indicator only computes locals; the shuffle mode itself never changes
			// here.
			case R.id.indicator_shuffle:
				// The shuffle mode is not changed here
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					String msg = getString(R.string.audio_shuffle_is_on);
				} else { // it's on, turn it off
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					String msg = getString(R.string.audio_shuffle_is_off);
				}
				break;
			// Each tap moves the playlist's repeat mode on: OFF, ONE_TRACK, ALL_TRACKS, then OFF.
			case R.id.indicator_repeat:
				String msg = null;
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				if (mode == Playlist.RepeatMode.OFF) {
					mode = Playlist.RepeatMode.ONE_TRACK;
					msg = getString(R.string.repeating_current_song);
					setRepeatMode(mode, msg);
				} else if (mode == Playlist.RepeatMode.ONE_TRACK) {
					mode = Playlist.RepeatMode.ALL_TRACKS;
					msg = getString(R.string.repeating_all_songs);
					setRepeatMode(mode, msg);
				} else {
					mode = Playlist.RepeatMode.OFF;
					msg = getString(R.string.repeat_is_off);
					setRepeatMode(mode, msg);
				}
				break;
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		// Starts the metadata fetch for trackInfoItem while the progress dialog shows. A null item
		// only closes the dialog, posted to run after this preparation has finished.
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem item = trackInfoItem;
			if (item == null) {
				if (uiHandler != null) {
					uiHandler.post(
						new Runnable() {
							@Override
							public final void run() {
								// Close dialog
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					);
				}
			} else if (item.trackType.isLiveStream()) {
				// A live address equal to the last one that failed skips the network fetch and
				// shows only the basic item info.
				if (isNewHtml(item.url)) {
					trackInfoItem = item;
					RadioInfoTask radioInfoTask = new RadioInfoTask(new Podcast36458_RadioInfoListener(this, item));
					infoTask = radioInfoTask;
					radioInfoTask.execute(item.url);
				} else {
					showTrackInfo(item, DownloadResult.empty());
				}
			} else if (item.isAsset()) {
				trackInfoItem = item;
				AssetInfoTask assetInfoTask = new AssetInfoTask(new Podcast36458_TrackInfoCallback(this, item));
				infoTask = assetInfoTask;
				try {
					String assetFolder = playlist.folder;
					String fileName = assetFolder != null && !"".equals(assetFolder)
							? assetFolder + "/" + item.url : item.url;
					assetInfoTask.execute(getAssets().openFd(fileName));
				} catch (IOException e) {
					infoTask = null;
					trackInfoItem = null;
					if (uiHandler != null) {
						uiHandler.post(new Podcast36458_TrackInfoFailure(this));
					}
				}
			} else if (cacheService != null && cacheService.isDownloaded(item.url)) {
				// An episode's tags are read from its downloaded copy
				trackInfoItem = item;
				StreamInfoTask streamInfoTask = new StreamInfoTask(new Podcast36458_TrackInfoCallback(this, item));
				infoTask = streamInfoTask;
				streamInfoTask.execute(cacheService.getFilePath(item.url));
			} else if (uiHandler != null) {
				// An episode that is not downloaded shows its own title and description
				uiHandler.post(new Podcast36458_BasicTrackInfo(this, item));
			}
			break;
		case DIALOG_TRACK_INFO:
			bindTrackInfo();
			break;
		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog metadataDialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// children. Closing or cancelling the dialog clears showingTrackInfo, so it is not
			// reshown after recreation.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}
				)
				.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}
				)
				.create();
		case DIALOG_GETTING_TRACK_INFO:
			metadataDialog = new ProgressDialog(this);
			metadataDialog.setMessage(getString(R.string.getting_track_info));
			metadataDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and forgets the item. removeDialog is
			// used so the managed dialog is not restored later.
			metadataDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// If we're still getting metadata
						if (infoTask != null) {
							// Cancel the task
							infoTask.cancel(true);
							infoTask = null;
							// Forget item we were getting metadata for
							trackInfoItem = null;
							// close dialog - note that removeDialog takes the place of dismissDialog
							// for auto-managed dialogs that have their states saved and restored
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
			);
			return metadataDialog;
		default:
			break;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		Intent intent;

		// Get index of item that was clicked on
		int position = item.getItemId();
		if (position == -1) {
			handled = super.onContextItemSelected(item);
		}
		else {
			switch (item.getGroupId()) {
			case MENU_SET_RINGTONE:
				// ringtoneAllowed, notificationAllowed, alarmAllowed and shareEnabled are never
				// set to true in this class, so these branches do nothing unless that changes.
				if (ringtoneAllowed) {
					// Request permission, if needed
					if (canWriteSettings()) {
						startDownloadWithPermission(MENU_SET_RINGTONE, position);
					} else {
						requestWriteSettings(PERMISSION_WRITE_SETTINGS_RINGTONE, position);
					}
				}
				break;
			case MENU_SET_NOTIFICATION:
				if (notificationAllowed) {
					// Request permission, if needed
					if (canWriteSettings()) {
						startDownloadWithPermission(MENU_SET_NOTIFICATION, position);
					} else {
						requestWriteSettings(PERMISSION_WRITE_SETTINGS_NOTIFICATION, position);
					}
				}
				break;
			case MENU_SET_ALARM:
				if (alarmAllowed) {
					// Request permission, if needed
					if (canWriteSettings()) {
						startDownloadWithPermission(MENU_SET_ALARM, position);
					} else {
						requestWriteSettings(PERMISSION_WRITE_SETTINGS_ALARM, position);
					}
				}
				break;
			case MENU_SHARE:
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						// Get the desired item
						AudioItem audioItem = playlist.getItem(position);
						// If the item is known
						if (audioItem != null) {
							String title = describeItem(audioItem);
							if (title.length() == 0) {
								// Use default if we don't have a title already defined
								title = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, themeColor));
							}
							// Create implicit intent to share
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							String msg = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						}
					} else {
						String msg = getString(R.string.error_no_playlist);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
					// Issue the command 
					if (intent != null) startActivity(intent);
				}
				break;
			case MENU_DOWNLOAD_THEN_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						// Create an intent to get sent for the audio service to start playing
						int requestCode = IdGenerator.next();
						PendingIntent pendingIntent = createEpisodeIntent(this, playlist, position, audioItem.title, requestCode);
						if (pendingIntent != null) {
							// If we have an existing, fully functional cache service, use it to start our download
							if (cacheService != null) {
								cacheService.downloadWithOptions(audioItem.url, false, true, pendingIntent);
							} else {
								// Kick off the cache service (which also handles downloading)
								intent = new Intent("com.example.mawa3ed.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.mawa3ed.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.example.mawa3ed.extra.AUTOPLAY", true);
								intent.putExtra("com.example.mawa3ed.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							// Event name and title for analytics
							eventName();
							getActivityTitleForAnalytics();
						} else {
							String msg = getString(R.string.error_unable_to_start_audio_service);
							Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						// If we have an existing, fully functional cache service, use it to start our download
						if (cacheService != null) {
							cacheService.download(audioItem.url, false);
						} else {
							// Kick off the cache service (which also handles downloading)
							intent = new Intent("com.example.mawa3ed.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.mawa3ed.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.example.mawa3ed.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case MENU_CANCEL_DOWNLOAD:
				// If we have existing, functional cache service, use it to cancel the download
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case MENU_STREAM:
			case MENU_PLAY:
				playTrackAt(position);
				// Event name and title for analytics
				eventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_PAUSE:
				// If the audio service is instantiated
				boolean playingThisPlaylist = audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrent(position);
				if (playingThisPlaylist) {
					audioService.playerType = 2;
					audioService.setActive(true);
					// Things needed for broadcasting intent
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_STOP:
				// If the audio service is instantiated
				playingThisPlaylist = audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrent(position);
				if (playingThisPlaylist) {
					audioService.playerType = 2;
					audioService.setActive(true);
					// Things needed for broadcasting intent
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_REWIND:
				// If the audio service is instantiated
				if (audioService != null && playlist != null) {
					playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrent(position);
					boolean madeChange = false;
					// If we are playing this playlist and are also on current item in the playlist
					if (playingThisPlaylist) {
						// Rewinding the playing track seeks the service to 0 and also clears the
						// stored progress. For any other track only the stored progress is reset,
						// and only when the cache service is bound.
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemKey(position), 0);
						}
						madeChange = true;
					}
					else if (cacheService != null) {
						// Set track position back to zero
						cacheService.setProgress(playlist.getItemKey(position), 0);
						madeChange = true;
					}
					// If cache change made
					if (madeChange) {
						// Update current position indicator
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_DELETE_FROM_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService == null) {
							intent = new Intent("com.example.mawa3ed.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.mawa3ed.extra.FROM_URI", audioItem.url);
							startService(intent);
						} else {
							cacheService.deleteCachedFile(audioItem.url);
						}
					}
				}
				break;
			case MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Keep hold of item being requested
						trackInfoItem = audioItem;
						// Display dialog while we are getting the data
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		}

		return handled;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The permission request codes equal the MENU_SET codes (1 to 3) and the
	 * PERMISSION_WRITE_SETTINGS codes, so one switch serves both paths. The pending request is
	 * always cleared afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Act on requested types of ringtone
		switch (requestCode) {
		case PERMISSION_WRITE_SETTINGS_RINGTONE:
			// If permission granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Set the pending item as ringtone
				setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_WRITE_SETTINGS_NOTIFICATION:
			// If permission granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Set the pending item as notification sound
				setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_WRITE_SETTINGS_ALARM:
			// If permission granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Set the pending item as alarm sound
				setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			// Not a request made here
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The user returns from system settings. The pending ringtone action resumes only if
		// writing is now allowed; otherwise it is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Continue with the pending ringtone request
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					startDownloadWithPermission(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Receives set ringtone service broadcasts
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the requested action
			String action = intent.getAction();
			// No action is taken for either result
			if ("com.example.mawa3ed.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.example.mawa3ed.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives playlist manager broadcasts
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the requested action
			String action = intent.getAction();
			// If the loading succeeded
			if ("com.example.mawa3ed.Podcast36458.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// See whether we are playing at the time of the loading request
				boolean wasPlaying = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Reset repeat mode
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Podcast36458_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					savePlaylist();

					// Make sure playlist is assigned
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Refresh action bar with new expansion state
					Podcast36458.this.supportInvalidateOptionsMenu();
				}
			} else if ("com.example.mawa3ed.Podcast36458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.example.mawa3ed.Podcast36458.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// See whether we are playing at the time of the loading request
				boolean wasPlaying = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Reset repeat mode
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Podcast36458_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					// Make sure playlist is assigned
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Refresh action bar with new expansion state
					Podcast36458.this.supportInvalidateOptionsMenu();
				}
				stopRefreshProgress();
			} else if ("com.example.mawa3ed.Podcast36458.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.example.mawa3ed.Podcast36458.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Get status state from intent
				String statusName = intent.getStringExtra("com.example.mawa3ed.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws if the status name is not a PlaylistStatus constant.
					PlaylistStatus state = PlaylistStatus.valueOf(statusName);

					if (state == PlaylistStatus.ERROR_EXPANDING) {
						stopRefreshProgress();
					}
				}
			}
		}
	}

	/**
	 * Receives audio cache service broadcasts
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the requested action
			String action = intent.getAction();
			// If one of the expected actions
			if ("com.example.mawa3ed.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Make sure sync to cache is up to date
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.example.mawa3ed.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.example.mawa3ed.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.example.mawa3ed.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						// Get index in playlist of updated item
						playlist.indexOf(uri);
					}
				}
			} else if ("com.example.mawa3ed.AudioCache.broadcast.DELETED".equals(action)) {
				// Get URI from intent
				String uri = intent.getStringExtra("com.example.mawa3ed.extra.FROM_URI");
				// Notify user that we successfully processed her delete file request
				if (uri != null && uri.length() > 0) {
					// Notify user of result
					if (playlist != null && playlist.indexOf(uri) != -1) {
						String msg = getString(R.string.downloaded_file_deleted);
						Toast.makeText(Podcast36458.this, msg, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.example.mawa3ed.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.example.mawa3ed.extra.FILENAME");
				// Only loads of the shared cache file or this screen's own cache file trigger a
				// resync.
				if (filename != null && (filename.equals("audio_cache.dat") ||
						filename.equals(CACHE_FILE))) {
					// Synchronize cache setting with UI
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					// Make sure sync to cache is up to date
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.example.mawa3ed.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do
			} else if ("com.example.mawa3ed.AudioCache.broadcast.ERROR".equals(action)) {
				// Get the error message from the intent and make sure it is not null
				String errorMessage = intent.getStringExtra("com.example.mawa3ed.extra.ERROR_MESSAGE");
				// If we have an error message
				if (errorMessage != null && errorMessage.length() > 0) {
					// Display it
					Toast.makeText(Podcast36458.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Receives audio service broadcasts
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the requested action
			String action = intent.getAction();
			// We're only interested in changes that affect this playlist
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.example.mawa3ed.broadcast.STATE_CHANGED".equals(action)) {
				// Get state and mode of audio service from broadcast intent
				intent.getStringExtra("com.example.mawa3ed.extra.STATE");
				intent.getIntExtra("com.example.mawa3ed.extra.PLAYER_TYPE", 0);
				// Redraw the list to reflect change of status
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.example.mawa3ed.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Update seekbar with new position
					int seekPosition = intent.getIntExtra("com.example.mawa3ed.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					// Fetch current time text view, if not already available
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TextFormatter.formatTime(seekPosition));
					}
				}
			} else if ("com.example.mawa3ed.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.example.mawa3ed.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.example.mawa3ed.broadcast.ERROR".equals(action)) {
				// Get the error message from the intent and make sure it is not null
				String errorMessage = intent.getStringExtra("com.example.mawa3ed.extra.ERROR_MESSAGE");
				// If we have an error message
				if (errorMessage != null) {
					// Display it
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Builds the per-track context menu. The group id is the action and the item id is the
	 * position, which onContextItemSelected decodes. An invalid position adds nothing.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu albumContextMenu, final int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		// Use currently-selected object's title if available
		if (item != null) {
			albumContextMenu.setHeaderTitle(item.title);
		} else {
			albumContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// If we have a valid cache service
		if (cacheService != null) {
			boolean episodeItem;
			// If the item can be downloaded (i.e., it is not already stored on the local file system)
			if (item != null && item.isDownloadable() && !item.isLocalFile() &&
					// And it has not already been downloaded
					!cacheService.isDownloaded(item.url)) {
				// If we allow downloading
				if (downloadsEnabled) {
					// If item has not already been set up for downloading
					String uri = item.url;
					CacheItem.CacheState status;
					// Downloading is offered only when the item is not queued, downloading,
					// downloaded or playing. Download-then-play is also hidden while the item is
					// streaming.
					boolean canDownload = cacheService != null
						&& (status = cacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED
						&& status != CacheItem.CacheState.DOWNLOADING
						&& status != CacheItem.CacheState.DOWNLOADED
						&& status != CacheItem.CacheState.PLAYING;
					if (canDownload) {
						if (cacheService.getStatus(item.url) != CacheItem.CacheState.STREAMING) {
							albumContextMenu.add(MENU_DOWNLOAD_THEN_PLAY, position, Menu.NONE,
								R.string.audio_context_menu_download_and_play);
						}
						albumContextMenu.add(MENU_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
					}
				}
				// If it is currently being downloaded
				boolean available = cacheService != null
					&& cacheService.getStatus(item.url) == CacheItem.CacheState.DOWNLOADING;
				if (available) {
					albumContextMenu.add(MENU_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				}
				// If the item is not being streamed, downloaded or played
				CacheItem.CacheState streamStatus;
				boolean canStream = cacheService != null
					&& (streamStatus = cacheService.getStatus(item.url)) != CacheItem.CacheState.STREAMING
					&& streamStatus != CacheItem.CacheState.DOWNLOADING
					&& streamStatus != CacheItem.CacheState.DOWNLOADED
					&& streamStatus != CacheItem.CacheState.PLAYING;
				if (canStream) {
					albumContextMenu.add(MENU_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
				}
				// See whether we are currently playing the audio from this activity
				episodeItem = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
					&& playlist.isCurrent(position);
				// If we are playing current item
				if (episodeItem && audioService.isPlaying()) {
					albumContextMenu.add(MENU_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
				}
				// If we are playing or paused at current item
				if (episodeItem && (audioService.isPlaying() || audioService.isPaused())) {
					albumContextMenu.add(MENU_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
					// If we have have a non-default position stored
					if (audioService != null && audioService.getCurrentPosition() > 0) {
						albumContextMenu.add(MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else {
					if (cacheService.getProgress(item.url) > 0) {
						albumContextMenu.add(MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
			} else {
				// See whether we are currently playing the audio from this activity
				episodeItem = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
					&& playlist.isCurrent(position);
				// This branch reads the state stored on the playlist, which
				// syncWithServicePlaylist copies from the service, rather than asking the service
				// directly.
				AudioService.PlayerState state = playlist.state;
				// If we are stopped or paused at current item
				if (!episodeItem || state != AudioService.PlayerState.Playing) {
					albumContextMenu.add(MENU_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
				}
				if (episodeItem) {
					if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
						albumContextMenu.add(MENU_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlayerState.Stopped) {
						albumContextMenu.add(MENU_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
					}
					// If we have have a non-default position stored
					if (audioService != null && audioService.getCurrentPosition() > 0) {
						albumContextMenu.add(MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else {
					// If we have a non-default position stored
					if (cacheService.getProgress(item.url) > 0) {
						albumContextMenu.add(MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				// If the item has been downloaded to the phone
				if (item != null && cacheService.isDownloaded(item.url)) {
					albumContextMenu.add(MENU_DELETE_FROM_CACHE, position, Menu.NONE, R.string.audio_context_menu_delete);
				}
			}
		}
		// If we allow sharing
		if (shareEnabled) {
			// Allow option to share this track
			albumContextMenu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onTrackClick(int position) {
		// If position indicates a valid item
		if (position < 0) {
			return;
		}
		// Create an intent to open the episode activity
		Intent intent = new Intent(this, Podcast36458_Episode.class);
		// When Clear Top is set, all activities on top of the matching one are destroyed
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Pass the index of the track
		intent.putExtra("TRACK_INDEX", position);
		Podcast36458_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.launch(this, new ActivityStarter(this, intent));
	}

	/**
	 * Returns whether we are playing from the same playlist in this activity
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return playing;
	}

	/**
	 * Gets a string to display in a UI view that describes the requested track.
	 * 
	 * @param item
	 * @return	Human readable string describing track
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		// If the track is known
		if (item != null && item.title != null && item.title.length() > 0) {
			text = item.title;
			boolean hasArtist = item.artist != null && item.artist.length() > 0;
			boolean hasAlbum = item.album != null && item.album.length() > 0;
			boolean hasDate = item.date != null && item.date.length() > 0;
			// If we have valid metadata
			if (hasArtist || hasAlbum || hasDate) {
				// Get track name and opening parens
				text = item.title + " (";
				// If we have an artist
				if (hasArtist) {
					// Get artist
					text += item.artist;
					// If we have an album
					if (hasAlbum) {
						// Get album
						text += ", " + item.album;
					}
					if (hasDate) {
						// DateParser.parse is dereferenced without a null check, so the date
						// string has to be one it can parse.
						Date date = DateParser.parse(item.date);
						text += ", " + DateUtils.formatDateTime(this, date.getTime(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
				} else if (hasAlbum) {
					text += item.album;
					if (hasDate) {
						Date date = DateParser.parse(item.date);
						text += ", " + DateUtils.formatDateTime(this, date.getTime(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
				} else if (hasDate) {
					Date date = DateParser.parse(item.date);
					text += DateUtils.formatDateTime(this, date.getTime(),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				}
				// Append closing parenthesis
				text += ")";
			}
			if (text.length() > 0) text += " ";
			text += item.url;
		} else if (item != null && item.url != null && item.url.length() > 0) {
			text = item.url;
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Fills the track-info dialog's view with the info fields, when the dialog is showing.
	 */
	void bindTrackInfo() {
		// If we should show the dialog
		if (showingTrackInfo && trackInfoView != null) {
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				// If we have a title
				if (infoTitle != null && infoTitle.length() > 0) {
					textView.setText(infoTitle);
				} else {
					String msg = getString(R.string.track_has_no_title);
					textView.setText(msg);
				}
			}
			// Artist info
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (infoArtist != null && infoArtist.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(infoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			// Album info
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (infoAlbum != null && infoAlbum.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(infoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			// Year info
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (infoYear != null && infoYear.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(infoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			// SHOUTcast info
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (infoComment != null && infoComment.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(infoComment);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			// Episode description
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (infoDescription != null && infoDescription.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(infoDescription);
					textView.setVisibility(View.VISIBLE);
					// Restore previous scroll position
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Scrolling is posted so it runs after layout. A scroll made before
						// measuring would be lost.
						scrollView.post(
							new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							}
						);
					}
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks whether the given address differs from the last bad one.
	 */
	private boolean isNewHtml(String html) {
		// A null address is never treated as new.
		if (html != null && !html.equals(downloadMessage)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Posts track info to UI
	 * 
	 * @param audioItem
	 * @param downloadResult
	 */
	void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {
		infoTask = null;
		trackInfoItem = null;
		// Do UI stuff on main thread
		if (uiHandler != null) {
			uiHandler.post(
				new Runnable() {
					@Override
					public final void run() {
						// Close progress dialog
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						// DownloadResult.empty() means no stream data was fetched, so only the
						// basic title is shown and the listener stats are left out.
						if (downloadResult != null && downloadResult != DownloadResult.empty()) {
							String separator = System.getProperty("line.separator");
							// Add the stream title to the title info if there is one
							if (downloadResult.getSongTitle().length() > 0) {
								infoTitle = audioItem.title + separator + separator + downloadResult.getSongTitle();
							} else {
								infoTitle = audioItem.title;
							}
							infoComment = getString(downloadResult.serverStatus != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline);
							infoComment += separator + getString(R.string.metadata_current_listeners,
								downloadResult.currentListeners, downloadResult.uniqueListeners);
							infoComment += separator + getString(R.string.metadata_peak_listeners, downloadResult.peakListeners);
							infoComment += separator + getString(R.string.metadata_max_listeners, downloadResult.maxListeners);
							infoComment += separator + getString(R.string.metadata_bitrate, downloadResult.bitrate);
						} else {
							infoTitle = audioItem.title;
							infoComment = "";
						}
						infoArtist = "";
						infoAlbum = "";
						infoYear = "";
						infoDescription = audioItem.description;
						trackInfoScrollY = 0;
						// Ensure that we remember the dialog box was showing 
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						// The result of this call is discarded, and downloadMessage is not changed
						// here.
						isNewHtml(audioItem.url);
					}
				}
			);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast36458_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	private static String eventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Makes sure that we have permission to write to external storage prior to setting a ringtone.
	 */
	private void startDownloadWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		// If we don't already have permission
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// If the caller should show the user the rationale for the request
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show user message - no need to call requestPermissions until user responds
				String rationale = getString(R.string.file_save_permission_request);
				showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Request permission
									ActivityCompat.requestPermissions(Podcast36458.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingPosition = -1;
									break;
								}
							}
						},

						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// Cancel operation and clear pending action request
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						});
				return;
			}
			// Request permission - use system dialog
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			return;
		}
		// Make the ringtone setup request now
		switch (requestCode) {
		case MENU_SET_RINGTONE:
			setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case MENU_SET_NOTIFICATION:
			setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case MENU_SET_ALARM:
			setAsRingtone(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		// Clear pending action request
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Makes sure that we have permission to write settings prior to setting ringtones/notifications.
	 * 
	 * @param requestCode	PERMISSION_WRITE_SETTINGS_RINGTONE | PERMISSION_WRITE_SETTINGS_NOTIFICATION | PERMISSION_WRITE_SETTINGS_ALARM
	 * @param position		Index of desired track
	 */
	private void requestWriteSettings(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		// Show dialog
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
					}
				}
			},
			// Makes dialog return same result as Negative button if the user dismisses dialog using back button
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancel operation and clear pending action request
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
			});
	}

	/**
	 * Displays a permission dialog with specified OK/Cancel dialog button listener
	 * 
	 * @param message
	 * @param okDialogListener
	 * @param cancelDialogListener
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okDialogListener,
			DialogInterface.OnCancelListener cancelDialogListener) {
		// The same listener handles both buttons, so it tells them apart by the which argument.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okDialogListener)
			.setNegativeButton(android.R.string.cancel, okDialogListener)
			.setOnCancelListener(cancelDialogListener).create().show();
	}

	/**
	 * Creates intent for starting service and makes a pending intent from it intended to be used to play specific track
	 *
	 * @param context
	 * @param playlist
	 * @param offset	Index of track to be played, beginning with 0
	 *
	 * @return	Pending intent that will be transmitted to service to indicate what to play
	 */
	static PendingIntent createEpisodeIntent(Context context, Playlist playlist, int offset, String title, int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, offset, title);
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
		return pendingIntent;
	}

	/**
	 * Constructs an Intent object that will be used to start the service if it is not already running,
	 * and that will tell the already running audio service how to proceed with the playlist
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int offset, String title) {
		Intent intent = new Intent("com.example.mawa3ed.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.example.mawa3ed.extra.TRACK_INDEX", offset);
		intent.putExtra("com.example.mawa3ed.extra.PLAYER_TYPE", 2);
		// Pass only the playlist id, not the entire list
		if (playlist != null) {
			intent.putExtra("com.example.mawa3ed.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.example.mawa3ed.extra.PLAYLIST_MANAGER_PREFIX", Podcast36458_PlaylistManager.getPackagePrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.example.mawa3ed.extra.TITLE", title);
		}
		// Intent the service can use to have the playlist loaded
		Intent playlistIntent = Podcast36458_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
		intent.putExtra("com.example.mawa3ed.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(context, IdGenerator.next(), playlistIntent, 0));
		return intent;
	}

	/**
	 * Starts the playlist loading/refreshing/expanding process and waits for corresponding
	 * broadcasts on completion.
	 *
	 * @param maxAgeMilliSecs  Constraint on how old playlist can be before it gets refetched
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		// Start playlist loading in the background
		Intent intent = new Intent("com.example.mawa3ed.Podcast36458.PlaylistManager.action.LOAD", null, this,
			Podcast36458_PlaylistManager.class);
		// Specify the location we will read the file from
		intent.putExtra("com.example.mawa3ed.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// Specify how old list can be before requiring a refresh
		intent.putExtra("com.example.mawa3ed.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}


	/**
	 * Starts the playlist refreshing/expanding process; when done, service broadcasts
	 * a corresponding event.
	 */
	private void expandPlaylist() {
		// Start playlist expanding in the background
		Intent intent = new Intent("com.example.mawa3ed.Podcast36458.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Podcast36458_PlaylistManager.class);

		// Overwrite existing playlist
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = PLAYLIST_NAME;
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.owner = Podcast36458_Episode.class.getName();
		Podcast36458_PlaylistManager.setCurrentPlaylist(builder.build());

		// Specify the location where resources are stored
		intent.putExtra("com.example.mawa3ed.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36458_track_files);
		intent.putExtra("com.example.mawa3ed.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36458_track_titles);
		intent.putExtra("com.example.mawa3ed.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast36458_track_descriptions);
		intent.putExtra("com.example.mawa3ed.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36458_track_types);
		// File to save the expanded playlist to
		intent.putExtra("com.example.mawa3ed.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.example.mawa3ed.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Update action bar with expanding state
		startRefreshProgress();
	}

	/**
	 * Makes sure display of list reflects contents of current playlist
	 */
	private void refreshList() {
		// If list view does not exist
		if (recyclerView == null) {
			return;
		}

		// If list adapter has not yet been created
		if (recyclerView.getAdapter() == null) {
			EpisodeAdapter episodeAdapter = new EpisodeAdapter(
				this, this, this, playlist, cacheService,
				R.layout.podcast_list_row_podcast36458);
			recyclerView.setAdapter(episodeAdapter);
		} else {
			// Alert list adapter that underlying data objects have changed
			EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (episodeAdapter != null) {
				episodeAdapter.setPlaylist(playlist);
				if (cacheService != null) {
					episodeAdapter.setCacheSnapshot(cacheService);
				}
			}
		}
		restoreScrollPosition();
		// If there is a playlist to work with at start time
		if (playlist != null && audioService != null) {
			boolean samePlaylist;
			// Auto-play starts only when the service is stopped, or paused on another playlist, so
			// it never interrupts this list's own playback. The request is dropped either way.
			if (autoPlayTrack >= 0) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Stopped, or paused on another playlist, is OK to start with
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				// Forget request, regardless of whether auto-play was allowed
				autoPlayTrack = -1;
			} else if (autoPlayFirst) { // else, user wants first song to play
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Stopped, or paused on another playlist, is OK to start with
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			} else {  // nothing to do
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Brings the service's playlist in line with the given newly loaded playlist
	 * and hands the new playlist to the service.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.reset();
				if (!audioPlaylist.isIdentical(playlist)) {
					// A different playlist in the service is left alone.
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Find the index of the track the service is playing
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areEqual(
							audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							// Look for same item instance in new playlist
							index = newPlaylist.indexOf(item);
							// Failing that, fall back to URL search
							if (index == -1) {
								index = newPlaylist.indexOf(item.url);
							}
						} else {
							// Service is playing nothing
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Sync playing/stopped state of two playlist instances
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Starts playing the track at the given index
	 */
	private void playTrackAt(int position) {
		// The playlist index is set before the adapter lookup. Nothing is sent without an adapter
		// item and a bound service.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (episodeAdapter != null) {
			item = episodeAdapter.getItem(position);
		} else {
			item = null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.example.mawa3ed.extra.TRACK_INDEX", position);
			// Resume from the stored position, if any
			if (cacheService != null) {
				int progress = cacheService.getProgress(item.url);
				// A stored progress of 0 is also sent. Only negative values are left out.
				if (progress >= 0) {
					intent.putExtra("com.example.mawa3ed.extra.SEEK_TO", progress);
				}
			}
			startService(intent);
			titleView = null;
			// Binds again if the service was lost, so the screen receives it once it is running.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Sets the given track as ringtone, notification or alarm sound
	 *
	 * @param position	Index of the track
	 * @param type		RingtoneManager type
	 */
	private void setAsRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					} else if (!hasCellRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.example.mawa3ed.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.example.mawa3ed.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.example.mawa3ed.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the display name of a RingtoneManager type
	 */
	private String ringtoneTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types listed above are accepted.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Applies the repeat mode, persists it and optionally shows a message
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// The repeat mode is stored by its enum name in the shared preferences file.
		SharedPreferences preferences = getSharedPreferences(ANDROMO_PREFS, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			// A single Toast is reused, so quick taps replace the message instead of stacking
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Shows a status message in the track title view
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		// shuffleMode is always SEQUENTIAL here, so the fallback block never runs.
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Starts the refresh animation, or remembers to start it once the menu item is ready
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * The playlist is published before the save request, because the manager saves its current
	 * playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.example.mawa3ed.Podcast36458.PlaylistManager.action.SAVE", null, this,
			Podcast36458_PlaylistManager.class);
		// Store the playlist parameters
		intent.putExtra("com.example.mawa3ed.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// Store most recent version of list in current playlist object
		Podcast36458_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Updates view to reflect persisted scroll state
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listPosition = preferences.getInt(LIST_INDEX, 0);
			// Restore scroll position in list 
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPosition);
			}
		}
	}

	/**
	 * Saves cached UI values so list will be restored to the same state next time activity is created
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			final int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no item is fully visible, -1 is stored as 0.
			int visibleItem = itemIndex != -1 ? itemIndex : 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					// Persist track list position data
					editor.putInt(LIST_INDEX, visibleItem);
					// Persist player state and current track
					if (playlist != null) {
						// state is dereferenced directly, so it must be non-null whenever a
						// playlist exists.
						editor.putString(LIST_STATE, playlist.state.name());
						editor.putInt(CURRENT_PLAYLIST, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns TRUE if allowed to write settings, FALSE if not
	 */
	private boolean canWriteSettings() {
		// Before API 23 the permission is granted at install, so writing is always allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Checks whether we have a cell radio before allowing ringtone to be set.
	 * 
	 * Returns TRUE if we have cell radio (or cannot tell), FALSE if not.
	 */	
	private boolean hasCellRadio() {
		boolean hasRadio = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			// If the telephony service is unavailable, the device is assumed to have a radio.
			hasRadio = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasRadio;
	}

	/**
	 * Determines whether external storage is mounted
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Walks every track of the playlist off the UI thread and reconciles cache flags with the
	 * files on disk and with the player. It returns a Boolean telling onPostExecute whether the
	 * list must be redrawn. A new instance is created on every service connection and every cache
	 * LOADED broadcast, and onStop cancels the most recent one.
	 */
	final class CacheSyncTask extends AsyncTask {

		public CacheSyncTask() {}

		/**
		 * Synchronizes cache states with the playlist and the player in the background.
		 *
		 * @param objects
		 * @return Whether the list needs to be redrawn
		 */
		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean uiRefreshRequired = false;
			// onStop and onDestroy clear the screen's fields while this scan may still run, so it
			// works on its own references.
			final AudioCacheService cacheService = Podcast36458.this.cacheService;
			final AudioService audioService = Podcast36458.this.audioService;
			// If we have a valid cache reference
			if (playlist != null && cacheService != null) {
				// See whether cache system is enabled
				boolean cacheEnabled = StorageChecker.isAvailable();
				boolean queueEnabled = StorageChecker.isAvailable();
				if (audioService != null) {
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist is playing, the current item is AudioItem.empty(), so
					// no track of this list compares as playing.
					AudioItem current = !playing ? AudioItem.empty() : audioService.getCurrentItem();
					int trackCount = playlist.size();
					// The loop checks isCancelled on each pass, so a cancel from onStop stops the
					// scan between tracks rather than finishing the whole list.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean trackPlaying = item.isSameAs(current);
							if (cacheService.isInCache(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								// If item is marked as protected from deletion
								if (cacheItem.keepCached) {
									boolean keepCache = cacheEnabled && cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(cacheService.getFilePath(cacheItem.fileName)).exists();
									if (!keepCache) {
										cacheService.setKeepCached(uri, false);
										uiRefreshRequired = true;
									}
								}
								// If item is marked as downloaded, check whether the file exists
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean keepCache = cacheEnabled && cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(cacheService.getFilePath(cacheItem.fileName)).exists();
									if (keepCache) {
										cacheService.setKeepCached(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									uiRefreshRequired = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// If queuing is enabled and item is queued
								if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
									// Start download in background if not a live stream
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										cacheService.download(item.url, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// If item is no longer playing
									if (!playing || !trackPlaying) {
										// Reset player state
										cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										uiRefreshRequired = true;
									}
								}
							}
							// The track the service is on gets its state from the service itself.
							// The continue skips the redraw when the player is neither playing nor
							// paused, for example while stopped.
							if (playing && trackPlaying) {
								if (audioService.isPlaying()) {
									cacheService.setStatus(uri, audioService.isStreaming()
										? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								} else if (audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								uiRefreshRequired = true;
							}
						}
					}
				} else {
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (!cacheService.isInCache(uri)) {
							} else {
								CacheItem cacheItem = cacheService.getItem(uri);
								// If item is marked as protected from deletion
								if (cacheItem.keepCached) {
									boolean keepCache = cacheEnabled && cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(cacheService.getFilePath(cacheItem.fileName)).exists();
									if (keepCache) continue;
									cacheService.setKeepCached(uri, false);
								}
								// If item is marked as downloaded, check whether the file exists
								else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
								else {
									boolean keepCache = cacheEnabled && cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(cacheService.getFilePath(cacheItem.fileName)).exists();
									if (keepCache) {
										cacheService.setKeepCached(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								uiRefreshRequired = true;
							}
						}
					}
				}
			}
			return uiRefreshRequired;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object object) {
			Boolean uiRefreshRequired = (Boolean) object;
			// A cancelled task never touches the adapter, even if it finished scanning.
			if (!isCancelled() && uiRefreshRequired) {
				if (recyclerView != null) {
					RecyclerView.Adapter listView = recyclerView.getAdapter();
					if (listView != null) {
						listView.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
