/*
 * Empty placeholder with only a no-argument constructor and no state.
 */
package com.belnovik.streaming.codec.vorbis.config;

public class MappingConfig{
	
	public MappingConfig(){}
}
