/*
 * Reads with get and writes with put the same fields in the same bit order, so for supported
 * streams put writes back exactly what get read. Both handle only the flags and the optional core
 * coder delay. Both throw afterwards for channel configuration 0 or any object type other than AAC
 * LC.
 */
package com.belnovik.streaming.codec.mp4.audio.aac;

import com.belnovik.codec.BitBuffer;
import com.belnovik.streaming.codec.mp4.audio.AudioSpecificConfig;

public class GASpecificConfig {
    public boolean frameLengthFlag;
    public boolean dependsOnCoreCoder;
    public short coreCoderDelay;
    public boolean extension;

    public void get(byte samplingFrequencyIndex, byte channelConfiguration, byte audioObjectType, BitBuffer buffer) {
        frameLengthFlag = buffer.read();
        dependsOnCoreCoder = buffer.read();

        if (dependsOnCoreCoder) {
            // The 14-bit delay is present only when dependsOnCoreCoder is set; otherwise the field
            // keeps whatever value it held.
            coreCoderDelay = (short) buffer.read(14);
        }

        extension = buffer.read();

        // These checks come after the fields are read, so the buffer has already advanced when one
        // throws.
        if (channelConfiguration == 0) {
            throw new UnsupportedOperationException("program_config_element() not supported yet.");
        }

        if (!AudioSpecificConfig.AudioObjectType.AAC_LC.equals(AudioSpecificConfig.AudioObjectType.valueOf(audioObjectType))) {
            throw new UnsupportedOperationException("Only AAC_LC is supported.");
        }
    }

    public void put(byte samplingFrequencyIndex, byte channelConfiguration, byte audioObjectType, BitBuffer buffer) {
        buffer.write(frameLengthFlag);
        buffer.write(dependsOnCoreCoder);

        // Mirrors get: the delay is written only when the flag is set, so the written bit count
        // matches what get will read.
        if (dependsOnCoreCoder) {
            buffer.write(coreCoderDelay, 14);
        }

        buffer.write(extension);

        if (channelConfiguration == 0) {
            throw new UnsupportedOperationException("program_config_element() not supported yet.");
        }

        if (!AudioSpecificConfig.AudioObjectType.AAC_LC.equals(AudioSpecificConfig.AudioObjectType.valueOf(audioObjectType))) {
            throw new UnsupportedOperationException("Only AAC_LC is supported.");
        }
    }
}
