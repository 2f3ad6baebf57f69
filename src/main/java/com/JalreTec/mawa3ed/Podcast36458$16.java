package com.JalreTec.mawa3ed;

/**
 * Track-info callback that fills the info fields and swaps dialog 3 for dialog 2.
 */
final class Podcast36458$16 implements TrackInfoCallback {
    final AudioItem item;
    final Podcast36458 podcast;
    
    Podcast36458$16(final Podcast36458 podcast, final AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        Podcast36458.access$4700(this.podcast);
        this.podcast.infoTitle = this.item.title;
        // A null trackInfo means no metadata, so the fields are blanked and do not keep values
        // from an earlier track.
        if (trackInfo != null) {
            this.podcast.infoArtist = trackInfo.artist;
            this.podcast.infoAlbum = trackInfo.album;
            this.podcast.infoYear = trackInfo.year;
        }
        else {
            this.podcast.infoArtist = "";
            this.podcast.infoAlbum = "";
            this.podcast.infoYear = "";
        }
        this.podcast.infoComment = "";
        this.podcast.infoDescription = this.item.description;
        // The fields must all be set before this call and before dialog 2 is shown.
        Podcast36458.access$4500(this.podcast);
        this.podcast.showTrackInfo = true;
        Podcast36458.access$4900(this.podcast);
        this.podcast.showDialog(2);
    }
}
