/*
 * Mutable holder for a codebook's dimension and entry counts, stored without any validation.
 */
package com.belnovik.streaming.codec.vorbis.config;

public class CodebookConfig{
	private int dimensions;
	private int entries;

	public int getDimensions(){
		return dimensions;
	}

	public void setDimensions(int dimensions){
		this.dimensions=dimensions;
	}

	public int getEntries(){
		return entries;
	}

	public void setEntries(int entries){
		this.entries=entries;
	}
}
