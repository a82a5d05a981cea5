/*
 * Parses and serializes an object descriptor body: a 10-bit ID that may not be 0 or 0x3FF, a URL
 * flag and five reserved bits that must all be ones. Only when the flag is set do an 8-bit length
 * and that many URL bytes follow, held in urlString. descriptorPut writes the fields in the same
 * order descriptorGet reads them.
 */
package com.belnovik.streaming.codec.mp4.systems;

import com.belnovik.codec.BitBuffer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class ObjectDescriptor extends ObjectDescriptorBase {

    public static final int ID_FORBIDDEN = 0x0000;
    public static final int ID_RESERVED = 0x03FF;

    public short id;
    public boolean url;

    public static final int RESERVED_BITS = 0x0000001F;

    public short urlLength;

    public final ByteBuf urlString = Unpooled.buffer(0xFF, 0xFF);

    public ObjectDescriptor() {
        super(Tag.OBJECT_DESC);
    }

    public void setupSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void descriptorGet(final BitBuffer buf) {
        this.id = (short) buf.read(10);

        if (this.id == ID_FORBIDDEN) {
            throw new RuntimeException("Forbidden Object Descriptor ID");
        }
        if (this.id == ID_RESERVED) {
            throw new RuntimeException("Reserved Object Descriptor ID");
        }

        this.url = buf.read();

        // The 10-bit ID, the flag and these five bits make up exactly two bytes.
        if (buf.read(5) != RESERVED_BITS) {
            throw new RuntimeException("Unexpected reserved bits.");
        }

        if (this.url) {
            this.urlLength = (short) buf.read(8);
            // Sizing the cleared buffer to urlLength leaves exactly urlLength writable bytes,
            // which bounds the copy loop.
            urlString.clear().capacity(this.urlLength);
            while (urlString.writableBytes() > 0) {
                urlString.writeByte(buf.read(8));
            }
        }
    }

    @Override
    protected void descriptorPut(final BitBuffer buf) {
        if (this.id == ID_FORBIDDEN) {
            throw new RuntimeException("Forbidden Object Descriptor ID");
        }
        if (this.id == ID_RESERVED) {
            throw new RuntimeException("Reserved Object Descriptor ID");
        }

        buf.write(this.id, 10);

        buf.write(this.url);

        buf.write(RESERVED_BITS, 5);

        if (this.url) {
            buf.write(this.urlLength, 8);
            // Resetting the indices and setting writerIndex replays the first urlLength stored
            // bytes on every put.
            urlString.clear().writerIndex(this.urlLength);
            while (urlString.readableBytes() > 0) {
                buf.write(urlString.readByte() & 0xFF, 8);
            }
        }
    }
}
