/*
 * Shows track info made only from the item's own title and description, clearing artist, album,
 * year and comment, after closing the progress dialog and clearing the pending info task.
 */
package com.JalreTec.mawa3ed;

final class Podcast36458_BasicTrackInfo implements Runnable {
    final AudioItem item;
    final Podcast36458 podcast;
    
    Podcast36458_BasicTrackInfo(final Podcast36458 podcast, final AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast36458.DIALOG_GETTING_TRACK_INFO);
        this.podcast.infoTask = null;
        this.podcast.trackInfoItem = null;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.infoTitle = this.item.title;
        this.podcast.infoArtist = "";
        this.podcast.infoAlbum = "";
        this.podcast.infoYear = "";
        this.podcast.infoComment = "";
        this.podcast.infoDescription = this.item.description;
        // All info fields are set before binding, so the dialog shows this item's values.
        this.podcast.bindTrackInfo();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(Podcast36458.DIALOG_TRACK_INFO);
    }
}
