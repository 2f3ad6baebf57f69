/*
 * A preference screen loaded from XML that keeps the summary of each list preference equal to its
 * chosen entry. The summary is set on resume and then updated by a change listener that is
 * registered only while the fragment is resumed.
 */
package com.JalreTec.mawa3ed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences( Bundle savedInstanceState, String rootKey )
    {
        addPreferencesFromResource( R.xml.podcast_preferences );

        playModePreference = (ListPreference) findPreference( "DEFAULT_PLAY_MODE" );
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Set here because the listener only reports later changes, not the value already stored.
        playModePreference.setSummary( playModePreference.getEntry().toString() );

        SharedPreferences preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences( getActivity() );

        if ( preferences != null ) {
            // Paired with the unregister in onPause so the listener never outlives the visible
            // screen.
            preferences.registerOnSharedPreferenceChangeListener( this );
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        SharedPreferences preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences( getActivity() );

        if ( preferences != null ) {
            preferences.unregisterOnSharedPreferenceChangeListener( this );
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // The key may not belong to this screen, in which case nothing happens; only list
        // preferences get a new summary.
        Preference preference = findPreference( key );

        if ( preference != null ) {
            if ( preference instanceof ListPreference )
            {
                ListPreference listPreference = (ListPreference) preference;

                preference.setSummary(listPreference.getEntry());
            }
        }
    }
}
