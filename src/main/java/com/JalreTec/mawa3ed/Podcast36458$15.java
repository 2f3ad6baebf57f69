package com.JalreTec.mawa3ed;

/**
 * Download callback for one audio item; results are passed on to the outer podcast screen.
 */
final class Podcast36458$15 implements Downloader.DownloadListener {
    final AudioItem item;
    final Podcast36458 podcast;
    
    Podcast36458$15(final Podcast36458 podcast, final AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onResult(final DownloadResult result) {
        Podcast36458.access$2700(this.podcast, this.item, result);
    }
    
    @Override
    public final void onMessage(final String message, final int code) {
        // Only codes -3 and -1 are kept as the download message, and other codes are dropped.
        if (code == -3 || code == -1) {
            this.podcast.downloadMessage = message;
        }
    }
}
