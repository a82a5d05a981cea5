/*
 * Holds a movie fragment header followed by one track fragment, read and written in that order;
 * setupSize resizes both before adding them to the empty container size.
 */
package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

public class MovieFragmentBox extends Box {
	public static final int TYPE = BmffUtil.asInt("moof");
	
	public final MovieFragmentHeaderBox header = new MovieFragmentHeaderBox();
	public final TrackFragmentBox track = new TrackFragmentBox();
	
	public MovieFragmentBox() {
		super(TYPE);
	}
	
	public void setupSize() {
		header.setupSize();
		track.setupSize();
		size = EMPTY_SIZE + header.size + track.size;
	}
	
	@Override
	protected void getRest(BitBuffer buffer) {
		header.get(buffer);
		track.get(buffer);
	}

	@Override
	protected void putRest(BitBuffer buffer) {
		header.put(buffer);
		track.put(buffer);
	}
}
