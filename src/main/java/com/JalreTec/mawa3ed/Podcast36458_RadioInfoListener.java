package com.JalreTec.mawa3ed;

/**
 * Download callback for one audio item; results are passed on to the outer podcast screen.
 */
final class Podcast36458_RadioInfoListener implements Downloader.DownloadListener {
    final AudioItem item;
    final Podcast36458 podcast;
    
    Podcast36458_RadioInfoListener(final Podcast36458 podcast, final AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onResult(final DownloadResult result) {
        this.podcast.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onMessage(final String message, final int code) {
        // Only an address without an answer or without a status page is kept as the download
        // message, and other codes are dropped.
        if (code == Downloader.ERROR_NOT_A_STATUS_PAGE || code == Downloader.ERROR_NO_ANSWER) {
            this.podcast.downloadMessage = message;
        }
    }
}
