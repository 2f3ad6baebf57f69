package com.JalreTec.mawa3ed;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen from another when run, so that the start can wait for an ad to close.
 */
public class ActivityStarter implements Runnable
{
    private final Activity activity;
    private final Intent intent;

    public ActivityStarter( Activity activity, Intent intent )
    {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run()
    {
        activity.startActivity( intent );
    }
}
