/*
 * Parses and serializes the body of an initial object descriptor: a 10-bit ID, a URL flag, an
 * inline-profile flag and four reserved bits that must all be ones. These are followed either by a
 * length-prefixed URL kept in urlString or by five one-byte profile-level indications.
 * descriptorGet and descriptorPut lay out the same fields in the same order, and both reject ID 0
 * and ID 0x3FF. The protected constructor lets subclasses supply another tag, which
 * ObjectDescriptorBase checks.
 */
package com.belnovik.streaming.codec.mp4.systems;

import com.belnovik.codec.BitBuffer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class InitialObjectDescriptor extends ObjectDescriptorBase {

    public static final int ID_FORBIDDEN = 0x0000;
    public static final int ID_RESERVED = 0x03FF;

    public static final int RESERVED_BITS = 0x0000000F;

    public short id;

    public boolean url;
    public boolean includeInlineProfileLevel;
    public short urlLength;

    /**
     * Holds the URL bytes; its fixed 255-byte maximum matches the largest value of the 8-bit
     * urlLength.
     */
    public final ByteBuf urlString = Unpooled.buffer(0xFF, 0xFF);

    public byte ODProfileLevelIndication;
    public byte sceneProfileLevelIndication;
    public byte audioProfileLevelIndication;
    public byte visualProfileLevelIndication;
    public byte graphicsProfileLevelIndication;

    public InitialObjectDescriptor() {
        super(Tag.INITIAL_OBJECT_DESC);
    }

    protected InitialObjectDescriptor(final Tag tag) {
        super(tag);
    }

    public void setupSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void descriptorGet(final BitBuffer buf) {
        this.id = (short) buf.read(10);

        if (this.id == ID_FORBIDDEN) {
            throw new RuntimeException("Forbidden Object Descriptor ID.");
        }
        if (this.id == ID_RESERVED) {
            throw new RuntimeException("Reserved Object Descriptor ID.");
        }

        this.url = buf.read();
        this.includeInlineProfileLevel = buf.read();

        // The ID, the two flags and these reserved bits fill exactly two bytes, so the variable
        // part starts on a byte boundary.
        if (buf.read(4) != RESERVED_BITS) {
            throw new RuntimeException("Unexpected reserved bits.");
        }

        if (this.url) {
            this.urlLength = (short) buf.read(8);
            // After clear, setting capacity to urlLength makes writableBytes equal urlLength, so
            // the loop copies exactly that many bytes; a length of zero reads none.
            urlString.clear().capacity(this.urlLength);
            while (urlString.writableBytes() > 0) {
                urlString.writeByte(buf.read(8));
            }
        } else {
            this.ODProfileLevelIndication = (byte) buf.read(8);
            this.sceneProfileLevelIndication = (byte) buf.read(8);
            this.audioProfileLevelIndication = (byte) buf.read(8);
            this.visualProfileLevelIndication = (byte) buf.read(8);
            this.graphicsProfileLevelIndication = (byte) buf.read(8);
        }
    }

    @Override
    protected void descriptorPut(final BitBuffer buf) {
        if (this.id == ID_FORBIDDEN) {
            throw new RuntimeException("Forbidden Object Descriptor ID.");
        }
        if (this.id == ID_RESERVED) {
            throw new RuntimeException("Reserved Object Descriptor ID.");
        }

        buf.write(this.id, 10);

        buf.write(this.url);
        buf.write(this.includeInlineProfileLevel);

        buf.write(RESERVED_BITS, 4);

        if (this.url) {
            buf.write(this.urlLength, 8);
            // Rewinds and marks the first urlLength bytes readable, so every put resends the URL
            // from its start, whatever indices an earlier get or put left behind.
            urlString.clear().writerIndex(this.urlLength);
            while (urlString.readableBytes() > 0) {
                buf.write(urlString.readByte() & 0xFF, 8);
            }
        } else {
            buf.write(this.ODProfileLevelIndication, 8);
            buf.write(this.sceneProfileLevelIndication, 8);
            buf.write(this.audioProfileLevelIndication, 8);
            buf.write(this.visualProfileLevelIndication, 8);
            buf.write(this.graphicsProfileLevelIndication, 8);
        }
    }
}
