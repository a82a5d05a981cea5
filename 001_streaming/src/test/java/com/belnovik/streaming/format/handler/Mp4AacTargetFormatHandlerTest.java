/*
 * Feeds an ADTS AAC file to /aac as an Icecast source and reads GET /aac.mp4 back as fragmented
 * MP4, parsing it with the codec part's box classes. First the test splits the file into raw AAC
 * frames by their ADTS headers. It allows for the frame the decoder drops and the run that is held
 * back, to know how many fragments and which samples to expect. It then reads whole boxes off the
 * socket by their size fields. It checks the ftyp brand, the moov time and rates, and for each
 * moof and mdat pair the sequence number, sample count, data offset and the bytes of every sample.
 */
package com.belnovik.streaming.format.handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovik.codec.BitBuffer;
import com.belnovik.streaming.TestServer;
import com.belnovik.streaming.codec.mp4.bmff.BmffUtil;
import com.belnovik.streaming.codec.mp4.bmff.FileTypeBox;
import com.belnovik.streaming.codec.mp4.bmff.MediaDataBox;
import com.belnovik.streaming.codec.mp4.bmff.MovieBox;
import com.belnovik.streaming.codec.mp4.bmff.MovieFragmentBox;
import com.belnovik.streaming.codec.mp4.bmff.TrackRun;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Sends sine.aac to /aac as an Icecast source, takes GET /aac.mp4 and reads the body back with the
 * codec part's box classes.
 */
class Mp4AacTargetFormatHandlerTest {

    @Test
    void servesAdtsSourceAsFragmentedMp4() throws Exception {
        byte[] aac = TestServer.resource("sine.aac");
        // The raw AAC of each ADTS frame: what follows its 7-byte header (no CRC).
        List<byte[]> frames = new ArrayList<>();
        for (int at = 0; at < aac.length; ) {
            // The ADTS frame length is 13 bits spread over bytes 3 to 5: the two low bits of byte
            // 3, all of byte 4, and the top three bits of byte 5. For example, 0x01, 0x20, 0x40
            // gives 2048 + 256 + 2 = 2306. The length counts the header too.
            int length = (aac[at + 3] & 0x03) << 11 | (aac[at + 4] & 0xff) << 3 | (aac[at + 5] & 0xff) >> 5;
            frames.add(Arrays.copyOfRange(aac, at + 7, at + length));
            at += length;
        }
        // The ADTS decoder drops the first frame it finds while seeking.
        frames.remove(0);
        // A full run goes out only when the frame after it arrives.
        int fragments = (frames.size() - 1) / TrackRun.SAMPLE_COUNT;
        // At least two fragments are needed so that sequence numbers and offsets are checked past
        // the first one.
        assertTrue(fragments >= 2, "frames: " + frames.size());

        try (TestServer server = new TestServer();
             Socket source = server.request("SOURCE /aac ICE/1.0",
                     "Authorization: Basic " + TestServer.CREDENTIALS, "Content-Type: audio/aac")) {
            assertTrue(TestServer.readHead(source.getInputStream()).startsWith("ICE/1.0 200"));

            try (Socket target = server.request("GET /aac.mp4 HTTP/1.1")) {
                String head = TestServer.readHead(target.getInputStream());
                assertTrue(head.startsWith("HTTP/1.1 200"), head);
                assertTrue(head.toLowerCase().contains("content-type: audio/mp4"), head);
                // The audio is written only after the target's head has been read, so the target
                // is already attached when the first frames arrive.
                source.getOutputStream().write(aac);

                // ftyp, moov, then a moof and an mdat per fragment, read box by box.
                DataInputStream in = new DataInputStream(target.getInputStream());
                ByteBuf body = Unpooled.buffer();
                // Two header boxes plus one moof and one mdat per fragment. Reading exactly that
                // many keeps the test from waiting on the run the server holds back.
                for (int i = 0; i < 2 + 2 * fragments; i++) {
                    // Each box starts with a 32-bit size that includes those four bytes.
                    // Rebuilding the boxes into body keeps offsets counted from the body's start,
                    // as baseDataOffset expects.
                    int size = in.readInt();
                    byte[] rest = new byte[size - 4];
                    in.readFully(rest);
                    body.writeInt(size).writeBytes(rest);
                }
                // The current time converted to box time, to compare with the movie's creation
                // time.
                long now = BmffUtil.convertTime(System.currentTimeMillis());

                BitBuffer bits = BitBuffer.newInstance(body);
                FileTypeBox ftyp = new FileTypeBox();
                ftyp.get(bits);
                assertEquals(Mp4AacTargetFormatHandler.MAJOR_BRAND, ftyp.majorBrand);
                MovieBox moov = new MovieBox();
                moov.get(bits);
                // Box times count seconds since 1904. The mvhd reader sign-extends 32-bit times, so
                // only the low 32 bits are compared.
                assertTrue(Math.abs((int) (now - moov.header.creationTime)) < 60, "creation time " + moov.header.creationTime);
                // The sample entry holds the sample rate as 16.16 fixed point, hence the shift by
                // 16.
                assertEquals(22050, moov.track.media.header.timescale);
                assertEquals(22050 << 16, moov.track.media.information.sampleTable.description.sampleEntry.sampleRate);

                MovieFragmentBox moof = new MovieFragmentBox();
                MediaDataBox mdat = new MediaDataBox();
                for (int f = 0; f < fragments; f++) {
                    moof.get(bits);
                    mdat.get(bits);
                    // Sequence numbers start at 1 and rise by one per fragment.
                    assertEquals(f + 1, moof.header.sequenceNumber);
                    TrackRun run = moof.track.run;
                    assertEquals(TrackRun.SAMPLE_COUNT, run.sampleCount);
                    // The base data offset counts from the body's start and must land on the mdat
                    // payload; the samples follow one another from there.
                    long offset = moof.track.header.baseDataOffset;
                    // After mdat.get the reader sits at the start of the mdat payload, so the
                    // offset must equal the reader index.
                    assertEquals(body.readerIndex(), offset);
                    for (int i = 0; i < run.sampleCount; i++) {
                        byte[] sample = new byte[run.sampleSizes[i]];
                        // getBytes at an absolute index reads without moving the reader index.
                        body.getBytes((int) offset, sample);
                        // Samples map to frames in order: sample i of fragment f is frame f *
                        // SAMPLE_COUNT + i.
                        assertArrayEquals(frames.get(f * TrackRun.SAMPLE_COUNT + i), sample, "fragment " + f + " sample " + i);
                        offset += sample.length;
                    }
                    // The samples must fill the mdat exactly: its size minus the 8-byte box
                    // header.
                    assertEquals(offset - body.readerIndex(), mdat.size - 8);
                    // Moves the reader past the payload to the next moof.
                    body.readerIndex((int) offset);
                }
                // Nothing may remain after the counted boxes.
                assertEquals(0, body.readableBytes());
                bits.recycle();
            }
        }
    }
}
