/*
 * Handles each request on the service's worker thread and reads the track, its asset folder and
 * the sound type from the intent. It writes the audio into the public folder of that type,
 * registers it with the media store and makes it that type's default sound. Success and each
 * caught failure both end with a toast and a local broadcast that carries the type and either the
 * new sound's address or the error message.
 */
package com.JalreTec.mawa3ed;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: it copies the track's
 * audio into the shared folder of that kind through the media store, makes it the default of
 * its kind, tells the user, and broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Every extra key and broadcast action is this prefix plus a short name.
     */
    private static final String PREFIX = "com.example.mawa3ed.SetRingtoneService.";

    public SetRingtoneService()
    {
        super( "SetRingtoneService" );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        AudioItem item = intent.getParcelableExtra( PREFIX + "AUDIO_ITEM" );
        String folder = intent.getStringExtra( PREFIX + "AUDIO_FOLDER" );
        // A missing type means ringtone; any value that is neither alarm nor notification gets the
        // ringtone label and folder.
        int type = intent.getIntExtra( PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE );
        String kind = getString( type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone );
        try {
            // Live streams are refused early with a message that names the sound kind.
            if ( item == null || item.isLiveStream() ) {
                throw new IOException( getString( R.string.unable_to_set_live_stream, kind ) );
            }
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The file name is the part of the address after its last slash, e.g.
            // music/tracks/song.mp3 gives song.mp3; an address without a slash is used whole.
            String name = item.url.substring( item.url.lastIndexOf( '/' ) + 1 );
            ContentValues values = new ContentValues();
            values.put( MediaStore.MediaColumns.TITLE, item.title );
            // Only a .mp3 ending gives audio/mpeg; any other name is labelled audio/ogg.
            values.put( MediaStore.MediaColumns.MIME_TYPE, name.endsWith( ".mp3" ) ? "audio/mpeg" : "audio/ogg" );
            values.put( MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE );
            values.put( MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION );
            values.put( MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM );
            values.put( MediaStore.Audio.Media.IS_MUSIC, false );
            Uri sound;
            // From Android 10 the row is inserted first and the audio is written through its
            // content address; before that the file is written to the public folder and then
            // registered by its path.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                // The media store keeps the file in the shared folder of its kind.
                values.put( MediaStore.MediaColumns.DISPLAY_NAME, name );
                values.put( MediaStore.MediaColumns.RELATIVE_PATH, directory );
                sound = getContentResolver().insert( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values );
                // A null insert skips the copy and is reported as a failure below.
                if ( sound != null ) {
                    copy( open( item, folder ), getContentResolver().openOutputStream( sound ) );
                }
            } else {
                File target = new File( Environment.getExternalStoragePublicDirectory( directory ), name );
                target.getParentFile().mkdirs();
                copy( open( item, folder ), new FileOutputStream( target ) );
                values.put( MediaStore.MediaColumns.DATA, target.getPath() );
                sound = getContentResolver().insert( MediaStore.Audio.Media.getContentUriForPath( target.getPath() ), values );
            }
            if ( sound == null ) {
                throw new IOException( getString( R.string.unable_to_set_sound, item.title, kind ) );
            }
            RingtoneManager.setActualDefaultRingtoneUri( this, type, sound );

            tell( getString( R.string.sound_set, item.title, kind ) );
            LocalBroadcastManager.getInstance( this ).sendBroadcast( new Intent( PREFIX + "RINGTONE_SET" )
                    .putExtra( PREFIX + "RINGTONE_TYPE", type ).setData( sound ) );
        } catch ( IOException | RuntimeException e ) {
            // An exception without a message falls back to the generic text, whose title is empty
            // when there is no item.
            String message = e.getMessage() != null ? e.getMessage() : getString( R.string.unable_to_set_sound, item != null ? item.title : "", kind );
            tell( message );
            LocalBroadcastManager.getInstance( this ).sendBroadcast( new Intent( PREFIX + "ERROR" )
                    .putExtra( PREFIX + "RINGTONE_TYPE", type ).putExtra( PREFIX + "ERROR_MESSAGE", message ) );
        }
    }

    /** The track's audio: an asset of the playlist's folder, a local file, or an episode's downloaded copy. */
    private InputStream open( AudioItem item, String folder ) throws IOException
    {
        if ( item.isAsset() ) {
            // The asset path joins the folder and the address with a slash, or is the address
            // alone when the folder is null or empty.
            return getAssets().open( folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url );
        }
        // A local file is opened by its own address; any other track is opened at the path the
        // cache map gives for its address.
        return new FileInputStream( item.isLocalFile() ? item.url : AudioCacheMap.EMPTY.getFilePath( item.url ) );
    }

    private static void copy( InputStream in, OutputStream target ) throws IOException
    {
        // This block closes both streams even when the copy fails, so callers pass freshly opened
        // streams and do not close them.
        try ( InputStream source = in; OutputStream out = target ) {
            byte[] buffer = new byte[8192];
            for ( int count; ( count = source.read( buffer ) ) > 0; ) {
                out.write( buffer, 0, count );
            }
        }
    }

    private void tell( final String message )
    {
        // onHandleIntent runs on a worker thread, so the toast is posted to the main looper.
        new Handler( Looper.getMainLooper() ).post( new Runnable() {
            @Override
            public void run()
            {
                Toast.makeText( getApplicationContext(), message, Toast.LENGTH_LONG ).show();
            }
        } );
    }
}
