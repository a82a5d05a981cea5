/*
 * Holds a track fragment header followed by a track run, read and written in that order, with
 * setupSize resizing both before summing onto the empty container size.
 */
package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

public class TrackFragmentBox extends Box {
	public final TrackFragmentHeaderBox header = new TrackFragmentHeaderBox();
	public final TrackRun run = new TrackRun();
	
	public TrackFragmentBox() {
		super(Type.TRACK_FRAGMENT.value);
	}
	
	public void setupSize() {
		header.setupSize();
		run.setupSize();
		size = EMPTY_SIZE + header.size + run.size;
	}
	
	@Override
	protected void getRest(BitBuffer buffer) {
		header.get(buffer);
		run.get(buffer);
	}

	@Override
	protected void putRest(BitBuffer buffer) {
		header.put(buffer);
		run.put(buffer);
	}

}
