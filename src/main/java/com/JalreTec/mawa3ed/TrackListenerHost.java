package com.JalreTec.mawa3ed;

/**
 * The podcast episode list's adapter.
 */
public class TrackListenerHost
{
    /** Marks a screen whose list rows show the player's state. */
    public interface OnPlayerStateListener
    {
    }

    /** Marks a screen whose list rows show which track the player is on. */
    public interface OnPlayerTrackListener
    {
    }
}
