/*
 * Items cross between the player service and the screens as Parcelables, for example in the
 * CURRENT_ITEM extra of state broadcasts. Two items count as the same only by track type and
 * address; texts such as the title play no part. A single shared empty item stands for no track
 * and never matches anything.
 */
package com.JalreTec.mawa3ed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track or podcast episode: its address (an asset name, a local path or a web address), the
 * texts shown for it and the kind of source it plays from.
 */
public class AudioItem implements Parcelable
{
    public enum TrackType
    {
        ASSET, FILE, REMOTE, LIVE_STREAM, PODCAST;

        /** The track types of the resource arrays: asset, file, url, stream or podcast (a feed). */
        static TrackType fromName( String name )
        {
            // Matching trims and lowercases the name, so " URL " gives REMOTE. null and unknown
            // names fall back to ASSET.
            switch ( name == null ? "" : name.trim().toLowerCase() ) {
                case "file": return FILE;
                case "url": return REMOTE;
                case "stream": return LIVE_STREAM;
                case "podcast": return PODCAST;
                default: return ASSET;
            }
        }

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }
    }

    /**
     * The empty item has an empty address and the ASSET type.
     */
    private static final AudioItem EMPTY = new AudioItem( "", "", "", TrackType.ASSET );

    public String url;
    public String title;
    public String description;
    public String date;
    public String album;
    public String artist;
    public String author;
    public String narrator;
    public String artwork;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public TrackType trackType;

    public AudioItem( String url, String title, String description, TrackType trackType )
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** The item that stands for no item; it is the same as no other. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public static boolean areEqual( AudioItem a, AudioItem b )
    {
        // Two nulls are equal; a null and an item are not.
        return a == null ? b == null : a.isSameAs( b );
    }

    public boolean isSameAs( AudioItem other )
    {
        // For example, two items with the same address but types ASSET and FILE differ. An item
        // with a null address is not the same even as itself.
        return other != null && this != EMPTY && other != EMPTY && trackType == other.trackType && url != null && url.equals( other.url );
    }

    public boolean isAsset()
    {
        return trackType == TrackType.ASSET;
    }

    public boolean isLocalFile()
    {
        return trackType == TrackType.FILE;
    }

    public boolean isRemote()
    {
        return trackType == TrackType.REMOTE;
    }

    public boolean isLiveStream()
    {
        return trackType == TrackType.LIVE_STREAM;
    }

    public boolean isDownloadable()
    {
        // Only REMOTE items with an http or https address qualify. Live streams and podcast feeds
        // never do.
        return isRemote() && hasUrl();
    }

    public boolean hasUrl()
    {
        return url != null && ( url.startsWith( "http://" ) || url.startsWith( "https://" ) );
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel out, int flags )
    {
        // The order of this array is the parcel layout that createFromParcel reads by index.
        // Adding a field means changing both places, and trackType must not be null here.
        out.writeStringArray( new String[] { url, title, description, date, album, artist, author, narrator, artwork, trackType.name() } );
        out.writeInt( duration );
    }

    public static final Creator< AudioItem > CREATOR = new Creator< AudioItem >() {
        @Override
        public AudioItem createFromParcel( Parcel in )
        {
            String[] texts = in.createStringArray();
            // valueOf reads back the name written by name().
            AudioItem item = new AudioItem( texts[0], texts[1], texts[2], TrackType.valueOf( texts[9] ) );
            item.date = texts[3];
            item.album = texts[4];
            item.artist = texts[5];
            item.author = texts[6];
            item.narrator = texts[7];
            item.artwork = texts[8];
            // The duration follows the array, in the order it was written.
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray( int size )
        {
            return new AudioItem[size];
        }
    };
}
