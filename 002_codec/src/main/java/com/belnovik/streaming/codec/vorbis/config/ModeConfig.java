/*
 * Holds one mode's block flag, window type, transform type and mapping index. copy builds a
 * separate instance field by field, so whoever keeps the copy is unaffected by later setter calls
 * on the original. equals and hashCode both use exactly these four fields, so equal modes always
 * hash alike.
 */
package com.belnovik.streaming.codec.vorbis.config;

public class ModeConfig{
	boolean blockFlag;
	int windowType;
	int transformType;
	int mapping;

	public boolean isBlockFlag(){
		return blockFlag;
	}

	public void setBlockFlag(final boolean blockFlag){
		this.blockFlag=blockFlag;
	}

	public int getMapping(){
		return mapping;
	}

	public void setMapping(final int mapping){
		this.mapping=mapping;
	}

	public int getTransformType(){
		return transformType;
	}

	public void setTransformType(final int transformType){
		this.transformType=transformType;
	}

	public int getWindowType(){
		return windowType;
	}

	public void setWindowType(final int windowType){
		this.windowType=windowType;
	}

// ------------------------------
// Overrides
// ------------------------------

	public ModeConfig copy(){
		ModeConfig copy=new ModeConfig();
		copy.blockFlag=blockFlag;
		copy.windowType=windowType;
		copy.transformType=transformType;
		copy.mapping=mapping;
		return copy;
	}

	@Override
	public boolean equals(final Object o){
		if(this==o)return true;
		if(o==null||getClass()!=o.getClass())return false;

		final ModeConfig that=(ModeConfig)o;

		if(blockFlag!=that.blockFlag)return false;
		if(mapping!=that.mapping)return false;
		if(transformType!=that.transformType)return false;
		if(windowType!=that.windowType)return false;

		return true;
	}

	@Override
	public int hashCode(){
		// Starts from 1 or 0 for the flag, then folds in each int with multiplier 31: flag true,
		// window 0, transform 0 and mapping 2 give 1*31*31*31+2 = 29793.
		int result=(blockFlag?1:0);
		result=31*result+windowType;
		result=31*result+transformType;
		result=31*result+mapping;
		return result;
	}
}
