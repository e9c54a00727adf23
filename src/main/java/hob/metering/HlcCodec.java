package hob.metering;

/**
 * Text encodings of the client: base64 (RFC 4648 alphabet, '=' padding) for binary data sent in
 * text protocols, and the stored form of a password, which is masked with its user name and
 * written as hex digits. Results are handed back in one-element holder arrays. It also builds
 * and reads the packets of the metering protocol.
 */
public class HlcCodec {
	private static final char[] ALPHABET =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private static int digitOf(int c) {
		if (c >= 'A' && c <= 'Z')
			return c - 'A';
		if (c >= 'a' && c <= 'z')
			return c - 'a' + 26;
		if (c >= '0' && c <= '9')
			return c - '0' + 52;
		if (c == '+')
			return 62;
		if (c == '/')
			return 63;
		return -1;
	}

	/**
	 * Encodes the first len bytes of src to base64; dst[0] gets the ASCII bytes and dstLen[0]
	 * their count.
	 */
	public static boolean encode(byte[] src, int len, byte[][] dst, int[] dstLen) {
		if (src == null || len < 0 || len > src.length)
			return false;
		// Each started group of three bytes becomes four characters: 4 bytes give (4 + 2) / 3 * 4
		// = 8.
		byte[] out = new byte[(len + 2) / 3 * 4];
		int o = 0;
		for (int i = 0; i < len; i += 3) {
			// Missing bytes of the last group stay zero, and their characters are written as '='.
			int n = (src[i] & 0xFF) << 16;
			if (i + 1 < len)
				n |= (src[i + 1] & 0xFF) << 8;
			if (i + 2 < len)
				n |= src[i + 2] & 0xFF;
			out[o++] = (byte) ALPHABET[(n >> 18) & 63];
			out[o++] = (byte) ALPHABET[(n >> 12) & 63];
			out[o++] = (byte) (i + 1 < len ? ALPHABET[(n >> 6) & 63] : '=');
			out[o++] = (byte) (i + 2 < len ? ALPHABET[n & 63] : '=');
		}
		dst[0] = out;
		dstLen[0] = o;
		return true;
	}

	/**
	 * Decodes len base64 characters of src; white space is skipped and decoding ends at the first
	 * '='. Returns false on any other character or a dangling single digit.
	 */
	public static boolean decode(byte[] src, int len, byte[][] dst, int[] dstLen) {
		if (src == null || len < 0 || len > src.length)
			return false;
		// Three extra bytes leave room for a last group without padding. dstLen, not the array
		// length, gives the result size.
		byte[] out = new byte[len / 4 * 3 + 3];
		int o = 0;
		int acc = 0;
		int bits = 0;
		for (int i = 0; i < len; i++) {
			int c = src[i] & 0xFF;
			if (c == '=')
				break;
			if (c == ' ' || c == '\t' || c == '\r' || c == '\n')
				continue;
			int d = digitOf(c);
			if (d < 0)
				return false;
			acc = (acc << 6) | d;
			bits += 6;
			// acc is never cleared: old bits shift out of the int, and the byte cast only takes
			// the 8 bits above the leftover count.
			if (bits >= 8) {
				bits -= 8;
				out[o++] = (byte) (acc >> bits);
			}
		}
		// Six or more leftover bits mean a single digit that makes no byte, so five digits fail.
		// Leftover padding bits of 2 or 4 are not checked.
		if (bits >= 6)
			return false;
		dst[0] = out;
		dstLen[0] = o;
		return true;
	}

	// the mask for position i: the user name cycled, mixed with the position
	private static int maskAt(char[] user, int i) {
		// The mask also depends on the position, so equal characters encode differently. For user
		// "a" (97) at i 0 it is 97*31 + 0x3C6E = 0x482D.
		int u = (user == null || user.length == 0) ? 0x5A : user[i % user.length];
		return (u * 31 + i * 0x9E5 + 0x3C6E) & 0xFFFF;
	}

	/**
	 * Masks the clear password with the user name; out[0] gets four hex digits per character.
	 */
	public static boolean encodeCredential(char[] clear, char[] user, char[][] out) {
		if (clear == null)
			return false;
		char[] res = new char[clear.length * 4];
		for (int i = 0; i < clear.length; i++) {
			// XOR is its own inverse, so decodeCredential applies the same mask. A char is 16
			// bits, which fits four hex digits.
			int v = clear[i] ^ maskAt(user, i);
			for (int k = 0; k < 4; k++)
				res[i * 4 + k] = HEX[(v >> (12 - 4 * k)) & 15];
		}
		out[0] = res;
		return true;
	}

	/**
	 * Reverses encodeCredential for the same user name; false when the text is not a whole number
	 * of four hex digits.
	 */
	public static boolean decodeCredential(char[] encoded, char[] user, char[][] out) {
		if (encoded == null || encoded.length % 4 != 0)
			return false;
		char[] res = new char[encoded.length / 4];
		for (int i = 0; i < res.length; i++) {
			int v = 0;
			for (int k = 0; k < 4; k++) {
				// Character.digit also accepts lower-case hex, although encodeCredential writes
				// upper case.
				int d = Character.digit(encoded[i * 4 + k], 16);
				if (d < 0)
					return false;
				v = (v << 4) | d;
			}
			res[i] = (char) (v ^ maskAt(user, i));
		}
		out[0] = res;
		return true;
	}

	/** Index of the interval, in seconds, in the result of decodeResponse. */
	public static final int intervalIndex = 1;

	/** Packet type of a usage report and of the server's acknowledgement. */
	static final int TYPE_REQUEST = 5;
	static final int TYPE_ACK = 6;

	/** Size of the TCP frame header: length, five header fields and the payload length. */
	static final int FRAME_HEADER = 28;

	public static int readInt(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	static void writeInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}

	/**
	 * Builds a usage report: type, UDP answer port and interval as 32 bit big-endian values,
	 * then the two host names and the request table, each with a 16 bit length in front.
	 */
	public static byte[] encodeRequest(int type, int udpPort, String hostName, String clientName, int interval,
			byte[] requests) {
		byte[] h = utf8(hostName);
		byte[] c = utf8(clientName);
		// The layout is 12 bytes of fixed fields plus a 2-byte length before each block. Lengths
		// are stored in 16 bits, so each block must stay under 65536 bytes.
		byte[] out = new byte[12 + 2 + h.length + 2 + c.length + 2 + requests.length];
		writeInt(out, 0, type);
		writeInt(out, 4, udpPort);
		writeInt(out, 8, interval);
		int p = putBlock(out, 12, h);
		p = putBlock(out, p, c);
		putBlock(out, p, requests);
		return out;
	}

	private static byte[] utf8(String s) {
		try {
			return (s == null ? "" : s).getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			// UTF-8 is always supported by the platform, so this cannot be reached.
			throw new Error(e.toString());
		}
	}

	private static int putBlock(byte[] out, int p, byte[] block) {
		// A big-endian 16-bit length, then the bytes.
		out[p] = (byte) (block.length >> 8);
		out[p + 1] = (byte) block.length;
		System.arraycopy(block, 0, out, p + 2, block.length);
		return p + 2 + block.length;
	}

	/**
	 * Reads the server's acknowledgement: type 6 and the interval in seconds, optionally followed
	 * by the host name the server answers for. Returns {type, interval}, or null for no packet, a
	 * short one, another type or an interval that is not positive. With a host given, the
	 * answer must name it; with strict, a missing host name is refused as well.
	 */
	public static int[] decodeResponse(byte[] packet, String host, boolean strict)
			throws java.io.UnsupportedEncodingException {
		if (packet == null || packet.length < 8)
			return null;
		int type = readInt(packet, 0);
		int interval = readInt(packet, 4);
		if (type != TYPE_ACK || interval <= 0)
			return null;
		// Without host and strict, anything after the first 8 bytes is ignored.
		if (host != null || strict) {
			if (packet.length < 10)
				return null;
			int len = ((packet[8] & 0xFF) << 8) | (packet[9] & 0xFF);
			if (packet.length < 10 + len)
				return null;
			String name = new String(packet, 10, len, "UTF-8");
			// Host names are compared ignoring case.
			if (host != null && !host.equalsIgnoreCase(name))
				return null;
		}
		return new int[] { type, interval };
	}

	/**
	 * Wraps a packet in a TCP frame: the frame length, the header fields (the second is the
	 * protocol version, the fifth the command) and the payload length, then the payload.
	 */
	public static byte[] encodeFrame(byte[] payload, int[] header) {
		byte[] out = new byte[FRAME_HEADER + payload.length];
		// The frame length includes the 28-byte header: a 100-byte payload gives 128.
		writeInt(out, 0, out.length);
		for (int i = 0; i < 5; i++)
			writeInt(out, 4 + 4 * i, i < header.length ? header[i] : 0);
		writeInt(out, 24, payload.length);
		System.arraycopy(payload, 0, out, FRAME_HEADER, payload.length);
		return out;
	}

	/**
	 * Opens the TCP connection to the metering server, from localAddress when one is given.
	 */
	public static java.net.Socket openSocket(String host, int port, MeteringConfig config, String localAddress)
			throws java.io.IOException {
		if (localAddress == null)
			return new java.net.Socket(host, port);
		// Local port 0 lets the system pick the port.
		return new java.net.Socket(host, port, java.net.InetAddress.getByName(localAddress), 0);
	}
}
