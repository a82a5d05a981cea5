/*
 * Mutable holder for one audio packet's payload, its granule position and an end-of-stream flag;
 * the position defaults to 0 and the data stays null until set.
 */
package com.belnovik.streaming.codec.vorbis;

import java.nio.ByteBuffer;

public class VorbisAudioPacket {

	private long granulePosition = 0l;
	
	private boolean lastPacket = false;
	
	private ByteBuffer data;
	
	public VorbisAudioPacket() {}
	
	public long getGranulePosition() {
		return granulePosition;
	}
	
	public void setGranulePosition(long granulePosition) {
		this.granulePosition = granulePosition;
	}
	
	public boolean isLastPacket() {
		return lastPacket;
	}
	
	public void setLastPacket(boolean lastPacket) {
		this.lastPacket = lastPacket;
	}
	
	public ByteBuffer getData() {
		return this.data;
	}
	
	public void setData(ByteBuffer data) {
		this.data = data;
	}
	
}
