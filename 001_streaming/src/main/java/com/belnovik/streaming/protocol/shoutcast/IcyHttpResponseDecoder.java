/*
 * Subclasses Netty's HTTP response decoder and changes only createMessage. Each constructor passes
 * its size limits and header validation flag straight to the superclass.
 */
package com.belnovik.streaming.protocol.shoutcast;

import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpResponseDecoder;

/**
 * Decodes ICY (Shoutcast) HTTP responses.
 * It replaces ICY protocol version with HTTP/1.0.
 */
public class IcyHttpResponseDecoder extends HttpResponseDecoder {
    public IcyHttpResponseDecoder() {
    }

    public IcyHttpResponseDecoder(int maxInitialLineLength, int maxHeaderSize, int maxChunkSize) {
        super(maxInitialLineLength, maxHeaderSize, maxChunkSize);
    }

    public IcyHttpResponseDecoder(int maxInitialLineLength, int maxHeaderSize, int maxChunkSize, boolean validateHeaders) {
        super(maxInitialLineLength, maxHeaderSize, maxChunkSize, validateHeaders);
    }

    /**
     * initialLine[0] is the version token of the status line, so "ICY 200 OK" goes on as "HTTP/1.0
     * 200 OK". The match is case-sensitive, which means "icy" is passed on unchanged.
     */
    @Override
    protected HttpMessage createMessage(String[] initialLine) {
        if ("ICY".equals(initialLine[0])) {
            initialLine[0] = "HTTP/1.0";
        }

        return super.createMessage(initialLine);
    }
}
