/*
 * Mutable holder for a residue type number, exposed as setType and getType.
 */
package com.belnovik.streaming.codec.vorbis.config;

public class ResidueConfig{
	private int residueType;

	public void setType(final int residueType){
		this.residueType=residueType;
	}

	public int getType(){
		return residueType;
	}
}
