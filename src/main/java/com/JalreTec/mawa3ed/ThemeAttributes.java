package com.JalreTec.mawa3ed;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colours from the app's theme and from the toolbar theme it names (attr toolbar_theme):
 * its foreground colour, tint (accent) colour and background.
 */
public final class ThemeAttributes
{
    /** Positions in STYLE_ATTRIBUTES, which obtainStyledAttributes needs in ascending order. */
    private static final int[] STYLE_ATTRIBUTES = { android.R.attr.colorForeground, android.R.attr.background, R.attr.colorAccent };
    private static final int FOREGROUND = 0;
    private static final int BACKGROUND = 1;
    private static final int TINT = 2;

    private static Context appContext;

    private ThemeAttributes()
    {
    }

    /** The resource that a theme attribute names, 0 when the theme has none. */
    public static int getResourceId( Context context, int attribute )
    {
        appContext = context.getApplicationContext();
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute( attribute, value, true ) ? value.resourceId : 0;
    }

    public static TypedArray obtainStyle( Context context, int style )
    {
        appContext = context.getApplicationContext();
        return context.obtainStyledAttributes( style, STYLE_ATTRIBUTES );
    }

    public static int getForegroundColor( TypedArray style )
    {
        return style.getColor( FOREGROUND, -1 );
    }

    public static int getTintColor( TypedArray style )
    {
        return getTintColor( style, -1 );
    }

    public static int getTintColor( TypedArray style, int defaultColor )
    {
        return style.getColor( TINT, defaultColor );
    }

    /** The background resource of a style, 0 when it has none. */
    public static int getBackgroundResourceId( Context context, int style )
    {
        TypedArray attributes = obtainStyle( context, style );
        int background = attributes.getResourceId( BACKGROUND, 0 );
        attributes.recycle();
        return background;
    }

    /** The colour of a colour resource of the app, -1 for none. */
    public static int resolveColor( int colorResource )
    {
        return colorResource != 0 && appContext != null ? ContextCompat.getColor( appContext, colorResource ) : -1;
    }

    /** The colour that a theme attribute gives. */
    public static int getColor( Context context, int attribute )
    {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute( attribute, value, true );
        return value.resourceId != 0 ? ContextCompat.getColor( context, value.resourceId ) : value.data;
    }
}
