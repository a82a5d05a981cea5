/*
 * Fixed-size full box carrying per-track fragment defaults: track id, sample description index,
 * sample duration and size, then the packed sample flags word.
 */
package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

public class TrackExtendsBox extends FullBox {
	public static final int
		SIZE = 0x20,
		TYPE = BmffUtil.asInt("trex");
	
	public static final byte VERSION = 0x00;
	public static final int FLAGS = 0x000000;
	
	public int trackId;
	public int defaultSampleDescriptionIndex;
	public long defaultSampleDuration;
	public long defaultSampleSize;
	public final SampleFlags defaultSampleFlags = new SampleFlags();
	
	public TrackExtendsBox() {
		super(SIZE, TYPE, VERSION, FLAGS);
	}
	
	public void setupSize() {
		size = SIZE;
	}

	@Override
	protected void fullBoxGet(BitBuffer buffer) {
		trackId = buffer.read(32);
		defaultSampleDescriptionIndex = buffer.read(32);
		// Duration and size are unsigned 32-bit values kept in longs by masking; the id and index
		// stay as raw ints.
		defaultSampleDuration = buffer.read(32) & 0xffffffffL;
		defaultSampleSize = buffer.read(32) & 0xffffffffL;
		defaultSampleFlags.get(buffer);
	}

	@Override
	protected void fullBoxPut(BitBuffer buffer) {
		buffer.write(trackId, 32);
		buffer.write(defaultSampleDescriptionIndex, 32);
		buffer.write((int) defaultSampleDuration, 32);
		buffer.write((int) defaultSampleSize, 32);
		defaultSampleFlags.put(buffer);
	}
}
