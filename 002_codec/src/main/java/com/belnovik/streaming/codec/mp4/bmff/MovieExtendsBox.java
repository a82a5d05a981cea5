/*
 * Holds a movie extends header followed by one track extends box, read and written in that order,
 * with their freshly recalculated sizes summed onto the empty container size.
 */
package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

public class MovieExtendsBox extends Box {
	public final MovieExtendsHeaderBox header = new MovieExtendsHeaderBox(MovieExtendsHeaderBox.VERSION_0);
	public final TrackExtendsBox track = new TrackExtendsBox();
	
	public MovieExtendsBox() {
		super(VARIABLE_SIZE, Type.MOVIE_EXTENDS.value);
	}
	
	public void setupSize() {
		header.setupSize();
		track.setupSize();
		this.size = EMPTY_SIZE + header.size + track.size;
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
