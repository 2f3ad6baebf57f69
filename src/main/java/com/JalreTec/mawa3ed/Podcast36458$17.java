package com.JalreTec.mawa3ed;

/**
 * Fallback that shows the info dialog with only the item's own title and description.
 */
final class Podcast36458$17 implements Runnable {
    final AudioItem item;
    final Podcast36458 podcast;
    
    Podcast36458$17(final Podcast36458 podcast, final AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast36458.access$4700(this.podcast);
        Podcast36458.access$4900(this.podcast);
        // The artist, album and year fields are blanked so stale values from a previous track are
        // not shown.
        this.podcast.infoTitle = this.item.title;
        this.podcast.infoArtist = "";
        this.podcast.infoAlbum = "";
        this.podcast.infoYear = "";
        this.podcast.infoComment = "";
        this.podcast.infoDescription = this.item.description;
        Podcast36458.access$4500(this.podcast);
        this.podcast.showTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
