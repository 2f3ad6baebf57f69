/*
 * Holds a screen's list of tracks and the position of the one playing, and picks the next or
 * previous track from the shuffle and repeat modes. PlaylistBuilder assembles a playlist from
 * parallel resource arrays and, on a worker, from the episodes of fetched RSS feeds; its build,
 * cancel and readFeed share a volatile state and connection across threads. PlaylistLoader writes
 * a built playlist to an app-private JSON file with its build time and reads it back, reporting
 * progress through its own volatile state. Navigation works on index lists over items, so every
 * index refers to a position in items.
 */
package com.JalreTec.mawa3ed;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks or episodes, the one being played, and how the next one is chosen
 * (shuffle and repeat modes).
 */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK only matters when a track completes; a manual advance then moves on as with OFF.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for another track; COMPLETED: the playing track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { MANUAL, AUTOMATIC }

    /**
     * Shared by every playlist, so shuffles across playlists draw from one sequence until reset
     * replaces it.
     */
    private static Random random = new Random();

    /**
     * isSamePlaylist compares only this, so playlists left with the default empty id count as the
     * same one.
     */
    public String id = "";
    public String title = "";
    /** The assets folder of the asset tracks. */
    public String folder = "audio";
    public String author;
    public String artwork;
    public String category;
    public String description;
    public String imageUrl;
    public String language;
    public String link;
    public String ownerClassName;
    public String ownerName;
    /** When the tracks were built, feeds fetched included. */
    public long timestamp;
    /**
     * The list that navigation, the adapter and saving use: the given tracks, then the added ones,
     * then feed episodes.
     */
    public List< AudioItem > items = new ArrayList<>();
    /**
     * Only the tracks handed to the builder ready-made; they are also in items, and this list is
     * not saved or restored.
     */
    public List< AudioItem > tracks = new ArrayList<>();
    /**
     * A permutation of item indexes; order() rebuilds it whenever its size no longer matches
     * items.
     */
    public List< Integer > shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Read by PlaylistAdapter to choose whether and how the current row is marked.
     */
    public AudioService.PlayerState state = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current track; setCurrentIndex keeps it either -1 or a valid index.
     */
    private int currentIndex = -1;

    /** Starts shuffling anew, with a new seed. */
    public static void reset()
    {
        // The shuffles after this call use the new generator; orders already built are kept.
        random = new Random();
    }

    /** Whether a track of the resource arrays is a podcast feed, which a playlist manager fetches. */
    public static boolean isExpandable( Context context, int typesId, int filesId )
    {
        String[] types = context.getResources().getStringArray( typesId );
        String[] files = context.getResources().getStringArray( filesId );
        // Stops at the shorter array, so a type without a matching file, or a file without a type,
        // is not checked.
        for ( int i = 0; i < types.length && i < files.length; i++ ) {
            if ( AudioItem.TrackType.fromName( types[i] ) == AudioItem.TrackType.PODCAST ) {
                return true;
            }
        }
        return false;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex( int index )
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem( int index )
    {
        return isValidIndex( index ) ? items.get( index ) : null;
    }

    /** The cache key of a track: its address. */
    public String getItemKey( int index )
    {
        AudioItem item = getItem( index );
        // Null both for an index out of range and for an item with no address.
        return item != null ? item.url : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex( int index )
    {
        // With 3 items, 2 is kept, while 3 or -5 become -1.
        currentIndex = isValidIndex( index ) ? index : -1;
    }

    public AudioItem getCurrentItem()
    {
        return getItem( currentIndex );
    }

    public boolean isCurrent( int index )
    {
        // -1 is never current, even when currentIndex is also -1.
        return index != -1 && index == currentIndex;
    }

    public int indexOf( AudioItem item )
    {
        for ( int i = 0; i < items.size(); i++ ) {
            // Returns the first match, so with duplicates the later copies are never found.
            if ( items.get( i ).isSameAs( item ) ) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf( String url )
    {
        for ( int i = 0; i < items.size(); i++ ) {
            // Items with no address are skipped; a null url argument finds nothing, since
            // String.equals(null) is false.
            if ( items.get( i ).url != null && items.get( i ).url.equals( url ) ) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id, whatever its tracks are now. */
    public boolean isSamePlaylist( Playlist other )
    {
        return other != null && id.equals( other.id );
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean isIdentical( Playlist other )
    {
        // A size check first lets the loop index both lists safely.
        if ( !isSamePlaylist( other ) || other.items.size() != items.size() ) {
            return false;
        }
        for ( int i = 0; i < items.size(); i++ ) {
            if ( !items.get( i ).isSameAs( other.items.get( i ) ) ) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order; the current track comes first in it. */
    public void shuffle()
    {
        shuffleOrder = new ArrayList<>();
        // Starts from the identity order 0..n-1 before permuting it.
        for ( int i = 0; i < items.size(); i++ ) {
            shuffleOrder.add( i );
        }
        Collections.shuffle( shuffleOrder, random );
        if ( isValidIndex( currentIndex ) ) {
            // Integer.valueOf makes remove drop the value currentIndex; remove(int) would drop the
            // element at that position instead.
            shuffleOrder.remove( Integer.valueOf( currentIndex ) );
            // Puts the current track first, so next() from it walks the rest of the shuffle before
            // reaching its end.
            shuffleOrder.add( 0, currentIndex );
        }
    }

    /** The play order: the shuffle order while shuffling, else the list order. */
    private List< Integer > order()
    {
        if ( shuffleMode == ShuffleMode.SHUFFLE ) {
            // Items added or removed since the last shuffle make the old order stale; the new one
            // again starts at the current track.
            if ( shuffleOrder == null || shuffleOrder.size() != items.size() ) {
                shuffle();
            }
            return shuffleOrder;
        }
        // A fresh identity list on each call, so callers never change a stored order.
        List< Integer > order = new ArrayList<>();
        for ( int i = 0; i < items.size(); i++ ) {
            order.add( i );
        }
        return order;
    }

    /**
     * Moves to the track that plays next. A finished track plays again when repeating one track;
     * past the end of the order the list starts again when repeating all tracks. Returns false,
     * leaving the current track as it is, where no track follows.
     */
    public boolean next( AdvanceReason reason )
    {
        if ( items.isEmpty() ) {
            return false;
        }
        // The index stays as it is and true is returned so the caller replays the same track.
        if ( reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex( currentIndex ) ) {
            return true;
        }
        List< Integer > order = order();
        // indexOf gives -1 when there is no current track, so position becomes 0 and the first
        // track of the order is chosen; with 3 sequential items and current 1, position is 2.
        int position = order.indexOf( currentIndex ) + 1;
        // With 3 items and current at the last position, position is 3: OFF and ONE_TRACK return
        // false, ALL_TRACKS wraps to position 0.
        if ( position >= order.size() ) {
            if ( repeatMode != RepeatMode.ALL_TRACKS ) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get( position );
        return true;
    }

    /** Moves to the track before the current one in the play order; at the start, to the last track when repeating all tracks. */
    public boolean previous()
    {
        if ( items.isEmpty() ) {
            return false;
        }
        List< Integer > order = order();
        // With no current track, indexOf gives -1 and position -2, which the validity check below
        // turns into false even under ALL_TRACKS.
        int position = order.indexOf( currentIndex ) - 1;
        if ( position < 0 ) {
            if ( repeatMode != RepeatMode.ALL_TRACKS || !isValidIndex( currentIndex ) ) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get( position );
        return true;
    }

    /**
     * Builds a playlist from a screen's resource arrays. On the UI thread (fromResources) only the
     * tracks at hand are taken; a playlist manager's worker (addTracks) also fetches each podcast
     * feed and takes its episodes.
     */
    public static class PlaylistBuilder
    {
        private enum BuildState { PENDING, RUNNING, DONE, CANCELLED }

        public String name = "";
        public String title = "";
        public String owner;
        public String author;
        public String artwork;
        public String category;
        public String description;
        public String imageUrl;
        public String language;
        public String link;
        public List< AudioItem > tracks;
        public PlaylistSource source = PlaylistSource.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List< AudioItem > added = new ArrayList<>();
        private final List< String > feeds = new ArrayList<>();
        private volatile BuildState buildState = BuildState.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder( Context context )
        {
            // Takes the app's label as the title; the id stays empty unless name is set later.
            title = String.valueOf( context.getApplicationInfo().loadLabel( context.getPackageManager() ) );
        }

        public PlaylistBuilder( String id, String title )
        {
            this.name = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources( Context context, int filesId, int titlesId, int descriptionsId, int typesId )
        {
            // Podcast entries are left out here, since fetching a feed must not run on the UI
            // thread.
            return add( context.getResources().getStringArray( filesId ), context.getResources().getStringArray( titlesId ),
                    context.getResources().getStringArray( descriptionsId ), context.getResources().getStringArray( typesId ), false );
        }

        public PlaylistBuilder addTracks( String[] files, String[] titles, String[] descriptions, String[] types )
        {
            return add( files, titles, descriptions, types, true );
        }

        /** Adds the tracks of parallel arrays; podcast feeds are kept for build() to fetch, or left out. */
        private PlaylistBuilder add( String[] files, String[] titles, String[] descriptions, String[] types, boolean fetchFeeds )
        {
            for ( int i = 0; i < files.length; i++ ) {
                // A missing type becomes the name "" for fromName; missing titles and descriptions
                // below become "".
                AudioItem.TrackType type = AudioItem.TrackType.fromName( i < types.length ? types[i] : "" );
                if ( type != AudioItem.TrackType.PODCAST ) {
                    added.add( new AudioItem( files[i], i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "", type ) );
                } else if ( fetchFeeds ) {
                    // Only the feed address is kept; its episodes are read in build().
                    feeds.add( files[i] );
                }
            }
            return this;
        }

        /** The playlist, or null where a feed cannot be fetched or read, or the build was cancelled. */
        public Playlist build()
        {
            // A builder cancelled before it started never fetches anything.
            if ( buildState == BuildState.CANCELLED ) {
                return null;
            }
            // RUNNING lets a manager see, through isRunning, that a build is under way and can be
            // cancelled.
            buildState = BuildState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = name;
            playlist.title = title;
            playlist.ownerClassName = owner;
            // Keeps the part after the last dot: "a.b.MainActivity" gives "MainActivity"; with no
            // dot, lastIndexOf gives -1 and the whole name is kept.
            playlist.ownerName = owner != null ? owner.substring( owner.lastIndexOf( '.' ) + 1 ) : null;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.language = language;
            playlist.link = link;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Ready-made tracks go into both lists, ahead of the added tracks and the feed
            // episodes.
            if ( tracks != null ) {
                playlist.tracks.addAll( tracks );
                playlist.items.addAll( tracks );
            }
            playlist.items.addAll( added );
            try {
                for ( String feed : feeds ) {
                    readFeed( feed, playlist );
                }
            } catch ( IOException | XmlPullParserException e ) {
                // One failing feed drops the whole playlist; CANCELLED is kept so that isCancelled
                // still reports a cancel that caused the failure.
                e.printStackTrace();
                if ( buildState != BuildState.CANCELLED ) {
                    buildState = BuildState.DONE;
                }
                return null;
            }
            // A cancel during the last feed ends the loop early without an exception, so it is
            // checked again here.
            if ( buildState == BuildState.CANCELLED ) {
                return null;
            }
            buildState = BuildState.DONE;
            // Stamped only on success, so the saved time is when the feeds were last read.
            playlist.timestamp = System.currentTimeMillis();
            if ( shuffleMode == ShuffleMode.SHUFFLE ) {
                // currentIndex is still -1 here, so no track is pinned to the front of this order.
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel()
        {
            buildState = BuildState.CANCELLED;
            // The field is read once into a local, because readFeed may set it to null between the
            // check and the call.
            HttpURLConnection running = connection;
            if ( running != null ) {
                running.disconnect();
            }
        }

        public boolean isCancelled()
        {
            return buildState == BuildState.CANCELLED;
        }

        public boolean isRunning()
        {
            return buildState == BuildState.RUNNING;
        }

        public boolean isPending()
        {
            return buildState == BuildState.PENDING;
        }

        /** Fetches an RSS feed and adds each item with an audio enclosure as an episode. */
        private void readFeed( String feed, Playlist playlist ) throws IOException, XmlPullParserException
        {
            // Stored in the field so that cancel() on another thread can disconnect it.
            connection = (HttpURLConnection) new URL( feed ).openConnection();
            try {
                // Error statuses end the build as an IOException before any parsing.
                if ( connection.getResponseCode() >= 400 ) {
                    throw new IOException( "HTTP " + connection.getResponseCode() + " for " + feed );
                }
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, getName returns prefixed names such as "itunes:image",
                // which the string checks below rely on.
                parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );
                // A null encoding lets the parser detect the document's own.
                parser.setInput( connection.getInputStream(), null );
                AudioItem episode = null;
                String enclosure = null;
                boolean sawChannel = false;
                // A cancel ends parsing at the next event; the document need not be read to its
                // end.
                for ( int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && buildState != BuildState.CANCELLED; event = parser.next() ) {
                    String tag = parser.getName();
                    if ( event == XmlPullParser.START_TAG ) {
                        if ( "channel".equals( tag ) ) {
                            sawChannel = true;
                        } else if ( "item".equals( tag ) ) {
                            // A new item starts a new episode with no address; its enclosure is
                            // cleared so one item's audio is never used for the next.
                            episode = new AudioItem( null, "", "", AudioItem.TrackType.REMOTE );
                            enclosure = null;
                        } else if ( "enclosure".equals( tag ) && episode != null ) {
                            String type = parser.getAttributeValue( null, "type" );
                            // An enclosure with no type is taken as audio; with several audio
                            // enclosures, the last one wins.
                            if ( type == null || type.startsWith( "audio/" ) ) {
                                enclosure = parser.getAttributeValue( null, "url" );
                            }
                        } else if ( "itunes:image".equals( tag ) && episode == null && playlist.imageUrl == null ) {
                            playlist.imageUrl = parser.getAttributeValue( null, "href" );
                        } else if ( episode != null ) {
                            // Every other tag inside an item goes here; tags that readEpisodeField
                            // does not know are ignored.
                            readEpisodeField( parser, tag, episode );
                        } else if ( "title".equals( tag ) && playlist.title.isEmpty() ) {
                            playlist.title = parser.nextText().trim();
                        }
                    } else if ( event == XmlPullParser.END_TAG && "item".equals( tag ) && episode != null ) {
                        // An item with no audio enclosure is dropped.
                        if ( enclosure != null ) {
                            episode.url = enclosure;
                            playlist.items.add( episode );
                        }
                        episode = null;
                    }
                }
                // A document with no channel element, such as an HTML page returned with a success
                // status, fails the build.
                if ( !sawChannel ) {
                    throw new XmlPullParserException( "No RSS channel in " + feed );
                }
            } finally {
                // Runs on every exit, so cancel() finds no connection once the feed is done.
                connection.disconnect();
                connection = null;
            }
        }

        private static void readEpisodeField( XmlPullParser parser, String tag, AudioItem episode ) throws IOException, XmlPullParserException
        {
            // nextText reads the element's text and stops on its end tag, so the caller's loop
            // resumes after it.
            if ( "title".equals( tag ) ) {
                episode.title = parser.nextText().trim();
            } else if ( "description".equals( tag ) ) {
                episode.description = parser.nextText().trim();
            } else if ( "pubDate".equals( tag ) ) {
                episode.date = parser.nextText().trim();
            } else if ( "itunes:author".equals( tag ) ) {
                episode.author = parser.nextText().trim();
            } else if ( "itunes:duration".equals( tag ) ) {
                // Each colon part shifts the total by 60: "1:02:03" gives ((1*60)+2)*60+3 = 3723,
                // and "95" gives 95.
                int seconds = 0;
                try {
                    for ( String part : parser.nextText().trim().split( ":" ) ) {
                        seconds = seconds * 60 + Integer.parseInt( part.trim() );
                    }
                } catch ( NumberFormatException e ) {
                    seconds = 0;
                }
                episode.duration = seconds;
            }
        }
    }

    /**
     * Writes a playlist to a file of the app's private files, with the time its tracks were built,
     * and reads it back.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread can set CANCELLED to stop a load and poll the
         * result.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded playlist's tracks were built. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader( Playlist playlist )
        {
            this.playlist = playlist;
        }

        public boolean isLoading()
        {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving()
        {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed()
        {
            return state == LoaderState.FAILED;
        }

        public void load( Context context, String fileName ) throws IOException
        {
            state = LoaderState.LOADING;
            // A missing file throws here, before any read, with the state already LOADING.
            InputStream in = new FileInputStream( context.getFileStreamPath( fileName ) );
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                // Reading stops at end of file or as soon as another thread sets CANCELLED.
                for ( int count; ( count = in.read( buffer ) ) > 0 && state != LoaderState.CANCELLED; ) {
                    text.write( buffer, 0, count );
                }
            } finally {
                in.close();
            }
            // A cancelled load returns without parsing and leaves json and timestamp as they were.
            if ( state == LoaderState.CANCELLED ) {
                return;
            }
            try {
                json = new JSONObject( text.toString( "UTF-8" ) );
                // timestamp is required: a file without it ends as FAILED, without an exception.
                timestamp = json.getLong( "timestamp" );
                state = LoaderState.LOADED;
            } catch ( JSONException e ) {
                state = LoaderState.FAILED;
            }
        }

        public Playlist toPlaylist( Context context ) throws IOException
        {
            // Needs a successful load first, since json is only set there.
            try {
                Playlist result = new Playlist();
                result.id = json.getString( "id" );
                result.title = json.optString( "title" );
                // A missing folder keeps the default "audio".
                result.folder = json.optString( "folder", result.folder );
                // save leaves null fields out of the JSON, so these null fallbacks restore them as
                // null.
                result.author = json.optString( "author", null );
                result.artwork = json.optString( "artwork", null );
                result.category = json.optString( "category", null );
                result.description = json.optString( "description", null );
                result.imageUrl = json.optString( "imageUrl", null );
                result.language = json.optString( "language", null );
                result.link = json.optString( "link", null );
                result.ownerClassName = json.optString( "ownerClassName", null );
                result.ownerName = json.optString( "ownerName", null );
                result.timestamp = timestamp;
                // An unknown mode name throws IllegalArgumentException, caught below like a
                // missing key.
                result.shuffleMode = ShuffleMode.valueOf( json.getString( "shuffleMode" ) );
                result.repeatMode = RepeatMode.valueOf( json.getString( "repeatMode" ) );
                JSONArray items = json.getJSONArray( "items" );
                for ( int i = 0; i < items.length(); i++ ) {
                    JSONObject item = items.getJSONObject( i );
                    AudioItem audioItem = new AudioItem( item.getString( "url" ), item.optString( "title" ), item.optString( "description" ),
                            AudioItem.TrackType.valueOf( item.getString( "trackType" ) ) );
                    audioItem.date = item.optString( "date", null );
                    audioItem.album = item.optString( "album", null );
                    audioItem.artist = item.optString( "artist", null );
                    audioItem.author = item.optString( "author", null );
                    audioItem.narrator = item.optString( "narrator", null );
                    audioItem.artwork = item.optString( "artwork", null );
                    audioItem.duration = item.optInt( "duration" );
                    result.items.add( audioItem );
                }
                // A saved index that is out of range for the restored items becomes -1.
                result.setCurrentIndex( json.optInt( "currentIndex", -1 ) );
                return result;
            } catch ( JSONException | IllegalArgumentException e ) {
                state = LoaderState.FAILED;
                throw new IOException( "Unreadable playlist", e );
            }
        }

        public void save( Context context, String fileName ) throws IOException
        {
            // save needs the playlist given to the one-argument constructor.
            state = LoaderState.SAVING;
            try {
                JSONObject out = new JSONObject();
                out.put( "timestamp", playlist.timestamp );
                out.put( "id", playlist.id );
                out.put( "title", playlist.title );
                out.put( "folder", playlist.folder );
                // org.json's put removes the key when the value is null, so unset fields leave no
                // entry in the file.
                out.put( "author", playlist.author );
                out.put( "artwork", playlist.artwork );
                out.put( "category", playlist.category );
                out.put( "description", playlist.description );
                out.put( "imageUrl", playlist.imageUrl );
                out.put( "language", playlist.language );
                out.put( "link", playlist.link );
                out.put( "ownerClassName", playlist.ownerClassName );
                out.put( "ownerName", playlist.ownerName );
                out.put( "shuffleMode", playlist.shuffleMode.name() );
                out.put( "repeatMode", playlist.repeatMode.name() );
                out.put( "currentIndex", playlist.getCurrentIndex() );
                JSONArray items = new JSONArray();
                for ( AudioItem audioItem : playlist.items ) {
                    items.put( new JSONObject().put( "url", audioItem.url ).put( "title", audioItem.title )
                            .put( "description", audioItem.description ).put( "trackType", audioItem.trackType.name() )
                            .put( "date", audioItem.date ).put( "album", audioItem.album ).put( "artist", audioItem.artist )
                            .put( "author", audioItem.author ).put( "narrator", audioItem.narrator )
                            .put( "artwork", audioItem.artwork ).put( "duration", audioItem.duration ) );
                }
                out.put( "items", items );
                // MODE_PRIVATE replaces any earlier file of that name and keeps it private to the
                // app.
                FileOutputStream file = context.openFileOutput( fileName, Context.MODE_PRIVATE );
                try {
                    file.write( out.toString().getBytes( "UTF-8" ) );
                } finally {
                    file.close();
                }
                // SAVED is set only after the file has been closed.
                state = LoaderState.SAVED;
            } catch ( JSONException e ) {
                state = LoaderState.FAILED;
                throw new IOException( "Unwritable playlist", e );
            }
        }
    }
}
