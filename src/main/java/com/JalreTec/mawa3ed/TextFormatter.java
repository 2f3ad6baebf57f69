package com.JalreTec.mawa3ed;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for times, durations and download sizes.
 */
public final class TextFormatter
{
    private TextFormatter()
    {
    }

    /** A time in milliseconds as m:ss, or h:mm:ss from an hour on; a negative time as 0:00. */
    public static String formatTime( int milliseconds )
    {
        return formatDuration( Math.max( milliseconds, 0 ) / 1000 );
    }

    /** A length in seconds as m:ss, or h:mm:ss from an hour on. */
    public static String formatDuration( int seconds )
    {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0
                ? String.format( Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60 )
                : String.format( Locale.US, "%d:%02d", minutes, seconds % 60 );
    }

    /** The format (with %1$s for the bytes so far and %2$s for the total) filled with readable sizes. */
    public static String formatProgress( Context context, long bytes, long totalBytes, String format )
    {
        return String.format( format, Formatter.formatShortFileSize( context, bytes ), Formatter.formatShortFileSize( context, totalBytes ) );
    }

    /** The format (with %1$s for the bytes so far) filled with a readable size. */
    public static String formatBytes( Context context, long bytes, String format )
    {
        return String.format( format, Formatter.formatShortFileSize( context, bytes ) );
    }

    public static int toKilobytes( long bytes )
    {
        return (int) ( bytes / 1024 );
    }
}
