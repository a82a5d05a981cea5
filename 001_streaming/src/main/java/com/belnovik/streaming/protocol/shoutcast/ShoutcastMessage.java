/*
 * A pooled, recyclable holder for one framed Shoutcast message: a 6-byte header followed by the
 * payload, stored in the ByteBuf that PooledByteBufHolder provides. Header decodes and encodes the
 * bit fields through BitBuffer and resolves a Qualifier from the class and type. Qualifier maps
 * each known class/type pair to a named kind and groups those kinds into sets. readHeader has to
 * run after the header bytes are in the buffer, and it has to run before payloadBytes, which
 * depends on header.payloadLength.
 */
package com.belnovik.streaming.protocol.shoutcast;

import com.belnovik.codec.BitBuffer;
import com.belnovik.codec.PooledByteBufHolder;
import com.belnovik.streaming.StreamingMediaType;

import io.netty.buffer.ByteBufAllocator;
import io.netty.util.Recycler;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class ShoutcastMessage extends PooledByteBufHolder<ShoutcastMessage> {
    /**
     * Netty's Recycler calls newObject only when its pool is empty; the constructor is private, so
     * instances come from newInstance.
     */
    private static final Recycler<ShoutcastMessage> RECYCLER = new Recycler<ShoutcastMessage>() {
        @Override
        protected ShoutcastMessage newObject(Handle<ShoutcastMessage> handle) {
            return new ShoutcastMessage(handle);
        }
    };

    public final Header header = new Header();

    private ShoutcastMessage(Recycler.Handle<ShoutcastMessage> handle) {
        super(RECYCLER, handle);
    }

    public static ShoutcastMessage newInstance(ByteBufAllocator alloc) {
        // Passes the recycler, allocator and Header.LENGTH, the 6 header bytes, to the inherited
        // factory.
        return newInstance(RECYCLER, alloc, Header.LENGTH);
    }

    /**
     * The reader index is marked and then reset so that decoding the header consumes no bytes. The
     * finally block returns the BitBuffer and restores the index even when the read throws.
     */
    public void readHeader() {
        buffer.markReaderIndex();

        BitBuffer bitBuffer = BitBuffer.newInstance(buffer);

        try {
            header.read(bitBuffer);
        } finally {
            bitBuffer.recycle();
            buffer.resetReaderIndex();
        }
    }

    public byte[] payloadBytes() {
        byte[] bytes = new byte[header.payloadLength];
        // Copies from absolute index 6, whatever the reader index is. The buffer must hold at
        // least 6 + payloadLength bytes or getBytes throws IndexOutOfBoundsException.
        buffer.getBytes(Header.LENGTH, bytes, 0, header.payloadLength);

        return bytes;
    }

    public static class Header {
        public static final byte SYNC_BYTE = 0x5a;
        /**
         * 8 + 8 + 4 + 12 + 16 bits make 48 bits, which is 6 bytes.
         */
        public static final int LENGTH = 6;

        public byte syncByte;
        public byte reserved;
        public byte messageClass;
        public short messageType;
        public int payloadLength;
        /**
         * Null when the class/type pair read from the header is not in Qualifier.
         */
        public Qualifier qualifier;

        /**
         * Fields are read in wire order with widths of 8, 8, 4, 12 and 16 bits; each cast fits its
         * width, since 4 bits fit a byte and 12 bits fit a short.
         */
        public void read(BitBuffer buffer) {
            syncByte = (byte) buffer.read(8);
            reserved = (byte) buffer.read(8);
            messageClass = (byte) buffer.read(4);
            messageType = (short) buffer.read(12);
            payloadLength = buffer.read(16);
            qualifier = Qualifier.valueOf(messageClass, messageType);
        }

        /**
         * Writes the current fields, including whatever reserved and sync values they hold,
         * without checking them.
         */
        public void write(BitBuffer buffer) {
            buffer.write(syncByte, 8);
            buffer.write(reserved, 8);
            buffer.write(messageClass, 4);
            buffer.write(messageType, 12);
            buffer.write(payloadLength, 16);
        }

        /**
         * Unlike the instance write, this form always writes SYNC_BYTE and a zero reserved byte.
         */
        public static void write(BitBuffer buffer, byte clazz, short type, int length) {
            buffer.write(SYNC_BYTE, 8);
            buffer.write(0, 8);
            buffer.write(clazz, 4);
            buffer.write(type, 12);
            buffer.write(length, 16);
        }

    }

    public enum Qualifier {
        BROADCAST_AUTH((byte) 1, (short) 1),
        BROADCAST_SETUP((byte) 1, (short) 2),
        BROADCAST_BUFFER_SIZE((byte) 1, (short) 3),
        BROADCAST_STANDBY((byte) 1, (short) 4),
        BROADCAST_TERMINATE((byte) 1, (short) 5),
        BROADCAST_FLUSH_META((byte) 1, (short) 6),
        BROADCAST_LISTENER_AUTH((byte) 1, (short) 7),
        BROADCAST_PAYLOAD_SIZE((byte) 1, (short) 8),
        BROADCAST_CIPHER_KEY((byte) 1, (short) 9),

        BROADCAST_MEDIA_TYPE((byte) 1, (short) 64),
        BROADCAST_FILE_BEGIN((byte) 1, (short) 80),
        BROADCAST_FILE_DATA((byte) 1, (short) 81),

        BROADCAST_ICY_NAME((byte) 1, (short) 256),
        BROADCAST_ICY_GENRE((byte) 1, (short) 257),
        BROADCAST_ICY_URL((byte) 1, (short) 258),
        BROADCAST_ICY_PUB((byte) 1, (short) 259),

        META_XML_AOL((byte) 3, (short) 2305),
        META_XML_SHOUT((byte) 3, (short) 2306),

        DATA_MP3((byte) 7, (short) 0),
        DATA_VLB((byte) 8, (short) 0),
        DATA_AAC_LC((byte) 8, (short) 1),
        DATA_HE_AAC((byte) 8, (short) 3);

        public final byte messageClass;
        public final short messageType;

        /**
         * A two-level lookup from class to type to constant. It is filled by the static block,
         * which runs after all enum constants exist.
         */
        private static final HashMap<Byte, Map<Short, Qualifier>> MAP = new HashMap<>();

        /**
         * EnumSet.range follows declaration order, so BROADCAST also holds the media type and file
         * constants, and inserting a constant between the range ends changes which set it falls
         * into.
         */
        public static final EnumSet<Qualifier> BROADCAST = EnumSet.range(BROADCAST_AUTH, BROADCAST_ICY_PUB);
        public static final EnumSet<Qualifier> META = EnumSet.of(META_XML_AOL, META_XML_SHOUT);
        public static final EnumSet<Qualifier> DATA = EnumSet.range(DATA_MP3, DATA_HE_AAC);

        static {
            for (Qualifier q : Qualifier.values()) {
                MAP.computeIfAbsent(q.messageClass, k -> new HashMap<>()).put(q.messageType, q);
            }
        }

        Qualifier(byte messageClass, short messageType) {
            this.messageClass = messageClass;
            this.messageType = messageType;
        }

        /**
         * Byte and Short keys are autoboxed. For example, (1, 64) gives BROADCAST_MEDIA_TYPE,
         * while (1, 10) or any class other than 1, 3, 7 or 8 gives null.
         */
        public static Qualifier valueOf(byte clazz, short type) {
            Map<Short, Qualifier> subMap = MAP.get(clazz);

            if (subMap == null) {
                return null;
            }

            return subMap.get(type);
        }

        /**
         * DATA_MP3 gives MP3, the other three data kinds give AAC, and null or any non-data kind
         * gives null.
         */
        public static StreamingMediaType mediaType(Qualifier qualifier) {
            if (qualifier != null && DATA.contains(qualifier)) {
                if (qualifier.equals(DATA_MP3)) {
                    return StreamingMediaType.MP3;
                } else {
                    return StreamingMediaType.AAC;
                }
            }

            return null;
        }
    }

    @Override
    public String toString() {
        // Shows the raw header fields only, without the qualifier or the payload.
        return "Shoutcast message: {" +
                "\n\tsyncByte: " + header.syncByte +
                "\n\treserved: " + header.reserved +
                "\n\tclass: " + header.messageClass +
                "\n\ttype: " + header.messageType +
                "\n\tpayloadLength: " + header.payloadLength +
                "\n}";
    }
}
