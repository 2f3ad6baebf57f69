/*
 * Checks how Playlist.next and previous move the current index under each repeat mode, both in
 * list order and shuffled, on a three-track list built by the helper. When there is nowhere to go,
 * next returns false and leaves the index unchanged. The tests show the same for previous at the
 * start of a list with repeat off.
 */
package com.JalreTec.mawa3ed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class PlaylistTest
{
    private static Playlist playlist( Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat, int current )
    {
        // Three asset tracks A, B and C sit at indices 0 to 2 with null descriptions. The modes
        // are set before the current index.
        Playlist playlist = new Playlist.PlaylistBuilder( "list", "List" )
                .addTracks( new String[] { "a.ogg", "b.ogg", "c.ogg" }, new String[] { "A", "B", "C" }, new String[3], new String[] { "asset", "asset", "asset" } )
                .build();
        playlist.shuffleMode = shuffle;
        playlist.repeatMode = repeat;
        playlist.setCurrentIndex( current );
        return playlist;
    }

    @Test
    public void inListOrderTheEndsStopUnlessRepeatingAll()
    {
        Playlist off = playlist( Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, 1 );
        // With repeat off, a completed track at index 1 moves on to 2. At the last track even a
        // manual next fails and the index stays at 2, and previous at index 0 fails the same way.
        assertTrue( off.next( Playlist.AdvanceReason.COMPLETED ) );
        assertEquals( 2, off.getCurrentIndex() );
        assertFalse( off.next( Playlist.AdvanceReason.MANUAL ) );
        assertEquals( 2, off.getCurrentIndex() );
        off.setCurrentIndex( 0 );
        assertFalse( off.previous() );
        assertEquals( 0, off.getCurrentIndex() );

        Playlist all = playlist( Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS, 2 );
        // Repeating all tracks wraps in both directions: next from index 2 goes to 0, and previous
        // from 0 goes back to 2.
        assertTrue( all.next( Playlist.AdvanceReason.COMPLETED ) );
        assertEquals( 0, all.getCurrentIndex() );
        assertTrue( all.previous() );
        assertEquals( 2, all.getCurrentIndex() );
    }

    @Test
    public void repeatingOneTrackReplaysAFinishedTrackButSkipsOnRequest()
    {
        Playlist one = playlist( Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK, 2 );
        // ONE_TRACK replays only on COMPLETED, where next returns true and the index stays at 2. A
        // MANUAL next at the last track fails as it does with repeat off, while from index 0 it
        // moves on to 1.
        assertTrue( one.next( Playlist.AdvanceReason.COMPLETED ) );
        assertEquals( 2, one.getCurrentIndex() );
        assertFalse( one.next( Playlist.AdvanceReason.MANUAL ) );
        one.setCurrentIndex( 0 );
        assertTrue( one.next( Playlist.AdvanceReason.MANUAL ) );
        assertEquals( 1, one.getCurrentIndex() );
    }

    @Test
    public void shufflingPlaysEveryTrackOnceFromTheCurrentOne()
    {
        Playlist shuffled = playlist( Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF, 1 );
        // shuffle() puts the current track, index 1, first in shuffleOrder, so the shuffled run
        // starts from it.
        shuffled.shuffle();
        assertEquals( Integer.valueOf( 1 ), shuffled.shuffleOrder.get( 0 ) );
        HashSet< Integer > played = new HashSet<>( Arrays.asList( shuffled.getCurrentIndex() ) );
        // Following next until it fails visits each of the three indices once and ends on the last
        // entry of shuffleOrder. previous then steps back along the shuffle order, not the list
        // order.
        while ( shuffled.next( Playlist.AdvanceReason.COMPLETED ) ) {
            played.add( shuffled.getCurrentIndex() );
        }
        assertEquals( 3, played.size() );
        assertEquals( shuffled.shuffleOrder.get( 2 ), Integer.valueOf( shuffled.getCurrentIndex() ) );
        assertTrue( shuffled.previous() );
        assertEquals( shuffled.shuffleOrder.get( 1 ), Integer.valueOf( shuffled.getCurrentIndex() ) );

        // With ALL_TRACKS the shuffle order wraps: next from its last entry goes to its first, and
        // previous from there returns to the last.
        shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        shuffled.setCurrentIndex( shuffled.shuffleOrder.get( 2 ) );
        assertTrue( shuffled.next( Playlist.AdvanceReason.COMPLETED ) );
        assertEquals( shuffled.shuffleOrder.get( 0 ), Integer.valueOf( shuffled.getCurrentIndex() ) );
        assertTrue( shuffled.previous() );
        assertEquals( shuffled.shuffleOrder.get( 2 ), Integer.valueOf( shuffled.getCurrentIndex() ) );
    }
}
