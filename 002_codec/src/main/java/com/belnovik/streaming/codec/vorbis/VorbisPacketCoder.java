package com.belnovik.streaming.codec.vorbis;

import com.belnovik.codec.BitBuffer;
import com.belnovik.streaming.codec.vorbis.config.CodebookConfig;
import com.belnovik.streaming.codec.vorbis.config.FloorConfig;
import com.belnovik.streaming.codec.vorbis.config.ModeConfig;
import com.belnovik.streaming.codec.vorbis.config.ResidueConfig;
import com.belnovik.streaming.codec.vorbis.util.VorbisMath;

import io.netty.buffer.ByteBuf;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the three Vorbis I header packets (identification, comment and setup) as laid out in
 * the Vorbis I specification. Each method consumes the packet from its reader index; reads use
 * Vorbis bit packing (LSB first).
 */
public final class VorbisPacketCoder {

	private static final int ID_HEADER = 1;
	private static final int COMMENT_HEADER = 3;
	private static final int SETUP_HEADER = 5;
	private static final byte[] SIGNATURE = "vorbis".getBytes(StandardCharsets.US_ASCII);
	/**
	 * Each codebook must begin with this 24-bit value; a mismatch means the walk has lost
	 * alignment or the packet is malformed.
	 */
	private static final int CODEBOOK_SYNC = 0x564342;

	private VorbisPacketCoder() {
	}

	/**
	 * Block sizes are stored as sizes (1 &lt;&lt; exponent), not exponents.
	 */
	public static VorbisIdHeader decodeIdHeader(ByteBuf packet) throws VorbisException {
		BitBuffer buffer = BitBuffer.newInstance(packet).order(ByteOrder.LITTLE_ENDIAN);
		try {
			readCommonHeader(buffer, ID_HEADER);
			VorbisIdHeader header = new VorbisIdHeader();
			header.setVorbisVersion(buffer.read(32));
			header.setAudioChannels(buffer.read(8));
			header.setAudioSampleRate(buffer.read(32));
			header.setBitrateMaximum(buffer.read(32));
			header.setBitrateNominal(buffer.read(32));
			header.setBitrateMinimum(buffer.read(32));
			int exponentZero = buffer.read(4);
			int exponentOne = buffer.read(4);
			readFramingBit(buffer);
			// Validation waits until the framing bit is read, so a short packet is reported as
			// truncated first.
			if (header.getVorbisVersion() != 0) {
				throw new VorbisException("Unsupported Vorbis version: " + header.getVorbisVersion());
			}
			if (header.getAudioChannels() == 0 || header.getAudioSampleRate() == 0) {
				throw new VorbisException("Invalid channel count or sample rate.");
			}
			// The specification allows block sizes 64 to 8192, the short one not above the long one.
			if (exponentZero < 6 || exponentOne > 13 || exponentZero > exponentOne) {
				throw new VorbisException("Invalid block sizes.");
			}
			header.setBlockSizeZero(1 << exponentZero);
			header.setBlockSizeOne(1 << exponentOne);
			return header;
		} catch (IndexOutOfBoundsException e) {
			throw new VorbisException("Truncated identification header.", e);
		} finally {
			// Always recycled, including on failure, so the BitBuffer must not be used after this.
			buffer.recycle();
		}
	}

	public static VorbisCommentHeader decodeCommentHeader(ByteBuf packet) throws VorbisException {
		BitBuffer buffer = BitBuffer.newInstance(packet).order(ByteOrder.LITTLE_ENDIAN);
		try {
			readCommonHeader(buffer, COMMENT_HEADER);
			// The vendor string is skipped.
			readString(buffer);
			int count = buffer.read(32);
			// Each comment takes at least its 4-byte length, which bounds a bogus count.
			if (count < 0 || count > buffer.readableBits() / 32) {
				throw new VorbisException("Invalid comment count: " + count);
			}
			List<String> comments = new ArrayList<String>(count);
			for (int i = 0; i < count; i++) {
				comments.add(readString(buffer));
			}
			readFramingBit(buffer);
			return new VorbisCommentHeader(comments);
		} catch (IndexOutOfBoundsException e) {
			throw new VorbisException("Truncated comment header.", e);
		} finally {
			buffer.recycle();
		}
	}

	/**
	 * Walks codebooks, time domain transforms, floors, residues and mappings only to reach the
	 * modes, which are all that is kept. The channel count sets the width of the mapping's
	 * coupling and mux fields.
	 */
	public static VorbisSetupHeader decodeSetupHeader(ByteBuf packet, int audioChannels) throws VorbisException {
		BitBuffer buffer = BitBuffer.newInstance(packet).order(ByteOrder.LITTLE_ENDIAN);
		try {
			readCommonHeader(buffer, SETUP_HEADER);

			// Section counts are stored minus one, so a stored 0 means one entry.
			int codebookCount = buffer.read(8) + 1;
			for (int i = 0; i < codebookCount; i++) {
				readCodebook(buffer);
			}

			int timeCount = buffer.read(6) + 1;
			for (int i = 0; i < timeCount; i++) {
				// Time domain transform entries are placeholders that must each be 16 zero bits.
				if (buffer.read(16) != 0) {
					throw new VorbisException("Invalid time domain transform type.");
				}
			}

			int floorCount = buffer.read(6) + 1;
			for (int i = 0; i < floorCount; i++) {
				readFloor(buffer);
			}

			int residueCount = buffer.read(6) + 1;
			for (int i = 0; i < residueCount; i++) {
				readResidue(buffer);
			}

			int mappingCount = buffer.read(6) + 1;
			for (int i = 0; i < mappingCount; i++) {
				readMapping(buffer, audioChannels);
			}

			ModeConfig[] modes = new ModeConfig[buffer.read(6) + 1];
			for (int i = 0; i < modes.length; i++) {
				ModeConfig mode = new ModeConfig();
				mode.setBlockFlag(buffer.read());
				mode.setWindowType(buffer.read(16));
				mode.setTransformType(buffer.read(16));
				mode.setMapping(buffer.read(8));
				// The window and transform types must be 0, and the mapping number must name a
				// mapping read above.
				if (mode.getWindowType() != 0 || mode.getTransformType() != 0
						|| mode.getMapping() >= mappingCount) {
					throw new VorbisException("Invalid mode configuration.");
				}
				modes[i] = mode;
			}
			readFramingBit(buffer);
			return new VorbisSetupHeader(modes);
		} catch (IndexOutOfBoundsException e) {
			throw new VorbisException("Truncated setup header.", e);
		} finally {
			buffer.recycle();
		}
	}

	private static void readCommonHeader(BitBuffer buffer, int packetType) throws VorbisException {
		int type = buffer.read(8);
		if (type != packetType) {
			throw new VorbisException("Unexpected header packet type: " + type);
		}
		// The signature bytes are ASCII, so comparing each byte with the 8-bit read needs no
		// masking.
		for (byte b : SIGNATURE) {
			if (buffer.read(8) != b) {
				throw new VorbisException("Missing vorbis signature.");
			}
		}
	}

	private static void readFramingBit(BitBuffer buffer) throws VorbisException {
		if (!buffer.read()) {
			throw new VorbisException("Framing bit not set.");
		}
	}

	/**
	 * Reads a 32-bit length followed by that many bytes of UTF-8.
	 */
	private static String readString(BitBuffer buffer) throws VorbisException {
		int length = buffer.read(32);
		// The length must fit in the bytes left; a negative value comes from a length above
		// Integer.MAX_VALUE.
		if (length < 0 || length > buffer.readableBits() / 8) {
			throw new VorbisException("Invalid string length: " + length);
		}
		byte[] bytes = new byte[length];
		buffer.read(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static void readCodebook(BitBuffer buffer) throws VorbisException {
		if (buffer.read(24) != CODEBOOK_SYNC) {
			throw new VorbisException("Invalid codebook sync pattern.");
		}
		CodebookConfig codebook = new CodebookConfig();
		codebook.setDimensions(buffer.read(16));
		codebook.setEntries(buffer.read(24));
		int entries = codebook.getEntries();

		// Codeword lengths
		if (buffer.read()) {
			// Ordered: runs of entries sharing one length, each run one longer than the last
			int current = 0;
			// The ordered form starts with a 5-bit initial length; each run count after it takes
			// ilog of the still unassigned entries in bits, so the field narrows as the runs fill
			// the table.
			buffer.read(5);
			while (current < entries) {
				current += buffer.read(VorbisMath.ilog(entries - current));
				// The runs must add up to exactly entries; overshooting means the packet is
				// malformed.
				if (current > entries) {
					throw new VorbisException("Codebook length runs exceed the entry count.");
				}
			}
		} else {
			// In sparse form a flag bit per entry says whether that entry is used, and unused
			// entries carry no length; dense form has a 5-bit length for every entry.
			boolean sparse = buffer.read();
			for (int i = 0; i < entries; i++) {
				if (!sparse || buffer.read()) {
					buffer.read(5);
				}
			}
		}

		// Vector lookup table
		int lookupType = buffer.read(4);
		if (lookupType == 1 || lookupType == 2) {
			// Types 1 and 2 carry two 32-bit floats, 4 bits of value width minus one, a sequence
			// flag, and then the values.
			buffer.read(32);
			buffer.read(32);
			int valueBits = buffer.read(4) + 1;
			buffer.read();
			// Type 2 stores a value per entry and dimension, e.g. 10 entries of 4 dimensions give
			// 40; type 1 stores the lookupOneValues count.
			long values = lookupType == 1
					? VorbisMath.lookupOneValues(entries, codebook.getDimensions())
					: (long) entries * codebook.getDimensions();
			for (long i = 0; i < values; i++) {
				buffer.read(valueBits);
			}
		} else if (lookupType != 0) {
			throw new VorbisException("Invalid codebook lookup type: " + lookupType);
		}
	}

	private static void readFloor(BitBuffer buffer) throws VorbisException {
		FloorConfig floor = new FloorConfig();
		floor.setFloorType(buffer.read(16));
		if (floor.getFloorType() == 0) {
			// order, rate, bark map size, amplitude bits, amplitude offset
			buffer.read(8);
			buffer.read(16);
			buffer.read(16);
			buffer.read(6);
			buffer.read(8);
			int books = buffer.read(4) + 1;
			for (int i = 0; i < books; i++) {
				buffer.read(8);
			}
		} else if (floor.getFloorType() == 1) {
			// Floor 1 lists up to 31 partitions of 4-bit classes; maxClass stays -1 when there are
			// no partitions, leaving classDimensions empty.
			int[] partitionClasses = new int[buffer.read(5)];
			int maxClass = -1;
			for (int i = 0; i < partitionClasses.length; i++) {
				partitionClasses[i] = buffer.read(4);
				maxClass = Math.max(maxClass, partitionClasses[i]);
			}
			int[] classDimensions = new int[maxClass + 1];
			for (int i = 0; i <= maxClass; i++) {
				classDimensions[i] = buffer.read(3) + 1;
				// A nonzero subclass count adds a masterbook byte, and then 1 << subclasses book
				// bytes follow, e.g. subclasses 2 gives a masterbook and 4 books.
				int subclasses = buffer.read(2);
				if (subclasses != 0) {
					buffer.read(8);
				}
				for (int j = 0; j < (1 << subclasses); j++) {
					buffer.read(8);
				}
			}
			// multiplier, then the X list of rangebits-wide values
			buffer.read(2);
			int rangeBits = buffer.read(4);
			// Each partition adds as many X values as its class dimension.
			for (int partitionClass : partitionClasses) {
				for (int j = 0; j < classDimensions[partitionClass]; j++) {
					buffer.read(rangeBits);
				}
			}
		} else {
			throw new VorbisException("Invalid floor type: " + floor.getFloorType());
		}
	}

	private static void readResidue(BitBuffer buffer) throws VorbisException {
		ResidueConfig residue = new ResidueConfig();
		residue.setType(buffer.read(16));
		// Types 0, 1 and 2 share this layout; anything higher is rejected.
		if (residue.getType() > 2) {
			throw new VorbisException("Invalid residue type: " + residue.getType());
		}
		// begin, end, partition size
		buffer.read(24);
		buffer.read(24);
		buffer.read(24);
		int[] cascade = new int[buffer.read(6) + 1];
		// classbook
		buffer.read(8);
		for (int i = 0; i < cascade.length; i++) {
			int lowBits = buffer.read(3);
			int highBits = buffer.read() ? buffer.read(5) : 0;
			// Example: low bits 5 with high bits 1 give 13, binary 1101, so three book numbers
			// follow for that cascade.
			cascade[i] = highBits * 8 + lowBits;
		}
		for (int i = 0; i < cascade.length; i++) {
			// One book number for each set bit
			for (int j = 0; j < VorbisMath.icount(cascade[i]); j++) {
				buffer.read(8);
			}
		}
	}

	private static void readMapping(BitBuffer buffer, int audioChannels) throws VorbisException {
		if (buffer.read(16) != 0) {
			throw new VorbisException("Invalid mapping type.");
		}
		// Without the flag there is a single submap.
		int submaps = buffer.read() ? buffer.read(4) + 1 : 1;
		if (buffer.read()) {
			int couplingSteps = buffer.read(8) + 1;
			// Channel numbers take ilog(channels - 1) bits each.
			int channelBits = VorbisMath.ilog(audioChannels - 1);
			for (int i = 0; i < couplingSteps; i++) {
				// magnitude and angle channels
				buffer.read(channelBits);
				buffer.read(channelBits);
			}
		}
		if (buffer.read(2) != 0) {
			throw new VorbisException("Invalid mapping reserved field.");
		}
		// The per-channel 4-bit mux list is present only when there is more than one submap.
		if (submaps > 1) {
			for (int i = 0; i < audioChannels; i++) {
				buffer.read(4);
			}
		}
		// time configuration (unused), floor and residue numbers of each submap
		for (int i = 0; i < submaps; i++) {
			buffer.read(8);
			buffer.read(8);
			buffer.read(8);
		}
	}
}
