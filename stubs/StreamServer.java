/*
 * Stand-in for the remote Shoutcast-style stream and file server the shipped track URLs point at
 * (it can't be had here). Loopback only, JDK only, one file:
 *     java stubs/StreamServer.java [PORT]      (default 8765)
 * Serves
 *   /live       an endless live stream: 8-bit mono PCM WAV generated in real time (a tone that
 *               changes every few seconds), with icy-name, icy-genre and icy-br headers;
 *   /7.html     the Shoutcast status line, computed from the clients connected to /live:
 *               CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE;
 *   /track.wav  a downloadable WAV of about one second, generated in code;
 *   /page.html  a small HTML page (a download that is not audio);
 * and 404 for anything else.
 */
package com.obvadex.petterapps.music.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class StreamServer {
    private static final int DEFAULT_PORT = 8765;
    private static final int SAMPLE_RATE = 8000;
    private static final int BITS_PER_SAMPLE = 8;
    /** Listener slots of /live; one more client gets 503. */
    private static final int CAPACITY = 32;
    private static final int SEGMENT_SECONDS = 10;
    private static final int CHUNKS_PER_SECOND = 10;
    private static final String STATION_NAME = "Loopback Tone Radio";
    private static final String GENRE = "Electronic";

    private final ServerSocket serverSocket;
    private final long startNanos = System.nanoTime();
    private final List<Socket> listeners = new ArrayList<>();
    private final Set<Socket> connections = new HashSet<>();
    private int peakListeners;
    private volatile boolean running = true;

    private StreamServer(final int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    /** Binds 127.0.0.1:port (0 = any free port) and starts accepting. */
    public static StreamServer start(final int port) throws IOException {
        final StreamServer server = new StreamServer(port);
        final Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                server.acceptLoop();
            }
        }, "StreamServer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Closes the server socket and every open connection. */
    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        synchronized (this) {
            for (final Socket socket : connections) {
                closeQuietly(socket);
            }
            connections.clear();
            listeners.clear();
        }
    }

    public static void main(final String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final StreamServer server = start(port);
        System.out.println("StreamServer on http://127.0.0.1:" + server.getPort() + "/ (/live, /7.html, /track.wav, /page.html)");
        while (server.running) {
            Thread.sleep(1000);
        }
    }

    private void acceptLoop() {
        while (running) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            synchronized (this) {
                if (!running) {
                    closeQuietly(socket);
                    return;
                }
                connections.add(socket);
            }
            final Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        handle(socket);
                    } catch (IOException e) {
                        // the client went away
                    } finally {
                        synchronized (StreamServer.this) {
                            connections.remove(socket);
                            listeners.remove(socket);
                        }
                        closeQuietly(socket);
                    }
                }
            }, "StreamServer-client");
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void handle(final Socket socket) throws IOException {
        socket.setSoTimeout(10000);
        final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        final String requestLine = in.readLine();
        if (requestLine == null) {
            return;
        }
        // The request headers are read and not needed.
        String header = in.readLine();
        // Every request header is dropped, Icy-MetaData included, so /live never interleaves
        // metadata blocks, whereas a real streaming server of this kind inserts them at
        // icy-metaint intervals when a client sends Icy-MetaData: 1.
        while (header != null && header.length() > 0) {
            header = in.readLine();
        }
        final String[] parts = requestLine.split(" ");
        final OutputStream out = socket.getOutputStream();
        if (parts.length < 2) {
            sendText(out, "400 Bad Request", "text/plain", "bad request\n", true);
            return;
        }
        final String method = parts[0];
        final boolean withBody = !"HEAD".equals(method);
        if (!"GET".equals(method) && withBody) {
            sendText(out, "405 Method Not Allowed", "text/plain", "method not allowed\n", true);
            return;
        }
        String path = parts[1];
        final int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        if ("/live".equals(path)) {
            streamLive(socket, out, withBody);
        } else if ("/7.html".equals(path)) {
            sendText(out, "200 OK", "text/html", "<html><body>" + statusLine() + "</body></html>", withBody);
        } else if ("/track.wav".equals(path)) {
            final byte[] wav = trackWav();
            sendHeaders(out, "200 OK", "audio/wav", wav.length, "");
            if (withBody) {
                out.write(wav);
            }
            out.flush();
        } else if ("/page.html".equals(path)) {
            sendText(out, "200 OK", "text/html", "<!DOCTYPE html>\n<html><head><title>Stream server</title></head>\n"
                    + "<body><h1>Stream server</h1><p>This is a web page, not an audio file.</p>"
                    + "<p><a href=\"/track.wav\">track.wav</a></p></body></html>\n", withBody);
        } else {
            sendText(out, "404 Not Found", "text/plain", "not found\n", withBody);
        }
    }

    private void streamLive(final Socket socket, final OutputStream out, final boolean withBody) throws IOException {
        synchronized (this) {
            if (listeners.size() >= CAPACITY) {
                sendText(out, "503 Service Unavailable", "text/plain", "server full\n", withBody);
                return;
            }
            if (withBody) {
                listeners.add(socket);
                peakListeners = Math.max(peakListeners, listeners.size());
            }
        }
        sendHeaders(out, "200 OK", "audio/wav", -1, "icy-name: " + STATION_NAME + "\r\n"
                + "icy-genre: " + GENRE + "\r\n"
                + "icy-br: " + bitrateKbps() + "\r\n"
                + "icy-pub: 0\r\n"
                + "Cache-Control: no-cache\r\n");
        if (!withBody) {
            out.flush();
            return;
        }
        out.write(wavHeader(0xFFFFFFFFL - 36));
        // Every listener hears the same broadcast: the sample index follows the server's clock.
        long sample = elapsedSamples();
        final int chunk = SAMPLE_RATE / CHUNKS_PER_SECOND;
        final byte[] buffer = new byte[chunk];
        while (running) {
            final long due = elapsedSamples();
            if (due - sample > SAMPLE_RATE) {
                // A stalled client skips ahead instead of falling further behind.
                sample = due - chunk;
            }
            if (sample + chunk > due) {
                try {
                    Thread.sleep(Math.max(1, (sample + chunk - due) * 1000 / SAMPLE_RATE));
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            for (int i = 0; i < chunk; i++) {
                buffer[i] = toneSample(sample + i);
            }
            out.write(buffer);
            out.flush();
            sample += chunk;
        }
    }

    private synchronized String statusLine() {
        final Set<InetAddress> unique = new HashSet<>();
        for (final Socket socket : listeners) {
            unique.add(socket.getInetAddress());
        }
        // STREAMSTATUS is always 1 here, while a real server of this kind reports 0 whenever no
        // source feeds the stream.
        return listeners.size() + ",1," + peakListeners + "," + CAPACITY + "," + unique.size() + ","
                + bitrateKbps() + "," + songTitle(elapsedSamples());
    }

    private long elapsedSamples() {
        return (System.nanoTime() - startNanos) * SAMPLE_RATE / 1000000000L;
    }

    private static int bitrateKbps() {
        return SAMPLE_RATE * BITS_PER_SAMPLE / 1000;
    }

    /** Semitone step 0..12 above A3 for the segment holding this sample. */
    private static int step(final long sample) {
        return (int) ((sample / ((long) SAMPLE_RATE * SEGMENT_SECONDS)) % 13);
    }

    private static double frequency(final long sample) {
        return 220.0 * Math.pow(2.0, step(sample) / 12.0);
    }

    private static String songTitle(final long sample) {
        return "Tone " + Math.round(frequency(sample)) + " Hz";
    }

    private static byte toneSample(final long sample) {
        final double t = (double) sample / SAMPLE_RATE;
        return (byte) (128 + Math.round(60 * Math.sin(2 * Math.PI * frequency(sample) * t)));
    }

    /** About one second of a 440 Hz tone, fading out, as a complete WAV file. */
    private static byte[] trackWav() {
        final int samples = SAMPLE_RATE;
        final byte[] header = wavHeader(samples);
        final byte[] wav = new byte[header.length + samples];
        System.arraycopy(header, 0, wav, 0, header.length);
        for (int i = 0; i < samples; i++) {
            final double fade = 1.0 - (double) i / samples;
            wav[header.length + i] = (byte) (128 + Math.round(80 * fade * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)));
        }
        return wav;
    }

    /** 44-byte RIFF header for mono 8-bit PCM with dataSize bytes of samples. */
    private static byte[] wavHeader(final long dataSize) {
        final byte[] h = new byte[44];
        ascii(h, 0, "RIFF");
        le32(h, 4, dataSize + 36);
        ascii(h, 8, "WAVE");
        ascii(h, 12, "fmt ");
        le32(h, 16, 16);
        le16(h, 20, 1);
        le16(h, 22, 1);
        le32(h, 24, SAMPLE_RATE);
        le32(h, 28, SAMPLE_RATE * BITS_PER_SAMPLE / 8);
        le16(h, 32, BITS_PER_SAMPLE / 8);
        le16(h, 34, BITS_PER_SAMPLE);
        ascii(h, 36, "data");
        le32(h, 40, dataSize);
        return h;
    }

    private static void ascii(final byte[] b, final int at, final String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void le16(final byte[] b, final int at, final int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    private static void le32(final byte[] b, final int at, final long v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    private static void sendText(final OutputStream out, final String status, final String type, final String body,
                                 final boolean withBody) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        sendHeaders(out, status, type + "; charset=utf-8", bytes.length, "");
        if (withBody) {
            out.write(bytes);
        }
        out.flush();
    }

    /** HTTP/1.0 headers; length -1 leaves Content-Length out (the body ends when the connection closes). */
    private static void sendHeaders(final OutputStream out, final String status, final String type, final long length,
                                    final String extra) throws IOException {
        final StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.0 ").append(status).append("\r\n");
        sb.append("Server: StreamServer stand-in\r\n");
        sb.append("Content-Type: ").append(type).append("\r\n");
        if (length >= 0) {
            sb.append("Content-Length: ").append(length).append("\r\n");
        }
        sb.append(extra);
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void closeQuietly(final Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // nothing left to do
        }
    }
}
