/*
 * Sends a Shoutcast v2 source to the Shoutcast proxy port of IcecastProxyTest's proxied server and
 * checks that listeners hear its data. The proxy re-keys the source and forwards it to the
 * server's own Shoutcast port. V2Source is a blocking socket client that builds its frames with
 * the program's ShoutcastUtil and ShoutcastMessage classes and encrypts the credentials with
 * ShoutcastCipher. Its calls follow the handshake order: auth, media type, setup, standby, then
 * data. ProxyErrorTest reuses it.
 */
package com.belnovik.streaming.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovik.codec.BitBuffer;
import com.belnovik.streaming.TestServer;
import com.belnovik.streaming.protocol.shoutcast.ShoutcastCipher;
import com.belnovik.streaming.protocol.shoutcast.ShoutcastMessage;
import com.belnovik.streaming.protocol.shoutcast.ShoutcastMessage.Qualifier;
import com.belnovik.streaming.util.shoutcast.ShoutcastUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * A Shoutcast v2 source sent to the Shoutcast proxy port, which re-keys and forwards it to the same
 * server's own Shoutcast port.
 */
class ShoutcastProxyTest {

    /** A v2 source client framing and encrypting with the server's own classes. */
    static final class V2Source implements AutoCloseable {
        final Socket socket;
        /**
         * The embedded channel only gathers the outbound frames that ShoutcastUtil.send writes.
         * call takes one of them per message sent.
         */
        private final EmbeddedChannel frames = new EmbeddedChannel();

        V2Source(TestServer server, String setting) throws IOException {
            socket = server.connect(setting);
        }

        /**
         * Writes exactly one frame and blocks for exactly one reply frame, so the exchange stays
         * in lockstep with the server.
         */
        String call(Qualifier qualifier, String payload) throws IOException {
            ShoutcastUtil.send(frames, qualifier, payload);
            write(frames.readOutbound());
            return reply();
        }

        /** Asks for a cipher key and authenticates as source@live with the given password. */
        String auth(String password) throws IOException {
            // The key reply is "ACK:" followed by the key, and the substring drops that prefix.
            String key = call(Qualifier.BROADCAST_CIPHER_KEY, "2.1").substring("ACK:".length());
            ShoutcastCipher cipher = new ShoutcastCipher(true, key);
            // The uid and the password are each encrypted with the cipher made from that key and
            // joined after the 2.1:1: prefix.
            return call(Qualifier.BROADCAST_AUTH, "2.1:1:" + cipher.process("source@live") + ":" + cipher.process(password));
        }

        /** Sends audio as DATA_MP3 messages of up to 1024 bytes. */
        void data(byte[] audio) throws IOException {
            // The audio is cut into chunks of at most 1024 bytes, so 2500 bytes go out as frames
            // of 1024, 1024 and 452 bytes.
            for (int offset = 0; offset < audio.length; offset += 1024) {
                int length = Math.min(1024, audio.length - offset);
                ByteBuf frame = Unpooled.buffer();
                BitBuffer bits = BitBuffer.newInstance(frame);
                try {
                    // The header is written through a BitBuffer onto frame. The finally recycles
                    // the BitBuffer even if the write throws.
                    ShoutcastMessage.Header.write(bits, Qualifier.DATA_MP3.messageClass, Qualifier.DATA_MP3.messageType, length);
                } finally {
                    bits.recycle();
                }
                // The payload follows the header, then the zero byte that ends every frame. The
                // header's length counts only the payload.
                write(frame.writeBytes(audio, offset, length).writeByte(0));
            }
        }

        /** Reads one message and returns its payload without the null terminator. */
        String reply() throws IOException {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[ShoutcastMessage.Header.LENGTH];
            in.readFully(header);
            // Header bytes 4 and 5 hold the big-endian payload length, so 0x00 then 0x04 gives 4.
            int length = (header[4] & 0xFF) << 8 | header[5] & 0xFF;
            // The extra byte also reads the trailing zero that follows every payload.
            byte[] body = new byte[length + 1];
            in.readFully(body);
            // Drops the last counted byte, the NUL that ends text payloads, so "ACK\0" with length
            // 4 becomes "ACK". max keeps an empty payload from giving a negative length.
            return new String(body, 0, Math.max(0, length - 1), StandardCharsets.ISO_8859_1);
        }

        private void write(ByteBuf frame) throws IOException {
            byte[] bytes = new byte[frame.readableBytes()];
            // The bytes are copied out and the buffer is released, so callers give up ownership of
            // frame.
            frame.readBytes(bytes).release();
            socket.getOutputStream().write(bytes);
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    @Test
    void v2SourceIsRekeyedAndItsDataReachesTargetListeners() throws Exception {
        try (TestServer server = IcecastProxyTest.proxiedServer(true);
             V2Source source = new V2Source(server, "proxy.shoutcast.port")) {
            assertEquals("ACK:2.1:Allow", source.auth("hackme"));
            assertEquals("ACK", source.call(Qualifier.BROADCAST_MEDIA_TYPE, "audio/mpeg"));
            assertEquals("ACK", source.call(Qualifier.BROADCAST_SETUP, "32:32"));
            assertEquals("ACK:Data transfer mode", source.call(Qualifier.BROADCAST_STANDBY, ""));
            // assertHeard pushes the audio through source::data, which sends it as DATA_MP3 frames
            // on the same connection.
            IcecastProxyTest.assertHeard(server, "/live", source::data);
        }
    }
}
