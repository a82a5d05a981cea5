package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

import java.util.LinkedList;
import java.util.Queue;

/**
 * File type box (ftyp).
 * <p>
 * Normally the first box of a file.
 */
public class FileTypeBox extends Box {
    /** Box type code. */
    public static final int TYPE = BmffUtil.asInt("ftyp");
    /** Major brand. */
    public int majorBrand;
    /** Minor version. */
    public int minorVersion;
    /** List of compatible brands. */
    public final Queue<Integer> compatibleBrands;

    /** Constructs a new file type box. */
    public FileTypeBox() {
        super(VARIABLE_SIZE, TYPE);
        this.compatibleBrands = new LinkedList<Integer>();
    }

    @Override
    public void setupSize() {
        // 8 header + major brand + minor version + 4 per brand: two brands give 24.
        this.size = EMPTY_SIZE + 2 * 4 + this.compatibleBrands.size() * 4;
    }

    @Override
    protected void getRest(BitBuffer buffer) {
        this.majorBrand = buffer.read(32);
        this.minorVersion = buffer.read(32);
        // The brand count comes from the header size read by follows(). Trailing bytes that do not
        // make a whole brand are ignored.
        long brandCount = (this.size - EMPTY_SIZE - 2 * 4) / 4;
        // Cleared so that reading into the same box again does not add to the old brands.
        this.compatibleBrands.clear();
        for (int i = 0; i < brandCount; i++) {
            this.compatibleBrands.offer(buffer.read(32));
        }
    }

    @Override
    protected void putRest(BitBuffer buffer) {
        buffer.write(this.majorBrand, 32);
        buffer.write(this.minorVersion, 32);
        for (int brand : this.compatibleBrands) {
            buffer.write(brand, 32);
        }
    }
}
