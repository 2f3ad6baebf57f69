/*
 * Drives one activity of the app to a steady state and records what it shows. Binders are
 * registered before the activity is built, then twenty rounds of started services and main-looper
 * idling give background work time to post its results. The decor view is then laid out at a fixed
 * size, its visible texts are printed depth first, and the same view is drawn into a PNG.
 */
package com.JalreTec.mawa3ed;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start: runs the activity named by -Dstart.activity (by default the manifest's first
 * launcher activity) through its lifecycle under Robolectric, prints the texts it shows and saves
 * target/<activity>.png. Not part of the default test run.
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        // The empty default means no activity was named, which the next block reads as "take the
        // launcher entry".
        String name = System.getProperty( "start.activity", "" );

        if ( name.isEmpty() ) {
            // Asks the package manager for main and launcher activities in this package only;
            // entries.get( 0 ) throws if the manifest declares none, so the run fails at this
            // point.
            Intent launcher = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER ).setPackage( RuntimeEnvironment.getApplication().getPackageName() );
            List< ResolveInfo > entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities( launcher, 0 );
            name = entries.get( 0 ).activityInfo.name;
        }

        // A bare simple name such as "Audio505431" becomes "com.JalreTec.mawa3ed.Audio505431"; any
        // name with a dot in it is taken as fully qualified.
        if ( !name.contains( "." ) ) {
            name = "com.JalreTec.mawa3ed." + name;
        }

        Class< ? extends Activity > activityClass = Class.forName( name ).asSubclass( Activity.class );
        // Binders are registered before the activity is built, so any bind it makes during setup
        // can be answered.
        AppHost host = new AppHost().bindAppServices();
        Activity activity = Robolectric.buildActivity( activityClass ).setup().get();

        // Twenty rounds of about 100 ms, roughly two seconds in all, each start whatever services
        // were requested and drain the main looper.
        for ( int i = 0; i < 20; i++ ) {
            host.runStartedServices();
            ShadowLooper.idleMainLooper();
            Thread.sleep( 100 );
        }

        View root = activity.getWindow().getDecorView();
        // The view is measured and placed at 480 by 800, the same size as the bitmap below, so the
        // printed texts and the picture reflect one layout.
        root.measure( View.MeasureSpec.makeMeasureSpec( 480, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( 800, View.MeasureSpec.EXACTLY ) );
        root.layout( 0, 0, 480, 800 );

        System.out.println( "== " + activityClass.getSimpleName() + " ==" );
        printTexts( root );

        Bitmap bitmap = Bitmap.createBitmap( 480, 800, Bitmap.Config.ARGB_8888 );
        root.draw( new Canvas( bitmap ) );
        // The file goes under target relative to the working directory; that folder must already
        // exist or the stream constructor throws.
        File png = new File( "target", activityClass.getSimpleName() + ".png" );

        try ( FileOutputStream out = new FileOutputStream( png ) ) {
            bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
        }

        System.out.println( "saved " + png.getAbsolutePath() );
    }

    /**
     * Walks the tree depth first in child order; a view that is not VISIBLE cuts off its whole
     * subtree, and empty texts are skipped.
     */
    private static void printTexts( View view )
    {
        if ( view.getVisibility() != View.VISIBLE ) {
            return;
        }

        if ( view instanceof TextView && ( (TextView) view ).getText().length() > 0 ) {
            System.out.println( ( (TextView) view ).getText() );
        }

        if ( view instanceof ViewGroup ) {
            for ( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ ) {
                printTexts( ( (ViewGroup) view ).getChildAt( i ) );
            }
        }
    }
}
