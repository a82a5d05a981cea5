package com.belnovik.streaming.codec.mp4.audio;

import com.belnovik.codec.BitBuffer;
import com.belnovik.streaming.codec.mp4.audio.aac.GASpecificConfig;
import com.belnovik.streaming.codec.mp4.systems.DecoderConfigDescriptor;

/**
 * AudioSpecificConfig descriptor of ISO/IEC 14496-3.
 */
public class AudioSpecificConfig extends DecoderConfigDescriptor.DecoderSpecificInfo {

    /**
     * 5 bits, or the escape value followed by 6 bits + 32.
     */
    public byte audioObjectType;
    public byte samplingFrequencyIndex;
    public int samplingFrequency;
    public byte channelConfiguration;

    public final GASpecificConfig gaSpecificConfig = new GASpecificConfig();

    /**
     * AudioObjectType
     */
    public enum AudioObjectType {
        // Null
        NULL((byte) 0x0),
        // AAC Main
        AAC_MAIN((byte) 0x1),
        // AAC LC (Low Complexity)
        AAC_LC((byte) 0x2),
        // AAC SSR (Scalable Sample Rate)
        AAC_SSR((byte) 0x3),
        // AAC LTP (Long Term Prediction)
        AAC_LTP((byte) 0x4),
        // SBR (Spectral Band Replication)
        SBR((byte) 0x5),
        // AAC Scalable
        AAC_SCALABLE((byte) 0x6),
        // TwinVQ
        TWIN_VW((byte) 0x7),
        // CELP (Code Excited Linear Prediction)
        CELP((byte) 0x8),
        // HXVC (Harmonic Vector eXcitation Coding)
        HVXC((byte) 0x9),
        // Reserved
        RESERVED_10((byte) 10),
        // Reserved
        RESERVED_11((byte) 11),
        // TTSI (Text-To-Speech Interface)
        TTSI((byte) 12),
        // Main Synthesis
        MAIN_SYNTHETIC((byte) 13),
        // Wavetable Synthesis
        WAVETABLE_SYNTHESIS((byte) 14),
        // General MIDI
        GENERAL_MIDI((byte) 15),
        // Algorithmic Synthesis and Audio Effects
        ALGORITHMIC_SYNTHESIS_AUDIO_FX((byte) 16),
        // ER (Error Resilient) AAC LC
        ER_AAC_LC((byte) 17),
        // Reserved
        RESERVED_18((byte) 18),
        // ER AAC LTP
        ER_AAC_LTP((byte) 19),
        // ER AAC Scalable
        ER_AAC_SCALABLE((byte) 20),
        // ER TwinVQ
        ER_TWIN_VQ((byte) 21),
        // ER BSAC (Bit-Sliced Arithmetic Coding)
        ER_BSAC((byte) 22),
        // ER AAC LD (Low Delay)
        ER_AAC_LD((byte) 23),
        // ER CELP
        ER_CELP((byte) 24),
        // ER HVXC
        ER_HVXC((byte) 25),
        // ER HILN (Harmonic and Individual Lines plus Noise)
        ER_HILN((byte) 26),
        // ER Parametric
        ER_PARAMETRIC((byte) 27),
        // SSC (SinuSoidal Coding)
        ER_SSC((byte) 28),
        // Reserved for future use
        RESERVED_29((byte) 29),
        // Reserved for future use
        RESERVED_30((byte) 30),
        // Escape Value
        ESCAPE((byte) 31),
        // Layer-1
        LAYER_1((byte) 32),
        // Layer-2
        LAYER_2((byte) 33),
        // Layer-3
        LAYER_3((byte) 34),
        // DST (Direct Stream Transfer)
        DST((byte) 35);

        public final byte value;

        AudioObjectType(byte value) {
            this.value = value;
        }

        public static AudioObjectType valueOf(byte byteValue) {
            for (AudioObjectType type : AudioObjectType.values()) {
                if (type.value == byteValue)
                    return type;
            }
            return null;
        }
    }

    public void setupSize() {
        // 5 + 4 + 4 = 13 bits are written here, leaving 3 bits of the 2 bytes for
        // gaSpecificConfig. This holds when samplingFrequencyIndex is not 0x0f.
        size.sizeOfInstance = 2;
    }

    @Override
    protected void descriptorGet(BitBuffer buffer) {
        getAudioObjectType(buffer);
        // The object type bits are already consumed when this throws.
        if (audioObjectType != AudioObjectType.AAC_LC.value) throw new UnsupportedOperationException("Only AAC_LC is supported.");
        samplingFrequencyIndex = (byte) buffer.read(4);
        // Index 0x0f means an explicit 24-bit frequency follows. Otherwise samplingFrequency is
        // left untouched.
        if (samplingFrequencyIndex == 0x0f) {
            samplingFrequency = buffer.read(24);
        }
        channelConfiguration = (byte) buffer.read(4);
        // Reads must follow the bitstream order, so this comes after the index and channel fields
        // it depends on.
        gaSpecificConfig.get(samplingFrequencyIndex,
                channelConfiguration, audioObjectType, buffer);
    }

    @Override
    protected void descriptorPut(BitBuffer buffer) {
        // The check runs before any write, so nothing reaches the buffer on failure.
        if (audioObjectType != AudioObjectType.AAC_LC.value) throw new UnsupportedOperationException("Only AAC_LC is supported.");
        putAudioObjectType(buffer);
        buffer.write(samplingFrequencyIndex, 4);
        if (samplingFrequencyIndex == 0x0f) {
            buffer.write(samplingFrequency, 24);
        }
        buffer.write(channelConfiguration, 4);
        gaSpecificConfig.put(samplingFrequencyIndex,
                channelConfiguration, audioObjectType, buffer);
    }

    private void getAudioObjectType(BitBuffer buffer) {
        audioObjectType = (byte) buffer.read(5);
        if (audioObjectType == AudioObjectType.ESCAPE.value) {
            // Escaped types are stored as 32 plus the 6-bit value.
            audioObjectType = (byte) (32 + buffer.read(6));
        }
    }

    private void putAudioObjectType(BitBuffer buffer) {
        // Rejects values that cannot be encoded, including the escape marker itself.
        if (audioObjectType < AudioObjectType.NULL.value
                || audioObjectType == AudioObjectType.ESCAPE.value
                || audioObjectType > AudioObjectType.DST.value) {
            throw new RuntimeException("Invalid type: " + audioObjectType);
        }

        // Types below the escape value fit in 5 bits; for example AAC_LC (2) is written as 00010.
        // Higher types are written as the escape marker plus type - 32 in 6 bits, mirroring
        // getAudioObjectType.
        if (audioObjectType < AudioObjectType.ESCAPE.value) {
            buffer.write(audioObjectType, 5);
            return;
        }

        buffer.write(AudioObjectType.ESCAPE.value, 5);
        buffer.write(audioObjectType - 32, 6);
    }

    /**
     * @return audioObjectType
     */
    public AudioObjectType getAudioObjectType() {
        // Returns null when the stored byte matches no enum value.
        return AudioObjectType.valueOf(audioObjectType);
    }

    public AudioSpecificConfig setAudioObjectType(AudioObjectType type) {
        this.audioObjectType = type.value;
        return this;
    }

    private long bitsToDecode(int remained, BitBuffer buffer) {
        return size.sizeOfInstance * 8 - remained + buffer.readableBits();
    }

}
