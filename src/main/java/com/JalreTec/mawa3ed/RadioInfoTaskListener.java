package com.JalreTec.mawa3ed;

/**
 * Hears what a live stream's server said of itself.
 */
public abstract class RadioInfoTaskListener
{
    final AudioItem item;

    public RadioInfoTaskListener( AudioItem item )
    {
        this.item = item;
    }

    protected abstract void showRadioInfo( AudioItem item, DownloadResult result );
}
