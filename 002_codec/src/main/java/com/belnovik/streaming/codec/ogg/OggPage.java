package com.belnovik.streaming.codec.ogg;

import com.belnovik.codec.CodecUtils;
import com.belnovik.codec.PooledByteBufHolder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.util.Recycler;

import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A representation of the Ogg container encapsulating the bitstream and handling multiplexing. This class
 * provides methods and getter/setter to easily compose and decompose an Ogg page.
 * <p>
 * An Ogg page is a sequence of bytes partitioned as:
 * </p>
 * <pre>
 *  0               1               2               3               4
 *  0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7 0 1 2 3
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |   Capture Pattern "OggS"    | Stream Struct. | Header Type   |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |                      Absolute Granule Position                  |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |                           Stream Serial No.                     |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |                           Sequence Number                       |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |                           Checksum                              |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |   Segment Count   |          Segment Table                        |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |                           Page Body                             |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * </pre>
 * <p>
 * Each Ogg page is between 27 and 65307 bytes long and is composed of:
 * </p>
 * <ol>
 * <li>Capture pattern - 4 bytes</li>
 * <li>Stream structure version - 1 byte</li>
 * <li>Header type flag - 1 byte</li>
 * <li>Absolute granule position - 8 bytes</li>
 * <li>Stream serial number - 4 bytes</li>
 * <li>Sequence number - 4 bytes</li>
 * <li>Checksum - 4 bytes</li>
 * <li>Segment count - 1 byte</li>
 * <li>Segment table - segment_count bytes</li>
 * <li>Page body - remaining N bytes</li>
 * </ol>
 * See <a href="https://www.xiph.org/ogg/doc/framing.html">Ogg Page</a>
 */
public class OggPage extends PooledByteBufHolder<OggPage> {

    public static final int FOUR = 4;
    public static final int EIGHT = 8;
    /**
     * Following the wire layout, the offsets are 0, 4, 5, 6, 14, 18, 22 and 26, and the segment
     * table starts at 27.
     */
    public static final int CAPTURE_PATTERN_OFFSET = 0;
    public static final int STREAM_STRUCTURE_OFFSET = CAPTURE_PATTERN_OFFSET + FOUR;
    public static final int HEADER_TYPE_OFFSET = STREAM_STRUCTURE_OFFSET + 1;
    public static final int ABS_GRANULE_POS_OFFSET = HEADER_TYPE_OFFSET + 1;
    public static final int STREAM_SERIAL_NO_OFFSET = ABS_GRANULE_POS_OFFSET + EIGHT;
    public static final int SEQUENCE_NO_OFFSET = STREAM_SERIAL_NO_OFFSET + FOUR;
    public static final int CHECKSUM_OFFSET = SEQUENCE_NO_OFFSET + FOUR;
    public static final int SEGMENT_COUNT_OFFSET = CHECKSUM_OFFSET + FOUR;
    public static final int SEGMENT_TABLE_OFFSET = SEGMENT_COUNT_OFFSET + 1;
    public static final int MAX_SEGMENT_COUNT = 255;
    /**
     * MAX_HEADER_SIZE plus MAX_BODY_SIZE: 282 + 65025.
     */
    public static final int MAX_PAGE_SIZE = 65307;
    public static final int MIN_PAGE_SIZE = 27;
    /**
     * 27 fixed bytes plus a full 255-entry segment table.
     */
    public static final int MAX_HEADER_SIZE = 282;
    /**
     * 255 segments of at most 255 bytes each.
     */
    public static final int MAX_BODY_SIZE = 65025;
    /**
     * The body always lives at this fixed offset, not right after the segment table. With 3
     * segments the header ends at 30, and bytes 30 to 281 are an unused gap. Header and body
     * accessors, copy and computeChecksum all depend on this layout.
     */
    public static final int PAGE_BODY_OFFSET = MAX_HEADER_SIZE;
    private static final byte[] CAPTURE_PATTERN = "OggS".getBytes();
    /**
     * Zero-filled block used by clear().
     */
    private static final byte[] EMPTY_ARRAY = new byte[128];
    private static final Recycler<OggPage> RECYCLER = new Recycler<OggPage>() {
        @Override
        protected OggPage newObject(Recycler.Handle<OggPage> handle) {
            return new OggPage(handle);
        }
    };
    /**
     * Each page has one calculator, so computing a checksum allocates nothing. Its register is
     * shared state, so one page cannot run two computations at once.
     */
    protected final ChecksumCalculator checksumCalc = new ChecksumCalculator();

    private OggPage(Recycler.Handle<OggPage> handle) {
        super(RECYCLER, handle);
    }

    public static OggPage newInstance(ByteBufAllocator alloc) {
        // Ogg multi-byte fields are little-endian. getLong and getInt below read in this buffer's
        // order, so the order passed here must stay little-endian.
        return newInstance(RECYCLER, alloc, 4096, MAX_PAGE_SIZE, ByteOrder.LITTLE_ENDIAN);
    }

    //the copied range spans the fixed header area and the body
    @Override
    public OggPage copy() {
        // The getBodySize argument is evaluated before writerIndex is applied, and it grows the
        // capacity to fit, so the index stays in bounds. This also changes this page's own reader
        // and writer indices. Example: a 100-byte body sets writerIndex to 382.
        buffer.readerIndex(0).writerIndex(PAGE_BODY_OFFSET + getBodySize());
        return super.copy();
    }

    public void clear() {
        buffer.clear();

        //fill the buffer with zeros
        while (buffer.writableBytes() < EMPTY_ARRAY.length) {
            buffer.writeBytes(EMPTY_ARRAY);
        }
        // Ends with writerIndex at capacity, so the whole buffer reads back as zeros.
        while (buffer.writableBytes() > 0) {
            buffer.writeByte(0);
        }
    }

    /**
     * Retrieve the value of capture pattern.
     *
     * @param dst A buffer having at least 4 writable bytes.
     */
    public void getCapturePattern(ByteBuf dst) {
        buffer.getBytes(CAPTURE_PATTERN_OFFSET, dst, FOUR);
    }

    /**
     * Set the value for the capture pattern.
     * <p>
     * This method will read 4 bytes and copies the content into the Ogg page buffer. The
     * input buffer will move the reader index forward with 4 bytes (such as a {@code readBytes}).
     * </p>
     *
     * @param src A buffer having at least 4 readable bytes.
     */
    public void setCapturePattern(ByteBuf src) {
        // Consumes 4 bytes of src; the decoder relies on this to advance while it scans for the
        // pattern.
        src.readBytes(buffer, CAPTURE_PATTERN_OFFSET, FOUR);
    }

    /**
     * Set default value for the capture pattern.
     * <p>
     * Usually this method is used before setting the Ogg page as data related to
     * a stream/channel.
     * </p>
     */
    public void setCapturePattern() {
        buffer.setBytes(CAPTURE_PATTERN_OFFSET, CAPTURE_PATTERN);
    }

    /**
     * Verify if the started position contains a 'OggS' value as Capture Pattern field.
     *
     * @return True if a proper value is found for this field.
     */
    public boolean isCapturePatternValid() {
        // CAPTURE_PATTERN_OFFSET is 0, so i also indexes CAPTURE_PATTERN directly.
        for (int i = CAPTURE_PATTERN_OFFSET; i < FOUR; i++) {
            if (buffer.getByte(i) != CAPTURE_PATTERN[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Get the version number of the Ogg file format.
     *
     * @return A version number in the range of 0 to 255.
     */
    public int getStreamStructureVersion() {
        return (buffer.getByte(STREAM_STRUCTURE_OFFSET) & 0xFF);
    }

    /**
     * Set the value for stream structure version.
     *
     * @param version The stream version value.
     */
    public void setStreamStructureVersion(int version) {
        buffer.setByte(STREAM_STRUCTURE_OFFSET, version & 0xFF);
    }

    public HeaderTypeFlag getHeaderTypeFlag() {
        // Only the low three bits matter. forInt masks off the rest, so unknown bits in the page
        // are dropped rather than rejected.
        return HeaderTypeFlag.forInt(buffer.getByte(HEADER_TYPE_OFFSET) & 0xFF);
    }

    public void setHeaderTypeFlag(HeaderTypeFlag flag) {
        buffer.setByte(HEADER_TYPE_OFFSET, flag.getValue() & 0xFF);
    }

    /**
     * Get the binary representation for 'Absolute Granule Position' field.
     *
     * @param dst A buffer having at least 8 writable bytes.
     */
    public void getAbsoluteGranulePosition(ByteBuf dst) {
        buffer.getBytes(ABS_GRANULE_POS_OFFSET, dst, EIGHT);
    }

    /**
     * Copy a 8 bytes representation of the absolute granule.
     *
     * @param src A byte buffer which must contain at least 8 readable bytes.
     */
    public void setAbsoluteGranulePosition(ByteBuf src) {
        src.readBytes(buffer, ABS_GRANULE_POS_OFFSET, EIGHT);
    }

    /**
     * Get the signed long value which corresponds to the Absolute Granule Position field.
     *
     * @return The Absolute Granule Position.
     */
    public long getAbsoluteGranulePosition() {
        // The read is signed. In Ogg framing, a value of -1 marks a page on which no packet ends.
        return buffer.getLong(ABS_GRANULE_POS_OFFSET);
    }

    /**
     * Convert the signed long value into binary form and set the value.
     *
     * @param granulePosition Absolute granule value.
     */
    public void setAbsoluteGranulePosition(long granulePosition) {
        buffer.setLong(ABS_GRANULE_POS_OFFSET, granulePosition);
    }

    public void getStreamSerialNumber(ByteBuf dst) {
        buffer.getBytes(STREAM_SERIAL_NO_OFFSET, dst, FOUR);
    }

    public void setStreamSerialNumber(ByteBuf src) {
        src.readBytes(buffer, STREAM_SERIAL_NO_OFFSET, FOUR);
    }

    public int getStreamSerialNumber() {
        return buffer.getInt(STREAM_SERIAL_NO_OFFSET);
    }

    public void setStreamSerialNumber(int serialNumber) {
        buffer.setInt(STREAM_SERIAL_NO_OFFSET, serialNumber);
    }

    /**
     * Get the binary representation for 'Sequence Number' field.
     *
     * @param dst A buffer having at least 4 writable bytes.
     */
    public void getSequenceNumber(ByteBuf dst) {
        buffer.getBytes(SEQUENCE_NO_OFFSET, dst, FOUR);
    }

    /**
     * Copy a 4 bytes representation of the sequence number.
     *
     * @param src A byte buffer which must contain at least 4 readable bytes.
     */
    public void setSequenceNumber(ByteBuf src) {
        src.readBytes(buffer, SEQUENCE_NO_OFFSET, FOUR);
    }

    /**
     * Get the unsigned long value from the Sequence Number field.
     *
     * @return The Sequence Number.
     */
    public long getSequenceNumber() {
        // The unsigned read returns 0 to 4,294,967,295, the same range setSequenceNumber accepts.
        return buffer.getUnsignedInt(SEQUENCE_NO_OFFSET);
    }

    /**
     * Write the unsigned long value into binary form.
     *
     * @param sequenceNumber A value between 0 and 4,294,967,295 inclusive.
     */
    public void setSequenceNumber(long sequenceNumber) {
        // The cast keeps the low 32 bits, so values up to 0xFFFFFFFF round-trip through
        // getSequenceNumber.
        buffer.setInt(SEQUENCE_NO_OFFSET, (int) sequenceNumber);
    }

    /**
     * Get the binary representation for 'Checksum' field.
     *
     * @param dst A buffer having at least 4 writable bytes.
     */
    public void getChecksum(ByteBuf dst) {
        buffer.getBytes(CHECKSUM_OFFSET, dst, FOUR);
    }

    public void setChecksum(ByteBuf src) {
        src.readBytes(buffer, CHECKSUM_OFFSET, FOUR);
    }

    public int getChecksum() {
        return buffer.getInt(CHECKSUM_OFFSET);
    }

    public void setChecksum(int checksum) {
        buffer.setInt(CHECKSUM_OFFSET, checksum);
    }

    /**
     * Get the number of segments in the page.
     * <p>
     * The unsigned integer value will be represented on 1 byte from the buffer.
     * </p>
     *
     * @return The number of segments contained in the page.
     */
    public int getSegmentCount() {
        return (buffer.getByte(SEGMENT_COUNT_OFFSET) & 0xFF);
    }

    /**
     * Update the 'Segment Count' field value in the Ogg page.
     * <p>
     * As the segment table is limited to 255 entries, this method will fail for values
     * larger than 255.
     * </p>
     *
     * @param count The number of segments in the page.
     */
    public void setSegmentCount(int count) {
        // Values above 255 do not fit the one-byte field. This limit also bounds the header at 282
        // bytes.
        if (count > MAX_SEGMENT_COUNT) {
            throw new IllegalArgumentException(
                    "Segment table cannot be larger than " + MAX_SEGMENT_COUNT + " bytes:" + count
            );
        }

        buffer.setByte(SEGMENT_COUNT_OFFSET, count);
    }

    /**
     * Get the binary representation for the 'Segment Table' field.
     *
     * @param dst A buffer having at least 255 writable bytes.
     */
    public void getSegmentTable(ByteBuf dst) {
        // Copies exactly segment-count bytes, between 0 and 255.
        buffer.getBytes(SEGMENT_TABLE_OFFSET, dst, getSegmentCount());
    }

    /**
     * Compute a list of segment sizes where the last segment is
     * smaller than 255 bytes.
     *
     * @param dst List receiving the sizes obtained by joining consecutive lacing values.
     */
    public void getSegmentTable(List<Integer> dst) {
        // A run of 255 lacing values continues one packet, and the first value below 255 ends it.
        // Example: 255, 255, 10, 0 yields 520 and 0. When the table ends on 255, the last size is
        // a partial packet that continues on the next page.
        for (int segmentCount = getSegmentCount(), idx = 0, lacingVal, fragmentSize; segmentCount > 0; ) {
            fragmentSize = 0;

            do {
                lacingVal = buffer.getByte(SEGMENT_TABLE_OFFSET + (idx++)) & 0xFF;
                fragmentSize += lacingVal;
            } while (
                    (--segmentCount != 0)
                            && (lacingVal >= MAX_SEGMENT_COUNT)
                    );

            dst.add(fragmentSize);
        }
    }

    /**
     * Set the binary representation for the 'Segment Table' field.
     *
     * @param src Buffer having at least as many readable bytes as segment count.
     */
    public void setSegmentTable(ByteBuf src) {
        // Reads the count already stored in the page, so the segment count must be set before this
        // call.
        src.readBytes(buffer, SEGMENT_TABLE_OFFSET, getSegmentCount());
    }

    /**
     * Get the Ogg page header.
     *
     * @param dst Buffer to be filled with the Ogg page header bytes.
     */
    public void getHeader(ByteBuf dst) {
        buffer.getBytes(CAPTURE_PATTERN_OFFSET, dst, getHeaderSize());
    }

    /**
     * Set the header from the input buffer.
     * <p>
     * It should have all Ogg page header bytes to be read.
     * </p>
     *
     * @param src Byte buffer containing a valid Ogg page header.
     * @throws IllegalArgumentException If the input is larger than the maximum header size.
     */
    public void setHeader(ByteBuf src) throws IllegalArgumentException {
        // Bytes are copied from offset 0, so src must start at the capture pattern. All of its
        // readable bytes are consumed.
        if (src.readableBytes() > MAX_HEADER_SIZE) {
            throw new IllegalArgumentException("Header too large:" + src.readableBytes());
        }

        src.readBytes(buffer, CAPTURE_PATTERN_OFFSET, src.readableBytes());
    }

    /**
     * Request the payload of this page to be filled into the buffer.
     *
     * @param dst Target buffer to which the bytes will be written.
     */
    public void getBody(ByteBuf dst) {
        // Reads from offset 282 regardless of the header size.
        buffer.getBytes(PAGE_BODY_OFFSET, dst, getBodySize());
    }

    /**
     * Copy the body from the buffer.
     *
     * @param src Buffer having a readable bytes amount identical
     *            with the body size of the Ogg page.
     */
    public void setBody(ByteBuf src) {
        // Consumes exactly the body size derived from the current segment table, so the table must
        // be set before the body.
        src.readBytes(buffer, PAGE_BODY_OFFSET, getBodySize());
    }


    /**
     * Get the size of the Ogg page header.
     * <p>
     * The size of the Ogg page header can vary between 27 and 282 bytes.
     * The segment table count indicates how many segments are following the
     * segment count field and occupy between 0 and 255 bytes.
     * </p>
     *
     * @return The size in bytes of the Ogg page header.
     */
    public int getHeaderSize() {
        // Example: 3 segments give 27 + 3 = 30 bytes.
        return SEGMENT_TABLE_OFFSET + getSegmentCount();
    }

    /**
     * Compute the Ogg page body size.
     * <p>
     * Sum of all values from the segment table.
     * </p>
     *
     * @return The size of the page body.
     */
    public int getBodySize() {
        int bodySize = 0;
        final int limit = SEGMENT_TABLE_OFFSET + getSegmentCount();

        for (int i = SEGMENT_TABLE_OFFSET; i < limit; i++) {
            bodySize += (buffer.getByte(i) & 0xFF);
        }

        // This getter has a side effect: the buffer is grown so that offset 282 plus the body
        // fits, which setBody and getBody need. The result is at most 282 + 65025 = 65307 bytes.
        if ((PAGE_BODY_OFFSET + bodySize) > buffer.capacity()) {
            buffer.capacity(PAGE_BODY_OFFSET + bodySize);
        }

        return bodySize;
    }

    /**
     * Compute the size of this Ogg page.
     * <p>
     * The computed size is equal with header plus body sizes.
     * </p>
     *
     * @return The complete size of the Ogg page.
     */
    public int getSize() {
        // This is the wire size, which excludes the unused gap before offset 282.
        return (getHeaderSize() + getBodySize());
    }

    /**
     * Compute the checksum value based on the entire content of the page.
     * <p>
     * Use an attribute class to prevent memory allocation. The algorithm takes
     * into consideration all bytes of the buffer and fill-in zeros to the
     * checksum field.
     * </p>
     *
     * @return The checksum computed for the current Ogg page.
     * @see ChecksumCalculator
     */
    public int computeChecksum() {
        checksumCalc.reset();
        // Bytes are fed in wire order: the header up to the checksum, four zeros in place of the
        // checksum, the segment count and table, then the body from offset 282. The zeros make the
        // result independent of any checksum already stored.
        checksumCalc.put(buffer, 0, CHECKSUM_OFFSET);

        for (int i = 0; i < FOUR; i++) {
            checksumCalc.put((byte) 0);
        }

        checksumCalc.put(buffer, SEGMENT_COUNT_OFFSET, 1 + getSegmentCount());
        checksumCalc.put(buffer, PAGE_BODY_OFFSET, getBodySize());

        return checksumCalc.getValue();
    }

    /**
     * This method is used to evaluate the continuity of the packet.
     *
     * @return True if a packet continues after this page or the value is 255.
     */
    public boolean endsWithSpanningPacket() {
        // A final lacing value of 255 means the last packet continues on the next page. A page
        // with no segments never ends this way.
        return (getSegmentCount() != 0)
                && (((buffer.getByte(SEGMENT_TABLE_OFFSET + getSegmentCount() - 1)) & 0xFF) == MAX_SEGMENT_COUNT);
    }


    @Override
    public String toString() {
        // 255 bytes hold the segment table. The buffer is grown later for the body and released in
        // finally.
        final ByteBuf buf = Unpooled.buffer(MAX_SEGMENT_COUNT);

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Ogg Page:\n");
            sb.append("Size: ").append(getSize()).append('\n');
            sb.append("Header size: ").append(getHeaderSize()).append('\n');
            sb.append("Body size: ").append(getBodySize()).append('\n');

            getCapturePattern(buf);
            byte[] capturePattern = new byte[4];
            buf.readBytes(capturePattern);
            sb.append(String.format("Capture pattern: %s\n", new String(capturePattern)));
            sb.append(String.format("Stream structure version: %d\n", getStreamStructureVersion()));
            sb.append(String.format("Header type flag: %s\n", getHeaderTypeFlag()));
            sb.append(String.format("Absolute granule position: %d\n", getAbsoluteGranulePosition()));
            sb.append(String.format("Stream serial number: %d\n", getStreamSerialNumber()));
            sb.append(String.format("Sequence number: %d\n", getSequenceNumber()));
            sb.append(String.format("Checksum: %d\n", getChecksum()));
            sb.append(String.format("Segment count: %d\n", getSegmentCount()));


            //segment table content
            getSegmentTable(buf.clear());
            sb.append("Segment table:\n").append(CodecUtils.formatBuffer(buf, 16, 16)).append('\n');

            //body content
            getBody(buf.clear().capacity(getBodySize()));
            sb.append("Body:\n").append(CodecUtils.formatBuffer(buf, 16, 16)).append('\n');

            return sb.toString();
        } finally {
            buf.release();
        }
    }

    /**
     * An Ogg stream can spread the bytes of a packet over multiple pages.
     * A page can be:
     * <ul>
     * <li>continuation of a packet (one or more)  parts</li>
     * <li>part of a "start of stream" which means it is header.</li>
     * <li>contains any type of resources</li>
     * <li>represents the last page in the (end of stream)</li>
     * </ul>
     *
     */
    public static final class HeaderTypeFlag {

        private static final String TO_STRING_PATTERN = HeaderTypeFlag.class.getSimpleName() + "{"
                + "value: %s, cont: %s, first: %s, last: %s}";

        private static final int continuedPacketBit = 0x1; //bit 0
        private static final int firstPageBit = 0x2; //bit 1
        private static final int lastPageBit = 0x4; //bit 2

        private static final int allBits = (continuedPacketBit | firstPageBit | lastPageBit);
        private static final Map<Integer, HeaderTypeFlag> possibleHeaderFlags = new HashMap<>();

        private int value;

        static {
            // All eight 3-bit combinations are cached, so forInt never returns null and instances
            // are shared.
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++) {
                    for (int k = 0; k < 2; k++) {
                        int val = 0;
                        val |= (i | (j << 1) | (k << 2));
                        possibleHeaderFlags.put(val, new HeaderTypeFlag(val));
                    }
                }

            }
        }


        private HeaderTypeFlag(int value) {
            this.value = value & 0xFF;
        }

        public static HeaderTypeFlag forInt(int value) {
            // Bits above the three flags are discarded. Example: 0x0D maps to the same instance as
            // 0x05, continued packet plus last page.
            return possibleHeaderFlags.get(value & allBits);
        }

        public static HeaderTypeFlag forBits(boolean continued, boolean firstPage, boolean lastPage) {
            int val = 0;

            if (continued) {
                val |= continuedPacketBit;
            } else {
                val &= ~continuedPacketBit;
            }

            if (firstPage) {

                val |= firstPageBit;
            } else {
                val &= ~firstPageBit;
            }

            if (lastPage) {
                val |= lastPageBit;
            } else {
                val &= ~lastPageBit;
            }

            // val holds only the three flag bits, so the lookup always finds an entry.
            HeaderTypeFlag flag = forInt(val);

            assert (flag != null): "continued: " + continued + ", fist: " + firstPage + ", last: " + lastPage;

            return flag;
        }

        public int getValue() {
            return value;
        }

        public boolean isContinuedPacket() {
            return ((value & continuedPacketBit) == continuedPacketBit);
        }

        public boolean isFirstPage() {
            return ((value & firstPageBit) == firstPageBit);
        }

        public boolean isLastPage() {
            return ((value & lastPageBit) == lastPageBit);
        }

        @Override
        public String toString() {
            return String.format(TO_STRING_PATTERN,
                    Integer.toBinaryString(value),
                    isContinuedPacket(),
                    isFirstPage(),
                    isLastPage());
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            if (!(obj instanceof HeaderTypeFlag)) {
                return false;
            }

            final HeaderTypeFlag flag = (HeaderTypeFlag) obj;
            // Equality compares only the value; forInt hands out shared instances in any case.
            return (flag.value == this.value);
        }

        @Override
        public int hashCode() {
            int hash = 5;
            hash = 19 * hash + this.value;
            return hash;
        }
    }


    /**
     * Utility class to compute Checksum value.
     */
    protected static final class ChecksumCalculator {

        /**
         * One precomputed entry per byte value, used by the byte-at-a-time update in put.
         */
        private static final int[] CRC_LOOKUP_TABLE = new int[256];

        private static int getCrcEntry(int index) {
            // MSB-first CRC-32 with polynomial 0x04c11db7, as used by Ogg framing, with an initial
            // register of 0 and no final XOR.
            int r = index << 24;
            for (int i = 0; i < 8; i++) {
                if ((r & 0x80000000) != 0) {
                    r = (r << 1) ^ 0x04c11db7;
                } else {
                    r = (r << 1);
                }
            }

            return r;
        }

        static {
            //build the CRC table at class initialization
            for (int i = 0; i < CRC_LOOKUP_TABLE.length; i++) {
                CRC_LOOKUP_TABLE[i] = getCrcEntry(i);
            }
        }

        private int crcReg = 0;

        /**
         * Must be called before each new computation; otherwise the register carries over from the
         * last one.
         */
        protected void reset() {
            crcReg = 0;
        }

        protected void put(ByteBuf buf, int index, int length) {
            final int limit = index + length;
            for (int i = index; i < limit; i++) {
                put(buf.getByte(i));
            }
        }

        protected void put(byte b) {
            // Shifts the register one byte left and XORs in the table entry indexed by the
            // outgoing top byte XOR the input byte.
            crcReg = (crcReg << 8) ^ CRC_LOOKUP_TABLE[((crcReg >>> 24) & 0xFF) ^ (b & 0xFF)];
        }

        protected int getValue() {
            return crcReg;
        }
    }
}
