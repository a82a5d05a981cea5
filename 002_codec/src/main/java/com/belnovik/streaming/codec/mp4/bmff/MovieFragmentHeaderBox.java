/*
 * Fixed 16-byte full box carrying only a 32-bit sequence number, read as unsigned into a long and
 * written back as its low 32 bits.
 */
package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

public class MovieFragmentHeaderBox extends FullBox {
	public static final int
		SIZE = 0x10,
		TYPE = BmffUtil.asInt("mfhd");
	public static final byte VERSION = 0x00;
	public static final int FLAGS = 0x00;
	
	public long sequenceNumber;
	
	public void setupSize() {
		size = SIZE;
	}
	
	public MovieFragmentHeaderBox() {
		super(SIZE, TYPE, VERSION, FLAGS);
	}

	@Override
	protected void fullBoxGet(BitBuffer buffer) {
		sequenceNumber = buffer.read(32) & 0xffffffffL;
	}

	@Override
	protected void fullBoxPut(BitBuffer buffer) {
		buffer.write((int) sequenceNumber, 32);
	}
}
