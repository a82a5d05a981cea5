/*
 * Mutable holder for the decoded Vorbis identification header: version, channel count, sample
 * rate, three bitrates and two block sizes. Every field is 0 until its setter is called.
 */
package com.belnovik.streaming.codec.vorbis;

public class VorbisIdHeader {

	private int version;
	private int channels;
	private int sampleRate;
		
	private int minBitrate;
	private int nomBitrate;
	private int maxBitrate;

	/**
	 * Exposed as block size zero and one by the getters below, which the stream handler logs.
	 */
	private int shortBlocksize;
	private int longBlocksize;
	
	public VorbisIdHeader() {}

	public int getVorbisVersion() {
		return version;
	}

	public void setVorbisVersion(int version) {
		this.version = version;
	}

	/**
	 * The stream handler passes this value to setup header decoding, so it must be filled in
	 * before the setup header is read.
	 */
	public int getAudioChannels() {
		return channels;
	}

	public void setAudioChannels(int channels) {
		this.channels = channels;
	}

	public int getAudioSampleRate() {
		return sampleRate;
	}

	public void setAudioSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public int getBitrateMinimum() {
		return minBitrate;
	}

	public void setBitrateMinimum(int bitrate) {
		this.minBitrate = bitrate;
	}

	public int getBitrateNominal() {
		return nomBitrate;
	}

	public void setBitrateNominal(int bitrate) {
		this.nomBitrate = bitrate;
	}

	public int getBitrateMaximum() {
		return maxBitrate;
	}

	public void setBitrateMaximum(int bitrate) {
		this.maxBitrate = bitrate;
	}

	public int getBlockSizeZero() {
		return shortBlocksize;
	}

	public void setBlockSizeZero(int blocksize) {
		this.shortBlocksize = blocksize;
	}

	public int getBlockSizeOne() {
		return longBlocksize;
	}

	public void setBlockSizeOne(int blocksize) {
		this.longBlocksize = blocksize;
	}
	
}
