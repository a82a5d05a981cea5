/*
 * Reads and writes a trun body: a 32-bit sample count followed by one 32-bit size per sample.
 */
package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

/**
 * Track run box (trun) listing only sample sizes (flag 0x000200). Sample durations come from the
 * defaults, and the run starts at the base data offset of the track fragment header.
 */
public class TrackRun extends FullBox {
	public static final int TYPE = Type.TRACK_RUN.value;
	public static final short VERSION = 0x0;
	public static final int FLAGS = 0x000200;
	
	/**
	 * Default number of samples in a run.
	 */
	public static final int SAMPLE_COUNT = 5;
	
	public int sampleCount = SAMPLE_COUNT;
	/**
	 * At least sampleCount entries; grows when a longer run is read.
	 */
	public int[] sampleSizes = new int[SAMPLE_COUNT];
	
	public TrackRun() {
		super(TYPE, VERSION, FLAGS);
	}
	
	/**
	 * 12 full box header bytes, the 4-byte sample count and 4 bytes per sample size.
	 */
	public void setupSize() {
		// Example: the default 5 samples give 16 + 4 * 5 = 36 bytes.
		size = 16L + 4L * sampleCount;
	}

	@Override
	protected void fullBoxGet(BitBuffer buffer) {
		sampleCount = buffer.read(32);
		// The array is reused and never shrinks, so entries past sampleCount may hold values from
		// an earlier run.
		if (sampleSizes.length < sampleCount)
			sampleSizes = new int[sampleCount];
		
		for (int i = 0; i < sampleCount; ++i)
			sampleSizes[i] = buffer.read(32);
	}

	@Override
	protected void fullBoxPut(BitBuffer buffer) {
		buffer.write(sampleCount, 32);
		// sampleSizes must have at least sampleCount entries when writing.
		for (int i = 0; i < sampleCount; ++i)
			buffer.write(sampleSizes[i], 32);
	}
}
