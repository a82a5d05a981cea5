package com.belnovik.streaming.codec.ogg;

import com.belnovik.codec.PooledByteBufHolder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.util.Recycler;

/**
 * A packet of data in an Ogg stream which has been de-multiplexed from the Ogg pages and passed to the decoder.
 * <p>
 * This class is used to pass packet framed data in a de-multiplexed Ogg stream.
 * The logical bitstream information is available <i>Stream Serial Number</i> and
 * the <i>Absolute Granule Position</i> is related to the payload contained in the packet.
 * </p>
 */
public class OggPacket extends PooledByteBufHolder<OggPacket> {

    /**
     * Instances are reused from this pool, so every field must be reset in newInstance and carried
     * over in copyTo.
     */
    private static final Recycler<OggPacket> RECYCLER = new Recycler<OggPacket>() {
        @Override
        protected OggPacket newObject(Recycler.Handle<OggPacket> handle) {
            return new OggPacket(handle);
        }
    };
    private int streamSerialNumber = 0;
    private boolean headerPacket = false;
    private boolean lastPacket = false;
    private long granulePosition = 0;

    public OggPacket(Recycler.Handle<OggPacket> handle) {
        super(RECYCLER, handle);
    }

    /**
     * A pooled instance keeps the values from its previous use, so all four fields are reset
     * explicitly below.
     */
    public static OggPacket newInstance(ByteBufAllocator alloc) {
        OggPacket packet = newInstance(RECYCLER, alloc, 512);
        packet.streamSerialNumber = 0;
        packet.headerPacket = false;
        packet.lastPacket = false;
        packet.granulePosition = 0;

        return packet;
    }

    public int getStreamSerialNumber() {
        return streamSerialNumber;
    }

    public void setStreamSerialNumber(int streamSerialNumber) {
        this.streamSerialNumber = streamSerialNumber;
    }

    /**
     * This packet is a bitstream header packet.
     *
     * @return True if this is a header packet - the first header packet of the bitstream is the ID header.
     */
    public boolean isHeaderPacket() {
        return headerPacket;
    }

    public void setHeaderPacket(boolean headerPacket) {
        this.headerPacket = headerPacket;
    }

    /**
     * This is the final packet in the logical Ogg bitstream.
     *
     * @return True if this packet is the end of stream.
     */
    public boolean isLastPacket() {
        return lastPacket;
    }

    public void setLastPacket(boolean lastPacket) {
        this.lastPacket = lastPacket;
    }

    /**
     * The granule position of this payload in the current logical bitstream.
     *
     * @return The key component in ordering the decoding and synchronisation of the current payload.
     */
    public long getAbsoluteGranulePosition() {
        return granulePosition;
    }

    public void setAbsoluteGranulePosition(long granulePosition) {
        this.granulePosition = granulePosition;
    }

    /**
     * Compute the segment table values (lacing values) which makes up the packet.
     * <p>
     * The output might be used by the encoder to frame the data in Ogg pages. Segment
     * table values of up to 255 bytes are allowed, with the last segment being less
     * than 255 bytes.
     * </p>
     *
     * @param dst Buffer used to write segment table values
     */
    protected void getLacingValues(ByteBuf dst) {
        // Example: 600 readable bytes give 255, 255, 90. Exactly 510 give 255, 255, 0, where the
        // trailing 0 ends the packet. An empty packet gives a single 0.
        int counter = buffer.readableBytes();
        int last = counter % 255;

        // No cap is applied here. A packet of 65025 bytes or more yields more than 255 values,
        // which is more than one page's segment table can hold.
        for (counter -= last; counter > 0; counter -= 255) {
            dst.writeByte(255);
        }

        dst.writeByte(last);
    }

    /**
     * Method which copies this object's state to another instance.
     *
     * @param instance The instance receiving the state.
     * @return The given instance.
     */
    @Override
    protected OggPacket copyTo(OggPacket instance) {
        // Only the four metadata fields are set here.
        instance.streamSerialNumber = streamSerialNumber;
        instance.headerPacket = headerPacket;
        instance.lastPacket = lastPacket;
        instance.granulePosition = granulePosition;

        return instance;
    }
}
