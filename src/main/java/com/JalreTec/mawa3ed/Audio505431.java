package com.JalreTec.mawa3ed;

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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Audio player activity that lists the tracks of a playlist.
 */
public class Audio505431 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener, EpisodeAdapter.OnPlayerStateListener, EpisodeAdapter.OnPlayerTrackListener {
    /**
     * The list of tracks. Its adapter is a PlaylistAdapter created once by refreshAdapter, and
     * several handlers call notifyDataSetChanged on it to redraw the row states.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by saveScrollPosition and restoreScrollPosition to read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The metadata task that onPrepareDialog starts for the fetch dialog. showTrackInfoAsync
     * clears it when a result arrives, and cancelling the progress dialog or destroying the
     * activity cancels it with interruption.
     */
    MetadataTask infoTask;
    /**
     * Cancelled with interruption and cleared in onStop whenever it is non-null.
     */
    private PlaylistPrefetchTask cacheTask;

    private static boolean enabled = true;

    /**
     * Static, so one checker serves every instance of this activity for isParentReachable.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved. onCreate resolves it once through ActivityIdResolver, and both
     * share paths pass it to getActivityName for their fallback text.
     */
    int defaultToolbarTheme = -1;

    /**
     * -1 in both fields means no sound request is waiting. While a request is pending,
     * pendingPermissionRequest holds one of the PERMISSION_REQUEST_* codes and
     * pendingPermissionType holds the playlist index of the track, taken from the context menu
     * item id. Every exit path of the permission flow resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * Return title for the activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio505431_activity_title);
    }

    /**
     * Return the type of the activity.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns a String array with the full names of the parent classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Whether the activity handles the custom window color itself.
     *
     * @return Always false.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Whether the activity is a detail activity.
     *
     * @return Always false.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Determine if the parent activity is reachable with the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Should the toolbar be used?
     *
     * @return Always true.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The content view for this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ============================================================================================
    // ANDROID CALL BACKS
    // ============================================================================================

    /**
     * Called after an activity launched for a result finishes.
     *
     * @param requestCode The code we sent.
     * @param resultCode  Reports whether the activity was successful.
     * @param data        Returned data (null if none).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen started by requestWriteSettingsPermission is handled
        // here. Its result code is not consulted; canWriteSettings re-reads the permission
        // instead, and a grant resumes the stored request only when both pending fields are still
        // set.
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // Permission granted, retry if possible
                    if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                        // This may in turn ask for the storage permission. In that case the
                        // pending fields stay set until onRequestPermissionsResult.
                        setAsSoundAfterPermission(pendingPermissionRequest, pendingPermissionType);
                    }
                } else {
                    // Permission denied
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
            }
        }
        // The base class still sees every result, including this request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the user presses the Back button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the audio service and registers the broadcast receivers.
     */

    @Override
    public void onStart() {
        super.onStart();

        // Get the default play mode

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Create the service intent if necessary
        if(!serviceBound && !bindingStarted) {
            // The flag is set before bindService so that a second onStart before
            // onServiceConnected does not bind again. onStop unbinds when either flag is set,
            // which covers a bind whose connection never arrived.
            bindingStarted = true;
            // The service intent uses the "com.example" prefix in its action and extras, not the
            // package name.
            Intent serviceIntent = new Intent("com.example.mawa3ed.audio.action.START", null, this, AudioService.class);
            // The play button's intent carries the same PLAYER_TYPE value, 0.
            serviceIntent.putExtra("com.example.mawa3ed.extra.PLAYER_TYPE", 0);

            // Bind to the service
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the service receiver if necessary
        if(audioServiceReceiver == null) {
            // The receivers are registered with LocalBroadcastManager, so they get only broadcasts
            // sent inside this app's process. The null check keeps onStart from registering a
            // second copy, and onStop nulls the field after unregistering so the next onStart
            // registers afresh.
            IntentFilter intentFilter = new IntentFilter(
                    "com.example.mawa3ed.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.mawa3ed.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.mawa3ed.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.mawa3ed.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.mawa3ed.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            // Register the broadcast receiver
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Create the ringtone receiver if necessary
        if(ringtoneReceiver == null) {
            // Both ringtone results are received, although SetRingtoneReceiver returns on each
            // without acting.
            IntentFilter intentFilter = new IntentFilter(
                    "com.example.mawa3ed.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.mawa3ed.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            // Register the broadcast receiver
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Create the playlist receiver if necessary
        if(playlistReceiver == null) {
            // These are the results of the LOAD, EXPAND and SAVE requests sent by
            // startPlaylistLoad, expandPlaylist and savePlaylist, plus their error broadcast.
            IntentFilter intentFilter = new IntentFilter(
                    "com.example.mawa3ed.Audio505431.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.mawa3ed.Audio505431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.mawa3ed.Audio505431.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.mawa3ed.Audio505431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.mawa3ed.Audio505431.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            // Register the broadcast receiver
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings the controls in line right away. With no service yet, this disables the seek bar,
        // shows 0:00 for both times and shows the no-track title; onServiceConnected calls it
        // again once the binding arrives.
        updateSeekBar();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background color was found. In that case toolbarColor and the control bar
        // keep their current color.
        if(backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // This lookup relies on the inflated control bar keeping the stub's id, which onCreate
            // sets up.
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // A foregroundColor of -1 makes applyToolbarColors fall back to the toolbar theme.
        applyToolbarColors(foregroundColor);
    }

    /**
     * Computes two colors and paints the control bar with them. accentColor goes to the play,
     * pause, previous and next icons, the title and both time labels; tintColor goes to the
     * shuffle and repeat indicators. With -1 and no toolbar theme, accentColor keeps its earlier
     * value, which starts at 0xDFFFFFFF.
     */
    private void applyToolbarColors(int defaultTintColor) {
        // Get the accent color (used for the player controls and the active shuffle and repeat icons)
        if(defaultTintColor == -1) {
            int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                defaultTintColor = ThemeAttributes.getForegroundColor(ThemeAttributes.obtainStyle(this, theme));
                accentColor = defaultTintColor;
            }
        } else {
            accentColor = defaultTintColor;
        }

        // tintColor starts as the accent color. When a toolbar theme exists, it is replaced by the
        // theme's tint derived from the accent; without one, both colors match.
        tintColor = accentColor;

        int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            tintColor = ThemeAttributes.getTintColor(ThemeAttributes.obtainStyle(this, theme), accentColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        // Set the text color for the timers
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // updateShuffleIcon and updateRepeatIcon later switch these indicators to accentColor when
        // a mode is active.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs opened with showDialog. The framework caches each dialog
        // until removeDialog is called, and calls onPrepareDialog before every showing.
        Dialog ret = null;

        switch(id) {
            case METADATA_VIEW_DIALOG_ID: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // reach its fields and scroll view. A new view is inflated whenever the dialog is
                // rebuilt.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                // Build the dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The title, view, button and cancel listener are set in this order.
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear showingTrackInfo. onPrepareDialog then
                                // stops filling the view, and onSaveInstanceState no longer
                                // records the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                ret = builder.create();
                break;
            }

            case METADATA_FETCH_ID: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and forgets the item. removeDialog drops
                // the cached dialog, so the next showDialog builds a new one and triggers a new
                // fetch in onPrepareDialog. Nothing happens when no task is running.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Cancel the metadata task
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            Audio505431.this.removeDialog(METADATA_FETCH_ID);
                        }
                    }
                });
                ret = pd;
                break;
            }

            default:
                // Any other dialog id is left to the base activity.
                ret = super.onCreateDialog(id);
                break;
        }

        return ret;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            // Fills the info view from the trackInfo* fields, which showTrackInfoAsync sets or
            // onCreate restores. The early return leaves the view untouched when the activity no
            // longer treats the dialog as showing, or when the view has not been inflated.
            case METADATA_VIEW_DIALOG_ID: {
                // Check if the dialog is really visible!
                if (!showingTrackInfo || trackInfoView == null) return;

                // Update the title view
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the no-title text instead of a blank line.
                    if(trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }

                // Check if we have a valid artist name
                View view = trackInfoView.findViewById(R.id.artist_heading);
                // Each optional section below (artist, album, year, stream status, description)
                // has a heading, a divider line and a text view. All three are hidden together
                // when the value is null or empty, and all three are shown with the text filled
                // otherwise, so values from an earlier track never stay visible.
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Check if we have a valid album name
                view = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Check if we have a valid year
                view = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Check if we have shoutcast data
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // This text is built only from stream status results in showTrackInfoAsync and is
                // empty for every other track.
                if(trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if(shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if(view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Check if we have a valid description
                view = trackInfoView.findViewById(R.id.description_heading);
                View desriptionLineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (desriptionLineView != null) {
                        desriptionLineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if(desriptionLineView != null) {
                        desriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the pending layout pass, when
                        // the description's height is known. trackInfoScrollY is 0 for a fresh
                        // result and the saved offset after recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returning here has the same effect as the break below.
                        return;
                    }
                }
                break;
            }

            case METADATA_FETCH_ID: {
                // Preparing the fetch dialog is what starts the fetch. The item was stored by
                // onContextItemSelected or restored in onCreate.
                final AudioItem audioItem = pendingInfoItem;

                // Make sure the item is valid
                if (audioItem == null) {
                    // With no item, the spinner has nothing to wait for. It is removed in a posted
                    // runnable, which runs after the framework has finished showing it.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(METADATA_FETCH_ID);
                            }
                        });
                    }
                    break;
                }

                // Live streams go to RadioInfoTask, and only when hasNewHtml reports a URL that
                // differs from lastHtml. Otherwise DownloadResult.empty() leads straight to a
                // title-only dialog. Every listener feeds showTrackInfoAsync, which closes the
                // spinner and opens the info dialog.
                if(audioItem.trackType.isLiveStream()) {
                    // Only fetch the stream info if the url differs from the last one
                    if(hasNewHtml(audioItem.url)) {
                        // Initialize return data
                        pendingInfoItem = audioItem;
                        StreamInfoTask.MetadataTaskListener listener = new StreamInfoTask.MetadataTaskListener() {
                            @Override
                            public void update(DownloadResult result) {
                                showTrackInfoAsync(audioItem, result);
                            }
                        };

                        // Get the ShoutCast track info
                        RadioInfoTask task = new RadioInfoTask(listener);
                        // Stored so that the spinner's cancel listener and onDestroy can cancel
                        // the task.
                        infoTask = task;
                        task.execute(audioItem.url);
                    } else {
                        showTrackInfoAsync(audioItem, DownloadResult.empty());
                    }
                } else {
                    // Initialize return data
                    pendingInfoItem = audioItem;
                    StreamInfoTask.MetadataTaskListener listener = new StreamInfoTask.MetadataTaskListener() {
                        @Override
                        public void update(DownloadResult result) {
                            showTrackInfoAsync(audioItem, result);
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;

                        try {
                            String filename = audioItem.url;
                            String folder = playlist.folder;
                            // The asset path joins the playlist folder and the item's url field.
                            // For example, folder "audio" with url "a.mp3" gives "audio/a.mp3",
                            // while a null or empty folder leaves just "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor; the catch below handles that case.
                            task.execute(getAssets().openFd(path));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            // A failure still ends in a title-only info dialog. The task and item
                            // are cleared, and the empty result is posted through
                            // showTrackInfoAsync, which also removes the spinner.
                            infoTask = null;
                            pendingInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoAsync(audioItem, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Tracks that are neither assets nor live streams are read from their URL.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(audioItem.url);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancel the metadata task if it's running
        if(infoTask != null) {
            // Cancels a fetch that is still running, and drops the pending item along with it.
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;

        // The binding was already released in onStop; this only drops the reference.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout that onCreate used.
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item is forced into the toolbar with the share icon; when
        // it is off, the item is removed from the menu.
        if(showShareOption) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if(menuItem != null) {
                // Show the menu item
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists. Its reference is cached so that
        // showRefreshAction can swap in a progress view. If showRefreshAction ran before the menu
        // existed, progressStartPending makes it run now.
        if(refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(progressStartPending) {
                showRefreshAction();
            }
        } else {
            // Clearing the reference makes showRefreshAction defer instead of touching a removed
            // item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // processed stays true for items handled fully here. When it is false, the item is passed
        // on to super.onOptionsItemSelected.
        boolean processed = true;

        switch (item.getItemId()) {
            // Refresh stores the list position first and then asks the playlist manager to expand
            // the playlist again. The result arrives as PLAYLIST_EXPANDED.
            case R.id.refresh: {
                // Save the current scroll position
                saveScrollPosition();

                // Expand the playlist again
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // This item only shows a toast; it does not scroll the list.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop: {
                if(audioService != null) {
                    // Nothing happens without a bound service.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                // The shuffle items apply the mode without a toast and still pass the item on to
                // the base class.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            }

            case R.id.repeat_mode_off: {
                // The repeat items are applied only when a playlist exists; otherwise they go to
                // the base class.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            }

            case R.id.share: {
                // Builds the share text. If the service has a prepared track, the text is the
                // listening-to string with the now-playing text (skipped when empty or equal to
                // the no-track text), followed by a space and the item URL. Otherwise, if the
                // local playlist has a current item, describeItem builds it. An empty result falls
                // back to the activity name inside the listening-to string.
                String name = "";

                if(audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        name = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.hasUrl()) {
                        if(name.length() > 0) {
                            name += " ";
                        }
                        name += audioItem.url;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    name = describeItem(playlist.getCurrentItem());
                }

                // See if we need to use the application title
                String toShare = (name.length() == 0) ? getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, defaultToolbarTheme)) : name;

                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, toShare);
                startActivity(intent);
                break;
            }

            default: {
                processed = false;
                break;
            }
        }

        // true stops the event here; otherwise the base class decides.
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Update the menu
     *
     * @param menu The options menu.
     *
     * @return Return false to prevent the menu from showing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int itemId;
        MenuItem menuItem;
        MenuItem subMenuItem;
        SubMenu subMenu;

        // Checks the submenu entry that matches the current shuffle mode. The mode is read through
        // getShuffleMode, so a saved preference wins over the playlist's own value.
        menuItem = menu.findItem(R.id.shuffle_mode);

        if(menuItem != null) {
            subMenu = menuItem.getSubMenu();

            if(subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subMenuItem = subMenu.findItem(itemId);
                if(subMenuItem != null) {
                    // Set the status
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if(menuItem != null) {
            subMenu = menuItem.getSubMenu();

            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Starts at the off entry so that a mode with no matching case still checks a
                // valid item.
                itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                }

                subMenuItem = subMenu.findItem(itemId);
                if(subMenuItem != null) {
                    // Set the status
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the scroll position and the playlist state
        saveScrollPosition();

        // onRetainCustomNonConfigurationInstance sets this flag to true during a configuration
        // change, and every pause resets it.
        retainedInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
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
    protected void onRestart() {
        super.onRestart();

        // Reload or expand the playlist if it is expandable
        if(playlistExpandable) {
            // Only expandable playlists are refreshed on restart, and the manager's stored status
            // chooses the step. EXPANDED expands again; SAVED reloads the saved file if it is
            // younger than PLAYLIST_MAX_AGE_MILLISECS; any other status does nothing.
            AdLoader.reset();
            PlaylistStatus playlistState = Audio505431_PlaylistManager.readStatus(this);

            if(playlistState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(playlistState == PlaylistStatus.SAVED) {
                // Load the saved playlist if it is not older than the maximum age
                startPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Remember that the activity is being retained
        retainedInstance = true;
        // Marks the activity as retained before the base class returns its instance. The next
        // onPause clears the flag again.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Store any pending track info
        if(pendingInfoItem != null) {
            // The pending item must be Parcelable. onCreate reads it back and treats its presence
            // as a track-info request that is still in progress.
            state.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        state.putString("LastBad7Html", lastHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is captured only while the dialog is showing. Otherwise no
        // offset is written, and onCreate restores 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Each key written here is read back under the same name in onCreate, so renaming one side
        // breaks restoration.
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // Saved so that a spinner requested before the menu existed is still shown after
        // recreation.
        state.putBoolean("StartProgressWhenActionReady", progressStartPending);

        state.putBoolean("NeedRefreshAction", refreshNeeded);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save an expandable playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable && !Audio505431_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is already saving or expanding, so this does not
            // start a second write alongside that one.
            savePlaylist();
        }

        // Cancel any playlist prefetch task in progress
        if (cacheTask != null) {
            // A cancelled AsyncTask does not run onPostExecute, so the list is not redrawn
            // afterwards.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind our service, also when its connection has not arrived yet
        if (serviceBound || bindingStarted) {
            // Unbind the service
            unbindService(serviceConnection);
            // unbindService runs even when only bindingStarted is set, because bindService was
            // called in either case. Both flags are reset so that the next onStart binds again.
            serviceBound = false;
            bindingStarted = false;
        }

        if(audioServiceReceiver != null) {
            // Each receiver is unregistered and nulled, which matches the null checks onStart uses
            // to register anew.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Get rid of cached views
        titleView = null;
        // titleView and seekBar are looked up again when next needed; updateSeekBar re-finds the
        // seek bar on every call.
        seekBar = null;

        // Hide the refresh action
        hideRefreshAction();
    }

    /**
     * Called to set up the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title
        setToolbarTitle(R.string.Audio505431_activity_title);

        // Check if the music control bar has not been inflated yet
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            // The stub is replaced by the music controls layout on first inflation. Later lookups
            // find the inflated view under the same id, which onToolbarSwatchReady depends on.
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the stub already has, so findViewById(R.id.music_controls) still
            // finds the inflated layout.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();

            if(v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get the button references and register the listeners
        if(playButton == null) {
            // The play and pause buttons are cached so that updatePlayPauseButtons can toggle
            // them. Every control button sends its clicks to onClick.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;

        button = (ImageButton)findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        // Initialize the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Declares that adapter changes do not change the list's own size, so RecyclerView can
        // skip re-measuring itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(defaultToolbarTheme == -1) {
            // Resolved only once; a value already set is reused.
            defaultToolbarTheme = ActivityIdResolver.resolve(this);
        }

        // Restore state if there is state
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // trackInfoPending becomes true when the info dialog was showing or a fetch was in
            // progress. That changes the load age passed to startPlaylistLoad below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the key is missing, so the dialog opens at the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put back on the title label; a missing value leaves the
            // label as laid out.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Get the track to play automatically, if any
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no automatic playback. A valid index is played once, by onServiceConnected
            // or refreshAdapter, and then reset to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here. onServiceConnected and refreshAdapter start track 0 only while it is true.
        refreshPending = false;

        // When the manager is idle, this activity decides how the playlist is built. When the
        // manager is busy, the running load or expand reports through PlaylistManagerReceiver
        // instead.
        if (!Audio505431_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if this is an expandable playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio505431_track_types, R.array.Audio505431_track_files);

            if (playlistExpandable) {
                // Expandable playlists get the refresh action in the options menu.
                refreshNeeded = true;

                // Load the saved playlist. Don't check the age if track info is being shown or requested.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Non-expandable playlists are built synchronously from four parallel resource
                // arrays (files, titles, descriptions and types) under a fixed name. Shuffle and
                // repeat come from getShuffleMode and getRepeatMode, so the saved preferences
                // apply.
                builder.name = "Audio505431/playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio505431_track_files, R.array.Audio505431_track_titles, R.array.Audio505431_track_descriptions, R.array.Audio505431_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.owner = getClass().getName();
                playlist = resourceBuilder.build();

                // Initialize the adapter
                refreshAdapter();
            }
        } else {
            // Playlist is being loaded or expanded elsewhere.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these two values; after recreation, the values
                // restored above are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio505431_track_types, R.array.Audio505431_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio505431_PlaylistManager.isExpanding(this)) {
                // Shows the spinner for an expansion already in progress. showRefreshAction defers
                // it until the menu exists.
                showRefreshAction();
            }
        }

        // Set the volume control stream on the activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Initialize the current rotation value
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            // The rotation at creation time is kept in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyToolbarColors(-1);
    }

    // ============================================================================================
    // TRACK ADAPTER OnTrackClickListener INTERFACE
    // ============================================================================================

    /**
     * Handle a click on one of the tracks in the list.
     *
     * @param position The adapter position
     */
    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if(position >= 0) {
            // Start playback
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // ============================================================================================
    // TRACK ADAPTER OnTrackMenuListener INTERFACE
    // ============================================================================================

    /**
     * Handle a context (long) click on one of the tracks in the list.
     *
     * @param menu The menu to fill up
     * @param position The adapter position
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu,
                                         int position) {
        // Each added entry carries the action in its group id and the track position in its item
        // id, and onContextItemSelected reads both back. For example, long-pressing the fourth row
        // and picking the ringtone entry yields group MENU_GROUP_RINGTONE (1) with id 3.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem tempItem = playlist.getItem(position);
            // With no item at the position, only the generic title is set and no track-info entry
            // is offered.
            if(tempItem != null) {
                menu.setHeaderTitle(tempItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony. hasTelephony counts a missing TelephonyManager
            // as present.
            if(showRingtoneMenu && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if(showNotificationMenu) {
                menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if(showAlarmMenu) {
                menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if(showShareMenu) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // ============================================================================================
    // ONCLICK INTERFACE
    // ============================================================================================

    /**
     * Process clicks from the play, pause, stop, previous, next, shuffle and repeat buttons.
     *
     * @param view The control that is the source of the event.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            // Play hands the playlist to the service and starts at the playlist's current index,
            // or at index 0 when there is no playlist.
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    // Hand our playlist to the service
                    audioService.setPlaylist(playlist);

                    audioService.resumeFlags = 0;

                    // Tell the service to start playing
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.example.mawa3ed.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.example.mawa3ed.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    // Let the service know that it should pause
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    // Let the service know that it should stop
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (view.getId() == R.id.prev) {
                // When the service plays this playlist, the service moves the track. Otherwise
                // only the local cursor moves, and the list is redrawn to show it. A true
                // isCurrentPlaylistPlaying also guarantees that audioService is non-null for the
                // intent.
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (view.getId() == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        // A user press passes MANUAL as the advance reason.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Toggles between the two shuffle modes and confirms the new mode with a toast.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles context menu selections
     *
     * @param item The selected context menu item.
     * @return true if the selection was handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String soundProvider;
        String outOfRestTitle;
        int id = item.getItemId();

        // An id of -1 is passed on to the base class. For any other id, the group id picks the
        // action and the id is the track position set in onCreateTrackContextMenu.
        if(id != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    // The sound entries run the permission chain. With write-settings access, the
                    // request goes straight to setAsSoundAfterPermission, which may still ask for
                    // storage. Without it, the user is first asked to open the system screen, and
                    // onActivityResult resumes the request.
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            setAsSoundAfterPermission(PERMISSION_REQUEST_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, id);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            setAsSoundAfterPermission(PERMISSION_REQUEST_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, id);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setAsSoundAfterPermission(PERMISSION_REQUEST_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, id);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if(showShareMenu) {
                        String messageText;

                        Intent intent = null;

                        // Share uses describeItem for the chosen track. A missing playlist or item
                        // shows an error toast and starts nothing.
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String title = describeItem(audioItem);

                                // See if we need to use the application title
                                messageText = (title.length() == 0) ? getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, defaultToolbarTheme)) : title;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case MENU_GROUP_TRACK_INFO: {
                    // Make sure the item is valid
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(id);
                        if (i != null) {
                            // The item is stored first because showDialog triggers
                            // onPrepareDialog, which reads pendingInfoItem to start the fetch.
                            pendingInfoItem = i;
                            showDialog(METADATA_FETCH_ID);
                        }
                    }
                    break;
                }

                case MENU_GROUP_DOWNLOAD_MANUAL: {
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        // Don't allow downloads for live streams
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // Downloads skip live streams and items that are not downloadable.
                            // Each PendingIntent below gets a fresh request code from IdGenerator,
                            // so the system does not return an earlier PendingIntent with an equal
                            // intent in place of the new one.
                            int pendingId = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            outOfRestTitle = audioItem.title;

                            // Create an intent for play
                            Intent play = new Intent("com.example.mawa3ed.audio.action.PLAY", null, this, AudioService.class);
                            // The play intent names the track index, the playlist id and the
                            // manager's action prefix, so it can be fired once the download
                            // completes.
                            play.putExtra("com.example.mawa3ed.extra.TRACK_INDEX", id);
                            play.putExtra("com.example.mawa3ed.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null) {
                                soundProvider = currentPlaylist.id;
                                play.putExtra("com.example.mawa3ed.extra.PLAYLIST_ID", soundProvider);
                            }
                            play.putExtra("com.example.mawa3ed.extra.PLAYLIST_MANAGER_PREFIX", Audio505431_PlaylistManager.getActionPrefix());
                            if(outOfRestTitle != null && !outOfRestTitle.isEmpty()) {
                                play.putExtra("com.example.mawa3ed.extra.TITLE", outOfRestTitle);
                            }

                            // Create an intent to load the playlist if necessary
                            Intent playlistIntent = Audio505431_PlaylistManager.createLoadIntent(this, "Audio505431_playlist.json");
                            // A nested PendingIntent, which loads the saved playlist file, travels
                            // inside the play intent.
                            PendingIntent playlistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
                            play.putExtra("com.example.mawa3ed.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

                            // Wrap the play intent in a pending intent
                            PendingIntent pending = PendingIntent.getService(this, pendingId, play, 0);
                            if (pending != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // request, with autoplay on and the play PendingIntent, goes out
                                // through a DOWNLOAD intent.
                                if(audioCacheService != null) {
                                    audioCacheService.downloadWithOptions(audioItem.url, false, true, pending);
                                } else {
                                    // Start an AudioCacheService with the given url
                                    Intent cacheService = new Intent("com.example.mawa3ed.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheService.putExtra("com.example.mawa3ed.extra.FROM_URI", audioItem.url);
                                    cacheService.putExtra("com.example.mawa3ed.extra.AUTOPLAY", true);
                                    cacheService.putExtra("com.example.mawa3ed.extra.AUTOPLAY_INTENT", pending);
                                    startService(cacheService);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case MENU_GROUP_DOWNLOAD_AUTO: {
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        // Don't allow downloads for live streams
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // If we don't have the cache service, create the intent, otherwise it's direct
                            if(audioCacheService == null) {
                                // Start an AudioCacheService with the given url
                                Intent cacheService = new Intent("com.example.mawa3ed.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                // This path queues the download with autoplay off and no play
                                // intent.
                                cacheService.putExtra("com.example.mawa3ed.extra.FROM_URI", audioItem.url);
                                cacheService.putExtra("com.example.mawa3ed.extra.AUTOPLAY", false);
                                startService(cacheService);
                            } else {
                                audioCacheService.download(audioItem.url, false);
                            }
                        }
                    }
                    break;
                }

                case MENU_GROUP_DOWNLOAD_CANCEL: {
                    // Cancelling needs a bound cache service; without one, nothing happens.
                    if(playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }

                case MENU_GROUP_PLAY:
                case MENU_GROUP_RESUME: {
                    // Play and resume both start the track through playTrack.
                    playTrack(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case MENU_GROUP_DELETE_FILE: {
                    if(playlist != null) {
                        // Deletes the cached file for the track, either directly or through a
                        // DELETE intent.
                        AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null) {
                            // If we don't have the cache service, create the intent, otherwise it's direct
                            if(audioCacheService == null) {
                                // Start an AudioCacheService with the given url
                                Intent cacheService = new Intent("com.example.mawa3ed.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheService.putExtra("com.example.mawa3ed.extra.FROM_URI", audioItem.url);
                                startService(cacheService);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            }
                        }
                    }
                    break;
                }


                case MENU_GROUP_MARK_AS_PLAYED: {
                    boolean changed = false;

                    // For the track the service is on, mark-as-played rewinds to 0 and drops its
                    // resume request. Any other track only has its saved progress reset, which
                    // needs a bound cache service. The list is redrawn only if one of these
                    // happened.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                            audioService.resumeFlags = 0;
                            audioService.setResumeRequested(false);

                            // Rewind the current track
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(id), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(id), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case MENU_GROUP_MARK_AS_STOPPED: {
                    // Stop and pause apply only to the track the service is on in this playlist.
                    // For any other track the entry does nothing, but it still counts as handled.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.resumeFlags = 0;

                        audioService.setResumeRequested(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case MENU_GROUP_MARK_AS_PAUSED: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.resumeFlags = 0;

                        audioService.setResumeRequested(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            // Returns true for every listed group, even when its checks did nothing.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the PERMISSION_REQUEST_* value passed to requestPermissions, and
        // pendingPermissionType still holds the track index. grantResults is empty when the
        // request was interrupted, so only a non-empty grant proceeds.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request ends here whatever the outcome.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Content of the info dialog, inflated in onCreateDialog.
     */
    private View trackInfoView;

    /**
     * Values for the info dialog. showTrackInfoAsync or onCreate writes them and onPrepareDialog
     * reads them; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set before the fetch dialog opens, and cleared
     * when the result arrives, the fetch fails or the spinner is cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * Vertical offset of the info dialog's scroll view, saved and reapplied across recreation.
     */
    int trackInfoScrollY;
    private boolean retainedInstance;
    /**
     * Compared against a stream URL in hasNewHtml and carried through the saved state. Because it
     * is volatile, a write from another thread is seen by the main thread.
     */
    volatile String lastHtml;

    /**
     * True while the info dialog is treated as open; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Null when the menu has no refresh item or has not been created yet.
     */
    private MenuItem refreshMenuItem;

    /**
     * Context menu group ids. Each group names an action, and the item id carries the track
     * position.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_MANUAL = 11;
    private static final int MENU_GROUP_DOWNLOAD_AUTO = 12;
    private static final int MENU_GROUP_DOWNLOAD_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_MARK_AS_PAUSED = 16;
    private static final int MENU_GROUP_MARK_AS_STOPPED = 17;
    private static final int MENU_GROUP_MARK_AS_PLAYED = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;

    /**
     * Ids of the managed dialogs used with showDialog and removeDialog.
     */
    private static final int METADATA_VIEW_DIALOG_ID = 2;

    private static final int METADATA_FETCH_ID = 3;

    /**
     * Request code for the system write-settings screen. It is handled in onActivityResult,
     * separately from the permission codes below.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Request codes for the storage permission. Each one also names the sound type that
     * setAsSoundAfterPermission applies.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * True when the playlist is loaded, expanded and saved through the playlist manager instead of
     * being built from resources.
     */
    private boolean playlistExpandable;

    /**
     * While true, a newly connected service, or refreshAdapter, starts track 0 when no auto-play
     * track is set.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh item in the options menu.
     */
    private boolean refreshNeeded;

    /**
     * Remembers a spinner request made before the menu existed.
     */
    private boolean progressStartPending;

    /**
     * The playlist shown in the list. It may be replaced by the manager's playlist or by the
     * service's copy.
     */
    private Playlist playlist;


    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi currentLoader;

    // Button info
    private ImageButton playButton;
    /**
     * The control views are looked up when first needed and then cached; onStop drops titleView
     * and seekBar.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Background color of the control bar, taken from the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * The last text set on the title label. Keeping it lets the text survive recreation and lets
     * code recognize the placeholder.
     */
    private String statusText;

    // Toast message
    private Toast toast = null;

    /**
     * Default colors, ARGB white with alpha 0xDF, used until applyToolbarColors sets them.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * serviceBound is true from onServiceConnected until unbinding or disconnection.
     * bindingStarted is true from bindService until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    private boolean cacheBound;

    /**
     * Decide which context menu entries onCreateTrackContextMenu offers and onContextItemSelected
     * carries out.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;

    /**
     * Puts the share item in the options menu.
     */
    private boolean showShareOption = true;

    /**
     * The visibility the blinker gives the current-time label on its next tick.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created with the activity on the main thread, so the runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    // ============================================================================================
    // SERVICE RECEIVER HANDLING
    // ============================================================================================
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every service broadcast is ignored unless the service holds this playlist, so
            // playback of another playlist never moves these controls.
            String action = intent.getAction();

            // Ignore events if the current playlist is not controlling the player
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // Check for a state change
            if ("com.example.mawa3ed.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.example.mawa3ed.extra.STATE");
                intent.getIntExtra("com.example.mawa3ed.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is null or names no PlayerState constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch (state) {
                    case Playing:
                        // Playing refreshes the seek bar, which also restarts the once-a-second
                        // progress updater.
                        updateSeekBar();

                        // Update the button states
                        updatePlayPauseButtons(true);

                        stopTitleBlink();

                        break;

                    case Preparing:
                        // Preparing shows the new track's text and resets the progress to 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Paused:
                        // Paused makes the current time blink.
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            // Blink the current time
                            titleBlinker.start();
                        }
                        break;

                    // Stopped resets the progress, the time, the buttons and the blink. It also
                    // clears a real status text but leaves the no-track placeholder in place.
                    case Stopped:
                        // We may not have the seek bar setup so do this first
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        // Update the buttons
                        updatePlayPauseButtons(false);

                        stopTitleBlink();

                        // If the status text is not default, get rid of it
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Update the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the list so that the row indicators follow the
                // player.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // Check for information telling us the seek position has changed
            if ("com.example.mawa3ed.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar display
                if (seekBar != null) {
                    // The position goes to the seek bar and, formatted, to the time label; it is
                    // applied only while the seek bar is known.
                    int position = intent.getIntExtra("com.example.mawa3ed.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TextFormatter.formatTime(position));
                }
                return;
            }

            // Check if the now playing text has changed
            if ("com.example.mawa3ed.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.mawa3ed.extra.NOW_PLAYING_TEXT");
                boolean sentTrackTitle = false;

                // A missing or empty text shows the no-track placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                    sentTrackTitle = true;
                }

                // While the player is stopped, incoming text is replaced with "" unless the label
                // already shows the placeholder. For example, with status "Song A" and incoming
                // "Song B", the title becomes empty; with the no-track text as status, "Song B" is
                // shown.
                if (!sentTrackTitle && audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);

                return;
            }

            // Check if the track has changed
            if ("com.example.mawa3ed.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are received but need no action here.
                return;
            }

            // Check if there was an error
            if ("com.example.mawa3ed.broadcast.ERROR".equals(action)) {
                // Update the status text
                String errorMessage = intent.getStringExtra("com.example.mawa3ed.extra.ERROR_MESSAGE");
                // An error replaces the title text with its message; a missing message changes
                // nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // ============================================================================================
    // RINGTONE RECEIVER HANDLING
    // ============================================================================================
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone results end the receiver without further work.
            String action = intent.getAction();

            // Check if the ringtone was set
            if ("com.example.mawa3ed.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            // Check if there was an error
            if ("com.example.mawa3ed.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    // ============================================================================================
    // AUDIOCACHE SERVICE RECEIVER HANDLING
    // ============================================================================================
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // ============================================================================================
    // PLAYLIST MANAGER RECEIVER HANDLING
    // ============================================================================================
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Check if the playlist was loaded
            if ("com.example.mawa3ed.Audio505431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist tempPlaylist = null;
                // This is decided before `playlist` is replaced, so the service is compared
                // against the old playlist. The service counts as playing this playlist when it
                // holds none or an equivalent one; with no service at all, it does not.
                boolean isCurrentPlaylist = true;

                // The service plays our playlist if it has none or the same one
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isCurrentPlaylist = false;
                }

                // The current modes are read first and written onto the loaded playlist, so
                // loading does not undo the user's shuffle and repeat settings.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over its result through a static holder, not through the
                // broadcast.
                tempPlaylist = Audio505431_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the new playlist
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        // isCurrentPlaylist is true only with a non-null service, so this call is
                        // reached only when the service exists.
                        audioService.setPlaylist(playlist);
                        audioService.resumeFlags = 0;
                    }

                    // Fix the seek bar and titles
                    updateSeekBar();

                    // A paused player on this playlist resumes its blink after the reload.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused && titleBlinker != null) {
                        // Blink the current time
                        titleBlinker.start();
                    }
                }
                return;
            }

            // Check if it's not loaded, in which case we need to start an expand operation
            if ("com.example.mawa3ed.Audio505431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from its sources.
                expandPlaylist();
                return;
            }

            // Check if it's expanded
            if ("com.example.mawa3ed.Audio505431.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist tempPlaylist = null;
                boolean isCurrentPlaylist = true;

                // The service plays our playlist if it has none or the same one
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isCurrentPlaylist = false;
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                tempPlaylist = Audio505431_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumeFlags = 0;
                    }
                }

                // The spinner ends whether or not the manager produced a playlist. Unlike the
                // loaded case, no save is started here, because expandPlaylist already asked the
                // manager to save after expanding.
                hideRefreshAction();
                return;
            }

            // Check if it's saved, in which case we are done
            if ("com.example.mawa3ed.Audio505431.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // Check if there was an error
            if ("com.example.mawa3ed.Audio505431.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus playlistState;
                String s = intent.getStringExtra("com.example.mawa3ed.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING hides the
                    // spinner; other errors leave the menu as it is.
                    playlistState = PlaylistStatus.valueOf(s);
                    switch (playlistState) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Each tick toggles the current-time label; the interval is set inside BlinkTimer.
     * stopTitleBlink stops the timer and leaves the label visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Toggle the visibility of the current time
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Polls the service position and reposts itself on the seek bar every 1000 ms while the player
     * is playing. The chain ends on the first run that finds the player not playing, the seek bar
     * gone or no service.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means no position is known, and it is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TextFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private AudioService audioService;

    /**
     * The task listener may call this off the main thread. The fields are cleared right away, and
     * all dialog work is posted to the main-thread handler.
     */
    private void showTrackInfoAsync(final AudioItem audioItem, final DownloadResult result) {
        infoTask = null;

        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The spinner is removed before the info dialog is shown.
                    removeDialog(METADATA_FETCH_ID);

                    // The platform line separator, used between the lines of the title and of the
                    // status text.
                    String DELIMITER = System.getProperty("line.separator");

                    String text = "";
                    String artistName = "";
                    String albumName = "";
                    String year = "";
                    String shoutcastText = "";

                    // DownloadResult.empty() is compared by reference, so only that exact instance
                    // means "no result". A file's tags come without the stream's figures.
                    if (result != null && result != DownloadResult.empty()) {
                        artistName = result.artist;
                        albumName = result.album;
                        year = result.year;
                        // With a song title, the dialog title becomes the item title, a blank line
                        // and then the song title, for example "Evening show", blank line, "Song
                        // B". Without one, it is just the item title.
                        text = result.getSongTitle();
                        if(text.length() > 0) {
                            text = audioItem.title + DELIMITER + DELIMITER + result.getSongTitle();
                        } else {
                            text = audioItem.title;
                        }

                        StringBuilder sb = new StringBuilder();

                        // The stream status lines are: offline when serverStatus is 0 and online
                        // otherwise, then current and unique listeners, peak, maximum and bitrate,
                        // one per line.
                        if (result.isStreamStatus()) {
                            sb.append(getString(result.serverStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online));
                            sb.append(DELIMITER);
                            sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                            sb.append(DELIMITER);
                            sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                            sb.append(DELIMITER);
                            sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                            sb.append(DELIMITER);
                            sb.append(getString(R.string.metadata_bitrate, result.bitrate));
                        }

                        shoutcastText = sb.toString();
                    } else {
                        // Could not get the stream info, only show the title
                        text = audioItem.title;
                    }

                    trackInfoTitle = text;
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = artistName;
                    trackInfoAlbum = albumName;
                    trackInfoYear = year;
                    // The description always comes from the playlist item, not from the result.
                    trackInfoDescription = audioItem.description;

                    // A new result opens at the top.
                    trackInfoScrollY = 0;

                    // Set before showDialog so that onPrepareDialog fills the view instead of
                    // returning early.
                    showingTrackInfo = true;
                    showDialog(METADATA_VIEW_DIALOG_ID);

                    hasNewHtml(audioItem.url);
                }
            });
        }
    }

    // ============================================================================================
    // INTERNAL METHODS
    // ============================================================================================
    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing and while the service holds this playlist; in every other
        // case, play shows. Both buttons are looked up once and cached.
        boolean isPlayingThis = isPlaying && isCurrentPlaylistPlaying();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever a service is bound and holds an equivalent playlist, whether it is
        // playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. get() may yield null, and the checks
            // that follow allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A paused player on this playlist makes its current time blink.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (titleBlinker != null) {
                    // Blink the current time
                    titleBlinker.start();
                }
            }

            // If the service's playlist is non-empty and equivalent to ours, it replaces ours, so
            // the activity and the service share one object and one current index. An empty or
            // missing service playlist receives ours. A different non-empty one is left alone.
            if (playlist != null && audioService != null) {
                Playlist aplaylist = audioService.getPlaylist();
                if (aplaylist != null && aplaylist.size() != 0) {
                    if (playlist.isSamePlaylist(aplaylist)) {
                        // Use the service's copy of the playlist
                        playlist = aplaylist;
                        audioService.resumeFlags = 0;
                        audioService.setResumeRequested(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(aplaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumeFlags = 0;
                    audioService.setResumeRequested(false);
                }

                // A pending auto-play track takes precedence over refreshPending, and each is
                // consumed once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The icons follow getShuffleMode and getRepeatMode, where saved preferences take
            // precedence.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connection, the cache service is pointed at its shared data file, and this
            // playlist's cache file is merged into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio505431_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            currentLoader = null;
        }
    };
    private AudioCacheService audioCacheService;

    private void refreshAdapter() {
        // Without a list there is nothing to fill, and no auto-play is attempted.
        if (recyclerView == null) return;

        // Fill the recycler view
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity as the click, menu and player
            // listener; later calls only swap its playlist.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position
        restoreScrollPosition();

        // See if we need to start playing something
        if (playlist == null || audioService == null) return;

        // Auto-play starts only when the player is stopped, or paused on another playlist, so a
        // playing track or this playlist while paused is not interrupted. For example,
        // autoPlayTrack 2 while paused on this playlist leaves playback alone but still clears the
        // request.
        if (autoPlayTrack >= 0) {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (refreshPending) {
            // refreshPending follows the same rule to start track 0, and is then cleared.
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        refreshPending = false;
    }

    private void playTrack(int index) {
        // The index is set on the playlist first, then the item at the same index is read from the
        // adapter. With no adapter, no item or no service, nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get the audio item to play
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (audioItem != null) {
            if (audioService != null) {
                // Hand our playlist to the service
                audioService.setPlaylist(playlist);

                audioService.resumeFlags = 0;
                audioService.setResumeRequested(false);

                // Let the service know that it should start playing
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.example.mawa3ed.extra.TRACK_INDEX", index);
                startService(intent);

                // Forces setTrackTitle to look the label up again.
                titleView = null;

                // If the binding was lost, it is rebuilt with the play intent, and
                // onServiceConnected refreshes the controls once connected. A bound service gets
                // an immediate seek bar refresh instead.
                if (!serviceBound) {
                    bindingStarted = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track when the
     * service plays an equivalent playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // If the service's playlist is not identical to the previous local one, it is
                // replaced only by an equivalent playlist; a different one stays in the service.
                // The service's current index is kept while it still points to the service's
                // current item. Otherwise the item is searched for in the new playlist, first by
                // item and then by URL. For example, index 4 matching the current item sets index
                // 4 on the new playlist when 4 is valid there.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int track = servicePlaylist.getCurrentIndex();
                    if (track == -1 || !AudioItem.areEqual(servicePlaylist.getItem(track), audioService.getCurrentItem())) {
                        // Find the track
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            track = newPlaylist.indexOf(currentItem);
                            if (track == -1) {
                                // Find the track by URL or filename only
                                track = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            track = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }

                // The new playlist takes over the player's state.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumeFlags = 0;
        }
    }

    private void expandPlaylist() {
        // Expansion runs in the playlist manager. The manager is seeded with an empty playlist
        // that carries the fixed name, the current modes and this class as owner. It is then told
        // which resource arrays hold the files, titles, descriptions and types, which file to
        // write, and to save after expanding. The spinner shows until PLAYLIST_EXPANDED or
        // ERROR_EXPANDING arrives.
        Intent intent = new Intent("com.example.mawa3ed.Audio505431.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio505431_PlaylistManager.class);

        // Give the playlist manager an empty playlist with the current settings
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio505431/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        // The seed goes through the manager's static setter before startService is called.
        Audio505431_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.example.mawa3ed.PlaylistManager.extra.FILES_RES_ID", R.array.Audio505431_track_files);
        intent.putExtra("com.example.mawa3ed.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio505431_track_titles);
        intent.putExtra("com.example.mawa3ed.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio505431_track_descriptions);
        intent.putExtra("com.example.mawa3ed.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio505431_track_types);
        intent.putExtra("com.example.mawa3ed.PlaylistManager.extra.FILENAME", "Audio505431_playlist.json");
        intent.putExtra("com.example.mawa3ed.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Kick things off
        startService(intent);

        // Show the progress bar
        showRefreshAction();
    }

    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            // Defaults to OFF when nothing is stored. valueOf throws IllegalArgumentException for
            // a stored name that is not a RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            // The same rule for shuffle, with SEQUENTIAL as the default, under the key
            // PLAYLIST_MODE.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    private SharedPreferences getPrefs() {
        // A named preference file, shared by name with any code that opens the same name.
        // setRepeatMode and setShuffleMode write to it.
        return getSharedPreferences("com.SamplePublisher.mawa3ed.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // A stored or default preference wins. The playlist, then the service, then SEQUENTIAL are
        // consulted only when loadShufflePref returns null, which happens only if getPrefs returns
        // null.
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            // Get the shuffle mode from the playlist, or audio service, or default to no shuffle
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The same fallback order applies to repeat, ending at OFF.
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            // Get the repeat mode from the playlist, or audio service, or default to no repeat
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Save the scroll position
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row. -1, meaning no row is fully visible (for example, an
            // empty list), is stored as 0.
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == -1) {
                topPosition = 0;
            }

            // The activity's own preference file, separate from getPrefs.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
                    if (playlist != null) {
                        // playlist.state must be non-null here. The current index is stored as -1
                        // when no track is current.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Restore the scroll position
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the first row.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself goes to the manager's static
        // holder before the SAVE intent is started.
        Intent intent = new Intent("com.example.mawa3ed.Audio505431.PlaylistManager.action.SAVE", null, this, Audio505431_PlaylistManager.class);
        intent.putExtra("com.example.mawa3ed.PlaylistManager.extra.FILENAME", "Audio505431_playlist.json");
        Audio505431_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startPlaylistLoad(long ageInMilliseconds) {
        // The manager loads the named file with the given age limit. PlaylistManagerReceiver
        // handles the outcome.
        Intent intent = new Intent("com.example.mawa3ed.Audio505431.PlaylistManager.action.LOAD", null, this, Audio505431_PlaylistManager.class);
        intent.putExtra("com.example.mawa3ed.PlaylistManager.extra.FILENAME", "Audio505431_playlist.json");
        intent.putExtra("com.example.mawa3ed.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliseconds);
        startService(intent);
    }

    private static boolean isExternalStorageMounted() {
        // setAsSound requires mounted external storage.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshAction() {
        // Without the menu item, the request is deferred through progressStartPending and replayed
        // by onCreateOptionsMenu.
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void hideRefreshAction() {
        // Removing the action view brings back the normal refresh item, and a deferred request is
        // dropped too.
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressStartPending = false;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if(imageButton != null) {
            int color;
            // SEQUENTIAL shows the shuffle icon in the idle tint; SHUFFLE keeps the current
            // drawable and uses the accent color.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                }

                case SHUFFLE: {
                    color = accentColor;
                    break;
                }

                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if(imageView != null) {
            int color;
            // OFF uses the plain repeat icon in the idle tint. ONE_TRACK uses the repeat-one icon
            // and ALL_TRACKS the plain icon, and both end with the accent color.
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                }

                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }

                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }

                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, the local playlist, the icon and the REPEAT_MODE
        // preference, so getRepeatMode returns it from then on. A null or empty message, as the
        // options menu passes, shows no toast.
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reshuffles the local playlist every time.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;

                // Copy our shuffle order to the service's playlist if the playlists are compatible
                if (playlist != null && playlist.shuffleOrder != null) {
                    // The local shuffle order is copied when the service playlist is empty or has
                    // as many items as the order, so both walk the tracks in the same order;
                    // otherwise the service shuffles on its own. For example, 10 items against an
                    // order of 10 are copied, while 8 service items against an order of 10 are
                    // reshuffled. The copy is a new list, so later changes to one are not seen by
                    // the other.
                    if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        copied = true;
                    }
                }

                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // Persisted under PLAYLIST_MODE for getShuffleMode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, int type) {
        // Stored before the dialog so that onActivityResult can resume the request after the
        // settings screen.
        pendingPermissionRequest = requestCode;
        pendingPermissionType = type;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system write-settings page for this package. The result
                        // returns to onActivityResult with REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        Audio505431.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    default: {
                        // Any other button, like the negative one, or cancelling the dialog,
                        // abandons the request.
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Below API 23 this permission is granted at install, so only M and later check
        // Settings.System.canWrite.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void setAsSoundAfterPermission(final int requestCode, int type) {
        // Set again here because the callers include both onActivityResult and the context menu.
        pendingPermissionRequest = requestCode;
        pendingPermissionType = type;

        // Request the storage permission if it has not been granted
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Without the storage permission, the request continues in onRequestPermissionsResult,
            // either after a rationale dialog or at once. The pending fields stay set until then.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is pendingPermissionRequest, which still holds
                                // the PERMISSION_REQUEST_* value.
                                ActivityCompat.requestPermissions(Audio505431.this, new String[] {
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                break;
                            }

                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }

            // Returns before the pending fields are reset.
            return;
        }

        // Each request code maps to its RingtoneManager type, and the pending type is the track
        // index.
        switch(requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION: {
                setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case PERMISSION_REQUEST_ALARM: {
                setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons, and its `which` argument tells BUTTON_POSITIVE from
        // BUTTON_NEGATIVE.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * id is the track index. The checks run in order: storage mounted, playlist present, valid
     * index, not a live stream, and telephony for a ringtone. Each failure shows a toast and
     * stops. On success, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int id, final int type) {
        String errMsg = null;

        // Check if we have external storage (required in order to set the ringtone)
        if(!isExternalStorageMounted()) {
            errMsg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(id) ? playlist.getItem(id) : null;

            if (item != null) {
                if(item.trackType.isLiveStream()) {
                    errMsg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                    return;
                }

                if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    errMsg = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.example.mawa3ed.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.example.mawa3ed.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.example.mawa3ed.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @param type One of the valid RingtoneManager types
     * @return A string representing the sound type
     */
    private String getSoundTypeName(int type) {
        // Only the alarm, notification and ringtone types of RingtoneManager are accepted; any
        // other type throws IllegalArgumentException.
        int stringId = 0;

        switch(type) {
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(stringId);
    }

    /**
     * Check if the device has telephony
     *
     * @return true if the device has telephony, false otherwise.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String describeItem(AudioItem audioItem) {
        // Builds the listening-to text. With a non-empty title, it is the title, then whichever of
        // album, artist and year are present in parentheses joined by ", ", then the URL after a
        // space. For example, title "Song", album "A", artist "B", no year and URL "u" give "Song
        // (A, B) u". With an empty title, it is the URL alone. The result always passes through
        // R.string.listening_to, even when the description is empty.
        String description = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if(title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                if(audioItem.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += audioItem.url;
                }

                description = title;
            } else {
                if(audioItem.url != null && audioItem.url.length() > 0) {
                    description = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the label cannot be found.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTime(String time) {
        // The label is looked up once and cached.
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void updateSeekBar() {
        // Looked up again on every call, because onStop drops the cached view.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is enabled only while the service holds this playlist.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // Set the seek bar max to the duration of the file and set the progress to the current position
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed when no label is cached, no text has been set, or the
                    // placeholder is showing.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String currentTime;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TextFormatter.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    // Set the current time
                    setCurrentTime(currentTime);

                    // Set the total time
                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    setTotalTime(duration != -1 ? TextFormatter.formatTime(duration) : "0:00");

                    // Start the progress updater if the player is currently playing
                    if (audioService.isPlaying()) {
                        // Starts the progress updater, which then reposts itself.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set an OnSeekBarChangeListener on the seekbar to adjust the position when the user moves the progress thumb
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The listener is replaced on every call, and only user drags count. The
                        // time label follows the thumb, but the service seeks only while it still
                        // holds this playlist.
                        if (fromUser && audioService != null) {
                            // Seek only if the service plays our playlist
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            // Update the time
                            setCurrentTime(TextFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The service's isPlaying decides which button shows.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable the controls
                seekBar.setEnabled(false);
                // Without a service holding this playlist, all controls return to their idle state
                // and the list is redrawn.
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopTitleBlink() {
        // The blink stops only when the time label has been looked up, and the label is then left
        // visible.
        if(titleBlinker != null && currentTimeView != null) {
            // Stop the time 'blinker'
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasNewHtml(String urlString) {
        boolean newHtml = false;

        // A null URL never counts as new.
        if(urlString != null && !urlString.equals(lastHtml)) {
            newHtml = true;
        }

        return newHtml;
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty name and an existing file at the cache
        // path.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the visible one instead of queueing
            // behind it.
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist in the background, and reports
     * whether any record changed so that onPostExecute can redraw the list. `activity` must be set
     * before execute, because doInBackground dereferences it.
     */
    final class PlaylistPrefetchTask extends AsyncTask {
        Audio505431 activity;

        @Override
        protected final Object doInBackground(Object[] items) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if(currentPlaylist != null && activity.audioCacheService != null) {
                // Both flags come from the same StorageChecker check.
                boolean isDbValid = StorageChecker.isAvailable();
                boolean canAutoDownload = StorageChecker.isAvailable();

                if (activity.audioService != null) {
                    // With a service present, the current item is the service's item only when the
                    // service plays this playlist.
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() stands in so no item counts as
                    // current.
                    AudioItem ci = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();

                    // The loop checks isCancelled before each item, so onStop's cancel ends it
                    // early.
                    for(int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if(item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(ci);

                            if(activity.audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // keepCached records whose file is gone lose the flag. DOWNLOADED
                                // records gain the flag when their file exists, and fall back to
                                // NONE when it does not.
                                if(cacheItem.keepCached) {
                                    // Keep the item cached only if its file is still there
                                    if (!(isDbValid && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setKeepCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isDbValid && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setKeepCached(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state is read from the record fetched above, so status
                                // changes made earlier in this pass are not reflected in it.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items that are downloadable and not live are downloaded
                                // when storage is available. Records marked PLAYING or STREAMING
                                // that are not the item being played become STOPPED.
                                if (canAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(item.url, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrentItem)) {
                                    // The item is no longer being played
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // If this is the current item, see if we are playing or streaming
                            if(playingPlaylist && isCurrentItem) {
                                // For the item being played, the record follows the player:
                                // STREAMING or PLAYING while it plays, PAUSED while it is paused.
                                // Any other player state leaves the record unchanged.
                                CacheItem.CacheState state;
                                if(activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the keepCached and DOWNLOADED reconciliation runs.
                    int n = activity.playlist.size();

                    for(int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if(item != null) {
                            String url = item.url;

                            if(activity.audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if(cacheItem.keepCached) {
                                    if (isDbValid && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setKeepCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isDbValid && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setKeepCached(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService cs = activity.audioCacheService;
            }

            // Autoboxed to a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // A cancelled task or an unchanged cache leaves the list alone.
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * -1 means no automatic playback; onCreate sets it from the AutoPlayTrack intent extra.
     */
    private int autoPlayTrack = -1;

}
