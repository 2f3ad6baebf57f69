package com.JalreTec.mawa3ed;

/**
 * Track-info callback that fills the info fields and swaps the progress dialog for the info dialog.
 */
final class Podcast36458_TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Podcast36458 podcast;
    
    Podcast36458_TrackInfoCallback(final Podcast36458 podcast, final AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.podcast.removeDialog(Podcast36458.DIALOG_GETTING_TRACK_INFO);
        this.podcast.infoTask = null;
        this.podcast.trackInfoItem = null;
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
        // The fields must all be set before this call and before the info dialog is shown.
        this.podcast.bindTrackInfo();
        this.podcast.showingTrackInfo = true;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showDialog(Podcast36458.DIALOG_TRACK_INFO);
    }
}
