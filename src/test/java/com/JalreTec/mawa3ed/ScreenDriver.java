/*
 * Drives one Robolectric activity for the tests: the constructor runs the full setup lifecycle and
 * then settles. Each action (tap, click, menu) settles again, so services started by it run and
 * the view tree is laid out anew before anything is read. Readers look up views by id on the
 * screen or on a row, and several drivers can share one AppHost.
 */
package com.JalreTec.mawa3ed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Works a screen as a user does (taps, buttons, menus) and reads what it shows, letting the
 * app's services run in between.
 */
final class ScreenDriver< T extends Activity >
{
    final AppHost host;
    final ActivityController< T > controller;
    final T screen;

    ScreenDriver( AppHost host, Class< T > screenClass, Intent intent ) throws Exception
    {
        this.host = host;
        controller = Robolectric.buildActivity( screenClass, intent ).setup();
        screen = controller.get();
        settle();
    }

    /** Runs the services and the main thread until the screen is still, then lays it out. */
    void settle() throws Exception
    {
        // Five rounds of services, then the main looper, let work that each side posts for the
        // other run; a chain longer than five rounds is left unfinished.
        for ( int i = 0; i < 5; i++ ) {
            host.runStartedServices();
            shadowOf( Looper.getMainLooper() ).idle();
        }
        View root = screen.getWindow().getDecorView();
        // A fixed 480x800 size lets the RecyclerView create row views, which row() needs.
        root.measure( View.MeasureSpec.makeMeasureSpec( 480, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( 800, View.MeasureSpec.EXACTLY ) );
        root.layout( 0, 0, 480, 800 );
    }

    /** Waits for background work, such as a feed fetch, until the condition holds. */
    void settleUntil( Callable< Boolean > condition ) throws Exception
    {
        host.runUntil( condition );
        settle();
    }

    View row( int position )
    {
        RecyclerView list = screen.findViewById( R.id.recycler );
        // Only laid-out positions have a holder; any other gives null, and this line then throws
        // NullPointerException.
        return list.findViewHolderForAdapterPosition( position ).itemView;
    }

    int rows()
    {
        RecyclerView list = screen.findViewById( R.id.recycler );
        // Zero before an adapter is set, so wait conditions can poll early.
        return list.getAdapter() != null ? list.getAdapter().getItemCount() : 0;
    }

    void tap( int position ) throws Exception
    {
        row( position ).performClick();
        settle();
    }

    void click( int id ) throws Exception
    {
        screen.findViewById( id ).performClick();
        settle();
    }

    void menu( int id ) throws Exception
    {
        shadowOf( screen ).clickMenuItem( id );
        settle();
    }

    String text( int id )
    {
        return ( (TextView) screen.findViewById( id ) ).getText().toString();
    }

    static String text( View view, int id )
    {
        return ( (TextView) view.findViewById( id ) ).getText().toString();
    }

    boolean shown( int id )
    {
        View view = screen.findViewById( id );
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
