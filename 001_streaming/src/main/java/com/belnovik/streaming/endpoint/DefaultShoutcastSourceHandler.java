/*
 * Runs the server side of a Shoutcast source connection: it authenticates the encoder, answers its
 * setup requests, and then forwards its audio payloads down the Netty pipeline. onAuth resolves
 * and authorizes a mount point. onPostAuth then routes each later message to a broadcast, metadata
 * or data handler. Per-channel progress is kept in a State object and a transfer-mode flag, both
 * held as channel attributes. Every setup request needs a mount point from a successful auth
 * first. Stand-by also needs a media type, and data is accepted only after the mount point has
 * accepted the source.
 */
package com.belnovik.streaming.endpoint;

import static com.belnovik.streaming.protocol.shoutcast.ShoutcastMessage.Qualifier.BROADCAST;
import static com.belnovik.streaming.protocol.shoutcast.ShoutcastMessage.Qualifier.BROADCAST_BUFFER_SIZE;
import static com.belnovik.streaming.protocol.shoutcast.ShoutcastMessage.Qualifier.BROADCAST_ICY_NAME;
import static com.belnovik.streaming.protocol.shoutcast.ShoutcastMessage.Qualifier.BROADCAST_MEDIA_TYPE;
import static com.belnovik.streaming.protocol.shoutcast.ShoutcastMessage.Qualifier.BROADCAST_PAYLOAD_SIZE;
import static com.belnovik.streaming.protocol.shoutcast.ShoutcastMessage.Qualifier.BROADCAST_STANDBY;
import static com.belnovik.streaming.protocol.shoutcast.ShoutcastMessage.Qualifier.DATA;
import static com.belnovik.streaming.protocol.shoutcast.ShoutcastMessage.Qualifier.META;
import static com.belnovik.streaming.protocol.shoutcast.ShoutcastMessage.Qualifier.META_XML_SHOUT;
import static com.belnovik.streaming.util.shoutcast.ShoutcastUtil.send;
import static com.belnovik.streaming.util.shoutcast.ShoutcastUtil.sendAndClose;

import com.belnovik.streaming.StreamingMediaType;
import com.belnovik.streaming.connection.SocketStreamingConnection;
import com.belnovik.streaming.connection.StreamingConnection;
import com.belnovik.streaming.connection.StreamingConnection.EventHandler;
import com.belnovik.streaming.context.StreamingContext;
import com.belnovik.streaming.endpoint.ShoutcastEndpoint.SourceHandler;
import com.belnovik.streaming.metadata.ShoutcastXmlMetadata;
import com.belnovik.streaming.mountpoint.DefaultMountPointResolver;
import com.belnovik.streaming.mountpoint.HttpMountPoint;
import com.belnovik.streaming.mountpoint.MountPoint;
import com.belnovik.streaming.mountpoint.MountPointResolver;
import com.belnovik.streaming.protocol.shoutcast.ShoutcastMessage;
import com.belnovik.streaming.protocol.shoutcast.ShoutcastMessage.Qualifier;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.SocketChannel;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;
import io.netty.util.AttributeMap;

import java.net.URI;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultShoutcastSourceHandler extends SourceHandler {

   private static final Logger LOGGER = LoggerFactory.getLogger(DefaultShoutcastSourceHandler.class);

   /**
    * Key for the per-channel State; state() reads it and creates the State on first use.
    */
   private static final AttributeKey<State> STATE = AttributeKey.valueOf(DefaultShoutcastSourceHandler.class, "state");
   /**
    * Set to true only in ConnectionHandler.accepted; until then metadata is ignored and data
    * closes the connection.
    */
   private static final AttributeKey<Object> TRANSFER_MODE = AttributeKey.valueOf(DefaultShoutcastSourceHandler.class, "transfer-mode");

   /**
    * Qualifiers that get a plain "ACK" from onBroadcast and no other handling.
    */
   private static final EnumSet<Qualifier> ACK_ALL = EnumSet.of(
         Qualifier.BROADCAST_ICY_GENRE,
         Qualifier.BROADCAST_ICY_URL,
         Qualifier.BROADCAST_ICY_PUB,
         Qualifier.BROADCAST_FLUSH_META,
         Qualifier.BROADCAST_LISTENER_AUTH,
         Qualifier.BROADCAST_FILE_BEGIN
   );

   /**
    * A single static resolver shared by every handler instance; it turns the "/stream" URI built
    * in onAuth into a mount point.
    */
   private static final MountPointResolver<HttpMountPoint> RESOLVER = new DefaultMountPointResolver();

   private final StreamingContext context;

   public DefaultShoutcastSourceHandler(StreamingContext context) {
      this.context = context;
   }

   @Override
   public void onAuth(ChannelHandlerContext ctx, String uid, String auth) {
      // The uid is expected as "user@stream", so "dj@rock" gives user "dj" and stream "rock".
      State state = state(ctx);

      String[] split = uid.split("@");

      // Exactly two parts are needed. "a@b@c" yields three, and "dj@" yields one because
      // String.split drops trailing empty strings, so both get a parse-error NAK and the channel
      // is closed.
      if (split.length != 2) {
         LOGGER.error("Could not extract stream and user from uid [{}].", uid);
         sendAndClose(ctx, Qualifier.BROADCAST_AUTH, "NAK:2.1:Parse Error");
         return;
      }

      final String user = split[0];
      final String stream = split[1];

      // The URI is stored before resolution, so it is set even when auth later fails; State.uri
      // then serves as the source URI in onStandby.
      state.uri = URI.create("/" + stream);
      HttpMountPoint mountPoint = RESOLVER.resolve(context, state.uri);
      if (mountPoint == null) {
         LOGGER.error("Could not resolve a mount point for [{}]", state.uri);
         sendAndClose(ctx, Qualifier.BROADCAST_AUTH, "NAK:2.1:Stream Moved");
         return;
      }

      if (!mountPoint.authorize(user, auth)) {
         LOGGER.error("Unauthorized source for [{}] : [{}].", state.uri, user);
         sendAndClose(ctx, Qualifier.BROADCAST_AUTH, "NAK:2.1:Deny");
         return;
      }

      // Setting mountPoint only after authorization succeeds makes it the gate that every later
      // setup handler checks.
      state.mountPoint = mountPoint;
      send(ctx, Qualifier.BROADCAST_AUTH, "ACK:2.1:Allow");
   }

   @Override
   public void onPostAuth(ChannelHandlerContext ctx, ShoutcastMessage message) {
      // BROADCAST, META and DATA are tested in that order, and the first group that contains the
      // qualifier wins. A qualifier in none of them throws out of this method instead of being
      // answered.
      if (BROADCAST.contains(message.header.qualifier)) {
         onBroadcast(ctx, message);
      } else if (META.contains(message.header.qualifier)) {
         onMeta(ctx, message);
      } else if (DATA.contains(message.header.qualifier)) {
         onData(ctx, message);
      } else {
         throw new RuntimeException("Unexpected qualifier: " + message.header.qualifier);
      }
   }

   private void onBroadcast(ChannelHandlerContext ctx, ShoutcastMessage message) {
      LOGGER.debug("Handling broadcast message: [{}].", message.header.qualifier);
      // Qualifiers in BROADCAST that match none of these branches and are not in ACK_ALL get no
      // reply at all.
      if (BROADCAST_MEDIA_TYPE.equals(message.header.qualifier)) {
         onMediaType(ctx, message);
      } else if (Qualifier.BROADCAST_SETUP.equals(message.header.qualifier)) {
         onSetup(ctx, message);
      } else if (BROADCAST_BUFFER_SIZE.equals(message.header.qualifier)) {
         onBufferSize(ctx, message);
      } else if (BROADCAST_ICY_NAME.equals(message.header.qualifier)) {
         onIcyName(ctx, message);
      } else if (BROADCAST_PAYLOAD_SIZE.equals(message.header.qualifier)) {
         onPayloadSize(ctx, message);
      } else if (BROADCAST_STANDBY.equals(message.header.qualifier)) {
         onStandby(ctx);
      } else if (ACK_ALL.contains(message.header.qualifier)) {
         acknowledge(ctx, message.header.qualifier);
      }
   }

   /**
    * This method sets the stream's media type from the announced payload.
    */
   private void onMediaType(ChannelHandlerContext ctx, ShoutcastMessage message) {
      State state = state(ctx);
      Qualifier qualifier = message.header.qualifier;

      if (state.mountPoint == null) {
         LOGGER.error("'Media type' request out of order.");
         sendAndClose(ctx, qualifier, "NAK:Sequence Error");
         return;
      }

      // The payload is trimmed before lookup, so trailing whitespace or a newline after the media
      // type does not make it unsupported.
      String payload = new String(message.payloadBytes()).trim();
      state.mediaType = StreamingMediaType.forMediaType(payload);
      // forMediaType returns null for an unknown type, and the resulting null mediaType also makes
      // a later stand-by request fail its sequence check.
      if (state.mediaType != null) {
         send(ctx, qualifier, "ACK");
      } else {
         LOGGER.error("Unsupported media type: [{}], dropping connection.", payload);
         sendAndClose(ctx, qualifier, "NAK:Unsupported media type.");
      }
   }

   /**
    * This method handles a request to setup a broadcast stream.
    */
   private void onSetup(ChannelHandlerContext ctx, ShoutcastMessage message) {
      State state = state(ctx);
      Qualifier qualifier = message.header.qualifier;

      if (state.mountPoint == null) {
         LOGGER.error("'Setup broadcast' request out of order.");
         sendAndClose(ctx, qualifier, "NAK:Sequence Error");
         return;
      }

      String payload = new String(message.payloadBytes());
      // Payload is "avg:max", e.g. "128000:128000". The values are only logged and not stored, and
      // fields past the second are ignored.
      String[] split = payload.split(":");

      if (split.length < 2) {
         LOGGER.error("Could not parse bitrates from [{}].", payload);
         sendAndClose(ctx, qualifier, "NAK:Parse Error");
         return;
      }

      String avgBitrate = split[0];
      String maxBitrate = split[1];
      LOGGER.debug("Bitrate (b/s): [{}] avg., [{}] max.", avgBitrate, maxBitrate);

      send(ctx, qualifier, "ACK");
   }

   /**
    * Handles buffer size negotiation.
    */
   private void onBufferSize(ChannelHandlerContext ctx, ShoutcastMessage message) {
      State state = state(ctx);
      Qualifier qualifier = message.header.qualifier;

      if (state.mountPoint == null) {
         LOGGER.error("'Negotiate buffer size' request out of order.");
         sendAndClose(ctx, qualifier, "NAK:Sequence Error");
         return;
      }

      String payload = new String(message.payloadBytes());
      String[] split = payload.split(":");

      if (split.length < 2) {
         LOGGER.error("Could not parse buffer sizes from [{}].", payload);
         sendAndClose(ctx, qualifier, "NAK:Parse Error");
         return;
      }

      String desired = split[0];
      String minimum = split[1];
      LOGGER.debug("Buffer size (KB): [{}] desired, [{}] minimum.", desired, minimum);

      // we are just going to reflect the desired buffer size
      send(ctx, qualifier, "ACK:" + desired);
   }

   /**
    * Handles the ICY server name.
    */
   private void onIcyName(ChannelHandlerContext ctx, ShoutcastMessage message) {
      State state = state(ctx);
      Qualifier qualifier = message.header.qualifier;

      if (state.mountPoint == null) {
         LOGGER.error("'Configure ICY-name' request out of order.");
         sendAndClose(ctx, qualifier, "NAK:Sequence Error");
         return;
      }

      state.name = new String(message.payloadBytes()).trim();
      // The trimmed name is kept in State and also pushed to the mount point as its display name.
      state.mountPoint.setDisplayName(state.name);
      acknowledge(ctx, qualifier);
   }

   /**
    * Handles max payload size negotiation.
    */
   private void onPayloadSize(ChannelHandlerContext ctx, ShoutcastMessage message) {
      State state = state(ctx);
      Qualifier qualifier = message.header.qualifier;

      if (state.mountPoint == null) {
         LOGGER.error("'Negotiate max payload size' request out of order.");
         sendAndClose(ctx, qualifier, "NAK:Sequence Error");
         return;
      }

      String payload = new String(message.payloadBytes()).trim();
      // Payload is "desired:minimum" in bytes.
      String[] split = payload.split(":");

      if (split.length < 2) {
         LOGGER.error("Could not parse payload sizes from [{}].", payload);
         sendAndClose(ctx, qualifier, "NAK:Parse Error");
         return;
      }

      String desired = split[0];
      String minimum = split[1];

      // Both values must be at most 16377. "16000:1000" is answered "ACK:16000", while
      // "20000:1000" gets a NAK and the channel is closed. A non-numeric field makes
      // Integer.parseInt throw NumberFormatException out of this method.
      if (Integer.parseInt(desired) > 16377 || Integer.parseInt(minimum) > 16377) {
         LOGGER.error("Payload sizes must be less than 16337. Found [{}]-[{}].", desired, minimum);
         sendAndClose(ctx, qualifier, "NAK:Payload Size Error");
         return;
      }

      LOGGER.debug("Max payload size (B): [{}] desired, [{}] minimum.", desired, minimum);

      // we are just going to reflect the desired payload size
      send(ctx, qualifier, "ACK:" + desired);
   }

   /**
    * Handles the stand by request.
    */
   private void onStandby(ChannelHandlerContext ctx) {
      State state = state(ctx);
      // Stand-by needs both a successful auth and an accepted media type, because the source
      // connection is built from the URI and media type.
      if (state.mountPoint == null || state.mediaType == null) {
         LOGGER.error("'Stand by' request out of order.");
         sendAndClose(ctx, BROADCAST_STANDBY, "NAK:Sequence Error");
         return;
      }

      // we need to prevent the channel from reading any more data until
      // the proxy connection is established and ready to receive data.
      ctx.channel().config().setAutoRead(false);

      // The source connection wraps this same socket channel, using the stream URI and media type
      // gathered during setup.
      StreamingConnection source = new SocketStreamingConnection(
            (SocketChannel) ctx.channel(), state.uri, context, state.mediaType);

      try {
         // The handler is added before connectSource so it is already in the pipeline when the
         // mount point reports acceptance or rejection. The stand-by ACK is not sent here but in
         // ConnectionHandler.accepted.
         ctx.pipeline().addLast(new ConnectionHandler(source, state.mountPoint));
         state.mountPoint.connectSource(source);
      } catch (Exception e) {
         LOGGER.error("Source connection failed.", e);
         // A throwing connectSource is answered the same way as a rejection, with "Stream In Use",
         // and the channel is closed.
         sendAndClose(ctx, BROADCAST_STANDBY, "NAK:Stream In Use");
      }
   }

   /**
    * Handles inline metadata.
    */
   private void onMeta(ChannelHandlerContext ctx, ShoutcastMessage message) {
      Qualifier qualifier = message.header.qualifier;
      // Metadata arriving before transfer mode is dropped silently, and the connection stays open;
      // that differs from onData, which closes it.
      if (ctx.attr(TRANSFER_MODE).get() == null) {
         LOGGER.warn("Ignoring metadata. Not in transfer mode.");
         return;
      }

      if (!META_XML_SHOUT.equals(qualifier)) {
         LOGGER.warn("Ignoring metadata. Message class: [{}].", qualifier);
         return;
      }

      // Only XML metadata is handled. The first six payload bytes form a prefix, and the text
      // starts at offset 6.
      byte[] bytes = message.payloadBytes();
      if (bytes.length < 6) {
         LOGGER.warn("Ignoring metadata. Payload too short: [{}].", bytes.length);
         return;
      }

      // Bytes 2 and 3 are read as a big-endian count: 0x00 0x01 gives span 1. Only single-part
      // metadata (span 1) is processed, and multi-part messages are ignored.
      int span = (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
      if (span != 1) {
         LOGGER.warn("Ignoring metadata. Span of metadata: [{}].", span);
         return;
      }

      LOGGER.debug("Handling metadata message: [{}].", qualifier);
      // With payloadLength 40, length is 34 and the text is bytes 6 to 39. The bounds check keeps
      // the String constructor inside the array when the header length disagrees with the bytes
      // actually present.
      int length = message.header.payloadLength - 6;
      if (length < 0 || length > bytes.length - 6) {
         LOGGER.warn("Ignoring metadata. Invalid payload length: [{}].", message.header.payloadLength);
         return;
      }

      try {
         // Parsed metadata is sent down the pipeline as a user event, not as a read. A parse
         // failure is only logged, and the connection stays open.
         ctx.pipeline().fireUserEventTriggered(ShoutcastXmlMetadata.toMetaUpdate(new String(bytes, 6, length)));
      } catch (Exception e) {
         LOGGER.error("Failed to parse metadata.", e);
      }
   }

   private void onData(ChannelHandlerContext ctx, ShoutcastMessage message) {
      State state = state(ctx);
      // Data before transfer mode closes the channel. Because transfer mode is set only after a
      // stand-by that required a media type, state.mediaType is non-null past this check.
      if (ctx.attr(TRANSFER_MODE).get() == null) {
         LOGGER.error("Received data while not in transfer mode.");
         ctx.close();
         return;
      }

      // Each data qualifier maps to a media type, and it must equal the one announced in
      // onMediaType or the channel is closed.
      StreamingMediaType mediaType = Qualifier.mediaType(message.header.qualifier);
      if (!state.mediaType.equals(mediaType)) {
         LOGGER.error("Received data of media type [{}] when [{}] was advertised.", mediaType, state.mediaType);
         ctx.close();
         return;
      }

      ByteBuf content = message.content();
      // Setting the indices skips the header and cuts the buffer to exactly payloadLength bytes,
      // so downstream handlers see only audio. retain() adds a reference to the forwarded buffer.
      content.readerIndex(ShoutcastMessage.Header.LENGTH);
      content.writerIndex(ShoutcastMessage.Header.LENGTH + message.header.payloadLength);
      ctx.fireChannelRead(content.retain());
   }

   /**
    * Lazily creates the State on first access, so every handler method can call this without
    * checking for null.
    */
   private static State state(AttributeMap map) {
      Attribute<State> attr = map.attr(STATE);
      State state = attr.get();

      if (state == null) {
         attr.set(state = new State());
      }

      return state;
   }

   private static void acknowledge(ChannelHandlerContext ctx, Qualifier qualifier) {
      LOGGER.debug("Acknowledging: [{}].", qualifier);
      send(ctx, qualifier, "ACK");
   }

   /**
    * Mutable per-channel state filled in during the handshake: uri and mountPoint by onAuth,
    * mediaType by onMediaType, name by onIcyName.
    */
   private static class State {
      URI uri;
      StreamingMediaType mediaType;
      HttpMountPoint mountPoint;
      String name;
   }

   /**
    * Temporary pipeline handler that turns the mount point's decision about the source into the
    * reply to the pending stand-by request.
    */
   private static final class ConnectionHandler extends EventHandler<StreamingConnection> {

      private ConnectionHandler(StreamingConnection connection, MountPoint mountPoint) {
         super(connection, mountPoint);
      }

      @Override
      protected void rejected(ChannelHandlerContext ctx) {
         LOGGER.info("Shoutcast source rejected by [{}].", mountPoint.getUri());
         // Rejection answers stand-by with a NAK and closes the channel, so autoRead never gets
         // turned back on.
         sendAndClose(ctx, BROADCAST_STANDBY, "NAK:Stream In Use");
      }

      @Override
      protected void accepted(ChannelHandlerContext ctx) {
         LOGGER.info("Shoutcast source accepted by [{}].", mountPoint.getUri());
         // now that the proxy connection is established and ready to receive data,
         // we are finally going to acknowledge the stand by request and allow
         // the source client to begin transferring data.
         send(ctx, BROADCAST_STANDBY, "ACK:Data transfer mode");
         // The flag is set and reading resumed only after the ACK is sent, so the encoder's data
         // is read only once the mount point can take it. Removing the handler afterwards leaves
         // the pipeline as it was before stand-by.
         ctx.attr(TRANSFER_MODE).set(true);
         ctx.channel().config().setAutoRead(true);
         ctx.pipeline().remove(this);
      }

      @Override
      protected void released(ChannelHandlerContext ctx) { /* noop */ }
   }
}
