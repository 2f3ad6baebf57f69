/*
 * Runs as an IntentService, so load requests are handled one at a time on a worker thread. A
 * loaded map is registered with AudioCacheService under its file name, where AudioCacheSaver and
 * AudioCacheUpdater later look it up. read and reply are also used by those two services.
 */
package com.JalreTec.mawa3ed;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map file from the app's private files, registers the map with
 * AudioCacheService.registerCacheMap and answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME
 * and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService
{
    static final String EXTRA = "com.example.mawa3ed.extra.";

    public AudioCacheLoader()
    {
        super( "AudioCacheLoader" );
    }

    static AudioCacheMap read( Context context, String fileName ) throws IOException
    {
        // getFileStreamPath points into the same private files folder that openFileOutput writes
        // to, so this reads what AudioCacheSaver.write wrote. The stream is closed even when
        // parsing throws.
        InputStream in = new FileInputStream( context.getFileStreamPath( fileName ) );
        try {
            return AudioCacheMap.readFrom( in );
        } finally {
            in.close();
        }
    }

    static void reply( Context context, String action, Intent request )
    {
        Intent broadcast = new Intent( action );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        // Every extra of the request is copied into the answer, so a receiver can match the answer
        // to its request by FILENAME. CATEGORY_DEFAULT lets it match filters that list that
        // category.
        broadcast.putExtras( request );
        LocalBroadcastManager.getInstance( context ).sendBroadcast( broadcast );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        String fileName = intent.getStringExtra( EXTRA + "FILENAME" );
        String prefix = "com.example.mawa3ed.AudioCacheLoader.broadcast.";
        File file = getFileStreamPath( fileName );

        if ( !file.exists() ) {
            reply( this, prefix + "FILE_NOT_FOUND", intent );
            return;
        }
        try {
            AudioCacheService.registerCacheMap( fileName, read( this, fileName ) );
            reply( this, prefix + "LOADED", intent );
        } catch ( IOException | IllegalArgumentException e ) {
            reply( this, prefix + "ERROR", intent );
        }
    }
}
