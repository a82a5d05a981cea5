/*
 * Handles only an empty sample-to-chunk table: a 16-byte full box whose entry count must be zero.
 */
package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

public class SampleToChunkBox extends FullBox {
	public static final int TYPE = BmffUtil.asInt("stsc");
	public static final byte VERSION = 0x0;
	public static final int FLAGS = 0x0;
	
	public long entryCount;
	
	public SampleToChunkBox() {
		super(VARIABLE_SIZE, TYPE, VERSION, FLAGS);
	}
	
	public void setupSize() {
		this.size = 16L;
	}

	@Override
	protected void fullBoxGet(BitBuffer buffer) {
		entryCount = buffer.read(32) & 0xffffffffL;
		
		// A non-zero count is rejected because no entry records are parsed after it.
		if (entryCount != 0)
			throw new UnsupportedOperationException(
				"Sample to chunk entries not supported.");
	}

	@Override
	protected void fullBoxPut(BitBuffer buffer) {
		buffer.write((int) entryCount, 32);
		
		if (entryCount != 0)
			throw new UnsupportedOperationException(
				"Sample to chunk entries not supported.");
	}
}
