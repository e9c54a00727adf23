package hob.rdp;

/**
 * Encodings of the connection phase (MS-RDPBCGR 2.2.1): the X.224 connection request, the MCS
 * Connect-Initial with the GCC conference create request around the client data blocks, the MCS
 * domain PDUs, and the reading of the server's replies.
 */
final class McsEncoding {

	/** Requested protocols of the negotiation request: standard RDP security, TLS, CredSSP. */
	static final int PROTOCOL_RDP = 0, PROTOCOL_SSL = 1, PROTOCOL_HYBRID = 2;

	/** MCS domain PDU choices (upper six bits of the first byte). */
	static final int MCS_ERECT_DOMAIN = 1, MCS_DISCONNECT_ULTIMATUM = 8, MCS_ATTACH_USER = 10,
			MCS_ATTACH_CONFIRM = 11, MCS_JOIN_REQUEST = 14, MCS_JOIN_CONFIRM = 15,
			MCS_SEND_DATA_REQUEST = 25, MCS_SEND_DATA_INDICATION = 26;

	/** Bytes of the T.124 object identifier and the conference create request header. */
	private static final byte[] GCC_CREATE_HEADER = {
		0x00, 0x05, 0x00, 0x14, 0x7C, 0x00, 0x01
	};
	private static final byte[] GCC_CREATE_REQUEST = {
		0x00, 0x08, 0x00, 0x10, 0x00, 0x01, (byte) 0xC0, 0x00, 0x44, 0x75, 0x63, 0x61
	};

	private McsEncoding() {
	}

	/** Starts a frame: TPKT header and X.224 data header, lengths patched by {@link #endFrame}. */
	static McsWriter beginFrame(int capacity) {
		// The 7 extra bytes are the 4-byte TPKT header and the 3-byte X.224 data header.
		McsWriter w = new McsWriter(capacity + 7);
		w.setStart(0);
		w.writeRawByte(3);
		w.writeRawByte(0);
		// The TPKT length, patched by endFrame.
		w.writeInt16BE(0);
		// X.224 data header: length indicator 2, DT code 0xF0, EOT 0x80.
		w.writeRawByte(2);
		w.writeRawByte(0xF0);
		w.writeRawByte(0x80);
		return w;
	}

	/** Ends a frame begun by {@link #beginFrame}: sets its limit and the TPKT length. */
	static McsWriter endFrame(McsWriter w) {
		w.markLimit();
		int len = w.size();
		byte[] b = w.getBuffer();
		// The TPKT length is big-endian and counts the whole frame, headers included.
		b[w.getStart() + 2] = (byte) (len >> 8);
		b[w.getStart() + 3] = (byte) len;
		return w;
	}

	/**
	 * X.224 connection request with the routing cookie or token and, when protocols is not
	 * negative, the RDP negotiation request.
	 */
	static McsWriter connectionRequest(byte[] cookie, int protocols) {
		int cl = cookie != null ? cookie.length : 0;
		int nl = protocols >= 0 ? 8 : 0;
		McsWriter w = new McsWriter(11 + cl + nl);
		w.setStart(0);
		w.writeRawByte(3);
		w.writeRawByte(0);
		// The X.224 length indicator counts the bytes after itself: 11 - 5 = 6 without cookie or
		// negotiation.
		w.writeInt16BE(11 + cl + nl);
		w.writeRawByte(6 + cl + nl);
		// The connection request code, then destination reference, source reference and class, all
		// zero.
		w.writeRawByte(0xE0);
		w.writeZeros(5);
		if (cookie != null)
			w.writeBytes(cookie);
		if (protocols >= 0) {
			// Type 1, flags 0, length 8, then the requested protocols.
			w.writeRawByte(1);
			w.writeRawByte(0);
			w.writeInt16LE(8);
			w.writeInt32LE(protocols);
		}
		w.markLimit();
		return w;
	}

	/**
	 * Reads the X.224 connection confirm in r (positioned after the TPKT header). Returns the
	 * selected protocol, 0 when the server sent no negotiation data, or the negated failure code.
	 */
	static int readConnectionConfirm(PacketBuffer r) throws PacketException {
		int li = r.readUnsignedByte();
		// The length indicator marks the end. Fewer than 8 bytes left before it means there is no
		// negotiation data.
		int end = r.getPosition() + li;
		if ((r.readUnsignedByte() & 0xF0) != 0xD0)
			throw new PacketException("X.224 connection confirm expected", r, r.getPosition() - 1);
		r.skip(5);
		if (r.getPosition() + 8 > end)
			return 0;
		int type = r.readUnsignedByte();
		r.skip(3);
		int value = r.readInt32LE();
		switch (type) {
		// Type 2 is a response and 3 a failure. A selected PROTOCOL_RDP and missing negotiation
		// data both give 0.
		case 2:
			return value;
		case 3:
			return -value;
		default:
			throw new PacketException("unknown negotiation type " + type, r, r.getPosition() - 8);
		}
	}

	private static void writeBerLength(McsWriter w, int length) {
		// Short form below 128, else 0x81 with one byte or 0x82 with two: 300 is 82 01 2C.
		if (length < 128) {
			w.writeRawByte(length);
		} else if (length < 256) {
			w.writeRawByte(0x81);
			w.writeRawByte(length);
		} else {
			w.writeRawByte(0x82);
			w.writeInt16BE(length);
		}
	}

	private static int berLengthSize(int length) {
		return length < 128 ? 1 : length < 256 ? 2 : 3;
	}

	private static void writeBerInteger(McsWriter w, int value) {
		w.writeRawByte(2);
		// Integers take the fewest bytes that keep the sign bit clear: 0x80 is 02 02 00 80, 0xFFFF
		// is 02 03 00 FF FF.
		if (value < 0x80) {
			w.writeRawByte(1);
			w.writeRawByte(value);
		} else if (value < 0x8000) {
			w.writeRawByte(2);
			w.writeInt16BE(value);
		} else {
			w.writeRawByte(3);
			w.writeRawByte(value >> 16);
			w.writeInt16BE(value);
		}
	}

	private static int berIntegerSize(int value) {
		// These sizes include the tag and length bytes.
		return value < 0x80 ? 3 : value < 0x8000 ? 4 : 5;
	}

	/**
	 * Target, minimum and maximum domain parameters, eight integers each.
	 */
	private static final int[][] DOMAIN_PARAMETERS = {
		{34, 2, 0, 1, 0, 1, 0xFFFF, 2},
		{1, 1, 1, 1, 0, 1, 0x420, 2},
		{0xFFFF, 0xFC17, 0xFFFF, 1, 0, 1, 0xFFFF, 2}
	};

	/** MCS Connect-Initial carrying the GCC conference create request around userData. */
	static McsWriter connectInitial(byte[] userData) {
		// Both PER lengths are written in the two-byte form, hence the 2s.
		int gccLen = GCC_CREATE_HEADER.length + 2 + GCC_CREATE_REQUEST.length + 2 + userData.length;
		int paramsLen = 0;
		int[] setLen = new int[3];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 8; j++)
				setLen[i] += berIntegerSize(DOMAIN_PARAMETERS[i][j]);
			paramsLen += 1 + berLengthSize(setLen[i]) + setLen[i];
		}
		// 3 bytes each for the calling and called domain selectors and the upward flag. Then come
		// the parameter sets, and the GCC octet string with its tag and length.
		int bodyLen = 3 + 3 + 3 + paramsLen + 1 + berLengthSize(gccLen) + gccLen;
		// The 2 is for the Connect-Initial tag 0x7F65.
		McsWriter w = beginFrame(2 + berLengthSize(bodyLen) + bodyLen);
		w.writeRawByte(0x7F);
		w.writeRawByte(0x65);
		writeBerLength(w, bodyLen);
		w.writeRawByte(4);
		w.writeRawByte(1);
		w.writeRawByte(1);
		w.writeRawByte(4);
		w.writeRawByte(1);
		w.writeRawByte(1);
		w.writeRawByte(1);
		w.writeRawByte(1);
		w.writeRawByte(0xFF);
		for (int i = 0; i < 3; i++) {
			w.writeRawByte(0x30);
			writeBerLength(w, setLen[i]);
			for (int j = 0; j < 8; j++)
				writeBerInteger(w, DOMAIN_PARAMETERS[i][j]);
		}
		w.writeRawByte(4);
		writeBerLength(w, gccLen);
		w.writeBytes(GCC_CREATE_HEADER);
		// This PER length counts the create request, the user data's PER length and the user data.
		writePerLength(w, gccLen - GCC_CREATE_HEADER.length - 2);
		w.writeBytes(GCC_CREATE_REQUEST);
		writePerLength(w, userData.length);
		w.writeBytes(userData);
		return endFrame(w);
	}

	/** Writes a two-byte PER length, as the conference create request always uses. */
	private static void writePerLength(McsWriter w, int length) {
		// Bit 0x80 marks the two-byte form, which holds lengths below 0x4000.
		w.writeRawByte(0x80 | length >> 8);
		w.writeRawByte(length);
	}

	private static int readBerTag(PacketBuffer r, int tag) throws PacketException {
		int t = r.readUnsignedByte();
		// Tags above 0xFF are read as two bytes, as 0x7F66 is.
		if (tag > 0xFF) {
			t = t << 8 | r.readUnsignedByte();
		}
		if (t != tag)
			throw new PacketException("BER tag " + Integer.toHexString(tag) + " expected", r, r.getPosition() - 1);
		return r.readBerLength();
	}

	/**
	 * Reads the MCS Connect-Response in r (positioned at the MCS PDU) and leaves r positioned at
	 * the server data blocks, limited to them. Returns the MCS result (0 for success).
	 */
	static int readConnectResponse(PacketBuffer r) throws PacketException {
		readBerTag(r, 0x7F66);
		readBerTag(r, 0x0A);
		int result = r.readUnsignedByte();
		// Skips calledConnectId and the domain parameters.
		r.skip(readBerTag(r, 0x02));
		r.skip(readBerTag(r, 0x30));
		int len = readBerTag(r, 0x04);
		int end = r.getPosition() + len;
		// The conference create response ends with the H.221 key "McDn" and the user data.
		byte[] b = r.getBuffer();
		int p = r.getPosition();
		// The search stops 4 bytes short of end, so at least one byte follows the key for the PER
		// length.
		while (p + 4 < end && !(b[p] == 'M' && b[p + 1] == 'c' && b[p + 2] == 'D' && b[p + 3] == 'n'))
			p++;
		if (p + 4 >= end)
			throw new PacketException("no server data in connect response", r, r.getPosition());
		r.setPosition(p + 4);
		int dl = r.readPerLength();
		// The limit is the lesser of the octet string's end and the user data's length.
		r.setEnd(Math.min(end, r.getPosition() + dl));
		return result;
	}

	/** MCS domain PDU without data: erect domain, attach user, channel join. */
	static McsWriter erectDomain() {
		McsWriter w = beginFrame(5);
		// The choice sits in the upper six bits: 1 << 2 is 0x04.
		w.writeRawByte(MCS_ERECT_DOMAIN << 2);
		// subHeight and subInterval, each a one-byte length followed by the value 0.
		w.writeRawByte(1);
		w.writeRawByte(0);
		w.writeRawByte(1);
		w.writeRawByte(0);
		return endFrame(w);
	}

	static McsWriter attachUser() {
		McsWriter w = beginFrame(1);
		w.writeRawByte(MCS_ATTACH_USER << 2);
		return endFrame(w);
	}

	static McsWriter joinChannel(int userId, int channelId) {
		McsWriter w = beginFrame(5);
		w.writeRawByte(MCS_JOIN_REQUEST << 2);
		// User ids travel as offsets from 1001; readAttachConfirm adds it back.
		w.writeInt16BE(userId - 1001);
		w.writeInt16BE(channelId);
		return endFrame(w);
	}

	/** Reads the MCS PDU choice of the data in r (positioned after the TPKT header). */
	static int readDomainPdu(PacketBuffer r) throws PacketException {
		// Skips the X.224 data header.
		r.skip(3);
		return r.readUnsignedByte() >> 2;
	}

	/** Reads an attach user confirm after its choice byte; returns the user id. */
	static int readAttachConfirm(PacketBuffer r) throws PacketException {
		int result = r.readUnsignedByte();
		if (result != 0)
			throw new PacketException("attach user refused: " + result, r, r.getPosition() - 1);
		return r.readUInt16BE() + 1001;
	}

	/** Reads a channel join confirm after its choice byte; returns the joined channel. */
	static int readJoinConfirm(PacketBuffer r) throws PacketException {
		int result = r.readUnsignedByte();
		// Skips the initiator.
		r.skip(2);
		int requested = r.readUInt16BE();
		if (result != 0)
			throw new PacketException("join of channel " + requested + " refused: " + result, r, r.getPosition() - 5);
		// The channel id is optional; without it the requested channel is returned.
		return r.getRemaining() >= 2 ? r.readUInt16BE() : requested;
	}
}
