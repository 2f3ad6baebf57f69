// Stand-in for the podcast and radio host that the app's feeds and live stream name: a small
// local HTTP server. It serves the files under stubs/host (the podcast RSS feeds and their
// episodes, with byte ranges), the live stream at /live (live.ogg sent over and over at the
// stream's bitrate) and the stream's status page /7.html, worked out from the listeners it has.
// Start: java stubs/PodcastHost.java [port] [folder]; the app's resources name port 8765.
package com.JalreTec.mawa3ed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class PodcastHost
{
    static final int DEFAULT_PORT = 8765;
    static final int MAX_LISTENERS = 32;
    static final int BITRATE_KBPS = 48;
    static final String STREAM_TITLE = "Mawa3ed radio";

    private final File root;
    private final HttpServer server;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set< String > uniqueListeners = new HashSet<>();

    public PodcastHost( int port, File root ) throws IOException
    {
        this.root = root;
        server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
        server.setExecutor( Executors.newCachedThreadPool() );
        server.createContext( "/", this::serve );
    }

    public static void main( String[] args ) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt( args[0] ) : DEFAULT_PORT;
        PodcastHost host = new PodcastHost( port, new File( args.length > 1 ? args[1] : "stubs/host" ) );
        host.start();
        System.out.println( "PodcastHost serving " + host.root + " on http://localhost:" + port + "/" );
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        server.stop( 0 );
    }

    private void serve( HttpExchange exchange ) throws IOException
    {
        try {
            String path = exchange.getRequestURI().getPath();
            if ( path.equals( "/live" ) ) {
                stream( exchange );
            } else if ( path.equals( "/7.html" ) ) {
                // The fields are listeners, status, peak, max, unique, bitrate and title. Status
                // is always 1 and the title is the fixed station name, where a server with this
                // status format reports 0 with no source on air and the current track's title.
                String line = listeners.get() + ",1," + peakListeners.get() + "," + MAX_LISTENERS + "," + uniqueCount() + "," + BITRATE_KBPS + "," + STREAM_TITLE;
                send( exchange, 200, "text/html", ( "<html><body>" + line + "</body></html>" ).getBytes( "UTF-8" ) );
            } else {
                File file = new File( root, path ).getCanonicalFile();
                if ( !file.getPath().startsWith( root.getCanonicalPath() ) || !file.isFile() ) {
                    send( exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes( "UTF-8" ) );
                } else {
                    sendFile( exchange, file );
                }
            }
        } finally {
            exchange.close();
        }
    }

    private int uniqueCount()
    {
        synchronized ( uniqueListeners ) {
            return uniqueListeners.size();
        }
    }

    private static String typeOf( File file )
    {
        String name = file.getName();
        return name.endsWith( ".xml" ) ? "application/rss+xml" : name.endsWith( ".ogg" ) ? "audio/ogg" : "application/octet-stream";
    }

    private static void send( HttpExchange exchange, int code, String type, byte[] body ) throws IOException
    {
        exchange.getResponseHeaders().set( "Content-Type", type );
        exchange.sendResponseHeaders( code, body.length );
        exchange.getResponseBody().write( body );
    }

    /** Sends a file, or the byte range that the request asks for. */
    private static void sendFile( HttpExchange exchange, File file ) throws IOException
    {
        long length = file.length();
        long start = 0;
        long end = length - 1;
        String range = exchange.getRequestHeaders().getFirst( "Range" );
        exchange.getResponseHeaders().set( "Content-Type", typeOf( file ) );
        exchange.getResponseHeaders().set( "Accept-Ranges", "bytes" );
        if ( range != null && range.startsWith( "bytes=" ) ) {
            String[] bounds = range.substring( 6 ).split( "-", 2 );
            start = bounds[0].isEmpty() ? length - Long.parseLong( bounds[1] ) : Long.parseLong( bounds[0] );
            end = bounds[0].isEmpty() || bounds[1].isEmpty() ? end : Math.min( end, Long.parseLong( bounds[1] ) );
            if ( start > end || start < 0 ) {
                exchange.getResponseHeaders().set( "Content-Range", "bytes */" + length );
                exchange.sendResponseHeaders( 416, -1 );
                return;
            }
            exchange.getResponseHeaders().set( "Content-Range", "bytes " + start + "-" + end + "/" + length );
            exchange.sendResponseHeaders( 206, end - start + 1 );
        } else {
            exchange.sendResponseHeaders( 200, length );
        }
        try ( RandomAccessFile in = new RandomAccessFile( file, "r" ) ) {
            in.seek( start );
            byte[] buffer = new byte[8192];
            OutputStream out = exchange.getResponseBody();
            for ( long left = end - start + 1; left > 0; ) {
                int count = in.read( buffer, 0, (int) Math.min( buffer.length, left ) );
                out.write( buffer, 0, count );
                left -= count;
            }
        }
    }

    /** The live stream: live.ogg again and again, paced at the stream's bitrate, until the listener leaves. */
    private void stream( HttpExchange exchange ) throws IOException
    {
        byte[] audio = Files.readAllBytes( new File( root, "live.ogg" ).toPath() );
        // No listener is refused once MAX_LISTENERS are connected; the figure is only reported,
        // while a radio server turns extra listeners away.
        int now = listeners.incrementAndGet();
        peakListeners.accumulateAndGet( now, Math::max );
        synchronized ( uniqueListeners ) {
            uniqueListeners.add( exchange.getRemoteAddress().getAddress().getHostAddress() );
        }
        try {
            exchange.getResponseHeaders().set( "Content-Type", "audio/ogg" );
            exchange.getResponseHeaders().set( "icy-name", STREAM_TITLE );
            // Any Icy-MetaData request header is ignored: no icy-metaint is sent and no metadata
            // is mixed into the audio, as a radio server does when a client asks for it.
            exchange.sendResponseHeaders( 200, 0 );
            OutputStream out = exchange.getResponseBody();
            int chunk = BITRATE_KBPS * 1000 / 8 / 4;
            for ( int position = 0; ; ) {
                int count = Math.min( chunk, audio.length - position );
                out.write( audio, position, count );
                out.flush();
                position = ( position + count ) % audio.length;
                Thread.sleep( 250 );
            }
        } catch ( IOException | InterruptedException e ) {
            // The listener has gone.
        } finally {
            listeners.decrementAndGet();
        }
    }
}
