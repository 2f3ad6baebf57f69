/*
 * Checks DownloadResult.parse on status pages whose body is one comma-separated line: six numeric
 * fields followed by a title that keeps its own commas. A line with too few fields, a non-numeric
 * field, or no text at all yields the shared empty() result.
 */
package com.JalreTec.mawa3ed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DownloadResultTest
{
    @Test
    public void aStatusPageGivesItsFiguresAndAWholeTitle()
    {
        DownloadResult result = DownloadResult.parse( "<html><body>3,1,7,32,2,48,Morning, noon and evening</body></html>" );
        assertTrue( result.isStreamStatus() );
        assertEquals( 3, result.currentListeners );
        assertEquals( 1, result.serverStatus );
        assertEquals( 7, result.peakListeners );
        assertEquals( 32, result.maxListeners );
        assertEquals( 2, result.uniqueListeners );
        assertEquals( 48, result.bitrate );
        assertEquals( "Morning, noon and evening", result.getSongTitle() );
    }

    @Test
    public void shortOrMalformedLinesGiveNoResult()
    {
        // assertSame shows that each failed parse returns the single shared empty object, not a
        // fresh empty instance.
        assertSame( DownloadResult.empty(), DownloadResult.parse( "<html><body>3,1,7</body></html>" ) );
        assertSame( DownloadResult.empty(), DownloadResult.parse( "<html><body>three,1,7,32,2,48,Title</body></html>" ) );
        assertSame( DownloadResult.empty(), DownloadResult.parse( "" ) );
    }
}
