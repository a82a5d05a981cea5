/*
 * Netty handler that takes OggPacket messages for one logical Vorbis stream at a time. It buffers
 * the first three packets as the identification, comment and setup headers, decodes them and sends
 * a HeaderUpdate downstream with both the raw and decoded headers. After that, it counts the
 * samples in each audio packet to stamp a running granule position, then forwards the packet. A
 * header-flagged packet opens a stream, and a last-flagged audio packet closes it, resetting
 * state, sample count and buffered headers so the next stream starts over.
 */
package com.belnovik.streaming.codec.vorbis;

import com.belnovik.streaming.codec.ogg.OggPacket;
import com.belnovik.streaming.codec.vorbis.util.VorbisSampleCounter;

import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OggVorbisStreamHandler extends ChannelHandlerAdapter {

	
	private static final Logger LOGGER = LoggerFactory
	.getLogger(OggVorbisStreamHandler.class);
	
	/**
	 * Header slots filled in arrival order; they are emptied when handed off by
	 * triggerHeaderUpdate, or released on removal, close or stream end.
	 */
	private final OggPacket[] headerPackets = new OggPacket[3];
	
	/**
	 * True from a header-flagged packet to the matching last packet; a second header-flagged
	 * packet while true is rejected.
	 */
	private boolean streamActive = false;
	
	/**
	 * Serial of the open stream, compared against the last packet's serial to detect an end that
	 * does not belong to it.
	 */
	private int streamSerialNumber;
	
	/**
	 * 0 while collecting headers, 1 while stamping audio packets; any other value makes
	 * channelRead throw.
	 */
	private int streamState = 0;
	
	// Will be used to traverse audio packets and count samples
	
	VorbisSampleCounter sampleCounter = null;
	
	// Running sample count, used as the granule position of audio packets
	long sampleCount = 0;	
	
	/**
	 * Fired once per stream; the receiver takes over the header packets, since this handler drops
	 * its own references before firing.
	 */
	public static final class HeaderUpdate {
		
		public final OggPacket[] headerPackets;
		public final VorbisSetup vorbisSetup;
		
		public HeaderUpdate(OggPacket[] headerPackets, VorbisSetup vorbisSetup) {			
			this.headerPackets = headerPackets;
			this.vorbisSetup = vorbisSetup;
		}
		
	}
	
	/**
	 * Frees headers still buffered, for example when the handler is removed partway through header
	 * collection.
	 */
	public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
		release(headerPackets);
	}
	
	/**
	 * Releases buffered headers before passing the close on, so their buffers are not held past
	 * the channel's end.
	 */
	public void close(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
		release(headerPackets);
		ctx.close(promise);
	}
	
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {

		// Anything other than an OggPacket is refused rather than passed through.
		if (!(msg instanceof OggPacket)) {
			throw new IllegalArgumentException(
					"Unexpected message type:" + msg.getClass().getName());
		}
		
		OggPacket packet = (OggPacket) msg;
		
		// A header packet marks the start of a new logical stream
		if (packet.isHeaderPacket()) {
			// Throws if another stream is already active, since only one logical stream is
			// tracked.
			handleStreamEvent(packet);
		}
		
		switch (streamState) {
		
			case 0:		// Waiting for headers
			
				// Each packet fills the first empty slot; returning after slots 0 and 1 waits for
				// more, and only filling slot 2 falls through to decoding.
				for (int i = 0; i < 3; i++) {
					if (headerPackets[i] == null) {
						headerPackets[i] = packet;
						if (i < 2) { 
							return;
						}
						break;
					}
				}
				
				// Got all three packets - Extract the headers
				
				packet = headerPackets[0];
				// Mark and reset around each decode put the reader index back, so the packets sent
				// in HeaderUpdate still carry their full content.
				packet.content().markReaderIndex();
				VorbisIdHeader idHeader = VorbisPacketCoder.decodeIdHeader(packet.content());
				packet.content().resetReaderIndex();
				
				if (LOGGER.isDebugEnabled()) {
					debugIdHeader(idHeader);
				}
				
				packet = headerPackets[1];
				packet.content().markReaderIndex();
				VorbisCommentHeader commHeader = VorbisPacketCoder.decodeCommentHeader(packet.content());
				packet.content().resetReaderIndex();
				
				packet = headerPackets[2];
				packet.content().markReaderIndex();
				// Setup decoding needs the channel count from the identification header, so the
				// identification header must be decoded first.
				VorbisSetupHeader setupHeader = VorbisPacketCoder.decodeSetupHeader(packet.content(), idHeader.getAudioChannels());
				packet.content().resetReaderIndex();
				
				// Prepare the sample counter for this setup
				this.sampleCounter = new VorbisSampleCounter(idHeader, setupHeader);
				
				// Fired before streamState advances, so downstream receives the headers before any
				// audio packet.
				triggerHeaderUpdate(ctx, new VorbisSetup(idHeader, commHeader, setupHeader));
				
				// Start waiting for audio packets now
				streamState++;
				
				return;
				
			case 1:
				// Extract granule position by counting samples-- we need to trial-read through the packet
				packet.content().markReaderIndex();
				// The count is cumulative: packets holding 128 and then 576 samples get granule
				// positions 128 and 704.
				sampleCount += sampleCounter.getPacketSampleCount(packet.content());
				packet.content().resetReaderIndex();
				// Set the constructed granule position
				packet.setAbsoluteGranulePosition(sampleCount);
				
				// The packet is forwarded before the end check, so its stamped position goes out
				// before the state is reset.
				super.channelRead(ctx, packet);
				
				if (packet.isLastPacket()) {
					handleStreamEvent(packet);
				}
				
				return;

			default: 
				throw new RuntimeException("Unexpected header state: " + streamState);
		}

	}

	/**
	 * Enforces stream boundaries: a header packet opens the stream, a last packet must match the
	 * open serial and resets everything, and any other packet throws.
	 */
	private void handleStreamEvent(OggPacket packet) throws VorbisException {
		
		if (packet.isHeaderPacket()) {
			if (this.streamActive) {
				throw new VorbisException("Multiplexed logical streams not supported.");
			}
			this.streamSerialNumber = packet.getStreamSerialNumber();
			this.streamActive = true;
			LOGGER.debug("Stream [{}] started.", streamSerialNumber);
		}
		else if(packet.isLastPacket()) {
			// A last packet with no open stream, or with another serial, is rejected.
			if (!this.streamActive || (this.streamSerialNumber != packet.getStreamSerialNumber())) {
				throw new VorbisException("Stream tracking error.");
			}
			streamActive = false;
			streamState = 0;
			// The next logical stream counts its samples from 0.
			sampleCount = 0;
			// Frees any header packets still held, so they do not carry over into the next stream.
			release(headerPackets);
			LOGGER.debug("Stream [{}] ended.", streamSerialNumber); 
		}
		else {
			throw new VorbisException("Stream tracking error.");
		}
		
	}
	
	/**
	 * Copies the references into a new array and clears the slots, so later releases by this
	 * handler do not free buffers now owned downstream.
	 */
	private void triggerHeaderUpdate(ChannelHandlerContext ctx, VorbisSetup vorbisSetup) {
		
		// Hand the header packets over and reset our references to null
		OggPacket[] headers = new OggPacket[3];
		for (int i = 0; i < 3; i++) {
			headers[i] = headerPackets[i];
			headerPackets[i] = null;
		}

		ctx.fireChannelRead(new HeaderUpdate(headers, vorbisSetup));		
		
	}

	/**
	 * Nulls each slot after releasing it, so repeated calls, such as close followed by removal,
	 * skip packets already freed.
	 */
	public static void release(OggPacket[] packets) {
		for (int i = 0; i < packets.length; i++) {
			if (packets[i] != null) {
				// Make sure we gracefully release the ByteBufs
				packets[i].release();
				packets[i] = null;					
			}
		}
	}
	
	/**
	 * Only called when debug logging is enabled, so the getter calls and messages are skipped
	 * otherwise.
	 */
	private static void debugIdHeader(VorbisIdHeader idHeader) {
		
		LOGGER.debug("Got a Vorbis identification header.");
		LOGGER.debug("Vorbis version: [{}]", idHeader.getVorbisVersion());
		LOGGER.debug("Audio channels: [{}]", idHeader.getAudioChannels());
		LOGGER.debug("Audio sample rate: [{}]", idHeader.getAudioSampleRate());
		LOGGER.debug("Bitrate minimum: [{}]", idHeader.getBitrateMinimum());
		LOGGER.debug("Bitrate nominal: [{}]", idHeader.getBitrateNominal());
		LOGGER.debug("Bitrate maximum: [{}]", idHeader.getBitrateMaximum());
		LOGGER.debug("Blocksize 0: [{}]", idHeader.getBlockSizeZero());
		LOGGER.debug("Blocksize 1: [{}]", idHeader.getBlockSizeOne());		
	}
}
