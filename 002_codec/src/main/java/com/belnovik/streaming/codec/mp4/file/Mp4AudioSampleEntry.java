/*
 * An audio sample entry whose only extra content is an esds box, which it reads, writes and sizes.
 */
package com.belnovik.streaming.codec.mp4.file;

import com.belnovik.codec.BitBuffer;
import com.belnovik.streaming.codec.mp4.bmff.AudioSampleEntry;
import com.belnovik.streaming.codec.mp4.bmff.BmffUtil;

/**
 * MPEG-4 audio sample entry (mp4a) of ISO/IEC 14496-14, followed by its esds box.
 */
public class Mp4AudioSampleEntry extends AudioSampleEntry {
    public static final int TYPE = BmffUtil.asInt("mp4a");

    public final ESDBox esdBox = new ESDBox();

    public Mp4AudioSampleEntry() {
        super(VARIABLE_SIZE, TYPE);
    }

    @Override
    public void setupSize() {
        // The esds box is sized first because the entry's size adds esdBox.size to
        // AUDIO_BASE_SIZE; reading it earlier would use a stale value.
        esdBox.setupSize();
        size = AUDIO_BASE_SIZE + esdBox.size;
    }

    @Override
    protected void audioSampleEntryGet(BitBuffer buffer) {
        esdBox.get(buffer);
    }

    @Override
    protected void audioSampleEntryPut(BitBuffer buffer) {
        esdBox.put(buffer);
    }
}
