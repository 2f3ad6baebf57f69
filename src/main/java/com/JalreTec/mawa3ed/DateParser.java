package com.JalreTec.mawa3ed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the publication dates of RSS feeds (RFC 822, with or without the day name and seconds,
 * and ISO 8601 dates).
 */
public final class DateParser
{
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm Z", "EEE, d MMM yyyy HH:mm zzz", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"
    };

    private DateParser()
    {
    }

    /** The date, or null where the text is in none of the formats. */
    public static Date parse( String text )
    {
        for ( String format : FORMATS ) {
            try {
                return new SimpleDateFormat( format, Locale.US ).parse( text.trim() );
            } catch ( ParseException e ) {
                // try the next format
            }
        }
        return null;
    }
}
