/*
 * Closes the getting-track-info progress dialog on the podcast screen, then tells the user in a
 * long toast that no track info could be read.
 */
package com.JalreTec.mawa3ed;

import android.widget.Toast;

/**
 * Failure path: closes the progress dialog and shows a toast.
 */
final class Podcast36458_TrackInfoFailure implements Runnable {
    final Podcast36458 podcast;
    
    Podcast36458_TrackInfoFailure(final Podcast36458 podcast) {
        super();
        this.podcast = podcast;
    }
    
    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast36458.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
