/*
 * Works out how many samples each audio packet yields from its first bits and the block sizes in
 * the headers. Packets must be passed in stream order, because each count depends on the previous
 * packet's block size, kept in lastBlockSize.
 */
package com.belnovik.streaming.codec.vorbis.util;

import com.belnovik.codec.BitBuffer;
import com.belnovik.streaming.codec.vorbis.VorbisException;
import com.belnovik.streaming.codec.vorbis.VorbisIdHeader;
import com.belnovik.streaming.codec.vorbis.VorbisSetupHeader;
import com.belnovik.streaming.codec.vorbis.config.ModeConfig;

import io.netty.buffer.ByteBuf;

import java.nio.ByteOrder;

public class VorbisSampleCounter{
	private final int blockSizeZero;
	private final int blockSizeOne;
	private final ModeConfig[] modeConfigs;
	private final int modeNumberBits;
	private int lastBlockSize=0;

	public VorbisSampleCounter(VorbisIdHeader idHeader, VorbisSetupHeader setupHeader){
		this.blockSizeZero=idHeader.getBlockSizeZero();
		this.blockSizeOne=idHeader.getBlockSizeOne();
		final ModeConfig[] modeConfigs=setupHeader.getModeConfigurations();
		this.modeConfigs=new ModeConfig[modeConfigs.length];
		for(int i=0; i<modeConfigs.length; i++){
			this.modeConfigs[i]=modeConfigs[i].copy();
		}
		// The mode field is as wide as ilog(count-1): four modes give ilog(3) = 2 bits.
		modeNumberBits=VorbisMath.ilog(modeConfigs.length-1);
	}

	public int getPacketSampleCount(ByteBuf packetData)throws VorbisException{
		BitBuffer buffer=BitBuffer.newInstance(packetData).order(ByteOrder.LITTLE_ENDIAN);
		try{
			// A set first bit marks a packet that is not audio.
			if(buffer.read())
				throw new VorbisException("Invalid packet type (not an audio packet).");

			int modeNumber=buffer.read(modeNumberBits);
			if(modeNumber<0||modeNumber>=modeConfigs.length)
				throw new VorbisException("Invalid mode number in audio packet.");

			ModeConfig modeConfig=modeConfigs[modeNumber];
			final int blockSize=modeConfig.isBlockFlag()?blockSizeOne:blockSizeZero;
			// The first packet only primes the overlap and yields no samples
			if(lastBlockSize==0){
				lastBlockSize=blockSize;
				return 0;
			}

			// A quarter of the sum of adjacent block sizes: a previous size of 256 and a current
			// size of 2048 give 2304/4 = 576.
			final int result=(lastBlockSize+blockSize)/4;
			lastBlockSize=blockSize;
			return result;
		}finally{
			// Runs in finally so the buffer is recycled even when a VorbisException is thrown.
			buffer.recycle();
		}


	}
}
