/*
 * Carries an extension protocol inside an RDP connection: packets whose first big-endian word is
 * 1023 are extension commands and are handled here, and all other packets go to the RDP layer.
 * connectTo and requestDisconnect send a request and block in awaitCommand for the reply, while
 * readTpkt and sendAndReceive route ordinary reads through readPacket. handleExtCommand answers
 * target queries through the callback and drives the shared stage, targetName and complete fields.
 */
package hob.hltc.compress;

import app.io.ByteReader;
import app.io.CoreUtils;
import app.io.IoUtil;
import app.io.ProtoOutput;
import app.io.TraceWriter;
import hob.rdp.McsWriter;
import hob.rdp.PacketBuffer;
import hob.rdp.RdpConnection;
import hob.rdp.StreamConnection;
import app.tools.TriFunction;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.text.ParseException;

public class ExtConnection extends RdpConnection implements TriFunction {

	private TriFunction callback;
	private boolean complete;
	/**
	 * Set to -1 in sendAndReceive, 0 after a disconnect request, 1 after a connect request and 3
	 * once a target query is sent; only 3 makes command 0 report QUERY_TARGET_DONE.
	 */
	private int stage;
	private String host;
	private int port;
	private String targetName;
	private int targetIndex;

	public ExtConnection(StreamConnection transport, TraceWriter traceFile, byte [] cc_calling,
			TriFunction cb) throws IOException {
		super(transport, traceFile, cc_calling);
		callback = cb;
	}

	/**
	 * Answers only the first-target query, with targetName; a retry query gets null, which makes
	 * handleExtCommand throw.
	 */
	public Object apply(Object a, Object b, Object c) {
		if(a == "RDPEXT1.QUERY_TARGET_FIRST")
			return getTargetName();
		else
			return null;
	}

	protected void sendAndReceive(McsWriter w, PacketBuffer r) throws IOException {
		stage = -1;
		do {
			// Example: command 1 arrives, a target query is sent and stage becomes 3; the next
			// command 0 makes readPacket return true, so the request goes out again.
			sendRaw(w.getBuffer(), w.getStart(), w.size());
		} while(readPacket(r, true));
	}

	/* returns true when a target query has been answered and the request must be sent again */
	private boolean readPacket(PacketBuffer r, boolean flush) throws IOException {
		for(;;) {
			super.readTpkt(r);
			int save = r.getPosition();
			r.setPosition(r.getStart());
			if(r.readUInt16BE() != 1023) {
				r.setPosition(save);
				return false;
			}
			complete = true;
			if(handleExtCommand(r) == 0 && stage == 3)
				return true;
		}
	}

	protected void readTpkt(PacketBuffer r) throws IOException {
		readPacket(r, false);
	}

	public boolean isLicenceComplete() {
		return complete;
	}

	public String getTargetName() {
		return targetName;
	}
	/* reads one frame into r; returns false for frames with the 3-byte length header */
	private boolean readFrame(PacketBuffer r, boolean compat) throws IOException {
		InputStream in = getTransport().getInputStream();
		byte [] b = r.getBuffer();
		IoUtil.readFully(in, b, 0, 2);
		int s = 2;
		int len;
		boolean rdpxt = true;
		switch(b[0]) {
		case 3:
			IoUtil.readFully(in, b, 2, 2);
			len = ByteReader.readUint16BE(b, 2, s += 2);
			break;
		case 20:
		case 21:
		case 22:
		case 23:
			// In compat mode, types 20 to 23 followed by a 3 use a 5-byte header with the length
			// in bytes 3 and 4; otherwise they fall through to the short forms.
			if(compat && b[1] == 3) {
				IoUtil.readFully(in, b, 2, 3);
				len = ByteReader.readUint16BE(b, 3, s += 3);
				rdpxt = false;
				break;
			}
			/* no break */
		default:
			// If the top bit of byte 1 is clear, that byte is the length and the header is 2
			// bytes. If it is set, its low 7 bits and byte 2 form the length and the header is 3
			// bytes, so 0x81 0x20 gives 288.
			if((b[1] & 0x80) != 0x80) {
				len = b[1];
				break;
			}
			IoUtil.readFully(in, b, 2, 1);
			len = b[1] & 127;
			len <<= 8;
			len |= b[2] & 255;
			s++;
		}
		// The length includes the header, so len - s bytes remain to be read.
		if(len < s)
			throw new IOException("invalid frame length " + len);
		if(len > b.length) {
			byte [] copy = b;
			b = new byte[len];
			System.arraycopy(copy, 0, b, 0, s);
		}
		IoUtil.readFully(in, b, s, len - s);
		r.setSegment(b, 0, len);
		TraceWriter tl = getMonitor();
		if(tl != null)
			tl.writeErr(b, 0, len);
		return rdpxt ;
	}
	private int awaitCommand(int compat) throws IOException {
		PacketBuffer r = new PacketBuffer(1600);
		boolean b;
		do {
			// Non-extension frames, and compat frames with the 5-byte header, are discarded until
			// an extension command arrives.
			b = readFrame(r, compat != 0);
		} while(!b || r.readUInt16BE() != 1023);
		return handleExtCommand(r);
	}
	private void sendQueryTarget(String name) throws IOException {
		int s = ProtoOutput.computeUtf8Size(name);
		ProtoOutput w = new ProtoOutput(8 + s);
		w.writeInt16BE(1023);
		w.writeRawByte(3);
		w.writeVarint32Direct(s);
		w.writeUtf8Counted(name);
		w.markLimit();
		// Stage 3 makes the following command 0 report QUERY_TARGET_DONE; targetName is what
		// getTargetName then returns.
		stage = 3;
		targetName = name;
		sendRaw(w.getBuffer(), w.getStart(), w.size());
	}
	private Object callExtension(Object m, Object a, Object b) {
		try {
			return callback.apply(m, a, b);
		} catch(Exception x) {
			throw new Error(x.getMessage());
		}
	}
	private int handleExtCommand(PacketBuffer r) throws IOException {
		complete = true;
		// A length field of 4 or less leaves no room for the command byte and is rejected.
		int s = r.readUInt16BE() - 4;
		if(s <= 0)
			throw new Error("invalid RDP-EXT1 packet");
		byte command = r.readByte();
		switch(command) {
		case 0:
			if(stage == 3)
				callExtension("RDPEXT1.QUERY_TARGET_DONE", null, null);
			return 0;
		case 1:
			int [] i = new int[1];
			int c = ByteReader.readVarIntBE(r.getBuffer(), r.getPosition(), r.getSegmentEnd(), i);
			r.skip(c);
			targetIndex = i[0];
			sendQueryTarget((String)callExtension("RDPEXT1.QUERY_TARGET_FIRST", new Integer(i[0]), null));
			return 1;
		case 2:
			// The rest of the packet is the failure message; a null answer aborts with it,
			// otherwise the returned name is queried.
			String failMessage = r.readUtf8(r.getRemaining());
			String ret = (String)callExtension("RDPEXT1.QUERY_TARGET_RETRY", new Integer(targetIndex), failMessage);
			if(ret == null)
				throw new IOException("RDP-EXT1 request failed - " + failMessage);
			sendQueryTarget(ret);
			return 2;
		default:
			throw new IOException("unsupported RDP-EXT1 command " + command);
		}
	}

	public void connectTo(String host, int port, int compat) throws IOException {
		// Nine bytes: the 1023 marker, command 1, four IPv4 bytes and the 16-bit port.
		ProtoOutput w = new ProtoOutput(9);
		w.writeInt16BE(1023);
		w.writeRawByte(1);
		try {
			byte b[] = CoreUtils.parseIpv4(host);
			w.writeRawByte(b[0] & 255);
			w.writeRawByte(b[1] & 255);
			w.writeRawByte(b[2] & 255);
			w.writeRawByte(b[3] & 255);
		} catch(ParseException x) {
			throw new IllegalArgumentException("invalid IP address " + host);
		}
		w.writeInt16BE(port);
		w.markLimit();
		// With this object as callback, a first-target query is answered with the CONNECT INETA
		// string set below, and a retry query fails.
		callback = this;
		targetName = "CONNECT INETA=" + host + " PORT=" + port;
		stage = 1;
		sendRaw(w.getBuffer(), w.getStart(), w.size());
		awaitCommand(compat);
		this.host = host;
		this.port = port;
	}
	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public void requestDisconnect(int compat) throws IOException {
		reopenStreams();
		ProtoOutput w = new ProtoOutput(3);
		w.writeInt16BE(1023);
		w.writeRawByte(0);
		w.markLimit();
		// A compat value of -1 sends without waiting; stage 0 keeps a command 0 reply from
		// reporting DONE.
		stage = 0;
		sendRaw(w.getBuffer(), w.getStart(), w.size());
		if(compat != -1)
			awaitCommand(compat);
	}

	@Override
	protected void onUnsupportedCommand(PacketBuffer r) throws IOException {
		if(r.readUInt16BE() != 1023) {
			super.onUnsupportedCommand(r);
			return;
		}
		int command = handleExtCommand(r);
		// A command 0 arriving mid-session ends the stream.
		if(command == 0)
			throw new SocketException("end of stream (EOF)");
	}
}
