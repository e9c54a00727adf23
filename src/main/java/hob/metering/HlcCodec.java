package hob.metering;

/**
 * Text encodings of the client: base64 (RFC 4648 alphabet, '=' padding) for binary data sent in
 * text protocols, and the stored form of a password, which is masked with its user name and
 * written as hex digits. Results are handed back in one-element holder arrays.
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
		byte[] out = new byte[(len + 2) / 3 * 4];
		int o = 0;
		for (int i = 0; i < len; i += 3) {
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
			if (bits >= 8) {
				bits -= 8;
				out[o++] = (byte) (acc >> bits);
			}
		}
		if (bits >= 6)
			return false;
		dst[0] = out;
		dstLen[0] = o;
		return true;
	}

	// the mask for position i: the user name cycled, mixed with the position
	private static int maskAt(char[] user, int i) {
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
}
