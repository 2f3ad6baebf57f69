package com.JalreTec.mawa3ed;

/**
 * Holds the listener of a live stream's status fetch (RadioInfoTask) in the form the second
 * podcast screen uses.
 */
public final class Downloader
{
    /** A stream's status page could not be read from this address. */
    static final int ERROR_NO_ANSWER = -1;
    /** The address answered with a page that is no status page. */
    static final int ERROR_NOT_A_STATUS_PAGE = -3;

    private Downloader()
    {
    }

    public interface DownloadListener
    {
        void onResult( DownloadResult result );

        /** A failure of the fetch from the address in message: ERROR_NO_ANSWER or ERROR_NOT_A_STATUS_PAGE. */
        void onMessage( String message, int code );
    }
}
