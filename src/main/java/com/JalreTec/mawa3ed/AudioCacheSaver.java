/*
 * Runs as an IntentService that handles one request at a time and goes foreground as soon as it is
 * created. Each save replaces the whole file with the registered map. startInForeground is also
 * used by AudioCacheUpdater; both services remove the notification in onDestroy.
 */
package com.JalreTec.mawa3ed;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file in the app's private files and
 * answers SAVED, CANCELLED (no map is registered under the name) or ERROR. Started as a
 * foreground service, it shows its notification at once.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super( "AudioCacheSaver" );
    }

    static void startInForeground( Service service )
    {
        // The notification uses the "audio_cache" channel and the resource id
        // audio_cache_save_notification.
        service.startForeground( R.id.audio_cache_save_notification,
                new NotificationCompat.Builder( service, "audio_cache" )
                        .setContentTitle( service.getString( R.string.status_saving_cache ) )
                        .setSmallIcon( android.R.drawable.stat_sys_download_done )
                        .build() );
    }

    static void write( Context context, String fileName, AudioCacheMap map ) throws IOException
    {
        // MODE_PRIVATE replaces any earlier content of the file. The stream is closed even when
        // writeTo throws.
        OutputStream out = context.openFileOutput( fileName, Context.MODE_PRIVATE );
        try {
            map.writeTo( out );
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startInForeground( this );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        String fileName = intent.getStringExtra( AudioCacheLoader.EXTRA + "FILENAME" );
        String prefix = "com.example.mawa3ed.AudioCacheSaver.broadcast.";
        // A name that was never loaded or registered finds no map, and the file is left as it is.
        AudioCacheMap map = AudioCacheService.getCacheMap( fileName );

        if ( map == null ) {
            AudioCacheLoader.reply( this, prefix + "CANCELLED", intent );
            return;
        }
        try {
            write( this, fileName, map );
            AudioCacheLoader.reply( this, prefix + "SAVED", intent );
        } catch ( IOException e ) {
            AudioCacheLoader.reply( this, prefix + "ERROR", intent );
        }
    }

    @Override
    public void onDestroy()
    {
        // true also removes the saving notification.
        stopForeground( true );
        super.onDestroy();
    }
}
