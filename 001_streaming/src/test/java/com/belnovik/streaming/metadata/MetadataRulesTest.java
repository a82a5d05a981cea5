/*
 * Pins the rules of ShoutcastMetadataCodec, ShoutcastMetadataEncoder and MetadataUtil.metadataFor,
 * using direct calls and an EmbeddedChannel. The codec test covers padding to 16-byte units, the
 * empty and null cases, cutting by byte count, and decoding a block that has no title. The encoder
 * test checks where blocks land in audio split into uneven writes. The last test fixes how a
 * stream title splits into artist and title.
 */
package com.belnovik.streaming.metadata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belnovik.streaming.metadata.handler.ShoutcastMetadataCodec;
import com.belnovik.streaming.metadata.handler.ShoutcastMetadataEncoder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.CharsetUtil;

import org.junit.jupiter.api.Test;

/** Rules of the Shoutcast metadata block codec and encoder and of the artist/title split. */
class MetadataRulesTest {

    @Test
    void codecPadsTruncatesAndDecodes() {
        // "ab" becomes StreamTitle='ab'; which is 17 bytes, padded to 32, so the length byte is 2.
        ByteBuf block = ShoutcastMetadataCodec.encodeMetadata("ab", Unpooled.buffer()); // 17 bytes of text
        assertEquals(1 + 32, block.readableBytes());
        assertEquals(2, block.readByte());
        assertEquals("ab", ShoutcastMetadataCodec.decodeMetadata(block));
        // decodeMetadata releases the block, leaving its reference count at 0.
        assertEquals(0, block.refCnt());

        // Empty text gives only a zero length byte, with no text after it.
        assertArrayEquals(new byte[]{0}, readAll(ShoutcastMetadataCodec.encodeMetadata("", Unpooled.buffer())));
        assertThrows(IllegalArgumentException.class, () -> ShoutcastMetadataCodec.encodeMetadata(null, Unpooled.buffer()));

        ByteBuf longest = ShoutcastMetadataCodec.encodeMetadata("x".repeat(5000), Unpooled.buffer());
        // The block is capped at MAX_META_LENGTH bytes after the length byte, and its length byte
        // is then 255.
        assertEquals(1 + ShoutcastMetadataCodec.MAX_META_LENGTH, longest.readableBytes());
        assertEquals((byte) 255, longest.getByte(0));
        // The limit counts bytes: 2100 two-byte characters are cut to the 2032 that fit.
        ByteBuf wide = ShoutcastMetadataCodec.encodeMetadata("\u00e9".repeat(2100), Unpooled.buffer());
        assertEquals(1 + ShoutcastMetadataCodec.MAX_META_LENGTH, wide.readableBytes());
        assertEquals((byte) 255, wide.readByte());
        // The wrapper takes 15 bytes and 2032 two-byte characters take 4064, which makes 4079 and
        // fits in the 4080-byte cap. One more character would need 4081.
        assertEquals("\u00e9".repeat(2032), ShoutcastMetadataCodec.decodeMetadata(wide));

        // A block without a StreamTitle decodes to null.
        assertNull(ShoutcastMetadataCodec.decodeMetadata(
                Unpooled.copiedBuffer("StreamUrl='x';", CharsetUtil.UTF_8)));
    }

    @Test
    void encoderPutsABlockAfterEveryFullInterval() {
        // The encoder puts a block after every 100 audio bytes.
        EmbeddedChannel channel = new EmbeddedChannel(new ShoutcastMetadataEncoder(100));
        // The title is set before any audio, so the first block carries it.
        channel.pipeline().fireUserEventTriggered(new MetadataUpdate.ShoutcastMetadataUpdate("T"));
        // 250 + 60 = 310 bytes put blocks after bytes 100, 200 and 300. The first write is split
        // at two boundaries, and the block at 300 falls inside the second write.
        channel.writeOutbound(Unpooled.wrappedBuffer(new byte[250]));
        channel.writeOutbound(Unpooled.wrappedBuffer(new byte[60]));
        ByteBuf out = Unpooled.buffer();
        for (ByteBuf written; (written = channel.readOutbound()) != null; written.release()) {
            out.writeBytes(written);
        }
        ByteBuf expected = Unpooled.buffer().writeZero(100);
        // Expected output: 100 bytes, the title block, 100 bytes, a zero byte, 100 bytes, a zero
        // byte, then 10 bytes. Only the first block carries the title; later ones are a single
        // zero.
        ShoutcastMetadataCodec.encodeMetadata("T", expected).writeZero(100).writeByte(0).writeZero(100).writeByte(0).writeZero(10);
        assertArrayEquals(readAll(expected), readAll(out));
    }

    @Test
    void artistAndTitleSplitOnFirstSeparator() {
        // Trimmed, then split at the first " - " only, so the artist is "A" and the rest stays in
        // the title.
        MetadataUtil.StreamMetadata split = MetadataUtil.metadataFor(
                new MetadataUpdate.IcecastMetadataUpdate(" A - B - C "));
        assertEquals("A", split.artist);
        assertEquals("B - C", split.title);

        MetadataUtil.StreamMetadata titleOnly = MetadataUtil.metadataFor(
                new MetadataUpdate.ShoutcastMetadataUpdate("A-B"));
        assertEquals("", titleOnly.artist);
        assertEquals("A-B", titleOnly.title);

        // A null update gives an empty title rather than throwing.
        assertEquals("", MetadataUtil.metadataFor(null).title);
    }

    /**
     * Consumes all readable bytes, moving the reader index to the end.
     */
    private static byte[] readAll(ByteBuf buf) {
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }
}
