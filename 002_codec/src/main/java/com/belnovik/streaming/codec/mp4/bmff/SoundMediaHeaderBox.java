/*
 * Fixed 16-byte full box holding a 16-bit balance, defaulting to zero. It is followed by 16
 * reserved bits that must read as zero and are always written as zero.
 */
package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

public class SoundMediaHeaderBox extends FullBox {
	public static final int
		SIZE = 0x10,
		TYPE = BmffUtil.asInt("smhd");
	
	public static final byte VERSION = 0x0;
	public static final int FLAGS = 0x0;
	
	public static final short BALANCE_NORMAL = 0x0;
	
	public short balance;
	
	public SoundMediaHeaderBox() {
		super(SIZE, TYPE, VERSION, FLAGS);
		balance = BALANCE_NORMAL;
	}
	
	public void setupSize() {
		size = SIZE;
	}

	@Override
	protected void fullBoxGet(BitBuffer buffer) {
		// The short cast keeps the balance signed.
		balance = (short) buffer.read(16);
		
		if (buffer.read(16) != 0)
			throw new RuntimeException("Unexpected reserved bits.");
	}

	@Override
	protected void fullBoxPut(BitBuffer buffer) {
		buffer.write(balance, 16);
		buffer.write(0x0, 16);
	}
}
