/*
 * Wraps a Netty FullHttpRequest that must use the SOURCE method and gives typed access to its
 * ice-* headers and Content-Type. The wrapper holds no state of its own besides the request, so
 * every getter reads the live headers and every setter writes them, and changes made through
 * getHttpRequest show up here too. Setters given null remove the header instead of storing an
 * empty value. Audio info and stream format are converted through IcecastAudioInfo and
 * IcecastStreamFormat on each call.
 */
package com.belnovik.streaming.protocol.icecast;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;

import java.util.EnumSet;

public class IcecastSourceRequest {
    public static final String METHOD_NAME = "SOURCE";

    /**
     * A custom method object built from the name; the constructor compares it with equals against
     * the request's method.
     */
    public static final HttpMethod METHOD = new HttpMethod(METHOD_NAME);

    public static final String ICE_NAME_HEADER = "ice-name";

    public static final String ICE_PUBLIC_HEADER = "ice-public";

    public static final String ICE_URL_HEADER = "ice-url";

    public static final String ICE_GENRE_HEADER = "ice-genre";

    public static final String ICE_AUDIO_INFO_HEADER = "ice-audio-info";

    public static final String ICE_DESCRIPTION_HEADER = "ice-description";

    private final FullHttpRequest httpRequest;

    /**
     * Any other method is rejected with IllegalArgumentException, and a null request fails with
     * NullPointerException at the method() call.
     */
    public IcecastSourceRequest(FullHttpRequest httpRequest) throws IllegalArgumentException {
        if (!METHOD.equals(httpRequest.method())) {
            throw new IllegalArgumentException("SOURCE request expected.");
        }

        this.httpRequest = httpRequest;
    }

    public FullHttpRequest getHttpRequest() {
        return httpRequest;
    }

    public String getName() {
        return httpRequest.headers().getAndConvert(ICE_NAME_HEADER);
    }

    public void setName(String name) {
        if (name == null) {
            httpRequest.headers().remove(ICE_NAME_HEADER);
        } else {
            httpRequest.headers().set(ICE_NAME_HEADER, name);
        }
    }

    /**
     * Only the exact text "1" counts as public; "0", "true", " 1" or a missing header all give
     * false.
     */
    public boolean isPublic() {
        String header = httpRequest.headers().getAndConvert(ICE_PUBLIC_HEADER);

        return header != null && header.equals("1");
    }

    /**
     * This header is always written, and the wrapper offers no way to remove it.
     */
    public void setPublic(boolean value) {
        httpRequest.headers().set(ICE_PUBLIC_HEADER, value ? "1" : "0");
    }

    public String getUrl() {
        return httpRequest.headers().getAndConvert(ICE_URL_HEADER);
    }

    public void setUrl(String url) {
        if (url == null) {
            httpRequest.headers().remove(ICE_URL_HEADER);
        } else {
            httpRequest.headers().set(ICE_URL_HEADER, url);
        }
    }

    public String getGenre() {
        return httpRequest.headers().getAndConvert(ICE_GENRE_HEADER);
    }

    public void setGenre(String genre) {
        if (genre == null) {
            httpRequest.headers().remove(ICE_GENRE_HEADER);
        } else {
            httpRequest.headers().set(ICE_GENRE_HEADER, genre);
        }
    }

    public String getDescription() {
        return httpRequest.headers().getAndConvert(ICE_DESCRIPTION_HEADER);
    }

    public void setDescription(String description) {
        if (description == null) {
            httpRequest.headers().remove(ICE_DESCRIPTION_HEADER);
        } else {
            httpRequest.headers().set(ICE_DESCRIPTION_HEADER, description);
        }
    }

    /**
     * The header is parsed again on each call; a malformed value throws IllegalArgumentException
     * from IcecastAudioInfo, and null is returned only when the header is absent.
     */
    public IcecastAudioInfo getAudioInfo() {
        String header = httpRequest.headers().getAndConvert(ICE_AUDIO_INFO_HEADER);

        return header == null ? null : new IcecastAudioInfo(header);
    }

    public void setAudioInfo(IcecastAudioInfo audioInfo) {
        if (audioInfo == null) {
            httpRequest.headers().remove(ICE_AUDIO_INFO_HEADER);
        } else {
            // The value is written with the canonical names, for example
            // "bitrate=128;samplerate=44100;channels=2".
            httpRequest.headers().set(ICE_AUDIO_INFO_HEADER, audioInfo.getValue());
        }
    }

    /**
     * Never returns null: a missing header maps to UNSPECIFIED and an unrecognised one to
     * UNSUPPORTED.
     */
    public IcecastStreamFormat getStreamFormat() {
        String contentType = httpRequest.headers().getAndConvert(HttpHeaderNames.CONTENT_TYPE);

        return IcecastStreamFormat.forContentType(contentType);
    }

    public void setStreamFormat(IcecastStreamFormat format) {
        // These two markers carry no media type, so getContentType would dereference null for
        // them; they are handled like null and clear the header.
        if (format == null ||
                EnumSet.of(IcecastStreamFormat.UNSPECIFIED, IcecastStreamFormat.UNSUPPORTED).contains(format)) {
            httpRequest.headers().remove(HttpHeaderNames.CONTENT_TYPE);
        } else {
            httpRequest.headers().set(HttpHeaderNames.CONTENT_TYPE, format.getContentType());
        }
    }

    public String getContentType() {
        return httpRequest.headers().getAndConvert(HttpHeaderNames.CONTENT_TYPE);
    }

    /**
     * No check is made here, so a type that IcecastStreamFormat does not know later reads back as
     * UNSUPPORTED.
     */
    public void setContentType(String contentType) {
        if (contentType == null) {
            httpRequest.headers().remove(HttpHeaderNames.CONTENT_TYPE);
        } else {
            httpRequest.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
        }
    }

    @Override
    public String toString() {
        return "IcecastSourceRequest: \n" + httpRequest.toString();
    }
}
