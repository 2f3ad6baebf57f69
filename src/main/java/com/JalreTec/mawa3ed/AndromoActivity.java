package com.JalreTec.mawa3ed;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: each gives its layout, says whether it has a toolbar and where
 * its up arrow leads, and hears when the toolbar's colours are known and when ads may load.
 */
abstract class AndromoActivity extends AppCompatActivity
{
    /** Whether a screen's parent can be reached with a given navigation style. */
    public static class ParentChecker
    {
        /** True for the "material" style when one of the screen's parent classes is part of the app. */
        public boolean isReachable( AndromoActivity activity, String style )
        {
            return "material".equals( style ) && activity.findParentClass() != null;
        }
    }

    protected Toolbar toolbar;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** The toolbar's background colour is known (-1: none); foregroundColor -1 lets the screen take its theme's. */
    protected abstract void onToolbarSwatchReady( int backgroundColor, int foregroundColor );

    /** Ads may load now that the screen is up. No ad network is part of this build. */
    public void onDelayedAdLoad()
    {
        Log.d( "AndromoActivity", "no ads for " + getActivityTitleForAnalytics() );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView();
        if ( !getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            getWindow().setStatusBarColor( ThemeAttributes.getColor( this, R.attr.colorPrimaryDark ) );
        }

        if ( isToolbarEnabled() ) {
            toolbar = (Toolbar) findViewById( R.id.toolbar );
            if ( toolbar != null ) {
                setSupportActionBar( toolbar );
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null && ( isParentReachable() || isDetailActivity() ) ) {
            actionBar.setDisplayHomeAsUpEnabled( true );
        }
    }

    @Override
    protected void onPostCreate( Bundle savedInstanceState )
    {
        super.onPostCreate( savedInstanceState );
        // The screen has built its views by now, so it can colour them.
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        onToolbarSwatchReady( background instanceof ColorDrawable ? ( (ColorDrawable) background ).getColor() : -1, -1 );
        getWindow().getDecorView().post( new Runnable() {
            @Override
            public void run()
            {
                onDelayedAdLoad();
            }
        } );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d( "AndromoActivity", "screen " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics() );
    }

    protected void setToolbarTitle( int titleId )
    {
        setTitle( titleId );
        if ( getSupportActionBar() != null ) {
            getSupportActionBar().setTitle( titleId );
        }
    }

    /** Ends a screen's menu set-up; with tintIcons the item icons take the toolbar's text colour. */
    public boolean onCreateOptionsMenu( MenuInflater inflater, Menu menu, boolean tintIcons )
    {
        if ( tintIcons && toolbar != null ) {
            int color = ThemeAttributes.getColor( toolbar.getContext(), android.R.attr.textColorPrimary );
            for ( int i = 0; i < menu.size(); i++ ) {
                Drawable icon = menu.getItem( i ).getIcon();
                if ( icon != null ) {
                    icon.mutate().setColorFilter( color, PorterDuff.Mode.SRC_IN );
                }
            }
        }
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // The up arrow leads to the parent screen where one is reachable, else it closes this one.
        if ( item.getItemId() == android.R.id.home ) {
            Class< ? > parent = isParentReachable() ? findParentClass() : null;
            if ( parent != null ) {
                startActivity( new Intent( this, parent ).addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP ) );
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }

    private Class< ? > findParentClass()
    {
        for ( String name : getParentClassNamesArray() ) {
            try {
                return Class.forName( name );
            } catch ( ClassNotFoundException e ) {
                // not part of this app
            }
        }
        return null;
    }
}
