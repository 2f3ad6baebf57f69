package com.JalreTec.mawa3ed;

/**
 * What a live stream's server says of itself on its status page: whether it is on the air, its
 * listeners, bitrate and the title it plays.
 */
public class DownloadResult
{
    private static final DownloadResult EMPTY = new DownloadResult();

    public int currentListeners;
    /** 0 when the stream is off the air. */
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The result that stands for "no result"; it is compared by reference. */
    public static DownloadResult empty()
    {
        return EMPTY;
    }

    /**
     * Reads a status page in the /7.html form: "current,status,peak,max,unique,bitrate,title"
     * inside the page's body (the title may hold commas). Returns empty() for a page not in that
     * form.
     */
    static DownloadResult parse( String page )
    {
        String body = page.replaceAll( "(?is).*<body>", "" ).replaceAll( "(?is)</body>.*", "" ).trim();
        String[] fields = body.split( ",", 7 );
        if ( fields.length < 7 ) {
            return EMPTY;
        }
        try {
            DownloadResult result = new DownloadResult();
            result.currentListeners = Integer.parseInt( fields[0].trim() );
            result.serverStatus = Integer.parseInt( fields[1].trim() );
            result.peakListeners = Integer.parseInt( fields[2].trim() );
            result.maxListeners = Integer.parseInt( fields[3].trim() );
            result.uniqueListeners = Integer.parseInt( fields[4].trim() );
            result.bitrate = Integer.parseInt( fields[5].trim() );
            result.songTitle = fields[6].trim();
            return result;
        } catch ( NumberFormatException e ) {
            return EMPTY;
        }
    }

    public String getSongTitle()
    {
        return songTitle;
    }
}
