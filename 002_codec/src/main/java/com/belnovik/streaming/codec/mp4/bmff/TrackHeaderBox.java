/*
 * Reads and writes a tkhd body whose time and duration fields are 32 or 64 bits wide depending on
 * the version. The constructor validates the version, sets the flags, the unity matrix and full
 * volume, then sizes the box; setupSize must be called again if version changes. Reserved fields
 * are skipped on read and written as zeros.
 */
package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

/**
 * Track header box (tkhd). The constructor flags are track_enabled (0x1), track_in_movie (0x2) and
 * track_in_preview (0x4).
 */
public class TrackHeaderBox extends FullBox {
	/**
	 * Example: the 60 fixed bytes are 8 reserved, then layer, group, volume and 2 reserved (8),
	 * the matrix (36), and width and height (8); 12 + 20 + 60 = 92 and 12 + 32 + 60 = 104.
	 */
	public static final int
		SIZE_0 = 92,
		SIZE_1 = 104,
		TYPE = BmffUtil.asInt("tkhd");
	
	public static final byte
		VERSION_0 = 0x0,
		VERSION_1 = 0x1;
	
	/**
	 * 1.0 in 8.8 fixed point, the volume of an audio track.
	 */
	public static final short VOLUME_FULL = 0x100;
	
	public long creationTime;
	public long modificationTime;
	public int trackId;
	public long duration;
	public short layer;
	public short alternateGroup;
	public short volume;
	public final int[] matrix = new int[9];
	/** Fixed point 16.16 values. */
	public int width;
	public int height;
	
	public TrackHeaderBox(byte version, boolean enabled, boolean inMovie, boolean inPreview) {
		// Constructed as version 1, then overwritten below with the checked version.
		super(TYPE, VERSION_1);
		
		if (version != VERSION_0 && version != VERSION_1)
			throw new IllegalArgumentException("Invalid version: " + version);
		
		this.version = version;
		setFlag(0, enabled);
		setFlag(1, inMovie);
		setFlag(2, inPreview);
		volume = VOLUME_FULL;
		BmffUtil.setupUnityMatrix(matrix);
		// Called here so that size already matches the chosen version.
		setupSize();
	}
	
	/**
	 * 12 full box header bytes, 20 (version 0) or 32 (version 1) bytes of times, id and
	 * duration, and 60 fixed bytes.
	 */
	public void setupSize() {
		size = (version == VERSION_0) ? SIZE_0 : SIZE_1;
	}

	@Override
	protected void fullBoxGet(BitBuffer buffer) {
		if (version == VERSION_1) {
			creationTime = ((buffer.read(32) & 0xffffffffL) << 32) | (buffer.read(32) & 0xffffffffL);
			modificationTime = ((buffer.read(32) & 0xffffffffL) << 32) | (buffer.read(32) & 0xffffffffL);
			trackId = buffer.read(32);
			buffer.read(32); // reserved
			duration = ((buffer.read(32) & 0xffffffffL) << 32) | (buffer.read(32) & 0xffffffffL);
		} else {
			// Version 0 fields are unsigned 32-bit values, so the mask keeps large values positive
			// in the long.
			creationTime = buffer.read(32) & 0xffffffffL;
			modificationTime = buffer.read(32) & 0xffffffffL;
			trackId = buffer.read(32);
			buffer.read(32); // reserved
			duration = buffer.read(32) & 0xffffffffL;
		}
		
		buffer.read(32); // reserved
		// The second word of the 8 reserved bytes is discarded; fullBoxPut writes it back as zero.
		buffer.read(32);
		layer = (short) buffer.read(16);
		alternateGroup = (short) buffer.read(16);
		volume = (short) buffer.read(16);
		buffer.read(16); // reserved
		
		for (int i = 0; i < matrix.length; ++i)
			matrix[i] = buffer.read(32);
		
		width = buffer.read(32);
		height = buffer.read(32);
	}

	@Override
	protected void fullBoxPut(BitBuffer buffer) {
		if (version == VERSION_1) {
			buffer.write((int) (creationTime >>> 32), 32);
			buffer.write((int) creationTime, 32);
			buffer.write((int) (modificationTime >>> 32), 32);
			buffer.write((int) modificationTime, 32);
			buffer.write(trackId, 32);
			buffer.write(0, 32);
			buffer.write((int) (duration >>> 32), 32);
			buffer.write((int) duration, 32);
		} else {
			// Version 0 keeps only the low 32 bits, so larger times or durations need version 1.
			buffer.write((int) creationTime, 32);
			buffer.write((int) modificationTime, 32);
			buffer.write(trackId, 32);
			buffer.write(0, 32);
			buffer.write((int) duration, 32);
		}
		
		buffer.write(0, 32);
		buffer.write(0, 32);
		buffer.write(layer, 16);
		buffer.write(alternateGroup, 16);
		buffer.write(volume, 16);
		buffer.write(0, 16);
		
		for (int value : matrix)
			buffer.write(value, 32);
		
		buffer.write(width, 32);
		buffer.write(height, 32);
	}
}
