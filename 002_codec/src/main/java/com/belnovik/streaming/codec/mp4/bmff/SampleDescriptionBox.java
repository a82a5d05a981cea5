/*
 * Handles a sample description box holding exactly one audio sample entry, plus the abstract base
 * every sample entry shares. Read and write both require an entry count of one. The base class
 * handles six reserved zero bytes and the data reference index, then hands the rest to a subclass
 * through sampleEntryGet and sampleEntryPut.
 */
package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;
import com.belnovik.streaming.codec.mp4.file.Mp4AudioSampleEntry;

public class SampleDescriptionBox extends FullBox {
	public static final int TYPE = BmffUtil.asInt("stsd");
	public static final byte VERSION = 0x0;
	public static final int FLAGS = 0x0;
	
	public long entryCount;
	public final Mp4AudioSampleEntry sampleEntry = new Mp4AudioSampleEntry();
	
	public SampleDescriptionBox() {
		super(TYPE, VERSION, FLAGS);
	}
	
	public void setupSize() {
		sampleEntry.setupSize();
		// 16 bytes are the 12-byte full-box header plus the 4-byte entry count, followed by the
		// single entry.
		size = 16L + sampleEntry.size;
	}

	@Override
	protected void fullBoxGet(BitBuffer buffer) {
		entryCount = buffer.read(32) & 0xffffffffL;
		
		if (entryCount != 1)
			throw new RuntimeException("Unsupported entry count: " + entryCount);
		
		sampleEntry.get(buffer);
	}

	@Override
	protected void fullBoxPut(BitBuffer buffer) {
		if (entryCount != 1)
			throw new RuntimeException("Unsupported entry count: " + entryCount);
		
		buffer.write((int) entryCount, 32);
		sampleEntry.put(buffer);
	}
	
	public static abstract class SampleEntry extends Box {
		/** Basic sample entry size, including the box header. */
		public static int BASE_SIZE = 16;
		
		public short dataReferenceIndex;
		
		protected SampleEntry(long fixedSize, int format) {
			super(fixedSize, format);
		}
		
		protected SampleEntry(int fixedType) {
			super(fixedType);
		}

		@Override
		protected void getRest(BitBuffer buffer) {
			// Six reserved bytes must be zero; the 16-bit index comes after them and before any
			// subclass fields.
			for (int i = 0; i < 6; ++i)
				if (buffer.read(8) != 0)
					throw new RuntimeException("Unexpected reserved bits.");
			
			dataReferenceIndex = (short) buffer.read(16);
			sampleEntryGet(buffer);
		}
		
		protected abstract void sampleEntryGet(BitBuffer buffer);

		@Override
		protected void putRest(BitBuffer buffer) {
			for (int i = 0; i < 6; ++i) buffer.write(0, 8);
			buffer.write(dataReferenceIndex, 16);
			sampleEntryPut(buffer);
		}
		
		protected abstract void sampleEntryPut(BitBuffer buffer);
	}
}
