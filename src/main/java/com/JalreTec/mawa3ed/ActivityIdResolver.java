package com.JalreTec.mawa3ed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Looks up the app's screens in its manifest: a screen's id (its position among the app's
 * activities), the title of a screen by id, and the theme a screen uses.
 */
public final class ActivityIdResolver
{
    private ActivityIdResolver()
    {
    }

    private static ActivityInfo[] activities( Context context )
    {
        try {
            return context.getPackageManager().getPackageInfo( context.getPackageName(), PackageManager.GET_ACTIVITIES ).activities;
        } catch ( PackageManager.NameNotFoundException e ) {
            return new ActivityInfo[0];
        }
    }

    /** The id of the screen with this class name, -1 when the app has no such screen. */
    public static int getActivityId( Context context, String className )
    {
        ActivityInfo[] activities = activities( context );
        for ( int i = 0; i < activities.length; i++ ) {
            if ( activities[i].name.equals( className ) ) {
                return i;
            }
        }
        return -1;
    }

    /** The title of the screen with this id; the app's name for an unknown id. */
    public static String getActivityName( Context context, int id )
    {
        ActivityInfo[] activities = activities( context );
        PackageManager packageManager = context.getPackageManager();
        if ( id >= 0 && id < activities.length ) {
            return activities[id].loadLabel( packageManager ).toString();
        }
        return context.getApplicationInfo().loadLabel( packageManager ).toString();
    }

    /** The theme of the calling screen, as its manifest entry or the app gives it. */
    public static int resolve( Context context )
    {
        try {
            ActivityInfo info = context.getPackageManager().getActivityInfo( new ComponentName( context, context.getClass() ), 0 );
            return info.getThemeResource();
        } catch ( PackageManager.NameNotFoundException e ) {
            return context.getApplicationInfo().theme;
        }
    }
}
