/*
 * Checks the track menu items that make a track the device's ringtone, notification sound or alarm
 * sound. Each test opens the screen on a host with bound services, sets the write-settings app op,
 * and picks a menu item by its displayed title. It then waits until the system default for that
 * kind of sound is set and the latest toast matches. With the op refused, the screen goes through
 * a dialog and the system settings page and acts only once the op is granted on return. The live
 * stream is turned down at once, with no service started.
 */
package com.JalreTec.mawa3ed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.InputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith( RobolectricTestRunner.class )
public class Audio505431RingtoneTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    private AppHost host;
    private ScreenDriver< Audio505431 > driver;

    @Before
    public void setUp() throws Exception
    {
        // The device: a phone with mounted shared storage; the app may save files.
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
        shadowOf( (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE ) ).setPhoneType( TelephonyManager.PHONE_TYPE_GSM );
        shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE );
        // Storage state, phone type and the storage permission are set before the host and screen
        // exist, so the screen sees them from its first lifecycle call.
        host = new AppHost().bindAppServices();
        driver = new ScreenDriver<>( host, Audio505431.class, null );
    }

    @After
    public void tearDown()
    {
        // Destroys the services and drops the static cache maps and playlists, so one test's
        // playing state never reaches the next.
        host.shutDown();
    }

    /** The user grants or withdraws "modify system settings" for the app. */
    private void allowWritingSettings( boolean allowed )
    {
        // Sets the WRITE_SETTINGS op for this process's uid and package; MODE_ALLOWED grants it
        // and MODE_ERRORED refuses it.
        shadowOf( (AppOpsManager) context.getSystemService( Context.APP_OPS_SERVICE ) )
                .setMode( AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED );
    }

    private void choose( int track, int title ) throws Exception
    {
        // The menu is filled by calling the screen's own builder directly, with no long-press on a
        // row, so the track is given by its list index.
        ContextMenuBuilder menu = new ContextMenuBuilder( driver.screen );
        driver.screen.onCreateTrackContextMenu( menu, track );
        for ( int i = 0; i < menu.size(); i++ ) {
            // Items are matched by their title resolved from the same string resource, so the
            // lookup does not depend on menu order or ids.
            if ( menu.getItem( i ).getTitle().toString().equals( context.getString( title ) ) ) {
                driver.screen.onContextItemSelected( menu.getItem( i ) );
                driver.settle();
                return;
            }
        }
        // Fails the test when the screen offers no item with that title for the track.
        throw new AssertionError( "no such item" );
    }

    /** Waits until the service has made the track the default of its kind and told the user so. */
    private void waitForSound( final int type, final String told ) throws Exception
    {
        driver.settleUntil( new Callable< Boolean >() {
            @Override
            public Boolean call()
            {
                // Holds only once the default for this type is set and the latest toast is exactly
                // the expected text, which names both the track and the kind of sound.
                return RingtoneManager.getActualDefaultRingtoneUri( context, type ) != null && told.equals( ShadowToast.getTextOfLatestToast() );
            }
        } );
    }

    @Test
    public void eachTrackBecomesTheDefaultOfItsKind() throws Exception
    {
        allowWritingSettings( true );
        choose( 0, R.string.audio_context_menu_ringtone );
        waitForSound( RingtoneManager.TYPE_RINGTONE, "Morning reminder is now the ringtone" );

        choose( 1, R.string.audio_context_menu_notification_sound );
        waitForSound( RingtoneManager.TYPE_NOTIFICATION, "Noon reminder is now the notification sound" );

        choose( 2, R.string.audio_context_menu_alarm_sound );
        waitForSound( RingtoneManager.TYPE_ALARM, "Evening reminder is now the alarm sound" );

        // The alarm default must point at a full copy of the evening asset: the content behind the
        // URI is read to the end and its length is compared with the asset's.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri( context, RingtoneManager.TYPE_ALARM );
        InputStream copy = context.getContentResolver().openInputStream( alarm );
        long length = 0;
        // Each pass reads up to 4096 bytes and only counts them; a read of 0 or -1 ends the loop.
        for ( int count; ( count = copy.read( new byte[4096] ) ) > 0; ) {
            length += count;
        }
        copy.close();
        assertEquals( context.getAssets().openFd( "audio/evening.ogg" ).getLength(), length );
        // Ringtone and alarm came from different tracks, so their URIs must differ rather than one
        // copy being reused for both kinds.
        assertFalse( RingtoneManager.getActualDefaultRingtoneUri( context, RingtoneManager.TYPE_RINGTONE )
                .equals( RingtoneManager.getActualDefaultRingtoneUri( context, RingtoneManager.TYPE_ALARM ) ) );
    }

    @Test
    public void withoutThePermissionTheSettingsPageDecides() throws Exception
    {
        allowWritingSettings( false );
        choose( 0, R.string.audio_context_menu_ringtone );
        ( (AlertDialog) ShadowDialog.getLatestDialog() ).getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
        driver.settle();
        // Once refused and the dialog is accepted, the screen starts the settings page for a
        // result; its data names this app's package, so the page opens on this app's entry.
        Intent settings = shadowOf( driver.screen ).getNextStartedActivityForResult().intent;
        assertEquals( Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction() );
        assertEquals( "package:com.JalreTec.mawa3ed", settings.getDataString() );

        // The user comes back without granting it: nothing is set.
        driver.controller.pause().stop();
        // Stopping and restarting the screen stands for the user's visit to the settings page.
        driver.controller.restart().start().resume();
        // The result arrives as RESULT_CANCELED in both rounds, so the screen has to check the op
        // itself to learn whether it was granted.
        shadowOf( driver.screen ).receiveResult( settings, Activity.RESULT_CANCELED, null );
        driver.settle();
        // The op is still refused on return, so no ringtone is written.
        assertNull( RingtoneManager.getActualDefaultRingtoneUri( context, RingtoneManager.TYPE_RINGTONE ) );

        // Asked again, the user grants it: the ringtone is set on return.
        choose( 0, R.string.audio_context_menu_ringtone );
        ( (AlertDialog) ShadowDialog.getLatestDialog() ).getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
        driver.settle();
        settings = shadowOf( driver.screen ).getNextStartedActivityForResult().intent;
        driver.controller.pause().stop();
        // The op is granted while the screen is stopped, as the user would do on the settings
        // page.
        allowWritingSettings( true );
        driver.controller.restart().start().resume();
        shadowOf( driver.screen ).receiveResult( settings, Activity.RESULT_CANCELED, null );
        // The same cancelled result as before, but with the op now allowed, so the ringtone for
        // track 0 is set.
        waitForSound( RingtoneManager.TYPE_RINGTONE, "Morning reminder is now the ringtone" );
    }

    @Test
    public void theLiveStreamIsRefused() throws Exception
    {
        allowWritingSettings( true );
        // Index 3 is the live stream; the alarm item is refused with a toast and nothing is
        // copied.
        choose( 3, R.string.audio_context_menu_alarm_sound );
        assertEquals( "A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast() );
        // No start is queued at all, so the refusal happens in the screen before any service is
        // asked for work.
        assertNull( shadowOf( RuntimeEnvironment.getApplication() ).peekNextStartedService() );
    }
}
