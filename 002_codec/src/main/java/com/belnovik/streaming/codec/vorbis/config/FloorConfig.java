/*
 * Mutable holder for a floor type number, stored and returned unchanged.
 */
package com.belnovik.streaming.codec.vorbis.config;

public class FloorConfig{
	private int floorType;

	public void setFloorType(final int floorType){
		this.floorType=floorType;
	}

	public int getFloorType(){
		return floorType;
	}
}
