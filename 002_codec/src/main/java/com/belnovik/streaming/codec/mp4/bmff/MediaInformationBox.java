/*
 * Reads and writes a container with three children, a sound media header, data information and a
 * sample table. They are handled one after another in that fixed order, with no check of each
 * child's type.
 */
package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

public class MediaInformationBox extends Box {
	public final SoundMediaHeaderBox soundHeader = new SoundMediaHeaderBox();
	public final DataInformationBox dataInformation = new DataInformationBox();
	public final SampleTableBox sampleTable = new SampleTableBox();
	
	public static final int TYPE = BmffUtil.asInt("minf");
	
	public MediaInformationBox() {
		super(VARIABLE_SIZE, TYPE);
	}
	
	/**
	 * Each child resizes itself first, so the sum reflects any edits made to the children since
	 * construction.
	 */
	public void setupSize() {
		soundHeader.setupSize();
		dataInformation.setupSize();
		sampleTable.setupSize();
		
		this.size = EMPTY_SIZE
			+ soundHeader.size 
			+ dataInformation.size
			+ sampleTable.size;
	}

	@Override
	protected void getRest(BitBuffer buffer) {
		soundHeader.get(buffer);
		dataInformation.get(buffer);
		sampleTable.get(buffer);
	}

	@Override
	protected void putRest(BitBuffer buffer) {
		soundHeader.put(buffer);
		dataInformation.put(buffer);
		sampleTable.put(buffer);
	}
}
