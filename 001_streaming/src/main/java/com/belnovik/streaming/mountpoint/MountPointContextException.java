/*
 * Unchecked exception with constructors taking a message, or a message and a cause.
 */
package com.belnovik.streaming.mountpoint;

public class MountPointContextException extends RuntimeException {

    public MountPointContextException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public MountPointContextException(final String message) {
        super(message);
    }
}
