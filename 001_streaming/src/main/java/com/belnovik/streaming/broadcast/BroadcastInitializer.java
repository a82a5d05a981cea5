package com.belnovik.streaming.broadcast;

import com.belnovik.streaming.StreamingException;

/**
 * Basic steps for initialization:<br>
 * - add media codec handlers <br>
 * - add broadcast handler (i.e. passes encoded frames to {@link BroadcastHub#getTargets()})<br>
 */
public interface BroadcastInitializer {

    /**
     * Reads the hub's source and media type, so a source must already be connected.
     */
    void init(BroadcastHub hub) throws StreamingException;
}
