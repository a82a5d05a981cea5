/*
 * Reads and writes the body of a tfhd box after the full box header: a 32-bit track id and a
 * 64-bit base data offset, for a fixed 24-byte box.
 */
package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

/**
 * Track fragment header box (tfhd) carrying a base data offset (flag 0x000001).
 */
public class TrackFragmentHeaderBox extends FullBox {
	public static final int TYPE = Type.TRACK_FRAGMENT_HEADER.value;
	public static final short VERSION = 0x0;
	public static final int BASE_DATA_OFFSET_PRESENT = 0x000001;
	
	public int trackId;
	public long baseDataOffset;
	
	public TrackFragmentHeaderBox() {
		super(TYPE, VERSION);
		flags = BASE_DATA_OFFSET_PRESENT;
	}
	
	/**
	 * 12 full box header bytes, the 4-byte track id and 8 bytes of base data offset.
	 */
	public void setupSize() {
		size = 24L;
	}

	@Override
	protected void fullBoxGet(BitBuffer buffer) {
		trackId = buffer.read(32);
		// The high word comes first; masking each word with 0xffffffffL stops sign extension from
		// setting the upper bits.
		baseDataOffset = ((buffer.read(32) & 0xffffffffL) << 32) | (buffer.read(32) & 0xffffffffL);
	}

	@Override
	protected void fullBoxPut(BitBuffer buffer) {
		buffer.write(trackId, 32);
		// Written as two 32-bit words, high first, the same order fullBoxGet reads them back in.
		buffer.write((int) (baseDataOffset >>> 32), 32);
		buffer.write((int) baseDataOffset, 32);
	}
}
