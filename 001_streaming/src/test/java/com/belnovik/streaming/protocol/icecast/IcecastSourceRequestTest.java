/*
 * Tests IcecastSourceRequest, a view that accepts only a SOURCE request, and the IcecastAudioInfo
 * parser for ice-audio-info. It checks that the stream format and the content type follow each
 * other, in both directions. A raw ice-public value of "true" does not count as public, while
 * setPublic(true) does.
 */
package com.belnovik.streaming.protocol.icecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import org.junit.jupiter.api.Test;

/** Rules of the SOURCE request view and of the ice-audio-info value it parses. */
class IcecastSourceRequestTest {

    @Test
    void sourceRequestHeaderRules() {
        // Any method other than SOURCE, such as PUT, fails in the constructor.
        assertThrows(IllegalArgumentException.class, () -> new IcecastSourceRequest(
                new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.PUT, "/live")));

        IcecastSourceRequest request = new IcecastSourceRequest(
                new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, IcecastSourceRequest.METHOD, "/live"));
        // No content type gives UNSPECIFIED, and an unknown one such as video/mp4 gives
        // UNSUPPORTED.
        assertEquals(IcecastStreamFormat.UNSPECIFIED, request.getStreamFormat());
        request.setContentType("video/mp4");
        assertEquals(IcecastStreamFormat.UNSUPPORTED, request.getStreamFormat());
        request.setStreamFormat(IcecastStreamFormat.MP3);
        assertEquals(IcecastStreamFormat.MP3, request.getStreamFormat());
        request.setStreamFormat(IcecastStreamFormat.UNSUPPORTED);
        // Setting UNSUPPORTED removes the content type instead of writing one.
        assertNull(request.getContentType());

        request.getHttpRequest().headers().set(IcecastSourceRequest.ICE_PUBLIC_HEADER, "true");
        assertFalse(request.isPublic());
        request.setPublic(true);
        assertTrue(request.isPublic());

        assertNull(request.getAudioInfo());
        request.getHttpRequest().headers().set(IcecastSourceRequest.ICE_AUDIO_INFO_HEADER,
                "ice-samplerate=44100; ice-bitrate=128 ;channels=2;");
        IcecastAudioInfo info = request.getAudioInfo();
        // The bit rate stays a string, while the sample rate and the channels are parsed as ints.
        assertEquals("128", info.getBitRate());
        assertEquals(44100, info.getSampleRate());
        assertEquals(2, info.getChannels());
        request.setAudioInfo(info);
        // Written back, the keys lose their prefix and come in a fixed order with no spaces or
        // trailing semicolon.
        assertEquals("bitrate=128;samplerate=44100;channels=2",
                request.getHttpRequest().headers().getAndConvert(IcecastSourceRequest.ICE_AUDIO_INFO_HEADER));
    }

    @Test
    void audioInfoRejectsMalformedValues() {
        // In order, these lack channels, give a key with no '=', give a non-integer rate, use an
        // unknown key, and give an empty value; each is refused.
        for (String value : new String[]{"bitrate=128;samplerate=44100", "bitrate=128;samplerate=44100;channels",
                "bitrate=128;samplerate=44.1;channels=2", "bitrate=128;quality=1;channels=2",
                "bitrate=128;samplerate=;channels=2"}) {
            assertThrows(IllegalArgumentException.class, () -> new IcecastAudioInfo(value), value);
        }
    }
}
