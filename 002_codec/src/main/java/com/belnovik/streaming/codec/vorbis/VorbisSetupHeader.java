/*
 * Wraps the mode configurations of a Vorbis setup header. The array given to the constructor is
 * stored and returned as is, so a change made through either reference is seen through both.
 */
package com.belnovik.streaming.codec.vorbis;

import com.belnovik.streaming.codec.vorbis.config.ModeConfig;

/**
 * Keeps only the modes of a setup header, in header order, so the array index is the mode number
 * read from audio packets.
 */
public class VorbisSetupHeader {

	private final ModeConfig[] modeConfigurations;

	public VorbisSetupHeader(ModeConfig[] modeConfigurations) {
		this.modeConfigurations = modeConfigurations;
	}

	/**
	 * @return the internal array, not a copy
	 */
	public ModeConfig[] getModeConfigurations() {
		return modeConfigurations;
	}
}
