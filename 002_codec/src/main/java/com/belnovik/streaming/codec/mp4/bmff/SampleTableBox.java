/*
 * Holds the five sample table children in fixed order: description, time to sample, sample to
 * chunk, sample size and chunk offset. They are read and written one after another without type
 * checks.
 */
package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

public class SampleTableBox extends Box {
	public final SampleDescriptionBox description = new SampleDescriptionBox();
	public final TimeToSampleBox timeToSample = new TimeToSampleBox();
	public final SampleToChunkBox sampleToChunk = new SampleToChunkBox();
	public final SampleSizeBox sampleSize = new SampleSizeBox();
	public final ChunkOffsetBox chunkOffset = new ChunkOffsetBox();
	
	public static final int TYPE = BmffUtil.asInt("stbl");
	
	public SampleTableBox() {
		super(VARIABLE_SIZE, TYPE);
	}
	
	/**
	 * Each child is resized before its size is added, so the total starts at the empty container
	 * size and grows by each child's current size.
	 */
	public void setupSize() {
		this.size = EMPTY_SIZE;
		
		description.setupSize();
		this.size += description.size;
		
		timeToSample.setupSize();
		this.size += timeToSample.size;
		
		sampleToChunk.setupSize();
		this.size += sampleToChunk.size;
		
		sampleSize.setupSize();
		this.size += sampleSize.size;
		
		chunkOffset.setupSize();
		this.size += chunkOffset.size;
	}

	@Override
	protected void getRest(BitBuffer buffer) {
		description.get(buffer);
		timeToSample.get(buffer);
		sampleToChunk.get(buffer);
		sampleSize.get(buffer);
		chunkOffset.get(buffer);
	}

	@Override
	protected void putRest(BitBuffer buffer) {
		description.put(buffer);
		timeToSample.put(buffer);
		sampleToChunk.put(buffer);
		sampleSize.put(buffer);
		chunkOffset.put(buffer);
	}
}
