package com.belnovik.streaming.codec.ogg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ogg stream encoder.
 * This class is NOT thread safe.
 */
public class OggStreamEncoder {
	
	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(OggStreamEncoder.class);
	
	/**
	 * Default page size in bytes.
	 */
	public static final int DEFAULT_PAGE_SIZE = 8 * 1024;
	
	// (nominal) page size in bytes
	private final int pageSize;
	
	// active logical streams
	private final Map<Integer,OggLogicalStream> logicalStreams = new HashMap<Integer,OggLogicalStream>();
	
	// buffer allocator
	private final ByteBufAllocator allocator;
	
	// use this to gather output
	private ByteBuf output;
	
	// closed boolean
	private boolean open = true;
	
	/**
	 * Instantiates <code>OggStreamEncoder</code> with the default 
	 * page size of 8 KiB.
	 * @param allocator
	 */
	public OggStreamEncoder(ByteBufAllocator allocator) {
		this(DEFAULT_PAGE_SIZE, allocator);
	}
	
	/**
	 * Creates a new <code>OggStreamEncoder</code>.
	 * @param pageSize the suggested (nominal) page size, in bytes
	 * @param allocator
	 */
	public OggStreamEncoder(final int pageSize, final ByteBufAllocator allocator) {
		this.pageSize = pageSize;
		this.allocator = allocator;
		// The buffer starts at two nominal pages, e.g. 16384 bytes for the default 8192, and grows
		// as pages are appended.
		this.output = allocator.buffer(2 * pageSize);
	}
	
	/**
	 * Gets the output buffer. Using it before <code>close()</code>
	 * is safe but not advisable because the readable bytes may not 
	 * be valid for the buffer. After <code>close()</code> the buffer 
	 * is released and this method returns <code>null</code>.
	 * @return the output buffer
	 */
	public ByteBuf getOutput() {
		return this.output;
	}
	
	/**
	 * Adds an <code>OggPacket</code> for encoding. The packet is 
	 * immediately processed to get encoded into the output buffer. 
	 * @param packet an <code>OggPacket</code> to encode to the stream
	 * @param autoFlush <code>true</code> for automatic stream flushing 
	 * during encoding as pages get filled
	 * @return the number of readable bytes in the output buffer
	 * @throws OggException
	 */
	public int addPacket(final OggPacket packet, final boolean autoFlush) throws OggException {
		if (!this.open) {
			throw new OggException("Encoder closed.");
		}
		
		// Drops the bytes the caller already read, so the returned count covers only output
		// produced since then plus anything still unread.
		this.output.discardReadBytes();
		if (packet.isHeaderPacket()) {
			// A header (BOS) packet must open a new serial number, and every other packet must
			// belong to a stream already started.
			if (this.logicalStreams.keySet().contains(packet.getStreamSerialNumber())) {
				throw new OggException("First packet for a stream that has already started.");
			}
			this.handleStreamStart(packet);
		} else if (packet.isLastPacket()) {
			if (!this.logicalStreams.keySet().contains(packet.getStreamSerialNumber())) {
				throw new OggException("Last packet for a stream that did not ever started.");
			}
			this.handleStreamEnd(packet);
		} else {
			if (!this.logicalStreams.keySet().contains(packet.getStreamSerialNumber())) {
				throw new OggException("Packet for a stream that does not exist.");
			}
			this.handlePacket(packet, autoFlush);
		}
		return this.output.readableBytes();
	}
	
	/**
	 * Immediately flushes a stream to the output buffer even if the current
	 * page is not yet full. Flushing a stream that was just started, or for 
	 * which no packets were added since the last flush, has no effect. 
	 * @param streamSerialNumber the serial number of the stream to flush
	 * @return the number of readable bytes in the output buffer
	 * @throws IllegalArgumentException if a stream with the given serial
	 * number does not exist.
	 */
	public int flushStream(int streamSerialNumber) throws IllegalArgumentException {
		if (!this.logicalStreams.keySet().contains(streamSerialNumber)) {
			throw new IllegalArgumentException("Cannot flush a stream that does not exist.");
		}
		if (!this.open) {
			throw new IllegalStateException("Encoder closed.");
		}
		this.logicalStreams.get(streamSerialNumber).writePage();
		return this.output.readableBytes();
	}
	
	/**
	 * Closes the encoder. Any unfinished streams will be abandoned 
	 * at the time of closing. If called for the first time this method 
	 * deallocates the output buffer. Any calls to this method after 
	 * the first one have no effect.
	 */
	public void close() {
		if (!this.open) {
			return;
		}
		if (!this.logicalStreams.isEmpty()) {
			LOGGER.warn("Encoder closed with [{}] logical stream(s) active.", this.logicalStreams.size());
			// Releases each stream's page and body buffers. The segment table is a slice of the
			// page, so it needs no separate release.
			release(this.logicalStreams);
		}
		// After this, getOutput() returns null and every addPacket call throws.
		this.output.release();
		this.output = null;
		this.open = false;
	}
	
	/**
	 * Starts a stream, when a BOS packet is encountered.
	 * @param packet the first packet in a stream
	 * @throws OggException
	 */
	private void handleStreamStart(final OggPacket packet) throws OggException {
		assert packet.isHeaderPacket();
		
		int serial = packet.getStreamSerialNumber();
		// Each logical stream gets its own reusable page, segment table and body buffers.
		OggLogicalStream oggStream = new OggLogicalStream(this, this.pageSize, serial);
		// The first packet always goes out as its own page, whatever autoFlush says. The stream is
		// registered only after this succeeds, so a rejected first packet leaves no entry.
		oggStream.addPacket(packet, true);
		this.logicalStreams.put(serial, oggStream);
		LOGGER.debug("Stream with serial number [{}] started.", serial);
	}
	
	/**
	 * Ends/flushes a stream, when an EOS packet is encountered.
	 * @param packet the last packet in the stream
	 * @throws OggException
	 */
	private void handleStreamEnd(final OggPacket packet) throws OggException {
		assert packet.isLastPacket();
		
		int serial = packet.getStreamSerialNumber();
		this.logicalStreams.get(serial).addPacket(packet, true); 
		// The last packet has already written the EOS page, so the stream stops accepting packets
		// here.
		this.logicalStreams.remove(serial);
	}
	
	/**
	 * Handles an intermediate packet by adding it to the corresponding 
	 * <code>OggLogicalStream</code>.
	 * @param packet a packet to add to a stream
	 * @throws OggException
	 */
	private void handlePacket(final OggPacket packet, final boolean autoFlush) throws OggException {
		assert !packet.isHeaderPacket() && !packet.isLastPacket();
		
		int serial = packet.getStreamSerialNumber();
		this.logicalStreams.get(serial).addPacket(packet, autoFlush);
	}
	
	/**
	 * Flushes out the chosen page to the output buffer and
	 * releases the page.
	 * @param page an <code>OggPage</code> to flush out
	 */
	private void flushPage(final OggPage page) {
		// Header bytes must come before body bytes. The page is released here because the caller
		// passes a copy. These getBytes calls do not grow the output, so room is made first.
		this.output.ensureWritable(page.getSize());
		page.getHeader(this.output);
		page.getBody(this.output);
		page.release();
	}
	
	private static void release(final Map<Integer,OggLogicalStream> streams) {
		for (OggLogicalStream stream : streams.values()) {
			stream.page.release();
			stream.body.release();
		}
		streams.clear();
	}
	
	/**
	 * Handles chunking of <code>OggPacket</code>s and constructing 
	 * proper <code>OggPage</code>s for a single logical stream. 
	 */
	private final class OggLogicalStream {
		
		private final OggPage page;
		private final ByteBuf segmentTable;
		private final ByteBuf body;
		private final int serialNumber;
		private final int pageSize;
		
		private boolean streamEnded = false;
		private boolean streamStarted = false;
		private long pageCounter = 0; // page sequence number
		private int packetCounter = 0;
		
		protected OggLogicalStream(final OggStreamEncoder encoder, 
				final int nominalPageSize, final int serialNumber) 
				throws IllegalArgumentException {
			this.serialNumber = serialNumber;
			this.pageSize = nominalPageSize;
			// 65307 = 27 header bytes + 255 segment-table bytes + 255 * 255 body bytes, the
			// largest possible Ogg page.
			if (nominalPageSize > OggPage.MAX_PAGE_SIZE) {
				throw new IllegalArgumentException("Page size cannot exceed 65307 bytes.");
			}
			
			page = OggPage.newInstance(encoder.allocator);
			// The segment table is a view of page bytes 27 to 281, so lacing values written to it
			// land directly in the page header.
			segmentTable = page.content().slice(OggPage.SEGMENT_TABLE_OFFSET, OggPage.MAX_SEGMENT_COUNT);
			
			// Starts empty and is capped at 65025 = 255 segments * 255 bytes, the largest page
			// body.
			body = encoder.allocator.buffer(0, OggPage.MAX_BODY_SIZE);
		}
		
		/**
		 * Adds an arbitrary packet to the stream. The shape of the packet
		 * is determined by realistic shape of a page. It should be ideal
		 * to call <code>addPacket()</code> with <code>autoFlush</code>
		 * enabled first, and then disabling autoflush with consecutive
		 * packets.
		 * @param packet the packet to add to the stream
		 * @param autoFlush if autoflush is enabled, this method may produce 
		 * pages ready for flushing out depending on the collection of 
		 * previously provided lacing values/packets; when disabled (or when 
		 * appending more packets to a partially filled page), it is up to 
		 * the caller to decide when page flushing is appropriate by invoking 
		 * <code>writePage()</code> 
		 * @throws OggException on illegal packets
		 */
		public void addPacket(final OggPacket packet, final boolean autoFlush) throws OggException {
			if (this.streamEnded) {
				throw new OggException("Stream ended, cannot add another packet.");
			}
			if (packet.getStreamSerialNumber() != this.serialNumber) {
				throw new OggException("Invalid packet, serial number does not match.");
			}
			
			// Counts packets since the last flush; writePage() uses zero to mean there is nothing
			// to write.
			this.packetCounter++;
			
			if (packet.isHeaderPacket()) {
				if (this.streamStarted) {
					throw new OggException("Stream started, cannot add another first packet");
				}
				this.handleFirstPacket(packet);
				this.streamStarted = true;
				
			} else if (packet.isLastPacket()) {
				this.handleLastPacket(packet);
				this.streamEnded = true;
				
			} else {
				if (!this.streamStarted) {
					throw new OggException("Stream did not yet start. First packet needed.");
				}
				this.handlePacket(packet, autoFlush);
			}
		}
		
		/**
		 * Repackages the page and then calls for flushing. The <code>page</code> 
		 * class member gets reset to an unpacked state and this method does 
		 * nothing if that is already the case.
		 */
		private void writePage() {
			// An empty flush writes nothing and uses no sequence number.
			if (this.packetCounter == 0) {
				return;
			}
			packPage();
			// A copy is flushed because this page object is reset and reused for the next page.
			OggStreamEncoder.this.flushPage(this.page.copy());
			this.packetCounter = 0;
			newPage();
		}
		
		/**
		 * Finalizes the stream page to a consistent <em>packed</em>
		 * state by setting the segment count, the <em>body</em> 
		 * buffer and the CRC checksum in the page header.
		 * Cannot be called on a clean (empty) page.
		 */
		private void packPage() {
			// Segment count equals the number of lacing values written since the last newPage().
			this.page.setSegmentCount(this.segmentTable.readableBytes());
			this.page.setBody(this.body);
			// The checksum is computed last, so it covers every header field and the body set
			// above.
			this.page.setChecksum(this.page.computeChecksum());
			
			// buffers are cleared on newPage() call
		}
		
		/**
		 * Starts a new empty <em>clean</em> page. Cannot be called on 
		 * an already consistent (packed) page.
		 */
		private void newPage() {
			this.page.clear();
			this.page.setCapturePattern();
			this.page.setStreamStructureVersion(0);
			this.page.setHeaderTypeFlag(OggPage.HeaderTypeFlag.forBits(false, false, false));
			// -1 marks a page on which no packet finishes. handlePacket() replaces it once a
			// packet completes on this page.
			this.page.setAbsoluteGranulePosition(-1);
			this.page.setStreamSerialNumber(this.serialNumber);
			// Each new page takes the next sequence number, truncated to the 32-bit header field.
			this.page.setSequenceNumber((int) this.pageCounter++);
			this.page.setSegmentCount(0);
			
			this.segmentTable.clear();
			this.body.clear();
		}
		
		/**
		 * Handles the first BOS packet for the logical stream.
		 * @param packet a BOS packet of the stream
		 * @throws IllegalArgumentException if the packet did not
		 * fit on a single page
		 */
		private void handleFirstPacket(OggPacket packet) throws IllegalArgumentException {
			// 65024 bytes need floor(65024 / 255) + 1 = 255 lacing values. One byte more would
			// need 256, which exceeds one page's segment table.
			if (packet.content().readableBytes() > 65024) {
				packet.release();
				this.page.release();
				this.body.release();
				throw new IllegalArgumentException("The first packet does not fit in a single page.");
			}
			
			// new page
			newPage();
			this.page.setHeaderTypeFlag(OggPage.HeaderTypeFlag.forBits(false, true, false));
			this.page.setAbsoluteGranulePosition(0);
			
			// place the packet
			packet.getLacingValues(this.segmentTable);
			this.body.writeBytes(packet.content());
			// The encoder owns the packet once it is added and releases it after copying its
			// content.
			packet.release();
			
			// write page
			writePage();
		}
		
		/**
		 * Handles intermediate packets.
		 * @param packet the packet to put on a page
		 * @param autoFlush <code>true</code> to have the stream automatically flush out
		 * packed pages as packets are appended beyond the target page size
		 */
		private void handlePacket(OggPacket packet, boolean autoFlush) {
			ByteBuf lacingValues = OggStreamEncoder.this.allocator.buffer();
			try {
				// generate lacing values
				packet.getLacingValues(lacingValues);
				
				while (lacingValues.readableBytes() > 0) {
					// The page is flushed before the next lacing value goes in. Without autoFlush
					// the caller must call writePage() in time.
					if (this.haveToWritePage() && autoFlush) {
						// write out the current page
						boolean lastSpanned = this.isSpanning();
						writePage();
						// the packet goes on the new page, which is thus not empty
						this.packetCounter++;
						// update header flag for continued packet
						this.page.setHeaderTypeFlag(OggPage.HeaderTypeFlag.forBits(
								lastSpanned, false, false));
					}
					
					// current lacing value byte
					int lacingValue = lacingValues.readByte() & 0xff;
					
					// write out the lacing value
					this.segmentTable.writeByte(lacingValue);
					// A 0 lacing value carries no data. It ends a packet whose length is a
					// multiple of 255, e.g. 510 bytes -> 255, 255, 0.
					if (lacingValue == 0) {
						break; // packet finished, writing 0 when size is round
					}
					
					// write out the packet data
					assert packet.content().readableBytes() > 0;
					// The writer index is narrowed to one segment so writeBytes copies exactly
					// lacingValue bytes and advances the packet's reader index. The old limit is
					// restored afterwards.
					packet.content().markWriterIndex();
					packet.content().writerIndex(packet.content().readerIndex() + lacingValue);
					this.body.writeBytes(packet.content());
					packet.content().resetWriterIndex();
				}
				
				// packet must be done
				assert packet.content().readableBytes() == 0 : packet.content().readableBytes();
				
				// update the absolute granule position
				this.page.setAbsoluteGranulePosition(packet.getAbsoluteGranulePosition());
				
			} catch (Exception e) {
				LOGGER.error("Packet handling error.", e);
				// Checked exceptions are wrapped because this method declares none.
				throw new RuntimeException("Packet handling error.", e);
				
			} finally {
				// The packet is released whether or not encoding succeeded.
				packet.release();
				lacingValues.release();
			}
		}
		
		/**
		 * Handles the EOS packet for the logical stream.
		 * @param packet the last packet of the stream
		 */
		private void handleLastPacket(OggPacket packet) {
			// autoFlush is forced on so the last packet can still spill over into further pages.
			handlePacket(packet, true);
			
			// write out the page
			this.page.setHeaderTypeFlag(OggPage.HeaderTypeFlag.forBits(
					this.page.getHeaderTypeFlag().isContinuedPacket(), false, true));
			writePage();
			// The page and body buffers are freed for good; streamEnded blocks any further packets.
			this.page.release();
			this.body.release();
		}
		
		/**
		 * Checks if the last packet that has been written to this
		 * page spanned this or the previous page.
		 * @return <code>true</code> if the current packet spans whole or 
		 * part of the subsequent page
		 */
		private boolean isSpanning() {
			// A final lacing value of 255 means the current packet is not yet complete.
			return (this.segmentTable.writerIndex() != 0)
					&& ((this.segmentTable.getByte(this.segmentTable.writerIndex()-1) & 0xff) == 255);
		}
		
		/**
		 * Checks if a new page has to be started for more packet data.
		 * @return <code>true</code> if the page has reached its target size
		 */
		private boolean haveToWritePage() {
			// A page is full when its 255 lacing values are used, its body holds 65025 bytes, or
			// it has passed the nominal size. The check runs before each segment, so a page can
			// exceed pageSize by up to one 255-byte segment.
			if ( this.segmentTable.writableBytes() == 0) {
				return true;
			}
			if (this.body.maxWritableBytes() == 0) {
				return true;
			}
			if (OggPage.SEGMENT_TABLE_OFFSET + this.segmentTable.writerIndex() + this.body.writerIndex() > pageSize) {
				return true;
			}
			return false;
		}
	}
	
}
