package com.JalreTec.mawa3ed;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What Android's system does for the app and Robolectric leaves to the test: started services are
 * created once and handed their intents; the app's local broadcasts are recorded.
 */
final class AppHost
{
    private final Map< String, ServiceController< ? extends Service > > services = new HashMap<>();
    final List< Intent > broadcasts = new ArrayList<>();

    void runStartedServices() throws Exception
    {
        ShadowApplication application = shadowOf( RuntimeEnvironment.getApplication() );
        Intent intent;

        while ( ( intent = application.getNextStartedService() ) != null ) {
            service( intent.getComponent().getClassName() ).withIntent( intent ).startCommand( 0, 1 );
        }
    }

    ServiceController< ? extends Service > service( String className ) throws Exception
    {
        ServiceController< ? extends Service > controller = services.get( className );

        if ( controller == null || controller.get() == null ) {
            controller = Robolectric.buildService( Class.forName( className ).asSubclass( Service.class ) ).create();
            services.put( className, controller );
        }

        return controller;
    }

    /** Lets the screens bind to the app's services, as the system would: one instance each, created here. */
    AppHost bindAppServices() throws Exception
    {
        ShadowApplication application = shadowOf( RuntimeEnvironment.getApplication() );
        ComponentName audio = new ComponentName( RuntimeEnvironment.getApplication(), AudioService.class );
        ComponentName cache = new ComponentName( RuntimeEnvironment.getApplication(), AudioCacheService.class );
        IBinder audioBinder = service( audio.getClassName() ).get().onBind( new Intent() );
        application.setComponentNameAndServiceForBindService( audio, audioBinder );
        application.setComponentNameAndServiceForBindServiceForIntent(
                new Intent( "com.example.mawa3ed.audio.action.START" ).setComponent( audio ), audio, audioBinder );
        application.setComponentNameAndServiceForBindServiceForIntent(
                new Intent( "com.example.mawa3ed.AudioCache.action.START" ).setComponent( cache ), cache,
                service( cache.getClassName() ).get().onBind( new Intent() ) );
        return this;
    }

    /**
     * Ends the app's process as far as the next test is concerned: its services are destroyed and
     * the in-memory caches and playlists that outlive a screen are dropped.
     */
    void shutDown()
    {
        for ( ServiceController< ? extends Service > controller : services.values() ) {
            controller.destroy();
        }
        for ( String cacheFile : new String[] { "audio_cache.dat", "Audio505431_cache.dat", "Podcast36457_cache.dat", "Podcast36458_cache.dat" } ) {
            AudioCacheService.registerCacheMap( cacheFile, null );
        }
        Audio505431_PlaylistManager.setCurrentPlaylist( null );
        Podcast36457_PlaylistManager.setCurrentPlaylist( null );
        Podcast36458_PlaylistManager.setCurrentPlaylist( null );
    }

    /** The device's media player: every track lasts this long and is ready at once. */
    static void playerTracksLast( final int millis )
    {
        ShadowMediaPlayer.setMediaInfoProvider( new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get( DataSource source )
            {
                return new ShadowMediaPlayer.MediaInfo( millis, 0 );
            }
        } );
    }

    /** Records the local broadcasts of these actions. */
    AppHost listen( String... actions )
    {
        IntentFilter filter = new IntentFilter();
        for ( String action : actions ) {
            filter.addAction( action );
        }
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        LocalBroadcastManager.getInstance( RuntimeEnvironment.getApplication() ).registerReceiver( new BroadcastReceiver() {
            @Override
            public void onReceive( Context context, Intent intent )
            {
                broadcasts.add( intent );
            }
        }, filter );
        return this;
    }

    Intent lastBroadcast( String action )
    {
        for ( int i = broadcasts.size() - 1; i >= 0; i-- ) {
            if ( broadcasts.get( i ).getAction().equals( action ) ) {
                return broadcasts.get( i );
            }
        }
        return null;
    }

    /** Runs the app's services and main thread until the condition holds, for ten seconds at most. */
    void runUntil( Callable< Boolean > condition ) throws Exception
    {
        for ( long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep( 10 ) ) {
            runStartedServices();
            ShadowLooper.idleMainLooper();
            if ( condition.call() ) {
                return;
            }
        }
        fail( "timed out; broadcasts: " + broadcasts );
    }
}
