package com.JalreTec.mawa3ed;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    @Override
    public final void a()
    {
        // The preference manager exists only after super.onCreate, so the screen cannot be built
        // before then.
        if ( this.a == null ) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        PreferenceScreen screen = this.a.a( d_3, b() );
        android.support.v7.preference.PreferenceManager manager = this.a;
        boolean result = false;

        // The old screen is detached and the fragment is flagged for a rebind only when the screen
        // has actually changed.
        if ( screen != manager.c )
        {
            if ( manager.c != null ) {
                manager.c.l();
            }

            manager.c = screen;
            result = true;
        }

        if ( result && screen != null )
        {
            b = true;

            // Posts at most one pending bind message, so repeated calls do not queue duplicates.
            if ( c && !e.hasMessages( 1 ) ) {
                e.obtainMessage( 1 ).sendToTarget();
            }
        }

        playModePreference = ( (ListPreference)b().findPreference("DEFAULT_PLAY_MODE") );
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Shows the current play mode as the summary as soon as the screen becomes visible.
        playModePreference.a( (CharSequence) playModePreference.f().toString() );

        SharedPreferences preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences( getActivity() );

        if ( preferences != null ) {
            // Registered only while the fragment is resumed, and paired with the unregister call
            // in onPause.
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
        // Keys without a preference on this screen give null and are skipped.
        Preference preference = (Preference) findPreference( key );

        if ( preference != null ) {
            if ( preference instanceof ListPreference )
            {
                ListPreference listPreference = (ListPreference) preference;

                preference.a(listPreference.f());
            }
        }
    }
}
