/*
 * Serves a folder's files over HTTP on loopback, plus an endless silent MP3 mount and a status
 * line built from its listener counts.
 */
package com.Telvalin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet radio / playlist host the app's tracks live on
 * (the http://localhost:8765/... addresses in res/values/arrays.xml).
 * It serves the files of a folder, a live mount at /live (an endless MP3 stream
 * of silence, counting its listeners) and the Shoutcast v1 status page /7.html
 * computed from that state.
 * Start: java -cp target/test-classes com.Telvalin.stubs.StreamHost [folder, default stubs/content]
 */
public class StreamHost
{
    public static final int DEFAULT_PORT = 8765;

    /** One silent MPEG-1 Layer III frame: 128 kbit/s, 44.1 kHz, mono, 1152 samples (26 ms). */
    private static final byte[] SILENT_FRAME = new byte[417];

    static
    {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x90;
        SILENT_FRAME[3] = (byte) 0xC0;
    }

    public volatile int maxListeners = 32;
    public volatile int bitrate = 128;
    public volatile String title = "Silence";

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private int listeners;
    private int peakListeners;

    /**
     * Starts serving on loopback.
     *
     * @param port Port, 0 for any free one.
     */
    public StreamHost(final File folder, final int port) throws IOException
    {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(final HttpExchange exchange) throws IOException
    {
        final String path = exchange.getRequestURI().getPath();
        if (path.equals("/7.html"))
        {
            final String status;
            synchronized (this)
            {
                // The stream status field is fixed at 1 here, whereas a Shoutcast v1 server
                // reports 0 when no source is connected.
                status = listeners + ",1," + peakListeners + "," + maxListeners + "," + uniqueListeners.size()
                    + "," + bitrate + "," + title;
            }
            send(exchange, "text/html", ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
        }
        else if (path.equals("/live"))
        {
            serveLive(exchange);
        }
        else
        {
            final File file = new File(folder, path).getCanonicalFile();
            if (file.isFile() && file.getPath().startsWith(folder.getPath()))
            {
                send(exchange, contentType(file.getName()), Files.readAllBytes(file.toPath()));
            }
            else
            {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        }
    }

    private void serveLive(final HttpExchange exchange) throws IOException
    {
        synchronized (this)
        {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        // An Icy-MetaData request header is ignored: no icy-metaint header or in-stream title is
        // ever sent, unlike a Shoutcast server, which interleaves the title when a client asks for
        // it.
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody())
        {
            while (true)
            {
                out.write(SILENT_FRAME);
                out.flush();
                Thread.sleep(26);
            }
        }
        catch (final IOException | InterruptedException e)
        {
            // The listener left, or the host stopped.
        }
        finally
        {
            synchronized (this)
            {
                listeners--;
            }
            exchange.close();
        }
    }

    private static void send(final HttpExchange exchange, final String contentType, final byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private static String contentType(final String name)
    {
        final String lower = name.toLowerCase();
        if (lower.endsWith(".mp3"))
        {
            return "audio/mpeg";
        }
        if (lower.endsWith(".wav"))
        {
            return "audio/wav";
        }
        if (lower.endsWith(".m3u"))
        {
            return "audio/x-mpegurl";
        }
        if (lower.endsWith(".pls"))
        {
            return "audio/x-scpls";
        }
        return "application/octet-stream";
    }

    public static void main(final String[] args) throws IOException
    {
        final StreamHost host = new StreamHost(new File(args.length > 0 ? args[0] : "stubs/content"), DEFAULT_PORT);
        System.out.println("Serving " + host.folder + " on http://localhost:" + host.port() + "/ (live mount /live, status /7.html)");
    }
}
