/*
 * Runs a real StreamingServer in-process and gives tests raw sockets to it. The constructor fills
 * default settings, applies overrides and starts the server. Every port is 0, so port numbers are
 * read back through getBoundAddress. Events from the context's bus collect in events for tests to
 * inspect after the traffic. close stops the server, so try-with-resources gives each test a fresh
 * one.
 */
package com.belnovik.streaming;

import com.belnovik.streaming.context.StreamingContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the program's own {@link StreamingServer} on 127.0.0.1 with ports that the OS picks, with
 * the mount points /live, /aac and /ogg (user source, password hackme), and talks to it over
 * sockets.
 */
public final class TestServer implements AutoCloseable {
    /**
     * Sent after "Authorization: Basic" by source and admin requests.
     */
    public static final String CREDENTIALS = "c288ixTrAzaxD3xkGQ=="; // source:hackme

    public final StreamingServer server;
    /**
     * A thread-safe list that the test thread can iterate without locking while other threads add
     * events.
     */
    public final List<StreamingContext.Event> events = new CopyOnWriteArrayList<>();

    /** Extra settings as key=value; they may override the defaults. */
    public TestServer(String... settings) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("bind.address", "127.0.0.1");
        properties.setProperty("icecast.port", "0");
        properties.setProperty("shoutcast.port", "0");
        properties.setProperty("mount./live", "source:hackme");
        properties.setProperty("mount./aac", "source:hackme");
        properties.setProperty("mount./ogg", "source:hackme");
        for (String setting : settings) {
            // Splits at the first = only, so values may contain =. An entry without = throws
            // ArrayIndexOutOfBoundsException.
            String[] keyValue = setting.split("=", 2);
            properties.setProperty(keyValue[0], keyValue[1]);
        }
        server = new StreamingServer(properties, events::add);
        server.start();
    }

    public int port(String setting) {
        // Throws a NullPointerException for a setting that was not bound.
        return server.getBoundAddress(setting).getPort();
    }

    /** A socket to the endpoint bound for the given port setting, with a 5 s read timeout. */
    public Socket connect(String setting) throws IOException {
        Socket socket = new Socket("127.0.0.1", port(setting));
        // A read that blocks longer than 5 s throws SocketTimeoutException, so a silent server
        // fails the test instead of hanging it.
        socket.setSoTimeout(5000);
        return socket;
    }

    /** Sends a request head (lines without CRLF; the blank line is added) to the Icecast port. */
    public Socket request(String... lines) throws IOException {
        Socket socket = connect("icecast.port");
        // ("A", "B") becomes "A\r\nB\r\n\r\n". ISO-8859-1 maps each char to exactly one byte.
        socket.getOutputStream().write((String.join("\r\n", lines) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        return socket;
    }

    /** Reads a response head up to and including the blank line. */
    public static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reads one byte at a time, so nothing after the head is consumed and the body stays in
        // the stream for the caller.
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                // At end of stream, the partial head read so far is returned as it is.
                break;
            }
            head.write(b);
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    public static byte[] resource(String name) throws IOException {
        try (InputStream in = TestServer.class.getResourceAsStream("/" + name)) {
            // Looked up from the classpath root. A missing resource leaves in null, and
            // readAllBytes then throws a NullPointerException.
            return in.readAllBytes();
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
