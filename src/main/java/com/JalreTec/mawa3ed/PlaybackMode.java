package com.JalreTec.mawa3ed;

/**
 * How an episode is played: streamed from its address, or downloaded into the cache first.
 * The names are the values stored under DEFAULT_PLAY_MODE.
 */
public enum PlaybackMode
{
    STREAM,
    DOWNLOAD_AND_PLAY
}
