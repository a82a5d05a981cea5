/*
 * Checks end to end that a relay mount asks its upstream with Icy-MetaData: 1 and removes the
 * upstream's metadata blocks from the audio. It must pass on the content type and icy-name, raise
 * a MetadataEvent for the stream title and put that title into its own blocks every 16000 bytes.
 * Upstream, also used by RelayConnectorTest, is a scripted local server. Each connection is
 * answered by its own thread once the shared gate opens, and the connection is held until the
 * relay or close() ends it.
 */
package com.belnovik.streaming.mountpoint;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovik.streaming.TestServer;
import com.belnovik.streaming.context.StreamingContext;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The job of a relay mount point: it pulls an ICY stream from an upstream and serves it to its own
 * listeners, with the upstream's name and stream titles.
 */
class RelayMountPointTest {

    @Test
    void relaysUpstreamFramesNameAndTitlesToListeners() throws Exception {
        byte[] sine = TestServer.resource("sine.mp3");
        // Sixty copies of the file make a stream long enough for both listeners to read past 16000
        // bytes.
        byte[] audio = new byte[sine.length * 60];
        for (int i = 0; i < 60; i++) {
            System.arraycopy(sine, 0, audio, i * sine.length, sine.length);
        }
        try (Upstream upstream = new Upstream();
             TestServer server = new TestServer("relay./relay=" + upstream.url("/live"))) {
            upstream.replies.put("/live", out -> {
                out.write("ICY 200 OK\r\ncontent-type: audio/mpeg\r\nicy-name: Upstream Radio\r\nicy-metaint: 2000\r\n\r\n"
                        .getBytes(ISO_8859_1));
                // The upstream's interval is 2000: each 2000-byte run of audio is followed by a
                // length byte, which is 2 plus a 32-byte title the first time and 0 after that.
                for (int at = 0; at < audio.length; at += 2000) {
                    out.write(audio, at, 2000);
                    out.write(at == 0 ? new byte[] {2} : new byte[] {0});
                    if (at == 0) {
                        // copyOf pads the 28-byte title with zeros to the 32 bytes that a length
                        // byte of 2 promises.
                        out.write(Arrays.copyOf("StreamTitle='Upstream Song';".getBytes(ISO_8859_1), 32));
                    }
                    out.flush();
                    // The 5 ms pause per run spreads the stream over time, so the relay reads it
                    // while listeners are connected.
                    Thread.sleep(5);
                }
            });
            // This listener arrives before the upstream answers.
            Socket early = server.request("GET /relay HTTP/1.1", "Host: 127.0.0.1");
            Thread.sleep(300);
            // Not even a head is sent to the listener before the upstream has answered.
            assertEquals(0, early.getInputStream().available());
            upstream.gate.countDown();

            String head = TestServer.readHead(early.getInputStream());
            assertTrue(head.startsWith("HTTP/1.1 200 OK"), head);
            assertTrue(head.contains("content-type: audio/mpeg") && head.contains("icy-name: Upstream Radio"), head);
            // The upstream's audio without its metadata blocks; the MP3 frame decoder drops the two
            // frames that it synchronizes on (104 + 105 bytes), so the listener hears from the third.
            byte[] heard = early.getInputStream().readNBytes(5000);
            assertArrayEquals(Arrays.copyOfRange(audio, 209, 5209), heard);
            // The first request head the upstream got must ask for metadata, or the upstream would
            // send no titles.
            assertTrue(upstream.requests.poll(5, TimeUnit.SECONDS).contains("Icy-MetaData: 1"));

            StreamingContext.Event.MetadataEvent title = null;
            // This polls server.events every 50 ms, for at most 100 tries or about 5 s, until a
            // MetadataEvent appears.
            for (int i = 0; i < 100 && title == null; i++) {
                Thread.sleep(50);
                title = server.events.stream().filter(e -> e instanceof StreamingContext.Event.MetadataEvent)
                        .map(e -> (StreamingContext.Event.MetadataEvent) e).findFirst().orElse(null);
            }
            assertNotNull(title);
            // The event names the relay's own mount, not the upstream's path /live.
            assertEquals("/relay", title.uri.toString());

            Socket meta = server.request("GET /relay HTTP/1.1", "Host: 127.0.0.1", "Icy-MetaData: 1");
            InputStream in = meta.getInputStream();
            // The relay's interval of 16000 differs from the upstream's 2000, so the title is
            // framed again rather than passed through.
            assertTrue(TestServer.readHead(in).contains("icy-metaint: 16000"));
            in.readNBytes(16000);
            // The first byte after the interval is the length in 16-byte units, so 2 gives a
            // 32-byte block.
            String block = new String(in.readNBytes(in.read() * 16), ISO_8859_1);
            assertTrue(block.startsWith("StreamTitle='Upstream Song';"), block);
            early.close();
            meta.close();
        }
    }

    /**
     * A few-line upstream on 127.0.0.1. For each connection it reads the request head, waits for
     * the gate, writes the reply registered for the request path and then holds the connection
     * until the other side closes it.
     */
    static final class Upstream implements AutoCloseable {
        /**
         * A reply writes the whole response, head and body, to the raw stream; any exception it
         * throws just ends that connection.
         */
        interface Reply {
            void write(OutputStream out) throws Exception;
        }

        /**
         * Loopback socket, bound in the constructor and closed only by close().
         */
        final ServerSocket socket;
        /**
         * Replies are keyed by request path, the second token of the request line.
         */
        final Map<String, Reply> replies = new ConcurrentHashMap<>();
        /**
         * Holds every request head in arrival order, so tests can wait on it with poll.
         */
        final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        /**
         * Holds every accepted connection, so close() can end them and a test can drop one on
         * purpose.
         */
        final List<Socket> accepted = new CopyOnWriteArrayList<>();
        /**
         * A single latch shared by all connections; once counted down, later connections reply
         * without waiting.
         */
        final CountDownLatch gate = new CountDownLatch(1);

        Upstream() throws Exception {
            this(0);
        }

        /**
         * Port 0 takes any free port; a fixed port lets a test start an upstream at an address it
         * already gave the relay.
         */
        Upstream(int port) throws Exception {
            socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            // The accept loop ends only when close() closes the server socket and accept throws.
            Thread thread = new Thread(() -> {
                try {
                    while (true) {
                        Socket accept = socket.accept();
                        accepted.add(accept);
                        new Thread(() -> answer(accept)).start();
                    }
                } catch (Exception closed) {
                    // the test is over
                }
            });
            // As a daemon, the accept thread cannot keep the JVM running after the tests.
            thread.setDaemon(true);
            thread.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + socket.getLocalPort() + path;
        }

        private void answer(Socket accept) {
            try (accept) {
                String head = TestServer.readHead(accept.getInputStream());
                requests.add(head);
                // The wait is capped at 5 s and its result ignored, so a reply goes out even if
                // the gate never opens.
                gate.await(5, TimeUnit.SECONDS);
                replies.get(head.split(" ")[1]).write(accept.getOutputStream());
                accept.getOutputStream().flush();
                // This blocking read keeps the connection open until the relay or the test closes
                // it.
                accept.getInputStream().read();
            } catch (Exception closed) {
                // closed by the relay or the test
            }
        }

        @Override
        public void close() throws Exception {
            // The server socket is closed first to stop accepting, then each accepted connection
            // is closed, which ends the blocking read in answer.
            socket.close();
            for (Socket accept : accepted) {
                accept.close();
            }
        }
    }
}
