/*
 * A checked exception type with the four usual constructors, each handing its message and cause
 * straight to Exception.
 */
package com.belnovik.streaming;

/**
 * The base class for checked exceptions thrown by the streaming components.
 */
public class StreamingException extends Exception {

    public StreamingException() {
        super();
    }

    public StreamingException(String message) {
        super(message);
    }

    public StreamingException(String message, Throwable cause) {
        super(message, cause);
    }

    public StreamingException(Throwable cause) {
        super(cause);
    }
}
