package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

/**
 * Track fragment header box (tfhd) carrying a base data offset (flag 0x000001). The other optional
 * fields are read and written when their flags are set.
 */
public class TrackFragmentHeaderBox extends FullBox {
	public static final int TYPE = Type.TRACK_FRAGMENT_HEADER.value;
	public static final short VERSION = 0x0;
	
	public static final int
		BASE_DATA_OFFSET_PRESENT = 0x000001,
		SAMPLE_DESCRIPTION_INDEX_PRESENT = 0x000002,
		DEFAULT_SAMPLE_DURATION_PRESENT = 0x000008,
		DEFAULT_SAMPLE_SIZE_PRESENT = 0x000010,
		DEFAULT_SAMPLE_FLAGS_PRESENT = 0x000020;
	
	public int trackId;
	public long baseDataOffset;
	public int sampleDescriptionIndex;
	public int defaultSampleDuration;
	public int defaultSampleSize;
	public int defaultSampleFlags;
	
	public TrackFragmentHeaderBox() {
		super(TYPE, VERSION);
		flags = BASE_DATA_OFFSET_PRESENT;
	}
	
	/**
	 * 12 full box header bytes and the 4-byte track id, then 8 bytes of base data offset and 4
	 * bytes for each other present field.
	 */
	public void setupSize() {
		size = 16L
				+ ((flags & BASE_DATA_OFFSET_PRESENT) != 0 ? 8 : 0)
				+ ((flags & SAMPLE_DESCRIPTION_INDEX_PRESENT) != 0 ? 4 : 0)
				+ ((flags & DEFAULT_SAMPLE_DURATION_PRESENT) != 0 ? 4 : 0)
				+ ((flags & DEFAULT_SAMPLE_SIZE_PRESENT) != 0 ? 4 : 0)
				+ ((flags & DEFAULT_SAMPLE_FLAGS_PRESENT) != 0 ? 4 : 0);
	}

	@Override
	protected void fullBoxGet(BitBuffer buffer) {
		trackId = buffer.read(32);
		if ((flags & BASE_DATA_OFFSET_PRESENT) != 0)
			baseDataOffset = ((buffer.read(32) & 0xffffffffL) << 32) | (buffer.read(32) & 0xffffffffL);
		if ((flags & SAMPLE_DESCRIPTION_INDEX_PRESENT) != 0)
			sampleDescriptionIndex = buffer.read(32);
		if ((flags & DEFAULT_SAMPLE_DURATION_PRESENT) != 0)
			defaultSampleDuration = buffer.read(32);
		if ((flags & DEFAULT_SAMPLE_SIZE_PRESENT) != 0)
			defaultSampleSize = buffer.read(32);
		if ((flags & DEFAULT_SAMPLE_FLAGS_PRESENT) != 0)
			defaultSampleFlags = buffer.read(32);
	}

	@Override
	protected void fullBoxPut(BitBuffer buffer) {
		buffer.write(trackId, 32);
		if ((flags & BASE_DATA_OFFSET_PRESENT) != 0) {
			buffer.write((int) (baseDataOffset >>> 32), 32);
			buffer.write((int) baseDataOffset, 32);
		}
		if ((flags & SAMPLE_DESCRIPTION_INDEX_PRESENT) != 0)
			buffer.write(sampleDescriptionIndex, 32);
		if ((flags & DEFAULT_SAMPLE_DURATION_PRESENT) != 0)
			buffer.write(defaultSampleDuration, 32);
		if ((flags & DEFAULT_SAMPLE_SIZE_PRESENT) != 0)
			buffer.write(defaultSampleSize, 32);
		if ((flags & DEFAULT_SAMPLE_FLAGS_PRESENT) != 0)
			buffer.write(defaultSampleFlags, 32);
	}
}
