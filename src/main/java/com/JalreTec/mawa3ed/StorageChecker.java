package com.JalreTec.mawa3ed;

import android.os.Environment;

/**
 * Whether the external storage that holds the audio cache is mounted and writable.
 */
public final class StorageChecker
{
    private StorageChecker()
    {
    }

    public static boolean isAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }
}
