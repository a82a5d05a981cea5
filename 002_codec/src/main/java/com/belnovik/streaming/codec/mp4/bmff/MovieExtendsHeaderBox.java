/*
 * Encodes a fragment duration whose width depends on the version: 32 bits for version 0, and two
 * 32-bit words for version 1.
 */
package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

public class MovieExtendsHeaderBox extends FullBox {
	public static final int
		SIZE = 0x10,
		TYPE = BmffUtil.asInt("mehd");
	
	public static final byte
		SIZE_0 = 0x10,
		SIZE_1 = 0x14,
		VERSION_0 = 0x00,
		VERSION_1 = 0x01;

	public static final int FLAGS = 0x00;
	
	public long fragmentDuration;
	
	public void setupSize() {
		// 16 bytes for version 0 (12-byte full-box header plus 4 bytes of duration), 20 for
		// version 1 with 8 bytes.
		size = (version == VERSION_0) ? SIZE_0 : SIZE_1;
	}
	
	public MovieExtendsHeaderBox(byte version) {
		super(VARIABLE_SIZE, TYPE, VERSION_1, FLAGS);
		
		if (fixedVersion != VERSION_0 && fixedVersion != VERSION_1)
			throw new IllegalArgumentException("Invalid version: " + fixedVersion);
		
		this.version = version;
		setupSize();
	}

	@Override
	protected void fullBoxGet(BitBuffer buffer) {	
		if (version == VERSION_1) {
			// Masking the low word stops its sign from spreading over the high word; a low word of
			// 0x80000000 unmasked would set all upper 32 bits.
			fragmentDuration = buffer.read(32);
			fragmentDuration = (fragmentDuration << 32) | (buffer.read(32) & 0xffffffffL);
		} else fragmentDuration = buffer.read(32) & 0xffffffffL;
	}

	@Override
	protected void fullBoxPut(BitBuffer buffer) {
		if (version == VERSION_1) {
			buffer.write((int) (fragmentDuration >>> 32), 32);
			buffer.write((int) fragmentDuration, 32);
		} else buffer.write((int) fragmentDuration, 32);
	}
}
