package com.JalreTec.mawa3ed;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a toast.
 */
final class Podcast36458$18 implements Runnable {
    final Podcast36458 podcast;
    
    Podcast36458$18(final Podcast36458 podcast) {
        super();
        this.podcast = podcast;
    }
    
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Passing 1 as the duration is Toast.LENGTH_LONG.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
