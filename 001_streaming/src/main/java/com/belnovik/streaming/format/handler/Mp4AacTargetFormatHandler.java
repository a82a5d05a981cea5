/*
 * Turns a stream of ADTS-framed AAC frames written through the pipeline into a fragmented MP4 byte
 * stream with one stereo 22050 Hz audio track. handlerAdded allocates the buffers, and init
 * serializes the ftyp and moov boxes once into the header buffer; the first write sends that
 * header ahead of everything else. Each write strips the ADTS header from a frame, records its
 * size and appends its payload to dataBuffer. Once a full track run is buffered, the next write
 * first emits a moof box describing those samples, followed by an mdat box with their data.
 * baseOffset tracks the absolute byte position in the output so each fragment can state its data
 * offset, and channelInactive frees the buffers.
 */
package com.belnovik.streaming.format.handler;

import com.belnovik.codec.BitBuffer;
import com.belnovik.streaming.codec.mp4.audio.AudioSpecificConfig;
import com.belnovik.streaming.codec.mp4.audio.aac.AdtsHeader;
import com.belnovik.streaming.codec.mp4.bmff.BmffUtil;
import com.belnovik.streaming.codec.mp4.bmff.ChunkOffsetBox;
import com.belnovik.streaming.codec.mp4.bmff.DataInformationBox;
import com.belnovik.streaming.codec.mp4.bmff.DataReferenceBox;
import com.belnovik.streaming.codec.mp4.bmff.FileTypeBox;
import com.belnovik.streaming.codec.mp4.bmff.HandlerBox;
import com.belnovik.streaming.codec.mp4.bmff.MediaBox;
import com.belnovik.streaming.codec.mp4.bmff.MediaDataBox;
import com.belnovik.streaming.codec.mp4.bmff.MediaHeaderBox;
import com.belnovik.streaming.codec.mp4.bmff.MediaInformationBox;
import com.belnovik.streaming.codec.mp4.bmff.MovieBox;
import com.belnovik.streaming.codec.mp4.bmff.MovieExtendsBox;
import com.belnovik.streaming.codec.mp4.bmff.MovieFragmentBox;
import com.belnovik.streaming.codec.mp4.bmff.SampleDescriptionBox;
import com.belnovik.streaming.codec.mp4.bmff.SampleSizeBox;
import com.belnovik.streaming.codec.mp4.bmff.SampleTableBox;
import com.belnovik.streaming.codec.mp4.bmff.SampleToChunkBox;
import com.belnovik.streaming.codec.mp4.bmff.SoundMediaHeaderBox;
import com.belnovik.streaming.codec.mp4.bmff.TimeToSampleBox;
import com.belnovik.streaming.codec.mp4.bmff.TrackBox;
import com.belnovik.streaming.codec.mp4.bmff.TrackFragmentBox;
import com.belnovik.streaming.codec.mp4.bmff.TrackHeaderBox;
import com.belnovik.streaming.codec.mp4.bmff.TrackRun;
import com.belnovik.streaming.codec.mp4.file.ESDBox;
import com.belnovik.streaming.codec.mp4.file.Mp4AudioSampleEntry;
import com.belnovik.streaming.codec.mp4.systems.DecoderConfigDescriptor;
import com.belnovik.streaming.codec.mp4.systems.ESDescriptor;
import com.belnovik.streaming.codec.mp4.systems.SLConfigDescriptor;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Mp4AacTargetFormatHandler extends ChannelHandlerAdapter {

    public static final int MP42_BRAND = BmffUtil.asInt("mp42");
    public static final int ISOM_BRAND = BmffUtil.asInt("isom");
    public static final int DASH_BRAND = BmffUtil.asInt("dash");
    public static final int MAJOR_BRAND = MP42_BRAND;
    public static final int MINOR_VERSION = 0x0000_0001;
    public static final List<Integer> COMPATIBLE_BRANDS = Collections.unmodifiableList(
            Arrays.asList(ISOM_BRAND, MP42_BRAND, DASH_BRAND));
    public static final int TIMESCALE_MOVIE = 600;
    public static final int TRACK_ID = 1;
    public static final short IOD_ID = 1;
    public static final byte AAC_PROFILE = 0x28;
    public static final int SAMPLE_DESC_INDEX = 1;
    /**
     * At the media timescale of 22050 ticks per second, a sample of 1024 ticks lasts about 46.4
     * ms, which matches one AAC frame of 1024 PCM samples per channel.
     */
    public static final int SAMPLE_DURATION = 1024;
    public static final int TIMESCALE_MEDIA = 22050;
    public static final int BUFFER_SIZE = 0x000001ce;
    public static final String HANDLER_BOX_NAME = "belnovik-streaming-codec-mp4-aac";

    /**
     * The moof, trun and mdat objects are reused for every fragment; only their fields are
     * rewritten before each put.
     */
    private final MovieFragmentBox movieFragment = new MovieFragmentBox();
    private final TrackRun trackRun = movieFragment.track.run;
    private final MediaDataBox mediaData = new MediaDataBox();
    /**
     * Sizes of the frames buffered for the current fragment, indexed by their position in the run.
     */
    private final int[] sampleSizes = new int[TrackRun.SAMPLE_COUNT];
    /**
     * header first holds ftyp plus moov and later each moof plus mdat header. Its capacity is
     * fixed at 1024 bytes, so whatever is serialized into it has to fit.
     */
    private ByteBuf header;
    private BitBuffer bitBuffer;
    private ByteBuf dataBuffer;
    /**
     * A value of -1 means the ftyp/moov header has not been sent yet; otherwise this counts the
     * frames buffered in dataBuffer.
     */
    private int sampleCount = -1;
    int sequenceNumber = 1;
    /**
     * Absolute output position. After init it equals the size of ftyp plus moov, and after each
     * flush it points just past that fragment's mdat data.
     */
    private long baseOffset = 0;

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        // Buffers are allocated per handler instance when it joins a pipeline and are released in
        // channelInactive.
        header = ctx.alloc().buffer(1024, 1024);
        bitBuffer = BitBuffer.newInstance(header);
        dataBuffer = ctx.alloc().buffer(1024 * trackRun.sampleCount);
        init();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        header.release();
        bitBuffer.recycle();
        dataBuffer.release();
        ctx.fireChannelInactive();
    }

    private void init() {
        // write ftyp
        final FileTypeBox fileTypeBox = new FileTypeBox();
        fileTypeBox.majorBrand = MAJOR_BRAND;
        fileTypeBox.minorVersion = MINOR_VERSION;
        for (int brand : COMPATIBLE_BRANDS) fileTypeBox.compatibleBrands.offer(brand);
        fileTypeBox.put(bitBuffer);
        baseOffset += fileTypeBox.size;

        // write moov
        final long now = BmffUtil.convertTime(System.currentTimeMillis());
        final MovieBox movieBox = new MovieBox();
        movieBox.header.creationTime = now;
        movieBox.header.modificationTime = now;
        movieBox.header.timescale = TIMESCALE_MOVIE;
        movieBox.header.duration = 0;
        // nextTrackId has to exceed every track id in the file, so it is set one past the only
        // track.
        movieBox.header.nextTrackId = TRACK_ID + 1;

        movieBox.iods.iod.id = IOD_ID;
        movieBox.iods.iod.url = false;
        movieBox.iods.iod.includeInlineProfileLevel = false;
        movieBox.iods.iod.ODProfileLevelIndication = (byte) 0xff;
        movieBox.iods.iod.sceneProfileLevelIndication = (byte) 0xff;
        movieBox.iods.iod.audioProfileLevelIndication = AAC_PROFILE & 0xff;
        movieBox.iods.iod.visualProfileLevelIndication = (byte) 0xff;
        movieBox.iods.iod.graphicsProfileLevelIndication = (byte) 0xff;

        // write mvex (in moov)
        final MovieExtendsBox movieExtendsBox = movieBox.movieExtends;
        // Fragment samples take their duration from these trex defaults, while the default size
        // stays 0 because each trun carries its own sample sizes.
        movieExtendsBox.header.fragmentDuration = 0;
        movieExtendsBox.track.trackId = TRACK_ID;
        movieExtendsBox.track.defaultSampleDescriptionIndex = SAMPLE_DESC_INDEX;
        movieExtendsBox.track.defaultSampleDuration = SAMPLE_DURATION;
        movieExtendsBox.track.defaultSampleSize = 0;

        // write trak
        final TrackBox trackBox = movieBox.track;
        final TrackHeaderBox trackHeaderBox = trackBox.header;
        trackHeaderBox.creationTime = now;
        trackHeaderBox.modificationTime = now;
        trackHeaderBox.trackId = TRACK_ID;
        trackHeaderBox.duration = 0;

        // write mdia (in trak)
        final MediaBox mediaBox = trackBox.media;
        final MediaHeaderBox mediaHeaderBox = mediaBox.header;
        mediaHeaderBox.creationTime = now;
        mediaHeaderBox.modificationTime = now;
        mediaHeaderBox.timescale = TIMESCALE_MEDIA;
        mediaHeaderBox.duration = 0;

        final HandlerBox handlerBox = mediaBox.handler;
        handlerBox.handlerType = MediaBox.HandlerType.AUDIO_TRACK.value;
        handlerBox.name = HANDLER_BOX_NAME;

        // write minf (in mdia)
        final MediaInformationBox mediaInfoBox = mediaBox.information;

        // write smhd (in minf)
        final SoundMediaHeaderBox soundHeader = mediaInfoBox.soundHeader;

        // write dinf (in minf)
        // write dref (in dinf)
        // write url (in dref)
        final DataInformationBox dataInformationBox = mediaInfoBox.dataInformation;
        final DataReferenceBox dataReferenceBox = dataInformationBox.reference;
        // The single data reference entry is the url box, which the sample entry's
        // dataReferenceIndex of 1 points to.
        dataReferenceBox.entryCount = 1;
        final DataReferenceBox.DataEntryUrlBox urlBox = dataReferenceBox.urlBox;

        // write stbl (in minf)
        final SampleTableBox sampleTableBox = mediaInfoBox.sampleTable;

        // write stsd (in stbl)
        final SampleDescriptionBox sampleDescriptionBox = sampleTableBox.description;
        sampleDescriptionBox.entryCount = 1;

        // write mp4a (in stsd)
        final Mp4AudioSampleEntry sampleEntry = sampleDescriptionBox.sampleEntry;
        sampleEntry.dataReferenceIndex = 1;
        sampleEntry.channelCount = 2;
        sampleEntry.sampleSize = 16;
        // The sample entry stores its rate as 16.16 fixed point, so 22050 is shifted into the
        // upper 16 bits.
        sampleEntry.sampleRate = 22050 << 16;

        // write esds (in mp4a)
        final ESDBox esdBox = sampleEntry.esdBox;

        final ESDescriptor esDesc = esdBox.descriptor;
        final DecoderConfigDescriptor decoderConfig = esDesc.decoderConfigDescriptor;
        decoderConfig.size.sizeOfInstance = 17;
        decoderConfig.setObjectType(DecoderConfigDescriptor.ObjectType.AUDIO_ISO);
        decoderConfig.setStreamType(DecoderConfigDescriptor.StreamType.AS);
        decoderConfig.bufferSizeDB = BUFFER_SIZE;
        decoderConfig.maxBitrate = 58704;
        decoderConfig.avgBitrate = 54800;

        final AudioSpecificConfig audioConfig = new AudioSpecificConfig();
        decoderConfig.decSpecificInfo[0] = audioConfig;
        // The two-byte AudioSpecificConfig holds the object type, the frequency index and the
        // channel configuration.
        audioConfig.size.sizeOfInstance = 2;
        audioConfig.setAudioObjectType(AudioSpecificConfig.AudioObjectType.AAC_LC);
        audioConfig.samplingFrequencyIndex = 7; // 22050 Hz
        audioConfig.channelConfiguration = 2; // stereo

        final SLConfigDescriptor slConfig = esDesc.slConfigDescriptor;
        slConfig.size.sizeOfInstance = 1;
        slConfig.predefined = (byte) SLConfigDescriptor.Predefined.MP4.value;

        // write empty stts (in stbl)
        final TimeToSampleBox timeToSample = sampleTableBox.timeToSample;

        // write empty stsc (in stbl)
        final SampleToChunkBox sampleToChunk = sampleTableBox.sampleToChunk;

        // write empty stsz (in stbl)
        final SampleSizeBox sampleSize = sampleTableBox.sampleSize;

        // write empty stco (in stbl)
        final ChunkOffsetBox chunkOffset = sampleTableBox.chunkOffset;

        // Serializing moov writes every sub-box configured above, including the stts, stsc, stsz
        // and stco tables left empty, because samples are described only by the later moof boxes.
        movieBox.put(bitBuffer);
        baseOffset += movieBox.size;
        // writerIndex is set by hand to cover exactly the ftyp and moov bytes put through the
        // BitBuffer, so write can copy just that header.
        header.writerIndex((int) (fileTypeBox.size + movieBox.size));
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Only ByteBuf frames are accepted; anything else throws before any output buffer is
        // allocated.
        if (!(msg instanceof ByteBuf)) {
            throw new RuntimeException("Unexpected message type: " + msg.getClass().getName());
        }
        final ByteBuf frame = (ByteBuf) msg;
        // out collects whatever this call emits: the file header on the first call, a finished
        // fragment when a run is full, or nothing at all.
        final ByteBuf out = ctx.alloc().buffer();

        if (sampleCount == -1) { // header hasn't been written yet
            out.writeBytes(header, header.readerIndex(), header.readableBytes());
            sampleCount = 0;
        }

        // A fragment is flushed when the frame after a full run arrives, so the last run stays
        // buffered until another frame comes. For example, with a run of N samples, frame N+1
        // triggers the moof and mdat for frames 1 to N.
        if (sampleCount == trackRun.sampleCount) { // flush fragment
            baseOffset = setupMovieFragment(movieFragment, sequenceNumber++, baseOffset, sampleSizes);
            mediaData.dataSize = dataBuffer.readableBytes();
            baseOffset += dataBuffer.readableBytes();
            // bitBuffer is cleared so the moof and empty mdat header overwrite the old contents
            // from the start of header.
            bitBuffer.clear();
            movieFragment.put(bitBuffer);
            mediaData.put(bitBuffer);
            header.clear().writerIndex((int) movieFragment.size + MediaDataBox.EMPTY_SIZE);            // header + empty mdat
            out.writeBytes(header, header.readerIndex(), header.readableBytes());
            // The mdat's remaining count drives copying the buffered sample bytes into out after
            // the mdat header.
            while (mediaData.remaining() > 0) {
                mediaData.put(dataBuffer, out);
            }
            dataBuffer.clear();
            sampleCount = 0;
        }

        // Only the raw AAC payload goes into mdat, so the ADTS header is skipped and the length of
        // what is left becomes the sample size.
        frame.skipBytes(AdtsHeader.LENGTH); // skip the ADTS header
        sampleSizes[sampleCount] = frame.readableBytes();
        dataBuffer.writeBytes(frame);
        // The frame is consumed and released here rather than passed on.
        frame.release();
        sampleCount++;

        // When nothing was emitted, the empty buffer is released and the promise is completed so
        // the caller's write still finishes.
        if (out.readableBytes() > 0) {
            ctx.write(out, promise);
        } else {
            out.release();
            promise.setSuccess();
        }
    }

    /**
     * Computes where the fragment's sample data starts: the current offset plus the moof size plus
     * the empty mdat header. For example, with 700 bytes of ftyp and moov, a 120-byte moof and
     * 4000 bytes of samples, baseDataOffset becomes 820 + EMPTY_SIZE, and write then moves
     * baseOffset to 4820 + EMPTY_SIZE, the start of the next moof. setupSize runs first so
     * movieFragment.size is current.
     */
    private static long setupMovieFragment(MovieFragmentBox movieFragment, int sequenceNumber, long baseOffset, int[] sampleSizes) {
        movieFragment.setupSize();
        baseOffset += movieFragment.size;
        baseOffset += MediaDataBox.EMPTY_SIZE; // mdat header
        movieFragment.header.sequenceNumber = sequenceNumber;
        final TrackFragmentBox trackFragment = movieFragment.track;
        trackFragment.header.trackId = TRACK_ID;
        trackFragment.header.baseDataOffset = baseOffset;
        // The trun receives its own copy of the sizes, so sampleSizes can be refilled for the next
        // run straight away.
        System.arraycopy(sampleSizes, 0, trackFragment.run.sampleSizes, 0, TrackRun.SAMPLE_COUNT);
        return baseOffset;
    }
}
