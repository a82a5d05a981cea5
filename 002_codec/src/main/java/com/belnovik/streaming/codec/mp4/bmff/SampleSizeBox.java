/*
 * Handles only the constant-size form of the sample size box: one 32-bit sample size and count
 * with no per-sample table. That makes it 20 bytes, a 12-byte full-box header plus two 32-bit
 * fields.
 */
package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

public class SampleSizeBox extends FullBox {
	public static final int TYPE = BmffUtil.asInt("stsz");
	public static final byte VERSION = 0x0;
	public static final int FLAGS = 0x0;
	
	public long sampleSize;
	public long sampleCount;
	
	public SampleSizeBox() {
		super(VARIABLE_SIZE, TYPE, VERSION, FLAGS);
	}
	
	public void setupSize() {
		this.size = 20L;
	}

	@Override
	protected void fullBoxGet(BitBuffer buffer) {
		sampleSize = buffer.read(32) & 0xffffffffL;
		sampleCount = buffer.read(32) & 0xffffffffL;
		
		// A zero size with a non-zero count would mean a per-sample table follows, which is
		// rejected.
		if (sampleSize == 0L && sampleCount != 0)
			throw new UnsupportedOperationException(
				"Sample size entries not supported.");
	}

	@Override
	protected void fullBoxPut(BitBuffer buffer) {
		buffer.write((int) sampleSize, 32);
		buffer.write((int) sampleCount, 32);
		
		if (sampleSize == 0L && sampleCount != 0)
			throw new UnsupportedOperationException(
				"Sample size entries not supported.");
	}
}
