package com.JalreTec.mawa3ed;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the UI thread until stopped, such as blinking the elapsed time
 * while playing is paused.
 */
public class BlinkTimer
{
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler( Looper.getMainLooper() );
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run()
        {
            task.run();
            handler.postDelayed( this, INTERVAL_MILLIS );
        }
    };

    public BlinkTimer( Runnable task )
    {
        this.task = task;
    }

    /** Starts blinking; a timer already running goes on as it is. */
    public void start()
    {
        if ( !running ) {
            running = true;
            handler.postDelayed( tick, INTERVAL_MILLIS );
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks( tick );
    }
}
