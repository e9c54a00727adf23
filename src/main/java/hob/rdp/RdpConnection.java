package hob.rdp;

import app.io.CoreUtils;
import app.io.ProtoOutput;
import app.io.Settings;
import app.io.TraceWriter;

import java.awt.Dimension;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client side of one RDP connection (MS-RDPBCGR): frames on the transport, the connection
 * sequence (negotiation, MCS and GCC, security exchange, client info, licensing, capabilities,
 * finalization), the updates of the server handed to the display driver, and the output of the
 * virtual channels.
 */
public class RdpConnection implements BatchListener {

	/** Security header flags. */
	static final int SEC_EXCHANGE_PKT = 0x0001, SEC_ENCRYPT = 0x0008, SEC_INFO_PKT = 0x0040,
			SEC_LICENSE_PKT = 0x0080, SEC_REDIRECTION_PKT = 0x0400, SEC_SECURE_CHECKSUM = 0x0800;

	/** Share control PDU types. */
	static final int PDU_DEMAND_ACTIVE = 1, PDU_CONFIRM_ACTIVE = 3, PDU_DEACTIVATE_ALL = 6,
			PDU_DATA = 7, PDU_SERVER_REDIR = 10;

	/** Share data PDU types. */
	static final int PDU2_UPDATE = 2, PDU2_CONTROL = 20, PDU2_POINTER = 27, PDU2_INPUT = 28,
			PDU2_SYNCHRONIZE = 31, PDU2_PLAY_SOUND = 34, PDU2_SAVE_SESSION_INFO = 38, PDU2_FONTLIST = 39, PDU2_FONTMAP = 40, PDU2_SET_KEYBOARD_INDICATORS = 41,
			PDU2_SET_ERROR_INFO = 47, PDU2_PERSISTENT_KEY_LIST = 43, PDU2_SHUTDOWN_REQUEST = 36, PDU2_SHUTDOWN_DENIED = 37;

	/** States of the connection. */
	static final int STATE_NEW = 0, STATE_LICENSING = 1, STATE_CAPABILITIES = 2, STATE_ACTIVE = 3,
			STATE_CLOSED = 4;

	/** The share data PDU of the server's monitor layout (MS-RDPBCGR 2.2.12.1). */
	static final int PDU2_MONITOR_LAYOUT = 55;

	private static final int SERVER_CHANNEL_ID = 0x03EA;

	private final StreamConnection transport;
	private final TraceWriter monitor;
	private final byte[] cookie;
	private InputStream input;
	private OutputStream output;
	private long lastActivity;
	private volatile boolean shutdownRequested;

	private RdpSettings settings;
	private DisplayFactory displayFactory;
	private DisplayDriver display;
	private PacketSender sender;
	private final Channel ioQueue = new Channel(false, 100) {
	};

	private int selectedProtocol;
	private int userId;
	private int ioChannel = 1003;
	private NamedChannel[] channels = new NamedChannel[0];
	private int[] channelIds = new int[0];

	private int encryptionMethod;
	private int encryptionLevel;
	private byte[] serverRandom;
	/** The client random of the security exchange; zeros without standard RDP security. */
	private final byte[] clientRandom = new byte[32];
	private byte[] serverModulus;
	private byte[] serverExponent;
	private RdpCipher encrypter;
	private RdpCipher decrypter;
	private Licensing licensing;
	private OrderDecoder orders;
	private final Object[] pointers = new Object[32];

	private int shareId;
	private int desktopWidth;
	private int desktopHeight;
	private int colorDepth;
	private int errorInfo;
	private String logonUser;
	private String logonDomain;
	private int inputFlags;
	private boolean opened;
	private int state;
	private InflateDecoder inflater;
	private byte[] fragment;
	private int fragmentLength;
	private final PacketBuffer reader = new PacketBuffer(16384);

	/**
	 * @param transport the connection to the server
	 * @param monitor receives a trace of the bytes sent and received, or null
	 * @param cookie the routing cookie or token of the connection request, or null
	 */
	public RdpConnection(StreamConnection transport, TraceWriter monitor, byte[] cookie) throws IOException {
		this.transport = transport;
		this.monitor = monitor;
		this.cookie = cookie;
		lastActivity = System.currentTimeMillis();
	}

	public final StreamConnection getTransport() {
		return transport;
	}

	public final TraceWriter getMonitor() {
		return monitor;
	}

	public final RdpSettings getSettings() {
		return settings;
	}

	/** Returns the time of the last frame sent or received, in milliseconds. */
	public long getLastActivityTime() {
		return lastActivity;
	}

	/** Returns the protocol the server selected: 0 RDP security, 1 TLS, 2 CredSSP. */
	public int getSelectedProtocol() {
		return selectedProtocol;
	}

	/** Returns the encryption method of standard RDP security (0 none, 1 40-bit, 2 128-bit, 8 56-bit). */
	public int getEncryptionMethod() {
		return encryptionMethod;
	}

	/** Returns the display driver the updates are drawn into, once the server sent its desktop. */
	public DisplayDriver getDisplay() {
		return display;
	}

	public final boolean isSessionActive() {
		return state == STATE_ACTIVE;
	}

	/** Returns the error info the server sent last, 0 if none. */
	public int getErrorInfo() {
		return errorInfo;
	}

	/** Drops the streams taken from the transport, so that the next frame fetches them again. */
	protected void reopenStreams() {
		input = null;
		output = null;
	}

	private InputStream in() throws IOException {
		InputStream in = input;
		if (in == null)
			input = in = transport.getInputStream();
		return in;
	}

	public void sendRaw(byte[] b, int off, int len) throws IOException {
		OutputStream out = output;
		if (out == null)
			output = out = transport.getOutputStream();
		synchronized (this) {
			out.write(b, off, len);
			out.flush();
		}
		lastActivity = System.currentTimeMillis();
		TraceWriter tw = monitor;
		if (tw != null)
			tw.writeOut(b, off, len);
	}

	private void send(McsWriter w) throws IOException {
		sendRaw(w.getBuffer(), w.getStart(), w.size());
	}

	private static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = in.read(b, off, len);
			if (n < 0)
				throw new EOFException("end of stream (EOF)");
			off += n;
			len -= n;
		}
	}

	/**
	 * Reads one frame into r: a TPKT frame (version 3) or a fast-path frame. The segment of r is
	 * the whole frame, its position the first byte after the frame's length.
	 */
	protected void readTpkt(PacketBuffer r) throws IOException {
		InputStream in = in();
		byte[] b = r.getBuffer();
		readFully(in, b, 0, 2);
		int hl;
		int len;
		if (b[0] == 3) {
			readFully(in, b, 2, 2);
			hl = 4;
			len = (b[2] & 0xFF) << 8 | b[3] & 0xFF;
		} else if ((b[1] & 0x80) != 0) {
			readFully(in, b, 2, 1);
			hl = 3;
			len = (b[1] & 0x7F) << 8 | b[2] & 0xFF;
		} else {
			hl = 2;
			len = b[1];
		}
		if (len < hl)
			throw new PacketException("invalid frame length " + len);
		if (len > b.length) {
			byte[] nb = new byte[len + 1024];
			System.arraycopy(b, 0, nb, 0, hl);
			r.setBuffer(b = nb);
		}
		readFully(in, b, hl, len - hl);
		r.setSegment(b, 0, len);
		r.setPosition(hl);
		lastActivity = System.currentTimeMillis();
		TraceWriter tw = monitor;
		if (tw != null)
			tw.writeErr(b, 0, len);
	}

	/** Sends the request in w and reads the reply frame into r. */
	protected void sendAndReceive(McsWriter w, PacketBuffer r) throws IOException {
		send(w);
		readTpkt(r);
	}

	/** Called for a TPKT frame that is not X.224 data; r is positioned at its start. */
	protected void onUnsupportedCommand(PacketBuffer r) throws IOException {
		throw new PacketException("unsupported frame", r, r.getStart());
	}

	/**
	 * Sends the X.224 connection request with the requested protocols (bit 0 TLS, bit 1 CredSSP;
	 * negative: no negotiation request) and reads the server's confirm. Returns the selected
	 * protocol, or the negated failure code of the server.
	 */
	public int negotiate(int protocols) throws IOException {
		PacketBuffer r = reader;
		sendAndReceive(McsEncoding.connectionRequest(cookie, protocols), r);
		int result = McsEncoding.readConnectionConfirm(r);
		if (result >= 0)
			selectedProtocol = result;
		return result;
	}

	/**
	 * Runs the connection sequence after the negotiation (and, for TLS, after the transport was
	 * switched to TLS) up to the active session. The display for the desktop is created by
	 * factory once the server announces it.
	 */
	public void connect(RdpSettings settings, DisplayFactory factory) throws IOException, CodedException {
		this.settings = settings;
		this.displayFactory = factory;
		// The transport may have been switched to TLS since the negotiation.
		reopenStreams();
		channels = settings.getChannels();
		channelIds = new int[channels.length];
		if (settings.keepAlive && transport instanceof SocketConnection)
			((SocketConnection) transport).getCurrentSocket().setKeepAlive(true);
		sender = new PacketSender(this);
		ioQueue.attach(this, -1);
		PacketBuffer r = reader;

		sendAndReceive(McsEncoding.connectInitial(ClientData.build(settings, selectedProtocol, channels)), r);
		r.skip(3);
		int result = McsEncoding.readConnectResponse(r);
		if (result != 0)
			throw new RdpException(2, result, "MCS connect refused: " + result);
		readServerData(r);

		send(McsEncoding.erectDomain());
		sendAndReceive(McsEncoding.attachUser(), r);
		if (McsEncoding.readDomainPdu(r) != McsEncoding.MCS_ATTACH_CONFIRM)
			throw new PacketException("attach user confirm expected", r, r.getPosition() - 1);
		userId = McsEncoding.readAttachConfirm(r);
		join(userId, r);
		join(ioChannel, r);
		for (int i = 0; i < channels.length; i++) {
			// A channel the server gave no id stays detached.
			if (channelIds[i] != 0) {
				join(channelIds[i], r);
				channels[i].attach(this, i);
			}
		}

		if (encryptionMethod != 0)
			sendSecurityExchange();
		sendClientInfo();
		state = STATE_LICENSING;
		while (state != STATE_ACTIVE) {
			processOne();
		}
	}

	private void join(int channel, PacketBuffer r) throws IOException {
		sendAndReceive(McsEncoding.joinChannel(userId, channel), r);
		if (McsEncoding.readDomainPdu(r) != McsEncoding.MCS_JOIN_CONFIRM)
			throw new PacketException("channel join confirm expected", r, r.getPosition() - 1);
		McsEncoding.readJoinConfirm(r);
	}

	/** Reads the server data blocks: core, security (with key and certificate), network. */
	private void readServerData(PacketBuffer r) throws IOException, CodedException {
		while (r.getRemaining() >= 4) {
			int type = r.readUInt16LE();
			int len = r.readUInt16LE();
			int end = r.getPosition() + len - 4;
			if (len < 4 || end > r.getEnd())
				throw new PacketException("bad server data block", r, r.getPosition() - 4);
			switch (type) {
			case 0x0C02:
				encryptionMethod = r.readInt32LE();
				encryptionLevel = r.readInt32LE();
				if (encryptionMethod != 0) {
					int randomLen = r.readInt32LE();
					int certLen = r.readInt32LE();
					serverRandom = new byte[randomLen];
					r.readBytes(serverRandom, 0, randomLen);
					byte[][] key = readPublicKey(r, r.getPosition() + certLen);
					serverModulus = key[0];
					serverExponent = key[1];
				}
				break;
			case 0x0C03:
				ioChannel = r.readUInt16LE();
				int count = r.readUInt16LE();
				for (int i = 0; i < count && i < channelIds.length; i++)
					channelIds[i] = r.readUInt16LE();
				break;
			}
			r.setPosition(end);
		}
	}

	/**
	 * Takes the RSA key from a proprietary certificate or from the last one of an X.509 chain.
	 *
	 * @return the modulus and the exponent, little-endian
	 */
	static byte[][] readPublicKey(PacketBuffer r, int end) throws IOException, CodedException {
		byte[] modulus;
		byte[] exponent;
		int version = r.readInt32LE() & 0x7FFFFFFF;
		if (version == 1) {
			r.skip(8);
			r.readUInt16LE();
			int blobLen = r.readUInt16LE();
			int blobEnd = r.getPosition() + blobLen;
			if (r.readInt32LE() != 0x31415352)
				throw new PacketException("bad server public key", r, r.getPosition() - 4);
			int keyLen = r.readInt32LE();
			r.skip(8);
			exponent = new byte[4];
			r.readBytes(exponent, 0, 4);
			modulus = new byte[keyLen - 8];
			r.readBytes(modulus, 0, keyLen - 8);
			r.setPosition(blobEnd);
		} else {
			int count = r.readInt32LE();
			byte[] cert = null;
			for (int i = 0; i < count; i++) {
				cert = new byte[r.readInt32LE()];
				r.readBytes(cert, 0, cert.length);
			}
			try {
				java.security.cert.Certificate c = java.security.cert.CertificateFactory.getInstance("X.509")
						.generateCertificate(new java.io.ByteArrayInputStream(cert));
				java.security.interfaces.RSAPublicKey key = (java.security.interfaces.RSAPublicKey) c.getPublicKey();
				modulus = littleEndian(key.getModulus(), 0);
				exponent = littleEndian(key.getPublicExponent(), 4);
			} catch (Exception x) {
				throw new RdpException(3, 0, "unusable server certificate", x);
			}
		}
		r.setPosition(end);
		return new byte[][] {modulus, exponent};
	}

	private static byte[] littleEndian(BigInteger value, int size) {
		byte[] be = value.toByteArray();
		int n = be.length;
		if (n > 1 && be[0] == 0)
			n--;
		byte[] le = new byte[Math.max(size, n)];
		for (int i = 0; i < n; i++)
			le[i] = be[be.length - 1 - i];
		return le;
	}

	private static BigInteger fromLittleEndian(byte[] le) {
		byte[] be = new byte[le.length + 1];
		for (int i = 0; i < le.length; i++)
			be[le.length - i] = le[i];
		return new BigInteger(be);
	}

	/** Sends the client random, encrypted with the server's key, and derives the session keys. */
	private void sendSecurityExchange() throws IOException, CodedException {
		new SecureRandom().nextBytes(clientRandom);
		byte[] enc = rsaEncrypt(clientRandom, serverModulus, serverExponent);
		McsWriter w = beginSend(ioChannel, 8 + enc.length + 8);
		w.writeInt16LE(SEC_EXCHANGE_PKT);
		w.writeInt16LE(0);
		w.writeInt32LE(enc.length + 8);
		w.writeBytes(enc);
		w.writeZeros(8);
		send(endSend(w));
		try {
			deriveKeys(clientRandom, serverRandom);
		} catch (Exception x) {
			throw new RdpException(3, 1, "session keys", x);
		}
	}

	/** Encrypts data, a little-endian number, with the server's key (little-endian modulus and exponent). */
	static byte[] rsaEncrypt(byte[] data, byte[] modulus, byte[] exponent) {
		BigInteger m = fromLittleEndian(data);
		return littleEndian(m.modPow(fromLittleEndian(exponent), fromLittleEndian(modulus)),
				modulus.length);
	}

	/** Session key derivation of standard RDP security (MS-RDPBCGR 5.3.5). */
	private void deriveKeys(byte[] clientRandom, byte[] serverRandom) throws NoSuchAlgorithmException, CloneNotSupportedException {
		byte[] preMaster = new byte[48];
		System.arraycopy(clientRandom, 0, preMaster, 0, 24);
		System.arraycopy(serverRandom, 0, preMaster, 24, 24);
		byte[] master = saltedHash(preMaster, clientRandom, serverRandom, new String[] {"A", "BB", "CCC"});
		byte[] blob = saltedHash(master, clientRandom, serverRandom, new String[] {"X", "YY", "ZZZ"});
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] macKey = new byte[16];
		System.arraycopy(blob, 0, macKey, 0, 16);
		md5.update(blob, 16, 16);
		md5.update(clientRandom);
		md5.update(serverRandom);
		byte[] decryptKey = md5.digest();
		md5.update(blob, 32, 16);
		md5.update(clientRandom);
		md5.update(serverRandom);
		byte[] encryptKey = md5.digest();
		int level;
		int keyLen;
		switch (encryptionMethod) {
		case 1:
			level = 1;
			keyLen = 8;
			macKey[0] = decryptKey[0] = encryptKey[0] = (byte) 0xD1;
			macKey[1] = decryptKey[1] = encryptKey[1] = 0x26;
			macKey[2] = decryptKey[2] = encryptKey[2] = (byte) 0x9E;
			break;
		case 8:
			level = 8;
			keyLen = 8;
			macKey[0] = decryptKey[0] = encryptKey[0] = (byte) 0xD1;
			break;
		default:
			level = 2;
			keyLen = 16;
		}
		byte[] mac = sub(macKey, keyLen);
		encrypter = new RdpCipher(encryptionMethod, level, sub(encryptKey, keyLen), sub(encryptKey, keyLen), mac);
		decrypter = new RdpCipher(encryptionMethod, level, sub(decryptKey, keyLen), sub(decryptKey, keyLen), mac);
	}

	private static byte[] sub(byte[] b, int len) {
		byte[] r = new byte[len];
		System.arraycopy(b, 0, r, 0, len);
		return r;
	}

	static byte[] saltedHash(byte[] secret, byte[] clientRandom, byte[] serverRandom, String[] salts)
			throws NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		byte[] out = new byte[48];
		for (int i = 0; i < 3; i++) {
			sha1.update(salts[i].getBytes());
			sha1.update(secret);
			sha1.update(clientRandom);
			sha1.update(serverRandom);
			md5.update(secret);
			md5.update(sha1.digest());
			System.arraycopy(md5.digest(), 0, out, 16 * i, 16);
		}
		return out;
	}

	/** Begins a send data request on the given channel, with room for the security header. */
	private McsWriter beginSend(int channel, int dataLen) {
		int secLen = 12;
		McsWriter w = McsEncoding.beginFrame(8 + secLen + dataLen);
		w.writeRawByte(McsEncoding.MCS_SEND_DATA_REQUEST << 2);
		w.writeInt16BE(userId - 1001);
		w.writeInt16BE(channel);
		w.writeRawByte(0x70);
		w.writeInt16BE(0);
		return w;
	}

	/** Ends a send data request begun by {@link #beginSend}: patches the PER length of the data. */
	private McsWriter endSend(McsWriter w) {
		McsEncoding.endFrame(w);
		int len = w.getLimit() - (w.getStart() + 15);
		byte[] b = w.getBuffer();
		b[w.getStart() + 13] = (byte) (0x80 | len >> 8);
		b[w.getStart() + 14] = (byte) len;
		return w;
	}

	/**
	 * Sends data on a channel, behind a security header when standard RDP security is in use
	 * (encrypted and signed when the session is encrypted) or when flags are given.
	 */
	private void sendData(int channel, int flags, byte[] data, int off, int len) throws IOException {
		boolean encrypt = encrypter != null && (flags & SEC_LICENSE_PKT) == 0;
		boolean header = encrypt || flags != 0;
		McsWriter w = beginSend(channel, (header ? 4 : 0) + len);
		if (header) {
			w.writeInt16LE(flags | (encrypt ? SEC_ENCRYPT : 0));
			w.writeInt16LE(0);
		}
		int macOffset = w.getPosition();
		if (encrypt)
			w.writeZeros(8);
		int payload = w.getPosition();
		w.writeBytesRange(data, off, len);
		endSend(w);
		if (!encrypt) {
			send(w);
			return;
		}
		OutputStream out = output;
		if (out == null)
			output = out = transport.getOutputStream();
		synchronized (this) {
			encrypter.encryptAndSend(w.getBuffer(), payload, len, macOffset, w.getStart(), w.size(), false, out);
			out.flush();
		}
		lastActivity = System.currentTimeMillis();
		TraceWriter tw = monitor;
		if (tw != null)
			tw.writeOut(w.getBuffer(), w.getStart(), w.size());
	}

	private void sendClientInfo() throws IOException, CodedException {
		String address = settings.clientAddress != null ? settings.clientAddress : "";
		if (settings.clientAddress == null && transport instanceof SocketConnection)
			address = ((SocketConnection) transport).getCurrentSocket().getLocalAddress().getHostAddress();
		byte[] info = ClientData.clientInfo(settings, address, autoReconnectCookie(settings.autoReconnectCookie));
		sendData(ioChannel, SEC_INFO_PKT, info, 0, info.length);
	}

	/**
	 * The client's auto-reconnect cookie (ARC_CS_PRIVATE_PACKET, MS-RDPBCGR 5.5) for the server's
	 * (ARC_SC_PRIVATE_PACKET): its length, version and logon id, and the HMAC-MD5 of the client
	 * random keyed with the server's random bits. Null without a server cookie.
	 */
	private byte[] autoReconnectCookie(byte[] server) throws CodedException {
		if (server == null || server.length < 28)
			return null;
		byte[] arc = new byte[28];
		System.arraycopy(server, 0, arc, 0, 12);
		try {
			Mac hmac = Mac.getInstance("HmacMD5");
			hmac.init(new SecretKeySpec(server, 12, 16, "HmacMD5"));
			hmac.update(clientRandom);
			hmac.doFinal(arc, 12);
		} catch (Exception x) {
			throw new RdpException(3, 1, "auto-reconnect cookie", x);
		}
		return arc;
	}

	/**
	 * Offers the keys of the persistent cache, keys[i] those of bitmap cache i, 8 bytes each, in
	 * Persistent Key List PDUs of up to 169 keys.
	 */
	private void sendPersistentKeys(byte[][] keys) throws IOException {
		int total = 0;
		for (int i = 0; i < keys.length; i++)
			total += keys[i].length / 8;
		int[] sent = new int[keys.length];
		int done = 0;
		do {
			int n = Math.min(169, total - done);
			byte[] pdu = new byte[24 + 8 * n];
			for (int i = 0, o = 24, room = n; i < keys.length; i++) {
				int m = Math.min(room, keys[i].length / 8 - sent[i]);
				int all = keys[i].length / 8;
				pdu[2 * i] = (byte) m;
				pdu[2 * i + 1] = (byte) (m >> 8);
				pdu[10 + 2 * i] = (byte) all;
				pdu[11 + 2 * i] = (byte) (all >> 8);
				System.arraycopy(keys[i], 8 * sent[i], pdu, o, 8 * m);
				o += 8 * m;
				sent[i] += m;
				room -= m;
			}
			// PERSIST_FIRST_PDU, PERSIST_LAST_PDU
			pdu[20] = (byte) ((done == 0 ? 1 : 0) | (done + n == total ? 2 : 0));
			done += n;
			sendShareData(PDU2_PERSISTENT_KEY_LIST, pdu);
		} while (done < total);
	}

	/** Sends a share data PDU of the given type on the I/O channel. */
	private void sendShareData(int type, byte[] data) throws IOException {
		byte[] pdu = shareData(type, data);
		sendData(ioChannel, 0, pdu, 0, pdu.length);
	}

	private byte[] shareData(int type, byte[] data) {
		McsWriter w = new McsWriter(18 + data.length);
		w.setStart(0);
		w.writeInt16LE(18 + data.length);
		w.writeInt16LE(0x10 | PDU_DATA);
		w.writeInt16LE(userId);
		w.writeInt32LE(shareId);
		w.writeRawByte(0);
		w.writeRawByte(1);
		w.writeInt16LE(data.length + 4);
		w.writeRawByte(type);
		w.writeRawByte(0);
		w.writeInt16LE(0);
		w.writeBytes(data);
		return w.getBuffer();
	}

	/**
	 * Reads and handles one frame from the server.
	 *
	 * @throws ProtocolDisconnect when the server ends the session
	 */
	public void processOne() throws IOException, CodedException {
		PacketBuffer r = reader;
		try {
			readTpkt(r);
		} catch (IOException x) {
			// Asked to end the session, the server closes the connection or lets the time run out.
			if (!shutdownRequested)
				throw x;
			state = STATE_CLOSED;
			throw new ProtocolDisconnect(0, 0, false);
		}
		byte[] b = r.getBuffer();
		if (b[r.getStart()] != 3) {
			processFastPath(r);
			return;
		}
		if (b[r.getStart() + 1] != 0 || b[r.getStart() + 5] != (byte) 0xF0) {
			r.setPosition(r.getStart());
			onUnsupportedCommand(r);
			return;
		}
		int choice = McsEncoding.readDomainPdu(r);
		if (choice == McsEncoding.MCS_DISCONNECT_ULTIMATUM) {
			state = STATE_CLOSED;
			// The session can be resumed while the server's auto-reconnect cookie is kept, unless
			// it was asked to end.
			ProtocolDisconnect end = new ProtocolDisconnect(shutdownRequested ? 0 : 6, errorInfo,
					settings != null && settings.autoReconnectCookie != null);
			if (shutdownRequested || !onReconnect(1, null, logonToken(), end.isReconnectable()))
				throw end;
			return;
		}
		if (choice != McsEncoding.MCS_SEND_DATA_INDICATION)
			throw new PacketException("unexpected MCS PDU " + choice, r, r.getPosition() - 1);
		r.skip(2);
		int channel = r.readUInt16BE();
		r.skip(1);
		int len = r.readPerLength();
		r.setEnd(Math.min(r.getEnd(), r.getPosition() + len));
		int flags = 0;
		// Standard RDP security puts a security header in front of the server's data, unless the
		// encryption level is low (client to server only); licensing always has one.
		if (encryptionMethod != 0 && (encryptionLevel > 1 || state == STATE_LICENSING)) {
			flags = r.readUInt16LE();
			r.skip(2);
			if ((flags & SEC_ENCRYPT) != 0)
				decrypt(r, (flags & SEC_SECURE_CHECKSUM) != 0);
		} else if (state == STATE_LICENSING && channel == ioChannel) {
			// Without RDP security the licensing PDUs still carry the basic security header.
			int save = r.getPosition();
			flags = r.readUInt16LE();
			r.skip(2);
			if ((flags & SEC_LICENSE_PKT) == 0) {
				flags = 0;
				r.setPosition(save);
			}
		}
		if ((flags & SEC_LICENSE_PKT) != 0) {
			processLicensing(r);
		} else if ((flags & SEC_REDIRECTION_PKT) != 0) {
			processRedirection(r);
		} else if (channel == ioChannel) {
			processShareControl(r);
		} else {
			for (int i = 0; i < channels.length; i++) {
				if (channelIds[i] == channel) {
					int total = r.readInt32LE();
					int chFlags = r.readInt32LE();
					channels[i].handleEvent(r, chFlags, total);
				}
			}
		}
	}

	private void decrypt(PacketBuffer r, boolean salted) throws IOException {
		int mac = r.getPosition();
		r.skip(8);
		if (!decrypter.decryptAndVerify(r.getBuffer(), r.getPosition(), r.getRemaining(), mac, salted))
			throw new PacketException("MAC verification failed", r, mac);
	}

	/** Handles a licensing PDU (MS-RDPELE) and sends the answer; ends the licensing when the server does. */
	private void processLicensing(PacketBuffer r) throws IOException, CodedException {
		if (licensing == null)
			licensing = new Licensing(settings, serverModulus, serverExponent);
		byte[] reply = licensing.process(r);
		if (reply != null)
			sendData(ioChannel, SEC_LICENSE_PKT, reply, 0, reply.length);
		if (licensing.isDone()) {
			state = STATE_CAPABILITIES;
			// The session goes on without the licence, with a warning.
			if (licensing.getSaveError() != null)
				onSessionEvent(1, null, licensing.getSaveError());
		}
	}

	private void processShareControl(PacketBuffer r) throws IOException, CodedException {
		while (r.getRemaining() >= 4) {
			int start = r.getPosition();
			int total = r.readUInt16LE();
			if (total == 0x8000) {
				r.skip(6);
				continue;
			}
			int end = Math.min(r.getEnd(), start + total);
			int type = r.readUInt16LE() & 0xF;
			r.readUInt16LE();
			int save = r.getEnd();
			r.setEnd(end);
			switch (type) {
			case PDU_DEMAND_ACTIVE:
				processDemandActive(r);
				break;
			case PDU_DEACTIVATE_ALL:
				state = STATE_CAPABILITIES;
				break;
			case PDU_DATA:
				processShareData(r);
				break;
			case PDU_SERVER_REDIR:
				r.skip(2);
				processRedirection(r);
				break;
			}
			r.setEnd(save);
			r.setPosition(end);
		}
	}

	private void processDemandActive(PacketBuffer r) throws IOException, CodedException {
		// Before the first demand active, the depth asked for.
		int oldWidth = desktopWidth, oldHeight = desktopHeight, oldDepth = oldWidth != 0 ? colorDepth : settings.colorDepth;
		shareId = r.readInt32LE();
		int sourceLen = r.readUInt16LE();
		r.readUInt16LE();
		r.skip(sourceLen);
		int count = r.readUInt16LE();
		r.skip(2);
		for (int i = 0; i < count && r.getRemaining() >= 4; i++) {
			int type = r.readUInt16LE();
			int len = r.readUInt16LE();
			int end = r.getPosition() + len - 4;
			if (type == 2) {
				colorDepth = r.readUInt16LE();
				r.skip(6);
				desktopWidth = r.readUInt16LE();
				desktopHeight = r.readUInt16LE();
			} else if (type == 13) {
				inputFlags = r.readUInt16LE();
			}
			r.setPosition(end);
		}
		if (displayFactory != null && (display == null || display.width != desktopWidth
				|| display.height != desktopHeight || colorDepth != oldDepth)) {
			// The display before lets go of the host; the new one takes the colour mode: 0 to 4 for
			// 8, 15, 16, 24 and 32 bits per pixel.
			if (display != null)
				display.endUpdate();
			display = displayFactory.createDisplay(desktopWidth, desktopHeight,
					colorDepth == 8 ? 0 : colorDepth == 15 ? 1 : colorDepth == 16 ? 2 : colorDepth == 24 ? 3 : 4);
			if (display != null)
				display.resizeBitmap(display.getCursor(), desktopWidth, desktopHeight);
		}
		if (desktopWidth != oldWidth || desktopHeight != oldHeight)
			onSessionEvent(2, new Dimension(desktopWidth, desktopHeight), null);
		if (colorDepth != oldDepth)
			onSessionEvent(3, new Integer(colorDepth), null);

		if (orders == null)
			orders = new OrderDecoder();
		orders.openCaches(display, settings, colorDepth);

		byte[] caps = ClientData.confirmActive(settings, shareId, userId, colorDepth, desktopWidth, desktopHeight, orders);
		sendData(ioChannel, 0, caps, 0, caps.length);
		sendShareData(PDU2_SYNCHRONIZE, new byte[] {1, 0, (byte) SERVER_CHANNEL_ID, SERVER_CHANNEL_ID >> 8});
		sendShareData(PDU2_CONTROL, new byte[] {4, 0, 0, 0, 0, 0, 0, 0});
		sendShareData(PDU2_CONTROL, new byte[] {1, 0, 0, 0, 0, 0, 0, 0});
		if (orders.persistentKeys != null)
			sendPersistentKeys(orders.persistentKeys);
		orders.persistentKeys = null;
		sendShareData(PDU2_FONTLIST, new byte[] {0, 0, 0, 0, 3, 0, 0x32, 0});
	}

	private void processShareData(PacketBuffer r) throws IOException, CodedException {
		r.skip(4 + 1 + 1 + 2);
		int type = r.readUnsignedByte();
		int compression = r.readUnsignedByte();
		r.readUInt16LE();
		if ((compression & 0x20) != 0)
			r = inflate(r, compression);
		switch (type) {
		case PDU2_UPDATE:
			processUpdate(r.readUInt16LE(), r, false);
			break;
		case PDU2_POINTER:
			int messageType = r.readUInt16LE();
			r.skip(2);
			processPointer(messageType, r);
			break;
		case PDU2_FONTMAP:
			boolean first = !opened;
			opened = true;
			state = STATE_ACTIVE;
			// From now on the input of the display comes here; its updates begin (again).
			if (display != null) {
				display.processBatch(this, inputFlags);
				display.beginUpdate();
			}
			// The virtual channels are opened and connected when the session first gets active.
			for (int i = 0; first && i < channels.length; i++) {
				if (channels[i].isAttached()) {
					channels[i].dispatchEvent(0, null);
					channels[i].dispatchEvent(1, settings.hostname);
				}
			}
			break;
		case PDU2_SET_KEYBOARD_INDICATORS:
			r.skip(2);
			if (display != null)
				display.setMode(r.readUInt16LE());
			break;
		case PDU2_PLAY_SOUND:
			// the display beeps: duration and frequency
			int duration = r.readInt32LE();
			if (display != null)
				display.setOffset(duration, r.readInt32LE());
			break;
		case PDU2_SET_ERROR_INFO:
			errorInfo = r.readInt32LE();
			break;
		case PDU2_SAVE_SESSION_INFO:
			processSaveSessionInfo(r);
			break;
		case PDU2_SHUTDOWN_DENIED:
			// a close request made while the session asks stays requested
			if (shutdownRequested) {
				shutdownRequested = false;
				if (onShutdownDenied() == 1) {
					state = STATE_CLOSED;
					throw new ProtocolDisconnect(0, 0, false);
				}
			}
			break;
		case PDU2_MONITOR_LAYOUT:
			// Left, top, right, bottom and flags of each monitor.
			int[] monitors = new int[5 * Math.max(0, Math.min(r.readInt32LE(), r.getRemaining() / 20))];
			for (int i = 0; i < monitors.length; i++)
				monitors[i] = r.readInt32LE();
			onSessionEvent(4, monitors, null);
			break;
		}
	}

	/**
	 * Called with what the server tells of the session: 1 the licence it issued could not be
	 * kept (with the cause), 2 the desktop size (a Dimension, on the first and each changed demand
	 * active), 3 a colour depth other than the one before (an Integer), 4 the monitor layout.
	 * Here nothing takes it.
	 */
	protected void onSessionEvent(int type, Object info, Throwable cause) {
	}

	/**
	 * Called with the logon errors info of the server (MS-RDPBCGR 2.2.10.1.1.1.1): the error
	 * (0 bad password, 1 password to update, 2 other, 3 warning) and the notification type.
	 * Returns 1 to end the session, 2 to go on as here.
	 */
	protected int onLogonError(int error, int type) {
		return 2;
	}

	/**
	 * Called when the server denies the shutdown request (MS-RDPBCGR 1.3.1.4.1): returns 1 to end
	 * the session all the same, anything else to go on.
	 */
	protected int onShutdownDenied() throws IOException {
		return 1;
	}

	/**
	 * Asks the server to end the session (Shutdown Request PDU, MS-RDPBCGR 2.2.2.2): it
	 * disconnects, or denies it.
	 */
	public void requestShutdown() throws IOException {
		shutdownRequested = true;
		sendShareData(PDU2_SHUTDOWN_REQUEST, new byte[0]);
	}

	/**
	 * Keeps what the server tells of the logon (MS-RDPBCGR 2.2.10.1): the domain and user of
	 * the logon info (version 1 or 2), and the auto-reconnect cookie of the extended logon info;
	 * hands on its logon errors info and ends the session when the session asks to.
	 */
	private void processSaveSessionInfo(PacketBuffer r) throws CodedException {
		int len;
		switch (r.readInt32LE()) {
		case 0:
			len = r.readInt32LE();
			int domainEnd = r.getPosition() + 52;
			logonDomain = r.readUnicodeNullString(len / 2);
			r.setPosition(domainEnd);
			logonUser = r.readUnicodeNullString(r.readInt32LE() / 2);
			break;
		case 1:
			r.skip(10);
			len = r.readInt32LE();
			int userLen = r.readInt32LE();
			r.skip(558);
			logonDomain = r.readUnicodeNullString(len / 2);
			logonUser = r.readUnicodeNullString(userLen / 2);
			break;
		case 3:
			r.skip(2);
			int fields = r.readInt32LE();
			if ((fields & 1) != 0) {
				byte[] cookie = new byte[r.readInt32LE()];
				r.readBytes(cookie, 0, cookie.length);
				settings.autoReconnectCookie = cookie;
			}
			if ((fields & 2) != 0) {
				r.skip(4);
				int type = r.readInt32LE();
				if (onLogonError(r.readInt32LE(), type) == 1) {
					state = STATE_CLOSED;
					throw new ProtocolDisconnect(8, 0, false);
				}
			}
			break;
		}
	}

	/** The token of a new logon: the user the server logged on, and the desktop it gave. */
	private Settings logonToken() {
		Hashtable t = new Hashtable();
		if (logonUser != null) {
			t.put("U", logonUser);
			t.put("D", logonDomain);
		}
		if (desktopWidth != 0) {
			t.put("w", String.valueOf(desktopWidth));
			t.put("h", String.valueOf(desktopHeight));
			t.put("d", String.valueOf(colorDepth));
		}
		return new Settings(t);
	}

	/**
	 * Reads a server redirection packet (MS-RDPBCGR 2.2.13.1) and hands it on: the target's
	 * address (null for the same server) and a token of the session id (S), the load balancing
	 * info (T), the user and domain (U, D), the password cookie (C) and the target's address and
	 * names (A, F, N). The kept auto-reconnect cookie belongs to this server and is dropped.
	 */
	private void processRedirection(PacketBuffer r) throws IOException, CodedException {
		r.skip(4);
		Hashtable t = new Hashtable();
		t.put("S", String.valueOf(r.readInt32LE()));
		int flags = r.readInt32LE();
		// Only telling where the session is, not to go there.
		if ((flags & 0x80) != 0)
			return;
		// The fields of the flags 1 to 0x200 in their order ('.': a flag without a field).
		String keys = "ATUDC...FN";
		for (int i = 0; i < keys.length(); i++) {
			char key = keys.charAt(i);
			if ((flags & 1 << i) == 0 || key == '.')
				continue;
			int len = r.readInt32LE();
			if (key == 'T' || key == 'C') {
				t.put(String.valueOf(key), CoreUtils.toHexStringRange(r.getBuffer(), r.getPosition(), r.getPosition() + len));
				r.skip(len);
			} else {
				t.put(String.valueOf(key), r.readUnicodeNullString(len / 2));
			}
		}
		settings.autoReconnectCookie = null;
		onReconnect(0, (String) t.get("A"), new Settings(t), false);
	}

	/**
	 * Called when the server ends the session (reason 1, with the token of a new logon; offer
	 * set when it can be resumed) or redirects it (reason 0, with the target's address and the
	 * token of the redirection). Returns true when the session goes on on a new connection;
	 * here nothing takes it.
	 */
	protected boolean onReconnect(int reason, String host, Object token, boolean offer) throws IOException, CodedException {
		return false;
	}

	/** Returns the decompressed form of the remaining data of r. */
	private PacketBuffer inflate(PacketBuffer r, int compression) throws PacketException {
		if (inflater == null)
			inflater = new InflateDecoder();
		if (inflater.inflate(r.getBuffer(), r.getPosition(), r.getRemaining(), (byte) compression) != 0)
			throw new PacketException("bulk decompression failed", r, r.getPosition());
		int len = inflater.getOutputLength();
		byte[] copy = new byte[len];
		System.arraycopy(inflater.getOutputBuffer(), inflater.getOutputStart(), copy, 0, len);
		return new PacketBuffer(copy, 0, len);
	}

	private void processFastPath(PacketBuffer r) throws IOException, CodedException {
		int header = r.getBuffer()[r.getStart()] & 0xFF;
		if ((header & 0x80) != 0)
			decrypt(r, (header & 0x40) != 0);
		while (r.getRemaining() >= 3) {
			int code = r.readUnsignedByte();
			int compression = 0;
			if ((code & 0x80) != 0)
				compression = r.readUnsignedByte();
			int size = r.readUInt16LE();
			int end = r.getPosition() + size;
			PacketBuffer u = new PacketBuffer(r.getBuffer(), r.getPosition(), end);
			if ((compression & 0x20) != 0)
				u = inflate(u, compression);
			int fragmentation = (code >> 4) & 3;
			if (fragmentation != 0) {
				if (fragmentation == 2)
					fragmentLength = 0;
				int n = u.getRemaining();
				if (fragment == null || fragment.length < fragmentLength + n) {
					byte[] nf = new byte[fragmentLength + n + 8192];
					if (fragment != null)
						System.arraycopy(fragment, 0, nf, 0, fragmentLength);
					fragment = nf;
				}
				u.readBytes(fragment, fragmentLength, n);
				fragmentLength += n;
				if (fragmentation != 1)
					u = null;
				else
					u = new PacketBuffer(fragment, 0, fragmentLength);
			}
			if (u != null) {
				int type = code & 0xF;
				// The bitmap and palette updates keep the update type of the slow path in front
				// of their data.
				if (type == 1 || type == 2)
					u.skip(2);
				if (type <= 2)
					processUpdate(type, u, true);
				else if (type >= 5 && type <= 11)
					processPointer(FAST_PATH_POINTERS[type - 5], u);
			}
			r.setPosition(end);
		}
	}

	/**
	 * Handles a slow-path or fast-path update (the codes of both agree up to 3): drawing orders,
	 * bitmaps or the palette.
	 */
	private void processUpdate(int type, PacketBuffer r, boolean fastPath) throws PacketException {
		DisplayDriver d = display;
		if (d == null)
			return;
		switch (type) {
		case 0:
			if (!fastPath)
				r.skip(2);
			int orderCount = r.readUInt16LE();
			if (!fastPath)
				r.skip(2);
			orders.decode(r, orderCount, d, colorDepth);
			break;
		case 2:
			r.skip(2);
			int colors = r.readInt32LE();
			int[] table = new int[colors];
			for (int i = 0; i < colors; i++) {
				int red = r.readUnsignedByte();
				int green = r.readUnsignedByte();
				table[i] = red << 16 | green << 8 | r.readUnsignedByte();
			}
			d.setPalette(table);
			break;
		case 1:
			int count = r.readUInt16LE();
			for (int i = 0; i < count; i++) {
				int left = r.readUInt16LE();
				int top = r.readUInt16LE();
				int right = r.readUInt16LE();
				int bottom = r.readUInt16LE();
				int width = r.readUInt16LE();
				int height = r.readUInt16LE();
				int bpp = r.readUInt16LE();
				int flags = r.readUInt16LE();
				int len = r.readUInt16LE();
				boolean compressed = (flags & 1) != 0;
				if (compressed && (flags & 0x400) == 0) {
					r.skip(8);
					len -= 8;
				}
				int off = r.getPosition();
				r.skip(len);
				byte[] data = r.getBuffer();
				int w = Math.min(width, right - left + 1), h = Math.min(height, bottom - top + 1);
				// planar coded data (32 bits) goes to the display as it comes, interleaved run-length
				// coded data decoded into raw data
				if (compressed && bpp == 32) {
					d.drawBitmapEx(data, off, off + len, width, height, width, width * height, bpp, 0, left, top, w, h);
					continue;
				}
				if (compressed) {
					data = InterleavedDecoder.decodeRaw(data, off, off + len, width, height, bpp);
					off = 0;
					len = data.length;
				}
				d.drawBitmap(data, off, off + len, width, height, bpp, left, top, w, h);
			}
			break;
		}
	}

	/** Slow-path pointer message types of the fast-path pointer updates 5 to 11 (0: none). */
	private static final int[] FAST_PATH_POINTERS = {0x100, 0x101, 0, 3, 6, 7, 8};

	/**
	 * Handles a pointer update through the display's pointer operations: the system pointers
	 * (0x100 hidden, 0x101 default, or 1 with the type following), the position (3), a colour
	 * pointer (6), a cached one (7) or a new one with its depth (8). A new shape becomes an image
	 * of the display, kept in the pointer cache (the one it replaces is dropped) and selected.
	 */
	private void processPointer(int messageType, PacketBuffer r) {
		DisplayDriver d = display;
		if (d == null)
			return;
		if (messageType == 1)
			messageType = r.readInt32LE() == 0 ? 0x100 : 0x101;
		switch (messageType) {
		case 0x100:
			d.endBatch();
			break;
		case 0x101:
			d.flushCache();
			break;
		case 3:
			int x = r.readUInt16LE();
			d.setCursorPos(x, r.readUInt16LE());
			break;
		case 6:
		case 8:
			int xorBpp = messageType == 6 ? 24 : r.readUInt16LE();
			int index = r.readUInt16LE();
			Object image = newPointer(r, xorBpp, d);
			if (index < pointers.length) {
				if (pointers[index] != null)
					d.freeBrush(pointers[index]);
				pointers[index] = image;
			}
			break;
		case 7:
			index = r.readUInt16LE();
			if (index < pointers.length && pointers[index] != null)
				d.freeGlyph(pointers[index]);
			break;
		}
	}

	/**
	 * Hands a pointer shape (TS_COLORPOINTERATTRIBUTE after its cache index; XOR and AND rows
	 * bottom-up, padded to 2 bytes) to the display, which selects it; a 1 bit shape goes to it
	 * rows top-down, the XOR rows padded to a byte.
	 */
	private static Object newPointer(PacketBuffer r, int xorBpp, DisplayDriver d) {
		int hotX = r.readUInt16LE();
		int hotY = r.readUInt16LE();
		int width = r.readUInt16LE();
		int height = r.readUInt16LE();
		int andLen = r.readUInt16LE();
		int xorLen = r.readUInt16LE();
		byte[] b = r.getBuffer();
		int off = r.getPosition();
		r.skip(xorLen + andLen);
		if (xorBpp == 1) {
			int rowBytes = (width + 7) / 8, xorStride = (width + 15) / 16 * 2;
			byte[] top = new byte[rowBytes * height + andLen];
			for (int y = 0; y < height; y++) {
				System.arraycopy(b, off + (height - 1 - y) * xorStride, top, y * rowBytes, rowBytes);
				if (andLen >= xorStride * height)
					System.arraycopy(b, off + xorLen + (height - 1 - y) * xorStride, top, rowBytes * height + y * xorStride, xorStride);
			}
			b = top;
			off = 0;
			xorLen = rowBytes * height;
		}
		return d.putBitmapEx(hotX, hotY, width, height, andLen, xorLen, xorBpp, b, off, null, true);
	}

	// -------------------------------------------------------------
	//  Channel output
	// -------------------------------------------------------------

	/** Queues a channel that has data to send. */
	void queueEvent(Channel ch, int size) {
		sender.enqueue(ch, size);
	}

	PacketException createProtocolError(int code, int data, String title) {
		return new PacketException(title + " (" + code + ", " + data + ")", code, data);
	}

	/** Queues share data (a complete share control PDU) for the I/O channel. */
	void enqueueBuffer(byte[] data, int off, int len) {
		byte[] copy = new byte[len];
		System.arraycopy(data, off, copy, 0, len);
		ioQueue.setConnected(true);
		ioQueue.sendBuffer(copy, 0, len, 0, null);
	}

	/** Sends the next chunk of a virtual channel's packet, at most 1600 bytes. */
	void sendChannelData(NamedChannel ch, Packet p, McsWriter w) throws IOException {
		int total = p.getLength();
		int remaining = p.remaining();
		int len = Math.min(remaining, 1600);
		int flags = p.readInto(w, 0, len);
		if (remaining == total)
			flags |= 1;
		if (remaining == len)
			flags |= 2;
		if ((ch.getChannelOptions() & 0x00200000) != 0)
			flags |= 0x10;
		byte[] chunk = new byte[8 + len];
		ProtoOutput.writeLE32(chunk, 0, total);
		ProtoOutput.writeLE32(chunk, 4, flags);
		System.arraycopy(w.getBuffer(), w.getStart(), chunk, 8, len);
		sendData(channelIds[ch.getAttachIndex()], 0, chunk, 0, chunk.length);
	}

	/** Sends a packet of the I/O queue: share control PDUs of this connection. */
	void sendSecurityData(Channel ch, Packet p, McsWriter w) throws IOException {
		int len = p.remaining();
		p.readInto(w, 0, len);
		sendData(ioChannel, 0, w.getBuffer(), w.getStart(), len);
	}

	/** Sends input events (TS_INPUT_EVENT records of 12 bytes each) in a share data input PDU. */
	private void sendInput(byte[] events, int count) {
		byte[] data = new byte[4 + events.length];
		data[0] = (byte) count;
		data[1] = (byte) (count >> 8);
		System.arraycopy(events, 0, data, 4, events.length);
		byte[] pdu = shareData(PDU2_INPUT, data);
		enqueueBuffer(pdu, 0, pdu.length);
	}

	/**
	 * Sends input events, one for each record: left the event time, top the message type, right
	 * the event flags, bottom and flags the two parameters (a synchronize event has the lock
	 * state as its only parameter).
	 */
	public void onRects(Rect[] rects, int count) {
		byte[] events = new byte[12 * count];
		for (int i = 0; i < count; i++) {
			Rect r = rects[i];
			int o = 12 * i;
			ProtoOutput.writeLE32(events, o, r.left);
			ProtoOutput.writeLE16(events, o + 4, r.top);
			if (r.top == 0) {
				ProtoOutput.writeLE32(events, o + 8, r.bottom);
			} else {
				ProtoOutput.writeLE16(events, o + 6, r.right);
				ProtoOutput.writeLE16(events, o + 8, r.bottom);
				ProtoOutput.writeLE16(events, o + 10, r.flags);
			}
		}
		sendInput(events, count);
	}

	/** Sends pointer moves to the given positions. */
	public void onOffsets(Offset[] offsets, int count) {
		byte[] events = new byte[12 * count];
		int time = (int) System.currentTimeMillis();
		for (int i = 0; i < count; i++) {
			int o = 12 * i;
			ProtoOutput.writeLE32(events, o, time);
			ProtoOutput.writeLE16(events, o + 4, 0x8001);
			ProtoOutput.writeLE16(events, o + 6, 0x0800);
			ProtoOutput.writeLE16(events, o + 8, offsets[i].offsetX);
			ProtoOutput.writeLE16(events, o + 10, offsets[i].offsetY);
		}
		sendInput(events, count);
	}

	/**
	 * Tells the server that the session window got or lost the keyboard focus: on getting it, a
	 * synchronize event brings the server's lock keys in line with the given toggle flags (bit 0
	 * scroll lock, 1 num lock, 2 caps lock, 3 kana lock; none when null).
	 */
	public void sendFocus(boolean focus, Integer toggles) throws IOException {
		if (!focus || !isSessionActive())
			return;
		Rect sync = new Rect();
		sync.left = (int) System.currentTimeMillis();
		sync.bottom = toggles != null ? toggles.intValue() : 0;
		onRects(new Rect[] {sync}, 1);
	}

	/** Disconnects and closes the virtual channels, stops the output thread, closes the transport. */
	public void close() throws IOException {
		state = STATE_CLOSED;
		for (int i = 0; opened && i < channels.length; i++) {
			if (channels[i].isAttached()) {
				channels[i].dispatchEvent(3, null);
				channels[i].dispatchEvent(4, null);
				channels[i].reset();
			}
		}
		opened = false;
		if (orders != null)
			orders.close();
		if (display != null)
			display.endUpdate();
		if (sender != null) {
			try {
				sender.close();
			} catch (InterruptedException x) {
				Thread.currentThread().interrupt();
			}
		}
		transport.close();
	}
}
