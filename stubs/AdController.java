// Stand-in for the ad network's lifecycle hook: the app builds without the ad SDK, and no ad is shown.
package com.JalreTec.mawa3ed;

import android.app.Activity;

public final class AdController
{
    private AdController()
    {
    }

    public static void onActivityStop( Activity activity )
    {
    }
}
