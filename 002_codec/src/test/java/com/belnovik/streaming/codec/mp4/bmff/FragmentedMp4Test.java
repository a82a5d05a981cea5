/*
 * Builds and writes an ISO BMFF box tree with BitBuffer: an ftyp, a moov describing one AAC LC
 * audio track, and moof and mdat pairs that carry raw AAC frames taken from the ADTS resource. It
 * then parses the moov back and compares fields. A second test writes and reads back boxes whose
 * 32-bit and 64-bit fields have the top bit set, an mdat whose size needs 32 bits, a fresh dref,
 * and an escaped audio object type. Each put must write exactly as many bytes as the box's size
 * field states. Puts and gets share one BitBuffer over one ByteBuf, so each get starts at the
 * current reader index.
 */
package com.belnovik.streaming.codec.mp4.bmff;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.belnovik.codec.BitBuffer;
import com.belnovik.streaming.codec.mp4.audio.AudioSpecificConfig;
import com.belnovik.streaming.codec.mp4.audio.aac.AdtsFrame;
import com.belnovik.streaming.codec.mp4.audio.aac.AdtsFrameDecoderTest;
import com.belnovik.streaming.codec.mp4.audio.aac.AdtsHeader;
import com.belnovik.streaming.codec.mp4.systems.DecoderConfigDescriptor;
import com.belnovik.streaming.codec.mp4.systems.ESDescriptor;
import com.belnovik.streaming.codec.mp4.systems.SLConfigDescriptor;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.junit.jupiter.api.Test;

/**
 * Fills the boxes as Mp4AacTargetFormatHandler does, writes ftyp, moov and moof plus mdat
 * fragments, and reads the moov back.
 */
class FragmentedMp4Test {

    @Test
    void writesFragmentedMp4AndReadsMoovBack() throws Exception {
        ByteBuf out = Unpooled.buffer();
        BitBuffer bits = BitBuffer.newInstance(out);

        FileTypeBox ftyp = new FileTypeBox();
        ftyp.majorBrand = BmffUtil.asInt("mp42");
        ftyp.minorVersion = 1;
        ftyp.compatibleBrands.offer(BmffUtil.asInt("isom"));
        ftyp.put(bits);
        // ftyp is written at offset 0, so the writer index after put is its whole size.
        assertEquals(out.writerIndex(), ftyp.size);

        MovieBox moov = new MovieBox();
        moov.header.timescale = 600;
        moov.header.nextTrackId = 2;
        moov.iods.iod.id = 1;
        moov.iods.iod.ODProfileLevelIndication = (byte) 0xff;
        moov.iods.iod.audioProfileLevelIndication = 0x28;
        moov.movieExtends.track.trackId = 1;
        moov.movieExtends.track.defaultSampleDescriptionIndex = 1;
        moov.movieExtends.track.defaultSampleDuration = 1024;
        moov.track.header.trackId = 1;
        MediaBox media = moov.track.media;
        media.header.timescale = 22050;
        media.handler.handlerType = MediaBox.HandlerType.AUDIO_TRACK.value;
        media.handler.name = "sound";
        media.information.dataInformation.reference.entryCount = 1;
        SampleDescriptionBox stsd = media.information.sampleTable.description;
        stsd.entryCount = 1;
        stsd.sampleEntry.dataReferenceIndex = 1;
        // The sample rate is 16.16 fixed point, so 22050 << 16 = 1445068800, which still fits in a
        // signed int.
        stsd.sampleEntry.sampleRate = 22050 << 16;
        ESDescriptor es = stsd.sampleEntry.esdBox.descriptor;
        DecoderConfigDescriptor config = es.decoderConfigDescriptor;
        // The descriptor sizes are set by hand rather than computed; the read-back below checks
        // that 17 survives the round trip.
        config.size.sizeOfInstance = 17;
        config.setObjectType(DecoderConfigDescriptor.ObjectType.AUDIO_ISO);
        config.setStreamType(DecoderConfigDescriptor.StreamType.AS);
        config.avgBitrate = 32000;
        AudioSpecificConfig asc = new AudioSpecificConfig();
        config.decSpecificInfo[0] = asc;
        asc.size.sizeOfInstance = 2;
        asc.setAudioObjectType(AudioSpecificConfig.AudioObjectType.AAC_LC);
        // Index 7 of the MPEG-4 sampling frequency table is 22050 Hz, matching the media
        // timescale; channel configuration 2 matches the stereo resource.
        asc.samplingFrequencyIndex = 7;
        asc.channelConfiguration = 2;
        es.slConfigDescriptor.size.sizeOfInstance = 1;
        es.slConfigDescriptor.predefined = (byte) SLConfigDescriptor.Predefined.MP4.value;
        // Kept so that the moov can be found again for the read-back.
        int moovStart = out.writerIndex();
        moov.put(bits);
        assertEquals(out.writerIndex() - moovStart, moov.size);

        // Fragments of five samples each, the ADTS headers stripped.
        List<AdtsFrame> frames = AdtsFrameDecoderTest.decode(AdtsFrameDecoderTest.resource("sine.aac"), 512);
        MovieFragmentBox moof = new MovieFragmentBox();
        MediaDataBox mdat = new MediaDataBox();
        // Only whole groups of five are written. With the 33 frames the decoder yields, f runs 0,
        // 5, ..., 25, giving six fragments, and the last three frames are left out.
        for (int f = 0; f + 5 <= frames.size(); f += 5) {
            ByteBuf data = Unpooled.buffer();
            for (int i = 0; i < 5; i++) {
                // skipBytes moves the reader index of the frame's own buffer past the ADTS header,
                // so only raw AAC reaches mdat and the count recorded in sampleSizes excludes the
                // header.
                ByteBuf frame = frames.get(f + i).content().skipBytes(AdtsHeader.LENGTH);
                // The same moof is reused, so entries 0 to 4 of sampleSizes are overwritten for
                // each fragment.
                moof.track.run.sampleSizes[i] = frame.readableBytes();
                data.writeBytes(frame);
            }
            // Must come before baseDataOffset below, which uses moof.size.
            moof.setupSize();
            moof.header.sequenceNumber = f / 5 + 1;
            moof.track.header.trackId = 1;
            // The absolute offset of the first sample byte: the current end of output, plus the
            // moof about to be written, plus the mdat header.
            moof.track.header.baseDataOffset = out.writerIndex() + moof.size + Box.EMPTY_SIZE;
            mdat.dataSize = data.readableBytes();
            moof.put(bits);
            // Writes only the mdat header; the payload follows through the loop, and the assertion
            // checks that remaining starts at dataSize.
            mdat.put(bits);
            assertEquals(data.readableBytes(), mdat.remaining());
            // Repeats until remaining reaches zero, so it does not depend on one call copying the
            // whole payload.
            while (mdat.remaining() > 0) {
                mdat.put(data, out);
            }
        }
        // The frame contents have all been copied into mdat payloads by now.
        frames.forEach(AdtsFrame::release);
        // Writes the output to target/fragmented.mp4; the test does not read that file back.
        Files.createDirectories(Path.of("target"));
        Files.write(Path.of("target", "fragmented.mp4"), java.util.Arrays.copyOf(out.array(), out.writerIndex()));

        // Read the moov back into a fresh tree.
        out.readerIndex(moovStart);
        // Reading starts at moovStart, past the ftyp, and the moof and mdat pairs after the moov
        // are never parsed.
        MovieBox read = new MovieBox();
        read.get(bits);
        assertEquals(moov.size, read.size);
        assertEquals(600, read.header.timescale);
        assertEquals(0x28, read.iods.iod.audioProfileLevelIndication);
        assertEquals(1024, read.movieExtends.track.defaultSampleDuration);
        assertEquals(1, read.track.header.trackId);
        SampleDescriptionBox readStsd = read.track.media.information.sampleTable.description;
        assertEquals(22050 << 16, readStsd.sampleEntry.sampleRate);
        DecoderConfigDescriptor readConfig = readStsd.sampleEntry.esdBox.descriptor.decoderConfigDescriptor;
        assertEquals(DecoderConfigDescriptor.ObjectType.AUDIO_ISO.value, readConfig.objectTypeIndication);
        assertEquals(17, readConfig.size.sizeOfInstance);
        // Zero means the parse used up exactly the number of bytes the moov declared.
        assertEquals(0, read.remaining());
        bits.recycle();
    }

    /**
     * Reads back 32-bit fields of 2^31 and more (times since 1904 of today, a 2 GiB mdat), version 1
     * times whose low word has its top bit set, the entry count of a fresh dref and an escaped
     * audio object type.
     */
    @Test
    void readsUnsignedFieldsAndEscapedObjectTypeBack() {
        ByteBuf out = Unpooled.buffer();
        BitBuffer bits = BitBuffer.newInstance(out);
        // 0xE1234567 is above Integer.MAX_VALUE, so it only comes back if the 32-bit field is
        // treated as unsigned.
        long scale = 0xE1234567L;
        for (byte version = 0; version <= 1; version++) {
            // Version 0 times are 32 bits wide and version 1 times are 64 bits wide; 0x1E1234567
            // needs 33 bits, and its low word 0xE1234567 has the top bit set.
            long time = version == 0 ? scale : 0x1E1234567L;
            MovieHeaderBox mvhd = new MovieHeaderBox(version);
            mvhd.creationTime = mvhd.modificationTime = mvhd.duration = time;
            mvhd.timescale = scale;
            MediaHeaderBox mdhd = new MediaHeaderBox(version);
            mdhd.creationTime = mdhd.modificationTime = mdhd.duration = time;
            mdhd.timescale = scale;
            MovieExtendsHeaderBox mehd = new MovieExtendsHeaderBox(version);
            mehd.fragmentDuration = time;
            mvhd.put(bits);
            mdhd.put(bits);
            mehd.put(bits);
            // Gets run in the same order as the puts, and the reader index follows the writes from
            // offset 0.
            mvhd.get(bits);
            mdhd.get(bits);
            mehd.get(bits);
            assertArrayEquals(new long[] {time, time, scale, time, time, time, scale, time, time},
                    new long[] {mvhd.creationTime, mvhd.modificationTime, mvhd.timescale, mvhd.duration,
                            mdhd.creationTime, mdhd.modificationTime, mdhd.timescale, mdhd.duration,
                            mehd.fragmentDuration}, "version " + version);
        }

        MediaDataBox mdat = new MediaDataBox();
        // 0x80000000 is 2^31, a 2 GiB payload.
        mdat.dataSize = 0x80000000L;
        mdat.put(bits);
        // A fresh dref is written with its defaults, and the read-back shows its entry count is 1.
        new DataReferenceBox().put(bits);
        MediaDataBox readMdat = new MediaDataBox();
        readMdat.get(bits);
        assertEquals(mdat.size, readMdat.size);
        DataReferenceBox dref = new DataReferenceBox();
        dref.get(bits);
        assertEquals(1, dref.entryCount);

        // Layer-3 (34) is the escape value 31, then 34 - 32 in six bits: 11111 000010.
        AudioSpecificConfig asc = new AudioSpecificConfig();
        // Tag 5 and size 2 come first. 0xF8 0x40 are the bits 11111000 01000000, whose first
        // eleven bits are 11111 000010: the escape 31, then 2, giving 32 + 2 = 34.
        out.writeBytes(new byte[] {5, 2, (byte) 0xF8, 0x40});
        // get throws on Layer-3, yet the next line shows the object type it read has already been
        // stored.
        assertThrows(UnsupportedOperationException.class, () -> asc.get(bits));
        assertEquals(AudioSpecificConfig.AudioObjectType.LAYER_3, asc.getAudioObjectType());
        bits.recycle();
    }

}
