/*
 * Parses and serializes a sync-layer configuration descriptor whose first byte selects either a
 * custom field set or a preset. A value of 0 reads or writes every flag and length explicitly.
 * Other values go through setupPredefined, which fills the same fields from the NULL or MP4 preset
 * and throws for a value that matches neither. After that, both directions handle an optional
 * duration block and, when timestamps are not used, two start timestamps that are each
 * timeStampLength bits wide.
 */
package com.belnovik.streaming.codec.mp4.systems;

import com.belnovik.codec.BitBuffer;

public class SLConfigDescriptor extends BaseDescriptor {
    public enum Predefined {
        UNKNOWN((short) 0x7FFF),
        CUSTOM((short) 0x0000),
        NULL((short) 0x0001),
        MP4((short) 0x0002);

        public final short value;

        Predefined(final short value) {
            this.value = value;
        }

        /**
         * Compares the sign-extended byte with each short value; 0x7FFF fits no byte, so UNKNOWN
         * is returned only when nothing else matches.
         */
        public static Predefined valueOf(final byte value) {
            for (final Predefined entry : Predefined.values()) {
                if (entry.value == value) {
                    return entry;
                }
            }

            return UNKNOWN;
        }
    }

    public byte predefined;

    public boolean useAccessUnitStart;
    public boolean useAccessUnitEnd;
    public boolean useRandomAccessPoint;
    public boolean hasRandomAccessUnitsOnly;
    public boolean usePadding;
    public boolean useTimeStamps;
    public boolean useIdle;

    public boolean duration;

    public long timeStampResolution;
    public long ocrResolution;
    public short timeStampLength;
    public short ocrLength;
    public short auLength;
    public short instantBitrateLength;

    public byte degradationPriorityLength;
    public byte auSeqNumLength;
    public byte packetSeqNumLength;
    public byte reserved = 0x3;

    public long timeScale;
    public int accessUnitDuration;
    public int compositionUnitDuration;

    public long startDecodingTimeStamp;
    public long startCompositionTimeStamp;

    public SLConfigDescriptor() {
        super(Tag.SL_CONFIG_DESC.value);
    }

    public void setupSize() {
        // The MP4 preset turns timestamps on and duration off, so nothing follows the predefined
        // byte and the body is exactly one byte.
        size.sizeOfInstance = 1;

        this.predefined = (byte) Predefined.MP4.value;
    }

    @Override
    protected void descriptorGet(final BitBuffer buf) {
        this.predefined = (byte) buf.read(8);

        // Custom layout: eight flag bits, two 32-bit resolutions, four 8-bit lengths and 4 + 5 + 5
        // + 2 bits, which is 15 bytes after the predefined byte.
        if (this.predefined == Predefined.CUSTOM.value) {
            useAccessUnitStart = buf.read();
            useAccessUnitEnd = buf.read();
            useRandomAccessPoint = buf.read();
            hasRandomAccessUnitsOnly = buf.read();
            usePadding = buf.read();
            useTimeStamps = buf.read();
            useIdle = buf.read();
            duration = buf.read();
            // Masking keeps the 32-bit value unsigned once it is widened to long.
            timeStampResolution = buf.read(32) & 0xFFFFFFFFL;
            ocrResolution = buf.read(32) & 0xFFFFFFFFL;
            timeStampLength = (short) buf.read(8);
            ocrLength = (short) buf.read(8);
            auLength = (short) buf.read(8);
            instantBitrateLength = (short) buf.read(8);

            degradationPriorityLength = (byte) buf.read(4);
            auSeqNumLength = (byte) buf.read(5);
            packetSeqNumLength = (byte) buf.read(5);
            reserved = (byte) buf.read(2);
        } else {
            // Rebuilds the fields from the preset, so the duration and timestamp checks below use
            // the preset's flags rather than values left over from an earlier parse.
            this.setupPredefined();
        }

        if (duration) {
            this.timeScale = buf.read(32) & 0xFFFFFFFFL;
            this.accessUnitDuration = buf.read(16);
            this.compositionUnitDuration = buf.read(16);
        }

        // Start timestamps are present only when useTimeStamps is false; with the NULL preset that
        // is 2 x 32 bits, or eight bytes after the predefined byte.
        if (!useTimeStamps) {
            this.startDecodingTimeStamp = buf.read(this.timeStampLength) & 0xFFFFFFFFL;
            this.startCompositionTimeStamp = buf.read(this.timeStampLength) & 0xFFFFFFFFL;
        }
    }

    @Override
    protected void descriptorPut(final BitBuffer buf) {
        buf.write(this.predefined, 8);

        if (this.predefined == Predefined.CUSTOM.value) {
            buf.write(useAccessUnitStart);
            buf.write(useAccessUnitEnd);
            buf.write(useRandomAccessPoint);
            buf.write(hasRandomAccessUnitsOnly);
            buf.write(usePadding);
            buf.write(useTimeStamps);
            buf.write(useIdle);
            buf.write(duration);

            // Only the low 32 bits of each long resolution are written, which matches the unsigned
            // read in descriptorGet.
            buf.write((int) timeStampResolution, 32);
            buf.write((int) ocrResolution, 32);
            buf.write(timeStampLength, 8);
            buf.write(ocrLength, 8);
            buf.write(auLength, 8);
            buf.write(instantBitrateLength, 8);
            buf.write(degradationPriorityLength, 4);
            buf.write(auSeqNumLength, 5);
            buf.write(packetSeqNumLength, 5);
            buf.write(reserved, 2);
        } else {
            // For a preset, any flags and lengths the caller set beforehand are replaced here, so
            // whether the duration block and start timestamps are written depends only on the
            // preset.
            this.setupPredefined();
        }

        if (this.duration) {
            buf.write((int) this.timeScale, 32);
            buf.write(this.accessUnitDuration, 16);
            buf.write(this.compositionUnitDuration, 16);
        }

        if (!this.useTimeStamps) {
            buf.write((int) this.startDecodingTimeStamp, this.timeStampLength);
            buf.write((int) this.startCompositionTimeStamp, this.timeStampLength);
        }
    }

    private void setupPredefined() {
        // UNKNOWN, the result for any value other than 0, 1 or 2, falls through to the default and
        // throws; 0 never arrives here because both callers handle CUSTOM first.
        switch (Predefined.valueOf(this.predefined)) {
            case NULL:
                useAccessUnitStart = false;
                useAccessUnitEnd = false;
                useRandomAccessPoint = false;
                hasRandomAccessUnitsOnly = false;
                usePadding = false;
                useTimeStamps = false;
                useIdle = false;
                duration = false;

                this.timeStampResolution = 1000L;
                this.ocrResolution = 0;
                this.timeStampLength = 32;
                this.ocrLength = 0;
                this.auLength = 0;
                this.instantBitrateLength = 0;

                this.degradationPriorityLength = 0;
                this.auSeqNumLength = 0;
                this.packetSeqNumLength = 0;
                break;

            case MP4:
                useAccessUnitStart = false;
                useAccessUnitEnd = false;
                useRandomAccessPoint = false;
                hasRandomAccessUnitsOnly = false;
                usePadding = false;
                useTimeStamps = true;
                useIdle = false;
                duration = false;

                this.timeStampResolution = 0;
                this.ocrResolution = 0;
                this.timeStampLength = 32;
                this.ocrLength = 0;
                this.auLength = 0;
                this.instantBitrateLength = 0;

                this.degradationPriorityLength = 0;
                this.auSeqNumLength = 0;
                this.packetSeqNumLength = 0;
                break;

            default:
                throw new RuntimeException("Unsupported predefined configuration set: " + this.predefined);
        }
    }
}
