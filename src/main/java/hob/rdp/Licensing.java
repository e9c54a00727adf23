package hob.rdp;

import app.crypto.Rc4;
import app.io.ProtoOutput;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Client side of the licensing exchange (MS-RDPELE). A licence the server issued before, kept by
 * the handshaker of the settings, is presented again (client license information); without one a
 * new licence is requested. The platform challenge is answered, and a new or upgraded licence is
 * handed to the handshaker to keep.
 */
final class Licensing {

	/** Licensing message types. */
	static final int LICENSE_REQUEST = 0x01, PLATFORM_CHALLENGE = 0x02, NEW_LICENSE = 0x03,
			UPGRADE_LICENSE = 0x04, LICENSE_INFO = 0x12, NEW_LICENSE_REQUEST = 0x13,
			PLATFORM_CHALLENGE_RESPONSE = 0x15, ERROR_ALERT = 0xFF;

	/** Binary blob types. */
	static final int BB_DATA_BLOB = 0x0001, BB_RANDOM_BLOB = 0x0002, BB_ENCRYPTED_DATA_BLOB = 0x0009,
			BB_CLIENT_USER_NAME_BLOB = 0x000F, BB_CLIENT_MACHINE_NAME_BLOB = 0x0010;

	private static final int STATUS_VALID_CLIENT = 7;
	private static final String[] SALTS = {"A", "BB", "CCC"};

	private final RdpSettings settings;
	private byte[] modulus;
	private byte[] exponent;
	private byte[] clientRandom;
	private byte[] serverRandom;
	private byte[] macKey;
	private byte[] licenseKey;
	private boolean done;
	private IOException saveError;

	/**
	 * @param settings the settings: user, machine name, hardware id, platform and the handshaker
	 *        keeping the licences
	 * @param modulus the modulus of the server's key (little-endian), or null when the server sends
	 *        its certificate with the license request
	 * @param exponent the exponent of the server's key (little-endian)
	 */
	Licensing(RdpSettings settings, byte[] modulus, byte[] exponent) {
		this.settings = settings;
		this.modulus = modulus;
		this.exponent = exponent;
	}

	/** Returns true once the server ended the licensing: licence issued or client valid. */
	boolean isDone() {
		return done;
	}

	/** Returns why the licence the server issued could not be kept, or null. */
	IOException getSaveError() {
		return saveError;
	}

	/**
	 * Handles one licensing PDU, r positioned at its preamble.
	 *
	 * @return the licensing PDU to send back, or null
	 */
	byte[] process(PacketBuffer r) throws IOException, CodedException {
		int msgType = r.readUnsignedByte();
		// Skips the preamble's flags byte and 16-bit message size.
		r.skip(3);
		switch (msgType) {
		case LICENSE_REQUEST:
			return answerLicenseRequest(r);
		case PLATFORM_CHALLENGE:
			return answerPlatformChallenge(r);
		case NEW_LICENSE:
		case UPGRADE_LICENSE:
			storeLicense(r);
			done = true;
			return null;
		case ERROR_ALERT:
			int code = r.readInt32LE();
			r.readInt32LE();
			// A valid-client status ends licensing without a licence. Every other code is an
			// error.
			if (code == STATUS_VALID_CLIENT) {
				done = true;
				return null;
			}
			throw new RdpException(4, code, "licensing failed with code " + code);
		default:
			throw new RdpException(4, msgType, "unsupported licensing message " + msgType);
		}
	}

	/** Reads a string of UTF-16 characters given with its length in bytes, with terminator. */
	private static String readUnicode(PacketBuffer r, int byteLength) {
		// The position is set past the full byte length, wherever the read stopped, so terminator
		// and padding are passed over.
		int end = r.getPosition() + byteLength;
		String s = r.readUnicodeNullString(byteLength / 2);
		r.setPosition(end);
		return s;
	}

	/** Reads a string of 8-bit characters given with its length in bytes, with terminator. */
	private static String readAscii(PacketBuffer r, int byteLength) {
		int end = r.getPosition() + byteLength;
		String s = r.readAsciiNullString(byteLength);
		r.setPosition(end);
		return s;
	}

	private static byte[] readBlob(PacketBuffer r) {
		// The blob type is skipped, not checked.
		r.skip(2);
		byte[] data = new byte[r.readUInt16LE()];
		r.readBytes(data, 0, data.length);
		return data;
	}

	/**
	 * Reads the server's license request (random, product, certificate, scope) and answers it:
	 * with the licence kept for the product and scope, else with a new license request.
	 */
	private byte[] answerLicenseRequest(PacketBuffer r) throws IOException, CodedException {
		serverRandom = new byte[32];
		r.readBytes(serverRandom, 0, 32);
		// The product info version, not used.
		r.readInt32LE();
		String company = readUnicode(r, r.readInt32LE());
		String productId = readUnicode(r, r.readInt32LE());
		// The key exchange list, not used: RSA is always answered.
		readBlob(r);
		// The certificate blob type. A zero length keeps the key from the constructor in use.
		r.skip(2);
		int certLen = r.readUInt16LE();
		if (certLen > 0) {
			byte[][] key = RdpConnection.readPublicKey(r, r.getPosition() + certLen);
			modulus = key[0];
			exponent = key[1];
		}
		String scope = "";
		// Only the first scope is read. A request without scopes keeps the empty scope.
		if (r.readInt32LE() > 0) {
			r.skip(2);
			scope = readAscii(r, r.readUInt16LE());
		}
		if (modulus == null)
			throw new RdpException(4, 1, "no server key for licensing");

		// Each request gets a fresh client random and premaster secret. The keys must be derived
		// before rc4 and mac use them below.
		SecureRandom random = new SecureRandom();
		clientRandom = new byte[32];
		random.nextBytes(clientRandom);
		byte[] preMaster = new byte[48];
		random.nextBytes(preMaster);
		try {
			deriveKeys(preMaster);
		} catch (NoSuchAlgorithmException x) {
			throw new RdpException(4, 2, "licensing keys", x);
		}
		// The premaster secret goes to the server encrypted with its public key.
		byte[] enc = RdpConnection.rsaEncrypt(preMaster, modulus, exponent);
		byte[] hwid = settings.hardwareId;

		Handshaker store = settings.eventHandler;
		// Without a handshaker no licence is offered, and a new one is always requested.
		byte[] license = store != null ? store.computeDigest(scope, company, productId, hwid) : null;
		if (license != null) {
			byte[] encHwid = rc4(hwid);
			// The body is 8 bytes for algorithm and platform id and 32 for the random. Then come a
			// 4-byte blob header, the encrypted secret and its 8 zero bytes. The licence and the
			// encrypted hardware id follow, each with a 4-byte header, and last the 16-byte MAC.
			McsWriter w = begin(LICENSE_INFO, 8 + 32 + 4 + enc.length + 8 + 4 + license.length + 4
					+ encHwid.length + 16);
			writeClientKey(w, enc);
			writeBlob(w, BB_DATA_BLOB, license);
			writeBlob(w, BB_ENCRYPTED_DATA_BLOB, encHwid);
			// The MAC is taken over the hardware id before encryption.
			w.writeBytes(mac(hwid));
			return w.getBuffer();
		}
		String user = settings.username != null ? settings.username : "";
		// The hardware id string is preferred to the client name as the machine name.
		String host = settings.hardwareIdString != null ? settings.hardwareIdString
				: settings.clientName != null ? settings.clientName : "";
		McsWriter w = begin(NEW_LICENSE_REQUEST, 8 + 32 + 4 + enc.length + 8 + 4 + user.length() + 1 + 4
				+ host.length() + 1);
		writeClientKey(w, enc);
		w.writeInt16LE(BB_CLIENT_USER_NAME_BLOB);
		// Both lengths count the terminating NUL.
		w.writeInt16LE(user.length() + 1);
		w.writeAsciiNul(user);
		w.writeInt16LE(BB_CLIENT_MACHINE_NAME_BLOB);
		w.writeInt16LE(host.length() + 1);
		w.writeAsciiNul(host);
		return w.getBuffer();
	}

	/**
	 * Answers the platform challenge: the decrypted challenge in the response data of this
	 * client's platform type, and the hardware id, both encrypted, with the MAC of both.
	 */
	private byte[] answerPlatformChallenge(PacketBuffer r) {
		// Connect flags, not used.
		r.readInt32LE();
		byte[] challenge = rc4(readBlob(r));
		byte[] response = new byte[8 + challenge.length];
		// Response data: version 0x0100, client type, detail level 3, challenge length, then the
		// challenge.
		ProtoOutput.writeLE16(response, 0, 0x0100);
		ProtoOutput.writeLE16(response, 2, settings.hardwareIdFlags);
		ProtoOutput.writeLE16(response, 4, 0x0003);
		ProtoOutput.writeLE16(response, 6, challenge.length);
		System.arraycopy(challenge, 0, response, 8, challenge.length);
		byte[] hwid = settings.hardwareId;
		// The MAC covers the response and the hardware id as plain text, joined in that order.
		byte[] signed = new byte[response.length + hwid.length];
		System.arraycopy(response, 0, signed, 0, response.length);
		System.arraycopy(hwid, 0, signed, response.length, hwid.length);

		McsWriter w = begin(PLATFORM_CHALLENGE_RESPONSE, 4 + response.length + 4 + hwid.length + 16);
		// rc4 restarts the key stream on every call, so each blob is encrypted on its own.
		writeBlob(w, BB_ENCRYPTED_DATA_BLOB, rc4(response));
		writeBlob(w, BB_ENCRYPTED_DATA_BLOB, rc4(hwid));
		w.writeBytes(mac(signed));
		return w.getBuffer();
	}

	/** Decrypts the new or upgraded licence and hands it to the handshaker with its scope and product. */
	private void storeLicense(PacketBuffer r) throws IOException {
		// Without a handshaker the licence is decrypted and dropped; licensing still ends.
		byte[] info = rc4(readBlob(r));
		Handshaker store = settings.eventHandler;
		if (store == null)
			return;
		PacketBuffer p = new PacketBuffer(info, 0, info.length);
		// The version is skipped. Scope, company and product follow, each with its byte length,
		// then the licence length. The licence itself is passed as an offset into info.
		p.readInt32LE();
		String scope = readAscii(p, p.readInt32LE());
		String company = readUnicode(p, p.readInt32LE());
		String productId = readUnicode(p, p.readInt32LE());
		int len = p.readInt32LE();
		try {
			store.sendMessage(scope, company, productId, info, p.getPosition(), len, settings.hardwareId);
		} catch (IOException x) {
			// A failure to keep the licence does not stop licensing; it stays available through
			// getSaveError.
			saveError = x;
		} catch (InterruptedException x) {
			// The interrupt flag is set again before throwing, so callers further up still see it.
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("interrupted while storing the licence");
		}
	}

	private static McsWriter begin(int msgType, int bodyLen) {
		McsWriter w = new McsWriter(4 + bodyLen);
		w.setStart(0);
		w.writeRawByte(msgType);
		// Preamble flags 0x83: version 3, with extended error messages supported.
		w.writeRawByte(0x83);
		// The message size counts the 4-byte preamble.
		w.writeInt16LE(4 + bodyLen);
		return w;
	}

	/** Key exchange algorithm (RSA), platform id, client random and the encrypted premaster secret. */
	private void writeClientKey(McsWriter w, byte[] enc) {
		// Key exchange algorithm 1, RSA.
		w.writeInt32LE(1);
		w.writeInt32LE(settings.clientCapabilities);
		w.writeBytes(clientRandom);
		w.writeInt16LE(BB_RANDOM_BLOB);
		// The blob length includes the 8 zero bytes written after the encrypted secret.
		w.writeInt16LE(enc.length + 8);
		w.writeBytes(enc);
		w.writeZeros(8);
	}

	private static void writeBlob(McsWriter w, int type, byte[] data) {
		w.writeInt16LE(type);
		w.writeInt16LE(data.length);
		w.writeBytes(data);
	}

	/** Licensing keys (MS-RDPELE 5.1.3): the MAC salt key and the licensing encryption key. */
	private void deriveKeys(byte[] preMaster) throws NoSuchAlgorithmException {
		byte[] master = RdpConnection.saltedHash(preMaster, clientRandom, serverRandom, SALTS);
		byte[] blob = RdpConnection.saltedHash(master, serverRandom, clientRandom, SALTS);
		macKey = new byte[16];
		// The first 16 bytes of the derived blob are the MAC salt key. The next 16, hashed with
		// both randoms, give the encryption key.
		System.arraycopy(blob, 0, macKey, 0, 16);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(blob, 16, 16);
		md5.update(clientRandom);
		md5.update(serverRandom);
		licenseKey = md5.digest();
	}

	/** Encrypts or decrypts data with the licensing encryption key (RC4, started anew each time). */
	private byte[] rc4(byte[] data) {
		byte[] state = new byte[258];
		Rc4.setupKey(state, licenseKey, 0, licenseKey.length);
		byte[] out = new byte[data.length];
		Rc4.process(data, 0, data.length, out, 0, state);
		return out;
	}

	/** The 16-byte MAC of data with the MAC salt key. */
	private byte[] mac(byte[] data) {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] len = new byte[4];
			// The data length, as 32-bit little-endian, is hashed before the data.
			ProtoOutput.writeLE32(len, 0, data.length);
			sha1.update(macKey);
			sha1.update(RdpCipher.IPAD);
			sha1.update(len);
			sha1.update(data);
			md5.update(macKey);
			md5.update(RdpCipher.OPAD);
			md5.update(sha1.digest());
			return md5.digest();
		} catch (NoSuchAlgorithmException x) {
			// Every Java platform must provide MD5 and SHA-1, so this is not expected.
			throw new IllegalStateException(x.getMessage());
		}
	}
}
