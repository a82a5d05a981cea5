/*
 * Reads and writes the movie header: timing fields whose width depends on the version, then rate,
 * volume, reserved zeros, a nine-entry matrix, six predefined words and the next track id. The
 * constructor fills defaults of normal rate, full volume, a unity matrix and zeroed predefined
 * words, and sets the size for the chosen version.
 */
package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

public class MovieHeaderBox extends FullBox {
	public static final int
		SIZE_0 = 0x6C,
		SIZE_1 = 0x78;
	
	public static final byte
		VERSION_0 = 0x0,
		VERSION_1 = 0x1;
	
	public static final int FLAGS = 0x0;
	
	/**
	 * 16.16 fixed-point value 1.0, as 0x10000 is 1 shifted left 16 bits.
	 */
	public static final int RATE_NORMAL = 0x10000;
	
	/**
	 * 8.8 fixed-point value 1.0.
	 */
	public static final short VOLUME_FULL = 0x100;
	
	public long creationTime;
	public long modificationTime;
	public long timescale;
	public long duration;
	public int rate;
	public short volume;
	
	public final int[] 
		matrix = new int[9],
		predefined = new int[6];
	
	public int nextTrackId;
	
	public void setupSize() {
		size = (version == VERSION_0) ? SIZE_0 : SIZE_1;
	}
	
	public MovieHeaderBox(byte version) {
		super(VARIABLE_SIZE, Type.MOVIE_HEADER.value, VERSION_1, FLAGS);
		
		if (version != VERSION_0 && version != VERSION_1)
			throw new IllegalArgumentException("Invalid version: " + version);
		
		this.size = (version == VERSION_0) ? SIZE_0 : SIZE_1;
		this.version = version;
		rate = RATE_NORMAL;
		volume = VOLUME_FULL;
		BmffUtil.setupUnityMatrix(matrix);
		setupPredefined();
	}
	
	public void setupPredefined() {
		for (int i = 0; i < predefined.length; ++i)
			predefined[i] = 0;
	}

	@Override
	protected void fullBoxGet(BitBuffer buffer) {
		// Version 1 builds each 64-bit time from two reads, masking the low word so its sign bit
		// does not spill into the high word; timescale stays 32 bits in both versions.
		if (version == VERSION_1) {
			creationTime = buffer.read(32);
			creationTime = (creationTime << 32) | (buffer.read(32) & 0xffffffffL);
			
			modificationTime = buffer.read(32);
			modificationTime = (modificationTime << 32) | (buffer.read(32) & 0xffffffffL);
			
			timescale = buffer.read(32) & 0xffffffffL;
			duration = buffer.read(32);
			duration = (duration << 32) | (buffer.read(32) & 0xffffffffL);
		} else {
			creationTime = buffer.read(32) & 0xffffffffL;
			modificationTime = buffer.read(32) & 0xffffffffL;
			timescale = buffer.read(32) & 0xffffffffL;
			duration = buffer.read(32) & 0xffffffffL;
		}
		
		rate = buffer.read(32);
		volume = (short) buffer.read(16);
		
		// The 16 reserved bits after volume and the two reserved 32-bit words must all be zero, or
		// parsing stops with an exception.
		if (buffer.read(16) != 0)
			throw new RuntimeException("Unexpected reserved bits.");
		
		if (buffer.read(32) != 0)
			throw new RuntimeException("Unexpected reserved bits.");
		
		if (buffer.read(32) != 0)
			throw new RuntimeException("Unexpected reserved bits.");
		
		for (int i = 0; i < matrix.length; ++i)
			matrix[i] = buffer.read(32);
		
		for (int i = 0; i < predefined.length; ++i)
			predefined[i] = buffer.read(32);
		
		nextTrackId = buffer.read(32);
	}

	@Override
	protected void fullBoxPut(BitBuffer buffer) {
		if (version == VERSION_1) {
			buffer.write((int) (creationTime >>> 32), 32);
			buffer.write((int) creationTime, 32);
			
			buffer.write((int) (modificationTime >>> 32), 32);
			buffer.write((int) modificationTime, 32);
			
			buffer.write((int) timescale, 32);
			buffer.write((int) (duration >>> 32), 32);
			buffer.write((int) duration, 32);
		} else {
			// Each long is narrowed to its low 32 bits here, so a value above 0xFFFFFFFF keeps
			// only those bits.
			buffer.write((int) creationTime, 32);
			buffer.write((int) modificationTime, 32);
			buffer.write((int) timescale, 32);
			buffer.write((int) duration, 32);
		}
		
		buffer.write(rate, 32);
		buffer.write(volume, 16);
		buffer.write(0x0, 16);
		buffer.write(0x0, 32);
		buffer.write(0x0, 32);
		
		for (int dataValue : matrix)
			buffer.write(dataValue, 32);
		
		for (int predefinedValue : predefined)
			buffer.write(predefinedValue, 32);
		
		buffer.write(nextTrackId, 32);
	}
}
