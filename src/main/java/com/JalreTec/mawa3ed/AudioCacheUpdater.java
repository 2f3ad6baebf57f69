package com.JalreTec.mawa3ed;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file that is not the current one
 * (AUDIO_CACHE_FILENAME): its registered map, else the file's map, else a new one is marked
 * downloaded and saved, then SAVED or ERROR is answered with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super( "AudioCacheUpdater" );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.startInForeground( this );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        String fileName = intent.getStringExtra( AudioCacheLoader.EXTRA + "AUDIO_CACHE_FILENAME" );
        String key = intent.getStringExtra( AudioCacheLoader.EXTRA + "KEY" );
        String prefix = "com.example.mawa3ed.AudioCacheUpdater.broadcast.";

        try {
            AudioCacheMap map = AudioCacheService.getCacheMap( fileName );
            if ( map == null ) {
                map = getFileStreamPath( fileName ).exists()
                        ? AudioCacheLoader.read( this, fileName )
                        : new AudioCacheMap( AudioCacheService.getDefaultCapacity(), null );
            }
            map.setKeepCached( key, true );
            map.setStatus( key, CacheItem.CacheState.DOWNLOADED );
            AudioCacheSaver.write( this, fileName, map );
            AudioCacheLoader.reply( this, prefix + "SAVED", intent );
        } catch ( IOException | IllegalArgumentException e ) {
            AudioCacheLoader.reply( this, prefix + "ERROR", intent );
        }
    }

    @Override
    public void onDestroy()
    {
        stopForeground( true );
        super.onDestroy();
    }
}
