package com.JalreTec.mawa3ed;

/**
 * What a live stream's server says of itself on its status page: whether it is on the air, its
 * listeners, bitrate and the title it plays; or, for a file, the tags it carries.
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
    public String artist = "";
    public String album = "";
    public String year = "";
    private String songTitle = "";
    private boolean streamStatus;

    /** The result that stands for "no result"; it is compared by reference. */
    public static DownloadResult empty()
    {
        return EMPTY;
    }

    /** A file's tags as a result: its title, artist, album and year, with no stream figures. */
    static DownloadResult ofTags( AudioItem tags )
    {
        DownloadResult result = new DownloadResult();
        result.songTitle = tags.title != null ? tags.title : "";
        result.artist = tags.artist != null ? tags.artist : "";
        result.album = tags.album != null ? tags.album : "";
        result.year = tags.date != null ? tags.date : "";
        return result;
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
            result.streamStatus = true;
            return result;
        } catch ( NumberFormatException e ) {
            return EMPTY;
        }
    }

    public String getSongTitle()
    {
        return songTitle;
    }

    /** Whether the result holds a stream server's figures, not a file's tags. */
    public boolean isStreamStatus()
    {
        return streamStatus;
    }
}
