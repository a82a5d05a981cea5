package com.belnovik.streaming.codec.ogg;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p><code>OggSyncStateHandler</code> parses a stream of <code>OggPage</code> 
 * messages to reconstruct the encapsulated streams of <code>OggPacket</code>s.</p>
 * 
 * <h2>Message Flow</h2> 
 * <pre>
 *    OggSyncStateHandler(in)  <--- OggPage
 *    OggSyncStateHandler(out) ---> OggPacket
 * </pre>
 * 
 * <p>It is assumed that the pipeline preceding this handler has taken care 
 * of deframing the raw input bytes into Ogg pages. The produced packets may 
 * be handled further down the pipeline by format-specific codecs.</p>
 * 
 * @see OggPage
 */
public class OggSyncStateHandler extends ChannelHandlerAdapter {
	
	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(OggSyncStateHandler.class);
	
	// maintain the state of existing streams
	private final Map<Integer, StreamInputState> streams = new HashMap<Integer, StreamInputState>();
	
	/**
	 * Pages are removed from the stream as soon as they have been handled.
	 * Bear in mind that a <em>page</em> may encapsulate several packets.
	 * @see #streams
	 */
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		// Anything other than a page is rejected and not passed further down the pipeline.
		if (!(msg instanceof OggPage)) {
			throw new OggException("Unexpected message type: " + msg.getClass().getName());
		}
		
		// must ensure release when done
		OggPage page = (OggPage) msg;
		
		try {
			// check the checksum
			int checksum = page.computeChecksum();
			// A corrupt page is dropped and released, and stream state stays unchanged. A
			// continued packet on the next page then hits the sequence-gap path.
			if (checksum != page.getChecksum()) {
				LOGGER.warn("Corrupt page found in the bitstream.");
				return;
			}
			
			// handle serial number and page state
			int serialNumber = page.getStreamSerialNumber();
			OggPage.HeaderTypeFlag headerTypeFlag = page.getHeaderTypeFlag();
			if (headerTypeFlag.isFirstPage()) {
				if (this.streams.containsKey(serialNumber)) {
					throw new OggException("Got first page for an existing stream: " + serialNumber);
				}
				// A BOS page must begin and end on whole packets.
				if (headerTypeFlag.isContinuedPacket()) {
					throw new OggException("Invalid initial header (continued packet).");
				}
				if (page.endsWithSpanningPacket()) {
					throw new OggException("Invalid initial header (has spanning packet).");
				}
				// State is created before readPage() so the packets on the BOS page are emitted.
				this.streams.put(serialNumber, new StreamInputState(serialNumber));
				LOGGER.debug("Stream [{}] started.", serialNumber);
			}
			
			StreamInputState inputState = this.streams.get(serialNumber);
			if (inputState == null) {
				throw new OggException("Got page for an absent stream:" + serialNumber);
			}
			inputState.readPage(ctx, page);
			
			// The EOS page's packets have already been fired when this check runs.
			if (headerTypeFlag.isLastPage()) {
				if (page.endsWithSpanningPacket()) {
					this.streams.remove(serialNumber);
					inputState.releaseSpanningPacket();
					throw new OggException("EOS pages cannot end with spanning packets.");
				}
				LOGGER.debug("Stream [{}] ended.", serialNumber);
				this.streams.remove(serialNumber);
			}
			
		} finally {
			// Packets hold copies of the page bytes, so the page can always be released here.
			page.release();
		}
	}
	
	/**
	 * Releases the packets still spanning pages when the handler goes, e.g. with its channel.
	 */
	@Override
	public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
		for (StreamInputState inputState : this.streams.values()) {
			inputState.releaseSpanningPacket();
		}
		this.streams.clear();
	}
	
	/**
	 * <p>Logical stream bitstream state. Handles logical streams one by one,
	 * producing logical <code>OggPacket</code>s in the process.</p>
	 * 
	 * <p><strong>This class is not thread-safe.</strong></p>
	 */
	private static final class StreamInputState {
		
		private final int serialNumber;
		private final List<Integer> segmentTable = new ArrayList<Integer>();
		
		/**
		 * Long.MIN_VALUE means no packet is pending. It never equals a 32-bit sequence number
		 * minus one.
		 */
		private long lastPageSeqNo = Long.MIN_VALUE;
		
		private boolean streamStarted = false;
		private boolean streamEnded = false;
		
		private OggPacket spanningPacket;
		
		protected StreamInputState(final int serialNumber) throws IllegalArgumentException {
			this.serialNumber = serialNumber;
		}
		
		/**
		 * Reads a single input page and writes out one or more packets.
		 * @param page an incoming page to parse
		 * @throws OggException
		 */
		private void readPage(ChannelHandlerContext ctx, OggPage page) throws OggException {
			if (this.streamEnded) {
				throw new OggException("Stream ended, cannot read page.");
			}
			if (page.getStreamSerialNumber() != this.serialNumber) {
				throw new OggException("Page handling error: unexpected stream serial number.");
			}
			OggPage.HeaderTypeFlag headerTypeFlag = page.getHeaderTypeFlag();
			if (headerTypeFlag.isFirstPage()) {
				if (this.streamStarted) {
					throw new OggException("Page handling error: a BOS page cannot be added.");
				}
				this.streamStarted = true;
			}
			if (headerTypeFlag.isLastPage()) {
				this.streamEnded = true;
			}
			
			long pageSeqNo = page.getSequenceNumber();
			boolean lastSpanning = page.endsWithSpanningPacket();
			this.segmentTable.clear();
			page.getSegmentTable(this.segmentTable);
			
			// point at the beginning of the page's body data block
			// this index is moved along as the packets are generated
			int bodyIdx = OggPage.PAGE_BODY_OFFSET;
			
			if (headerTypeFlag.isContinuedPacket()) {
				// sanity
				if (this.segmentTable.isEmpty()) {
					throw new OggException("Empty page with continued packet flag set.");
				}
				
				// A sequence gap means the packet's earlier fragments are lost, so its tail is
				// discarded together with any pending fragment.
				if (this.lastPageSeqNo != pageSeqNo - 1) {
					// we lost a prior page, drop the first packet fragment
					LOGGER.debug("Lost a page, dropping first packet fragment.");
					bodyIdx += this.segmentTable.remove(0);
					if (this.spanningPacket != null) {
						this.spanningPacket.release();
						this.spanningPacket = null;
					}
					
				} else {
					// building a packet from a spanned fragment
					assert this.spanningPacket != null;
					
					// obtain the next fragment and slap it to the existing one
					int length = this.segmentTable.remove(0);
					this.readPacket(page, bodyIdx, length, this.spanningPacket);
					bodyIdx += length;
					
					// The fragment is the page's only entry and spans on again, so the packet
					// stays pending.
					if (this.segmentTable.isEmpty() && lastSpanning) {
						// one more msg on the spanning scale to go
						this.lastPageSeqNo = pageSeqNo;
						// return, releasing the page
						return;
					} else {
						// fire the new packet
						this.firePacketRead(ctx, page, this.spanningPacket);
						// clear state
						this.spanningPacket = null;
						// After completion, a later continued page with no pending packet counts
						// as a gap.
						this.lastPageSeqNo = Long.MIN_VALUE;
						
						if (this.segmentTable.isEmpty()) {
							// no more packets for this round, return, releasing the page
							return;
						}
					}
				}
			}
			
			while (!this.segmentTable.isEmpty()) {
				int length = this.segmentTable.remove(0);
				
				// The last entry on a spanning page begins a packet that is finished on later
				// pages.
				if (lastSpanning && this.segmentTable.isEmpty()) {
					// last packet, spanning to the next page
					if (this.spanningPacket == null) {
						this.spanningPacket = OggPacket.newInstance(ctx.alloc());
					}
					this.readPacket(page, bodyIdx, length, this.spanningPacket);
					this.lastPageSeqNo = pageSeqNo;
					// return, releasing the page
					return;
					
				} else {
					OggPacket packet = OggPacket.newInstance(ctx.alloc());
					this.readPacket(page, bodyIdx, length, packet);
					bodyIdx += length;
					this.firePacketRead(ctx, page, packet);
				}
			}
		}
		/**
		 * Extracts data from a page into a packet. If needed a local 
		 * <em>spanningPacket</em> gets constructed for later concatenation 
		 * with a fragmented packet data, to be finalized in another page.
		 * @param page the parent page that encapsulates the packets
		 * @param bodyIdx the current index distance from the front of 
		 * <em>page.content()</em> to the beginning of the next packet block
		 * @param length size of the packet's data in bytes
		 * @param packet the packet instance to store the extracted data
		 */
		private void readPacket(OggPage page, int bodyIdx, int length, OggPacket packet) {
			ByteBuf content = packet.content();
			// The packet buffer is grown so the fragment fits after the bytes already gathered.
			if (content.capacity() < content.writerIndex()+ length) {
				// grow the packet buffer to fit the fragment
				content.capacity(content.writerIndex()+ length);
			}
			// This getBytes form advances the destination writer index, so fragments append in
			// order.
			page.content().getBytes(bodyIdx, content, length);
		}
		
		private void releaseSpanningPacket() {
			if (this.spanningPacket != null) {
				this.spanningPacket.release();
				this.spanningPacket = null;
			}
		}
		
		/**
		 * Finalizes a packet by setting all properties and fires a 
		 * channel read event.
		 * @param ctx the current execution context
		 * @param endingPage the page that contains the packet
		 * @param packet the packet to fire up the pipeline
		 */
		private void firePacketRead(ChannelHandlerContext ctx, OggPage endingPage, OggPacket packet) {
			packet.setStreamSerialNumber(this.serialNumber);
			// A packet takes the granule of the page on which it ends.
			packet.setAbsoluteGranulePosition(endingPage.getAbsoluteGranulePosition());
			if (endingPage.getHeaderTypeFlag().isFirstPage()) {
				packet.setHeaderPacket(true);
			}
			// Only the final entry on an EOS page is marked as the last packet.
			if (endingPage.getHeaderTypeFlag().isLastPage() && this.segmentTable.isEmpty()) {
				packet.setLastPacket(true);
			}
			ctx.fireChannelRead(packet);
		}
	}
}
