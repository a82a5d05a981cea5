/*
 * Checked exception with a message, thrown for an unsupported stream structure version.
 */
package com.belnovik.streaming.codec.ogg;

public class OggException extends Exception {

    public OggException(String message) {
        super(message);
    }
}
