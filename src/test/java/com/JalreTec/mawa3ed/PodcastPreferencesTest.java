/*
 * Opens PodcastPreferences and changes the play mode through its list dialog as a user would. It
 * then checks the stored value, the summary, the enum read back, and that the home button finishes
 * the screen.
 */
package com.JalreTec.mawa3ed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith( RobolectricTestRunner.class )
public class PodcastPreferencesTest
{
    @Test
    public void choosingThePlayModeOnTheScreenStoresItAndShowsIt()
    {
        PodcastPreferences activity = Robolectric.buildActivity( PodcastPreferences.class ).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById( R.id.podcast_pref_content );
        ListPreference playMode = (ListPreference) fragment.findPreference( "DEFAULT_PLAY_MODE" );
        assertEquals( "Stream", playMode.getSummary().toString() );
        assertEquals( "Preferences", activity.getSupportActionBar().getTitle().toString() );

        RecyclerView list = fragment.getListView();
        // The RecyclerView has no child views until it is measured and laid out; a spec of 0 is
        // UNSPECIFIED, and the 480x800 layout creates the rows, the first of which the test takes
        // to be the play mode.
        list.measure( 0, 0 );
        list.layout( 0, 0, 480, 800 );
        list.getChildAt( 0 ).performClick();
        // Lets the click's queued work run so the dialog exists before it is fetched.
        ShadowLooper.idleMainLooper();
        // Item 1, the second entry, stores DOWNLOAD_AND_PLAY.
        shadowOf( ( (AlertDialog) ShadowDialog.getLatestDialog() ).getListView() ).performItemClick( 1 );
        ShadowLooper.idleMainLooper();

        assertEquals( "DOWNLOAD_AND_PLAY", PreferenceManager.getDefaultSharedPreferences( activity ).getString( "DEFAULT_PLAY_MODE", null ) );
        assertEquals( "Download and play", playMode.getSummary().toString() );
        // The stored string matches the enum constant's name.
        assertEquals( PlaybackMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode( activity ) );

        shadowOf( activity ).clickMenuItem( android.R.id.home );
        assertTrue( activity.isFinishing() );
    }
}
