/*
 * Holds the identification, comment and setup headers of one logical Vorbis stream as three final
 * references. The constructor stores them as given, with no copy and no null check, and the
 * getters return them unchanged.
 */
package com.belnovik.streaming.codec.vorbis;

/**
 * The three decoded headers of one logical Vorbis stream.
 */
public class VorbisSetup {

	private final VorbisIdHeader identificationHeader;
	private final VorbisCommentHeader commentHeader;
	private final VorbisSetupHeader setupHeader;

	public VorbisSetup(VorbisIdHeader identificationHeader, VorbisCommentHeader commentHeader,
			VorbisSetupHeader setupHeader) {
		this.identificationHeader = identificationHeader;
		this.commentHeader = commentHeader;
		this.setupHeader = setupHeader;
	}

	public VorbisIdHeader getIdentificationHeader() {
		return identificationHeader;
	}

	public VorbisCommentHeader getCommentHeader() {
		return commentHeader;
	}

	public VorbisSetupHeader getSetupHeader() {
		return setupHeader;
	}
}
