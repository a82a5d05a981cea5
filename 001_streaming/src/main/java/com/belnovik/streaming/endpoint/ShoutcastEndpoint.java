/*
 * Accepts Shoutcast source sockets, decodes their messages and runs the two-step handshake before
 * handing off to a subclass. A cipher-key request must come first: it checks the version and
 * stores a random hex key on the channel. An auth request then requires that key, validates its
 * four colon-separated fields, decodes uid and auth with a cipher built from the key, and passes
 * them to the abstract onAuth. Messages with any other known qualifier go to onPostAuth. Messages
 * with no qualifier get a NAK.
 */
package com.belnovik.streaming.endpoint;

import com.belnovik.io.endpoint.Endpoint;
import com.belnovik.streaming.protocol.shoutcast.ShoutcastCipher;
import com.belnovik.streaming.protocol.shoutcast.ShoutcastMessage;
import com.belnovik.streaming.protocol.shoutcast.ShoutcastMessageDecoder;
import com.belnovik.streaming.util.shoutcast.ShoutcastUtil;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.SocketChannel;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.security.SecureRandom;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A top-level Shoutcast protocol handling component. Message decoding and session authentication
 * is handled internally, while everything else is delegated to
 * the specified {@link com.belnovik.streaming.endpoint.ShoutcastEndpoint.SourceHandler}.
 */
public class ShoutcastEndpoint extends Endpoint.AbstractSocket {
    private static final Logger LOGGER = LoggerFactory.getLogger(ShoutcastEndpoint.class);

    /**
     * One Sharable instance is shared by every channel. Per-connection state lives in channel
     * attributes.
     */
    private final EndpointHandler endpointHandler = new EndpointHandler();

    private final SourceHandler sourceHandler;

    public ShoutcastEndpoint(InetSocketAddress address, long timeout, SourceHandler sourceHandler) {
        super(address, timeout);

        this.sourceHandler = sourceHandler;
    }

    @Override
    public void initChannel(SocketChannel ch) {
        // The decoder comes first, so EndpointHandler only ever sees ShoutcastMessage objects to
        // cast.
        ch.pipeline().addLast(new ShoutcastMessageDecoder(), endpointHandler);
    }

    @ChannelHandler.Sharable
    private class EndpointHandler extends ChannelHandlerAdapter {

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            // The message is released as soon as handle returns, so a SourceHandler that keeps it
            // past the call must retain it itself.
            try {
                sourceHandler.handle(ctx, (ShoutcastMessage) msg);
            } finally {
                ReferenceCountUtil.release(msg);
            }
        }
    }

    public static abstract class SourceHandler {

        /**
         * Per-channel session key. Its presence marks that the cipher exchange has completed.
         */
        private static final AttributeKey<String> KEY = AttributeKey.valueOf(
                SourceHandler.class, "key");

        protected static final String UID_DELIMITER = "@";

        protected static final String VERSION = "2.1";

        private static final SecureRandom RANDOM = new SecureRandom();

        public void handle(ChannelHandlerContext ctx, ShoutcastMessage message) {
            // With no qualifier to name the message, the NAK reuses the raw class and type from
            // its header.
            if (message.header.qualifier == null) {
                byte clazz = message.header.messageClass;
                short type = message.header.messageType;

                LOGGER.error("Unsupported message (class: [{}], type: [{}]). Dropping source."
                        , clazz, type);

                ShoutcastUtil.send(ctx.alloc(), ctx::writeAndFlush, clazz, type,
                        "NAK:Unsupported message.", true);

            } else if (ShoutcastMessage.Qualifier.BROADCAST_CIPHER_KEY.equals(message.header.qualifier)) {
                onCipher(ctx, message);
            } else if (ShoutcastMessage.Qualifier.BROADCAST_AUTH.equals(message.header.qualifier)) {
                onAuth(ctx, message);
            } else {
                onPostAuth(ctx, message);
            }
        }

        /**
         * A second cipher request on the same channel is refused with a sequence error. The
         * version check is a prefix match, so "2.1" and "2.1.3" both pass.
         */
        private void onCipher(ChannelHandlerContext ctx, ShoutcastMessage message) {
            String key = ctx.attr(KEY).get();
            if (key != null) {
                LOGGER.error("'Cipher exchange' request out of order.");
                ShoutcastUtil.sendAndClose(ctx, ShoutcastMessage.Qualifier.BROADCAST_CIPHER_KEY, "NAK:Sequence Error");
                return;
            }

            String version = new String(message.payloadBytes()).trim();
            if (!version.startsWith(VERSION)) {
                LOGGER.error("Invalid version [{}].", version);
                ShoutcastUtil.sendAndClose(ctx, ShoutcastMessage.Qualifier.BROADCAST_CIPHER_KEY, "NAK:Version Error");
                return;
            }

            // Eight random bytes give a 16-character hex key, which is sent in the ACK and kept
            // for decoding the auth message.
            byte[] random = new byte[8];
            RANDOM.nextBytes(random);

            ctx.attr(KEY).set(key = Hex.toHexString(random));

            ShoutcastUtil.send(ctx, ShoutcastMessage.Qualifier.BROADCAST_CIPHER_KEY, "ACK:" + key);
        }

        /**
         * Rejected with a sequence error unless the cipher exchange set the key first.
         */
        private void onAuth(ChannelHandlerContext ctx, ShoutcastMessage message) {
            String key = ctx.attr(KEY).get();
            if (key == null) {
                LOGGER.error("'Broadcast Authentication' request out of order.");
                ShoutcastUtil.sendAndClose(ctx, ShoutcastMessage.Qualifier.BROADCAST_AUTH, "NAK:2.1:Sequence Error");
                return;
            }

            String payload = new String(message.payloadBytes()).trim();
            // For example "2.1:1:abc:def" splits into version "2.1", stream "1", uid "abc" and
            // auth "def". String.split drops trailing empty strings, so "2.1:1:abc:" yields three
            // parts and fails here.
            String[] split = payload.split(":");
            if (split.length != 4) {
                LOGGER.error("Unexpected length of elements in payload af AUTH message: [{}].",
                        payload);

                ShoutcastUtil.sendAndClose(ctx, ShoutcastMessage.Qualifier.BROADCAST_AUTH
                        , "NAK:2.1:Parse Error");
                return;
            }

            String version = split[0];
            String sid = split[1];
            String uid = split[2];
            String auth = split[3];

            // Unlike the cipher step, an exact match is required, so "2.1.3" is rejected here.
            if (!version.equals(VERSION)) {
                LOGGER.error("Unsupported version, expected [{}] but got [{}].", VERSION, version);

                ShoutcastUtil.sendAndClose(ctx, ShoutcastMessage.Qualifier.BROADCAST_AUTH, "NAK:2.1:Version Error");
                return;
            }

            if (!sid.equals("1")) {
                LOGGER.error("Stream ID must be set to '1' but was [{}]", sid);

                ShoutcastUtil.sendAndClose(ctx, ShoutcastMessage.Qualifier.BROADCAST_AUTH, "NAK:2.1:Parse Error");
                return;
            }

            // Catches empty fields the length check lets through, such as "2.1:1::def".
            if (uid.isEmpty() || auth.isEmpty()) {
                LOGGER.error("Could not parse stream ID [{}] and/or authentication blob [{}]",
                        uid, auth);

                ShoutcastUtil.sendAndClose(ctx, ShoutcastMessage.Qualifier.BROADCAST_AUTH, "NAK:2.1:Parse Error");
                return;
            }

            // Both fields are decoded with the channel's key, and the decoded uid is what gets
            // logged as cleartext.
            ShoutcastCipher cipher = new ShoutcastCipher(false, key);
            uid = cipher.process(uid);
            auth = cipher.process(auth);

            LOGGER.debug("Cleartext uid: [{}]", uid);

            onAuth(ctx, uid, auth);
        }

        /**
         * Receives the decoded uid and auth. Replying and closing on failure are left to the
         * subclass.
         */
        public abstract void onAuth(ChannelHandlerContext ctx, String uid, String auth);

        /**
         * Receives every qualified message other than cipher-key and auth requests.
         */
        public abstract void onPostAuth(ChannelHandlerContext ctx, ShoutcastMessage message);
    }
}
