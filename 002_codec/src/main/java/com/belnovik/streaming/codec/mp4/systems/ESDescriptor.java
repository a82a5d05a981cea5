/*
 * Reads and writes the ES descriptor fields, the optional dependency and OCR ids, then the decoder
 * config and SL config children in that order. setupSize derives sizeOfInstance from the flags and
 * the children's full sizes.
 */
package com.belnovik.streaming.codec.mp4.systems;

import com.belnovik.codec.BitBuffer;

/**
 * ES_Descriptor of ISO/IEC 14496-1 with a decoder config and an SL config. URLs are not supported.
 */
public class ESDescriptor extends BaseDescriptor {
    public int esId;
    public boolean streamDependence;
    public boolean urlFlag;
    public boolean ocrStream;
    public int streamPriority;
    public int dependsOnEsId;
    public int ocrEsId;

    public final DecoderConfigDescriptor decoderConfigDescriptor = new DecoderConfigDescriptor();
    public final SLConfigDescriptor slConfigDescriptor = new SLConfigDescriptor();

    public ESDescriptor() {
        super(Tag.ES_DESC.value);
    }

    /**
     * Sets this size from the fields and the sizes already set on both children.
     */
    public void setupSize() {
        // The 3 is the 16-bit ES id plus the byte of flags and priority, and each set optional
        // flag adds a 16-bit id. Example: no optional ids, a decoder config of fullSize 15 and an
        // SL config of fullSize 3 give 3 + 15 + 3 = 21.
        this.size.sizeOfInstance = 3
                + (this.streamDependence ? 2 : 0)
                + (this.ocrStream ? 2 : 0)
                + this.decoderConfigDescriptor.fullSize()
                + this.slConfigDescriptor.fullSize();
    }

    @Override
    protected void descriptorGet(final BitBuffer buf) {
        this.esId = buf.read(16);
        this.streamDependence = buf.read();
        this.urlFlag = buf.read();
        this.ocrStream = buf.read();
        // The three flag bits and 5 priority bits fill one byte.
        this.streamPriority = buf.read(5);
        if (this.streamDependence) {
            this.dependsOnEsId = buf.read(16);
        }
        // The URL flag is checked after the dependency id, in stream order, and reading stops
        // before any URL data.
        if (this.urlFlag) {
            throw new UnsupportedOperationException("ES descriptor URL unsupported.");
        }
        if (this.ocrStream) {
            this.ocrEsId = buf.read(16);
        }
        this.decoderConfigDescriptor.get(buf);
        this.slConfigDescriptor.get(buf);
    }

    @Override
    protected void descriptorPut(final BitBuffer buf) {
        // Checked before any write, so nothing partial reaches the buffer.
        if (this.urlFlag) {
            throw new UnsupportedOperationException("ES descriptor URL unsupported.");
        }
        buf.write(this.esId, 16);
        buf.write(this.streamDependence);
        // The URL bit is always 0 here because a set urlFlag was rejected above.
        buf.write(false);
        buf.write(this.ocrStream);
        buf.write(this.streamPriority, 5);
        if (this.streamDependence) {
            buf.write(this.dependsOnEsId, 16);
        }
        if (this.ocrStream) {
            buf.write(this.ocrEsId, 16);
        }
        this.decoderConfigDescriptor.put(buf);
        this.slConfigDescriptor.put(buf);
    }
}
