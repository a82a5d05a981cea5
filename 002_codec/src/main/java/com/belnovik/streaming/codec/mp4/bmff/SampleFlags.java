/*
 * Packs the 32-bit sample flags word: 4 reserved zero bits, four 2-bit dependency fields, a 3-bit
 * padding value, a 1-bit non-sync flag and a 16-bit degradation priority, in the same order for
 * read and write.
 */
package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

public class SampleFlags {
	public byte isLeading;
	public byte sampleDependsOn;
	public byte sampleIsDependedOn;
	public byte sampleHasRedundancy;
	public byte samplePaddingValue;
	public boolean sampleIsNonSyncSample;
	public int sampleDegradationPriority;
	
	public void get(BitBuffer buffer) {
		// Non-zero reserved bits abort parsing, while put writes them as zero.
		if (buffer.read(4) != 0)
			throw new RuntimeException("Unexpected reserved bits.");
		
		isLeading = (byte) buffer.read(2);
		sampleDependsOn = (byte) buffer.read(2);
		sampleIsDependedOn = (byte) buffer.read(2);
		sampleHasRedundancy = (byte) buffer.read(2);
		samplePaddingValue = (byte) buffer.read(3);
		sampleIsNonSyncSample = buffer.read();
		sampleDegradationPriority = buffer.read(16);
	}
	
	public void put(BitBuffer buffer) {
		buffer.write(0, 4);
		buffer.write(isLeading, 2);
		buffer.write(sampleDependsOn, 2);
		buffer.write(sampleIsDependedOn, 2);
		buffer.write(sampleHasRedundancy, 2);
		buffer.write(samplePaddingValue, 3);
		buffer.write(sampleIsNonSyncSample);
		buffer.write(sampleDegradationPriority, 16);
	}
}
