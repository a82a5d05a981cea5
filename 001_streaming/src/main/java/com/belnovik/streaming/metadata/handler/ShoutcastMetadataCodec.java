/*
 * Static helpers for Shoutcast in-band metadata blocks. A block is one length byte, counting
 * 16-byte units, followed by UTF-8 text of the form StreamTitle='...'; padded with zero bytes up
 * to that length. encodeMetadata appends a complete block to the caller's buffer and returns it.
 * decodeMetadata consumes the readable bytes of a block body, extracts the title, and always
 * releases that buffer.
 */
package com.belnovik.streaming.metadata.handler;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShoutcastMetadataCodec {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShoutcastMetadataCodec.class);

    /**
     * The greedy leading ".*" lands on the last StreamTitle=' in the text, and the lazy group ends
     * at the first "';" after it. Trailing zero padding is absorbed by the final ".*", but a line
     * break anywhere makes the match fail because "." excludes line terminators.
     */
    private static final Pattern STREAM_TITLE_PATTERN = Pattern.compile(".*StreamTitle='(.*?)';.*");
    /**
     * Fixed overhead of the wrapper text, 15 bytes, which leaves room for a 4065-byte title.
     */
    protected static final int REQUIRED_LENGTH = "StreamTitle='';".length();
    protected static final String STREAM_TITLE_FORMAT = "StreamTitle='%1$s';";

    public static final int META_LENGTH_MULTIPLIER = 16;
    /**
     * 255 is the largest length byte, so a block body holds at most 4080 bytes.
     */
    public static final int MAX_META_LENGTH = 255 * META_LENGTH_MULTIPLIER;

    private ShoutcastMetadataCodec() {
        // only static operations
    }

    public static ByteBuf encodeMetadata(String streamTitle, ByteBuf metaBuffer) {

        if (streamTitle == null) {
            throw new IllegalArgumentException("Stream title cannot be null.");
        }

        // The limit counts encoded bytes, and the title is cut on a whole character.
        if (streamTitle.getBytes(CharsetUtil.UTF_8).length > MAX_META_LENGTH - REQUIRED_LENGTH) {
            LOGGER.warn("Stream title [{}] is too long, truncating.", streamTitle);
            // The encoder stops with an overflow before any character that no longer fits the
            // 4065-byte buffer, so the position marks a complete UTF-8 prefix and decoding it back
            // cannot split a character.
            ByteBuffer truncated = ByteBuffer.allocate(MAX_META_LENGTH - REQUIRED_LENGTH);
            CharsetUtil.UTF_8.newEncoder().encode(CharBuffer.wrap(streamTitle), truncated, true);
            streamTitle = new String(truncated.array(), 0, truncated.position(), CharsetUtil.UTF_8);
        }

        // An empty title produces an empty block, which is written as a single zero length byte.
        String meta = streamTitle.isEmpty() ? "" : String.format(STREAM_TITLE_FORMAT, streamTitle);

        byte[] encoded = meta.getBytes(CharsetUtil.UTF_8);
        int length = encoded.length;
        // Rounds up to a whole 16-byte unit. "StreamTitle='Song';" is 19 bytes, the remainder is
        // 3, the length becomes 32, and the length byte is 2.
        int rem = length % META_LENGTH_MULTIPLIER;
        if (rem != 0) {
            length += META_LENGTH_MULTIPLIER - rem;
        }

        assert length % META_LENGTH_MULTIPLIER == 0 : length;

        // The +1 covers the length byte, so the loop pads the text with zeros until exactly length
        // body bytes follow it (13 zeros in the 32-byte example).
        int targetWriteIdx = metaBuffer.writerIndex() + length + 1;
        // Truncation caps the body at 4080 bytes, so the quotient is at most 255 and fits one
        // unsigned byte.
        metaBuffer.writeByte((byte) (length / META_LENGTH_MULTIPLIER));
        metaBuffer.writeBytes(encoded);
        while (metaBuffer.writerIndex() < targetWriteIdx) {
            metaBuffer.writeByte((byte) 0);
        }

        return metaBuffer;
    }

    public static String decodeMetadata(ByteBuf metaBuffer) {
        try {
            // Takes every readable byte, so the buffer must hold exactly one block body, padding
            // included.
            byte[] encodedArray = new byte[metaBuffer.readableBytes()];
            metaBuffer.readBytes(encodedArray);
            String encoded = new String(encodedArray, CharsetUtil.UTF_8);

            Matcher matcher = STREAM_TITLE_PATTERN.matcher(encoded);
            if (!matcher.matches()) {
                LOGGER.warn("Could not decode metadata: [{}].", encoded);
                return null;
            }
            return matcher.group(1);
        } finally {
            // The release happens on every path, including a failed match, so each call consumes
            // one reference to the buffer.
            metaBuffer.release();
        }
    }

}
