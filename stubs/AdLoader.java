// Stand-in for the ad network's loader: it shows no ad, but what it is handed still runs (an
// activity start that would follow an interstitial starts at once).
package com.JalreTec.mawa3ed;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader
{
    private AdLoader()
    {
    }

    public static void loadContentAd( Activity activity, LinearLayout adLayout )
    {
    }

    public static void reset()
    {
    }

    public static void launch( Activity activity, Runnable starter )
    {
        starter.run();
    }
}
