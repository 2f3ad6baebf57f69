/*
 * Entries live in an access-ordered LinkedHashMap guarded by the map's own lock. Listeners are
 * called after that lock is released. Writes create missing entries through obtain. Reads of an
 * unknown address get CacheItem.empty() and add nothing. writeTo and readFrom share one binary
 * layout: a count, then for each entry its key, file name, state name, progress, keep flag and
 * temp path.
 */
package com.JalreTec.mawa3ed;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's index: one CacheItem per episode address, in the order they were last used.
 * Past its capacity the least recently used entry is dropped and its downloaded file deleted.
 * Every change of state is told to the status listener, which marks the cache as changed.
 */
public class AudioCacheMap
{
    /**
     * With capacity 0, any put would be evicted at once. AudioService uses this map only for
     * getFilePath, which applies the file-name rule without adding an entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap( 0, null );

    public interface DeleteListener
    {
        void onDelete( String key, String path, boolean result );
    }

    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    private final LinkedHashMap< String, CacheItem > items;

    public AudioCacheMap( final int capacity, DeleteListener deleteListener )
    {
        this.deleteListener = deleteListener;
        // accessOrder true makes every get and put move the entry to the end. Lookups through
        // getItem and isDownloaded therefore count as use, and the eldest entry is the one least
        // recently read or written. containsKey does not count.
        this.items = new LinkedHashMap< String, CacheItem >( 16, 0.75f, true ) {
            @Override
            protected boolean removeEldestEntry( Map.Entry< String, CacheItem > eldest )
            {
                // Example with capacity 2 and entries a then b: putting c makes the size 3, which
                // is more than 2, so a is removed.
                if ( size() <= capacity ) {
                    return false;
                }
                // The entry is removed even when its file is absent, and keepCached is not
                // checked. The delete listener hears only about files that existed.
                File file = new File( getDirectory(), eldest.getValue().fileName );
                if ( file.exists() ) {
                    boolean deleted = file.delete();
                    if ( AudioCacheMap.this.deleteListener != null ) {
                        AudioCacheMap.this.deleteListener.onDelete( eldest.getKey(), file.getPath(), deleted );
                    }
                }
                return true;
            }
        };
    }

    public String getDirectory()
    {
        // The folder is in shared external storage, not in the app's private files.
        return new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PODCASTS ), "mawa3ed" ).getPath();
    }

    /** The local file name of an address: its last path segment behind a hash of the whole address; a bare file name stays as it is. */
    static String fileNameFor( String uri )
    {
        int slash = uri.lastIndexOf( '/' );
        if ( slash < 0 ) {
            // A bare name such as "talk.mp3" is used unchanged.
            return uri;
        }
        // Characters outside letters, digits, dot, underscore and dash become underscores. For
        // example, ".../a b.mp3" gives "<hex hash>_a_b.mp3". The hash prefix keeps two addresses
        // that end in the same segment apart in most cases.
        String name = uri.substring( slash + 1 ).replaceAll( "[^A-Za-z0-9._-]", "_" );
        return Integer.toHexString( uri.hashCode() ) + "_" + name;
    }

    /**
     * Callers must hold the map's lock. A put here can evict the eldest entry.
     */
    private CacheItem obtain( String uri )
    {
        CacheItem item = items.get( uri );
        if ( item == null ) {
            item = new CacheItem( fileNameFor( uri ) );
            items.put( uri, item );
        }
        return item;
    }

    private void changed( String uri, CacheItem.CacheState state )
    {
        if ( statusListener != null ) {
            statusListener.onStatusChanged( uri, state );
        }
    }

    public synchronized CacheItem getItem( String uri )
    {
        CacheItem item = items.get( uri );
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isInCache( String uri )
    {
        return items.containsKey( uri );
    }

    public synchronized boolean isDownloaded( String uri )
    {
        CacheItem item = items.get( uri );
        // An entry marked keepCached counts as downloaded whatever its state is.
        return item != null && ( item.keepCached || item.state == CacheItem.CacheState.DOWNLOADED );
    }

    public synchronized CacheItem.CacheState getStatus( String uri )
    {
        return getItem( uri ).state;
    }

    public void setStatus( String uri, CacheItem.CacheState state )
    {
        boolean changed;
        synchronized ( this ) {
            CacheItem item = obtain( uri );
            // The change is judged under the lock, but the listener is called after the lock is
            // released. Setting the same state twice notifies only once.
            changed = item.state != state;
            item.state = state;
        }
        if ( changed ) {
            changed( uri, state );
        }
    }

    public synchronized int getProgress( String uri )
    {
        return getItem( uri ).progress;
    }

    public void setProgress( String uri, int progress )
    {
        // The current state is passed back unchanged, so only the progress moves and no status
        // change is reported.
        setProgressAndStatus( uri, progress, getStatus( uri ) );
    }

    public void setProgressAndStatus( String uri, int progress, CacheItem.CacheState state )
    {
        boolean changed;
        synchronized ( this ) {
            CacheItem item = obtain( uri );
            changed = item.state != state;
            item.progress = progress;
            item.state = state;
        }
        if ( changed ) {
            changed( uri, state );
        }
    }

    public synchronized void setKeepCached( String uri, boolean keepCached )
    {
        obtain( uri ).keepCached = keepCached;
    }

    public synchronized void setTempPath( String uri, String tempPath )
    {
        obtain( uri ).tempPath = tempPath;
    }

    public synchronized String getFilePath( String uri )
    {
        CacheItem item = items.get( uri );
        // An unknown address gets the path its entry would have, without an entry being created.
        return new File( getDirectory(), item != null ? item.fileName : fileNameFor( uri ) ).getPath();
    }

    public String getTempFilePath( String uri )
    {
        return getFilePath( uri ) + ".part";
    }

    public String getLocalUrl( String uri )
    {
        return "file://" + getFilePath( uri );
    }

    /** Takes in the other map's entries; where both hold an address, the other map's entry wins. */
    public void mergeFrom( AudioCacheMap other )
    {
        ArrayList< Map.Entry< String, CacheItem > > entries;
        synchronized ( other ) {
            // The other map's entries are copied under its lock, then put under this lock, so the
            // two locks are never held together. The CacheItem objects are shared, not copied, and
            // each put can evict an entry and delete its file.
            entries = new ArrayList<>( other.items.entrySet() );
        }
        synchronized ( this ) {
            for ( Map.Entry< String, CacheItem > entry : entries ) {
                items.put( entry.getKey(), entry.getValue() );
            }
        }
    }

    synchronized void writeTo( OutputStream stream ) throws IOException
    {
        DataOutputStream out = new DataOutputStream( stream );
        // The layout here must match readFrom field for field.
        out.writeInt( items.size() );
        for ( Map.Entry< String, CacheItem > entry : items.entrySet() ) {
            CacheItem item = entry.getValue();
            out.writeUTF( entry.getKey() );
            out.writeUTF( item.fileName );
            out.writeUTF( item.state.name() );
            out.writeInt( item.progress );
            out.writeBoolean( item.keepCached );
            out.writeUTF( item.tempPath );
        }
        out.flush();
    }

    static AudioCacheMap readFrom( InputStream stream ) throws IOException
    {
        DataInputStream in = new DataInputStream( stream );
        // The entries come in the order writeTo wrote them, least recently used first, so recency
        // survives a save and load. Entries beyond the capacity are evicted while reading, and
        // their files are deleted.
        AudioCacheMap map = new AudioCacheMap( AudioCacheService.getDefaultCapacity(), null );
        for ( int count = in.readInt(); count > 0; count-- ) {
            CacheItem item = new CacheItem( "" );
            String key = in.readUTF();
            item.fileName = in.readUTF();
            // valueOf throws IllegalArgumentException for a name that is not a CacheState. The
            // loader and the updater catch it.
            item.state = CacheItem.CacheState.valueOf( in.readUTF() );
            item.progress = in.readInt();
            item.keepCached = in.readBoolean();
            item.tempPath = in.readUTF();
            map.items.put( key, item );
        }
        return map;
    }
}
