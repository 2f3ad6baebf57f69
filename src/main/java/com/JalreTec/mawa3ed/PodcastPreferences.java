/*
 * An activity that hosts the podcast preferences fragment under a toolbar used as the action bar,
 * with up navigation that closes the screen. It also offers a static lookup of the default
 * playback mode stored by that screen.
 */
package com.JalreTec.mawa3ed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
    protected Toolbar toolbar;

    /**
     * Reads DEFAULT_PLAY_MODE from the default preferences and falls back to STREAM; a stored
     * string that is not a PlaybackMode name makes valueOf throw.
     */
    public static PlaybackMode getDefaultPlayMode( Context context )
    {
        PlaybackMode mode = PlaybackMode.STREAM;
        SharedPreferences preferences =  android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences( context );

        if ( preferences != null ) {
            mode = PlaybackMode.valueOf( preferences.getString( "DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name() ) );
        }

        return mode;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.podcast_preferences_layout );

        // Using replace puts exactly one fragment in the container, even when the activity is
        // recreated.
        getSupportFragmentManager().beginTransaction().replace( R.id.podcast_pref_content, new PodcastPreferencesFragment() ).commit();

        toolbar = (Toolbar) findViewById( R.id.toolbar );

        if ( toolbar != null ) {
            // Only a toolbar found in the layout becomes the action bar; otherwise
            // getSupportActionBar may return null, which the check below handles.
            setSupportActionBar( toolbar );
        }

        ActionBar actionBar = getSupportActionBar();

        if ( actionBar != null ) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled( false );
            actionBar.setDisplayShowTitleEnabled( true );

            actionBar.setDisplayHomeAsUpEnabled( true );
            actionBar.setHomeButtonEnabled( true );

            actionBar.setTitle( R.string.options_menu_preferences );
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // AdController is notified each time the activity stops.
        AdController.onActivityStop( this );
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int menuItemID = item.getItemId();

        // Up closes this screen instead of navigating to a declared parent activity.
        if ( menuItemID == android.R.id.home ) {
            finish();
        }

        return super.onOptionsItemSelected( item );
    }
}
