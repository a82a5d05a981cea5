/*
 * Drives one source and one listener through /live and checks two views of that traffic. The
 * context's Monitor is read while both peers are connected. The events the bus delivered are read
 * after both peers are gone. Monitor counters and events are updated asynchronously, so the test
 * first polls with waitFor until the expected state appears or five seconds pass. The source
 * connection, status request and AUTH come from IcecastMetadataTest.
 */
package com.belnovik.streaming.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovik.streaming.TestServer;
import com.belnovik.streaming.context.StreamingContext.Event;
import com.belnovik.streaming.context.StreamingContext.Monitor;
import com.belnovik.streaming.metadata.MetadataUpdate;
import com.belnovik.streaming.metadata.handler.IcecastMetadataTest;

import java.net.Socket;
import java.net.URI;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/**
 * The monitor lists a connected source and listener with their byte counts, and the
 * context's event bus receives the mount point, connection and metadata events.
 */
class MonitorAndEventsTest {

    private static final URI LIVE = URI.create("/live");

    @Test
    void monitorListsPeersAndBusGetsEvents() throws Exception {
        try (TestServer server = new TestServer()) {
            Monitor monitor = server.server.getContext().monitor();
            byte[] mp3 = TestServer.resource("sine.mp3");
            try (Socket source = IcecastMetadataTest.source(server)) {
                // Sets the metadata through the admin endpoint before any audio, so a
                // MetadataEvent for /live is expected later.
                assertEquals("HTTP/1.1 200 OK", IcecastMetadataTest.status(server,
                        "/admin/metadata?mount=/live&mode=updinfo&song=Artist+-+Title", IcecastMetadataTest.AUTH));
                Socket listener = server.request("GET /live HTTP/1.1", "User-Agent: test");
                TestServer.readHead(listener.getInputStream());
                source.getOutputStream().write(mp3);
                // Blocks until 1000 bytes have reached the listener, so its bytesOut is at least
                // that when the monitor is read.
                listener.getInputStream().readNBytes(1000);

                // The publisher entry can lag the socket writes, so the test waits until its
                // inbound byte count covers the whole file.
                waitFor(() -> !monitor.publishers().tcp().list(null).isEmpty()
                        && monitor.publishers().tcp().list(null).get(0).bytesIn >= mp3.length);
                List<Monitor.Publishers.TCP.Publisher> publishers = monitor.publishers().tcp().list(null);
                assertEquals(1, publishers.size());
                assertEquals(LIVE, publishers.get(0).uri);
                // The source socket's own local port, as the server sees it from the other end of
                // the connection.
                assertEquals("127.0.0.1:" + source.getLocalPort(), publishers.get(0).address);
                // The single subscription is the listener connected above.
                assertEquals(1, publishers.get(0).subscriptions);

                List<Monitor.Subscribers.HTTP.Subscriber> subscribers = monitor.subscribers().http().list(null);
                assertEquals(1, subscribers.size());
                assertEquals(LIVE, subscribers.get(0).uri);
                assertEquals("test", subscribers.get(0).userAgent);
                assertTrue(subscribers.get(0).bytesOut >= 1000, "bytesOut " + subscribers.get(0).bytesOut);
                // The predicate filters the entries.
                assertTrue(monitor.subscribers().http().list(c -> false).isEmpty());
                // Closed inside the source's try block, so the listener disconnects before the
                // source does.
                listener.close();
            }
            // Both RELEASED events plus an empty publisher list show that the server has finished
            // with both connections.
            waitFor(() -> count(server, Event.PeerType.SOURCE, Event.PeerState.RELEASED) == 1
                    && count(server, Event.PeerType.TARGET, Event.PeerState.RELEASED) == 1
                    && monitor.publishers().tcp().list(null).isEmpty());

            // Exactly one ACCEPTED event of each type, so no peer was counted twice.
            assertEquals(1, count(server, Event.PeerType.SOURCE, Event.PeerState.ACCEPTED));
            assertEquals(1, count(server, Event.PeerType.TARGET, Event.PeerState.ACCEPTED));
            assertTrue(server.events.stream().anyMatch(e -> e instanceof Event.MountPointEvent
                    && LIVE.equals(((Event.MountPointEvent) e).uri)
                    && ((Event.MountPointEvent) e).state == Event.MountPointState.ADDED));
            assertTrue(server.events.stream().anyMatch(e -> e instanceof Event.MetadataEvent
                    && LIVE.equals(((Event.MetadataEvent) e).uri)
                    && "Artist - Title".equals(((MetadataUpdate.IcecastMetadataUpdate)
                            ((Event.MetadataEvent) e).metadata).getMetadata())));
        }
    }

    private static long count(TestServer server, Event.PeerType type, Event.PeerState state) {
        // Counts only connection events on /live that match both the peer type and the state.
        return server.events.stream().filter(e -> e instanceof Event.ConnectionEvent
                && LIVE.equals(((Event.ConnectionEvent) e).uri)
                && ((Event.ConnectionEvent) e).type == type && ((Event.ConnectionEvent) e).state == state).count();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms against a 5 s deadline and fails with "timed out" once the deadline
        // passes.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }
}
