/*
 * Holds one track header and one media box, read and written in that order; setupSize resizes both
 * before summing them onto the empty container size.
 */
package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

public class TrackBox extends Box {
	public final TrackHeaderBox header
		= new TrackHeaderBox(TrackHeaderBox.VERSION_0, true, false, false);
	
	public final MediaBox media = new MediaBox();
	
	public TrackBox() {
		super(Type.TRACK.value);
	}
	
	public void setupSize() {
		header.setupSize();
		media.setupSize();
		size = EMPTY_SIZE + header.size + media.size;
	}
	
	@Override
	protected void getRest(BitBuffer buffer) {
		header.get(buffer);
		media.get(buffer);
	}

	@Override
	protected void putRest(BitBuffer buffer) {
		header.put(buffer);
		media.put(buffer);
	}
}
