package com.belnovik.streaming.codec.mp4.bmff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.belnovik.codec.BitBuffer;
import com.belnovik.streaming.codec.mp4.audio.AudioSpecificConfig;
import com.belnovik.streaming.codec.mp4.audio.aac.AdtsFrame;
import com.belnovik.streaming.codec.mp4.audio.aac.AdtsFrameDecoderTest;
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
        stsd.sampleEntry.sampleRate = 22050 << 16;
        ESDescriptor es = stsd.sampleEntry.esdBox.descriptor;
        DecoderConfigDescriptor config = es.decoderConfigDescriptor;
        config.size.sizeOfInstance = 17;
        config.setObjectType(DecoderConfigDescriptor.ObjectType.AUDIO_ISO);
        config.setStreamType(DecoderConfigDescriptor.StreamType.AS);
        config.avgBitrate = 32000;
        AudioSpecificConfig asc = new AudioSpecificConfig();
        config.decSpecificInfo[0] = asc;
        asc.size.sizeOfInstance = 2;
        asc.setAudioObjectType(AudioSpecificConfig.AudioObjectType.AAC_LC);
        asc.samplingFrequencyIndex = 7;
        asc.channelConfiguration = 2;
        es.slConfigDescriptor.size.sizeOfInstance = 1;
        es.slConfigDescriptor.predefined = (byte) SLConfigDescriptor.Predefined.MP4.value;
        int moovStart = out.writerIndex();
        moov.put(bits);
        assertEquals(out.writerIndex() - moovStart, moov.size);

        // Fragments of five samples each, the ADTS headers stripped.
        List<AdtsFrame> frames = AdtsFrameDecoderTest.decode(AdtsFrameDecoderTest.resource("sine.aac"), 512);
        MovieFragmentBox moof = new MovieFragmentBox();
        MediaDataBox mdat = new MediaDataBox();
        for (int f = 0; f + 5 <= frames.size(); f += 5) {
            ByteBuf data = Unpooled.buffer();
            for (int i = 0; i < 5; i++) {
                ByteBuf frame = frames.get(f + i).content().skipBytes(7);
                moof.track.run.sampleSizes[i] = frame.readableBytes();
                data.writeBytes(frame);
            }
            moof.setupSize();
            moof.header.sequenceNumber = f / 5 + 1;
            moof.track.header.trackId = 1;
            moof.track.header.baseDataOffset = out.writerIndex() + moof.size + 8;
            mdat.dataSize = data.readableBytes();
            moof.put(bits);
            mdat.put(bits);
            assertEquals(data.readableBytes(), mdat.remaining());
            while (mdat.remaining() > 0) {
                mdat.put(data, out);
            }
        }
        frames.forEach(AdtsFrame::release);
        Files.createDirectories(Path.of("target"));
        Files.write(Path.of("target", "fragmented.mp4"), java.util.Arrays.copyOf(out.array(), out.writerIndex()));

        // Read the moov back into a fresh tree.
        out.readerIndex(moovStart);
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
        assertEquals(0, read.remaining());
        bits.recycle();
    }

}
