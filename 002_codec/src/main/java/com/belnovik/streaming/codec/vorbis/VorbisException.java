/*
 * Checked exception for Vorbis stream errors, such as the stream handler's tracking failures.
 */
package com.belnovik.streaming.codec.vorbis;

public class VorbisException extends Exception {

	public VorbisException(Throwable cause) {
		super(cause);
	}

	public VorbisException(String message, Throwable cause) {
		super(message, cause);
	}

	public VorbisException(String message) {
		super(message);
	}

	public VorbisException() {
		super();
	}
	
}
