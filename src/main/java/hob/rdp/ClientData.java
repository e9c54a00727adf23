package hob.rdp;

/**
 * What the client tells the server about itself (MS-RDPBCGR 2.2.1.3, 2.2.1.11, 2.2.1.13.2): the
 * client data blocks of the conference create request, the client info PDU and the confirm
 * active PDU with the capabilities this client supports.
 */
final class ClientData {

	private ClientData() {
	}

	private static String orEmpty(String s) {
		return s != null ? s : "";
	}

	/** Client core, security and network data blocks, and the monitor data of several monitors. */
	static byte[] build(RdpSettings s, int selectedProtocol, NamedChannel[] channels) {
		// Header and count take 8 bytes, then 12 per channel: 2 channels give 32. channels must
		// not be null.
		int netLen = channels.length > 0 ? 8 + 12 * channels.length : 0;
		// A single monitor sends no monitor block, and flag 0x0040 below stays clear.
		MonitorDef[] monitors = s.monitors != null && s.monitors.length > 1 ? s.monitors : new MonitorDef[0];
		// Header, flags and count take 12 bytes, then 5 ints per monitor: 2 monitors give 52.
		int monitorLen = monitors.length > 0 ? 12 + 20 * monitors.length : 0;
		// Core 216, security 12, network, cluster 12 and monitor blocks, in the order written
		// below.
		McsWriter w = new McsWriter(216 + 12 + netLen + 12 + monitorLen);
		w.setStart(0);
		w.writeInt16LE(0xC001);
		w.writeInt16LE(216);
		w.writeInt32LE(0x00080004);
		w.writeInt16LE(s.width);
		w.writeInt16LE(s.height);
		w.writeInt16LE(0xCA01);
		w.writeInt16LE(0xAA03);
		w.writeInt32LE(s.keyboardLayout);
		w.writeInt32LE(s.clientBuild);
		String name = orEmpty(s.clientName);
		// Cut to 15 characters so the name fits its fixed field.
		w.writeFixedUtf16Nul(name.length() > 15 ? name.substring(0, 15) : name, 15);
		w.writeInt32LE(s.keyboardType);
		w.writeInt32LE(s.keyboardSubType);
		w.writeInt32LE(s.keyboardFunctionKeys);
		w.writeFixedUtf16Nul(orEmpty(s.imeFileName), 31);
		w.writeInt16LE(0xCA01);
		w.writeInt16LE(1);
		w.writeInt32LE(0);
		// A 32-bit depth is announced as 24 here and asked for by the flag below.
		w.writeInt16LE(s.colorDepth == 32 ? 24 : s.colorDepth);
		w.writeInt16LE(0x000F);
		// RNS_UD_CS_SUPPORT_ERRINFO_PDU, WANT_32BPP_SESSION, VALID_CONNECTION_TYPE; with several
		// monitors, the server's monitor layout PDU is asked for too.
		w.writeInt16LE((s.colorDepth == 32 ? 0x0003 : 0x0001) | (s.connectionType != 0 ? 0x0020 : 0)
				| (monitors.length > 0 ? 0x0040 : 0));
		w.writeZeros(64);
		w.writeRawByte(s.connectionType);
		w.writeRawByte(0);
		w.writeInt32LE(selectedProtocol);

		w.writeInt16LE(0xC002);
		w.writeInt16LE(12);
		// Encryption methods are offered only when protocol 0 (standard RDP security) was
		// selected.
		w.writeInt32LE(selectedProtocol == 0 ? 0x0B : 0);
		w.writeInt32LE(0);

		// Client cluster data (TS_UD_CS_CLUSTER): redirection supported (version 4), the console or
		// the session to be redirected to
		int session = s.getSelectedProtocol();
		w.writeInt16LE(0xC004);
		w.writeInt16LE(12);
		// A negative session leaves bit 0x02 clear and writes 0 as the session.
		w.writeInt32LE((s.redirectionSupported ? 0x01 : 0) | 0x0C | (session >= 0 ? 0x02 : 0));
		w.writeInt32LE(session >= 0 ? session : 0);

		if (netLen > 0) {
			w.writeInt16LE(0xC003);
			w.writeInt16LE(netLen);
			w.writeInt32LE(channels.length);
			for (int i = 0; i < channels.length; i++) {
				w.writeFixedAscii(channels[i].getChannelName(), 7);
				// The top bit is set on every channel on top of its own options.
				w.writeInt32LE(channels[i].getChannelOptions() | 0x80000000);
			}
		}

		// Client monitor data (TS_UD_CS_MONITOR): each monitor with inclusive bounds.
		if (monitorLen > 0) {
			w.writeInt16LE(0xC005);
			w.writeInt16LE(monitorLen);
			w.writeInt32LE(0);
			w.writeInt32LE(monitors.length);
			for (int i = 0; i < monitors.length; i++) {
				MonitorDef m = monitors[i];
				w.writeInt32LE(m.x);
				w.writeInt32LE(m.y);
				// Bounds are inclusive: x 0 and width 1920 give a right edge of 1919.
				w.writeInt32LE(m.x + m.width - 1);
				w.writeInt32LE(m.y + m.height - 1);
				// Only the monitor at index primaryMonitor is marked; an index out of range marks
				// none.
				w.writeInt32LE(i == s.primaryMonitor ? 1 : 0);
			}
		}
		w.markLimit();
		// Trims the buffer to the bytes actually written.
		return copy(w);
	}

	private static byte[] copy(McsWriter w) {
		byte[] b = new byte[w.size()];
		System.arraycopy(w.getBuffer(), w.getStart(), b, 0, b.length);
		return b;
	}

	/**
	 * The client info PDU (TS_INFO_PACKET with its extended part) for a client at address, with
	 * the client's auto-reconnect cookie (ARC_CS_PRIVATE_PACKET) or null.
	 */
	static byte[] clientInfo(RdpSettings s, String address, byte[] arc) {
		String domain = orEmpty(s.domain);
		String user = orEmpty(s.username);
		String password = orEmpty(s.password);
		// The session sets the start program and its working directory with setGateway.
		String shell = orEmpty(s.gatewayHost);
		String dir = orEmpty(s.gatewayUser);
		// Each string takes 2 bytes per character plus a 2-byte terminator, which accounts for the
		// + 5.
		McsWriter w = new McsWriter(18 + 2 * (domain.length() + user.length() + password.length()
				+ shell.length() + dir.length() + 5) + 4 + 2 * (address.length() + 1) + 2 + 2 + 172 + 10 + 64
				+ (arc != null ? arc.length : 0));
		w.setStart(0);
		w.writeInt32LE(0);
		// 0x10 is always added because every string below is written in 2-byte characters.
		w.writeInt32LE(s.optionFlags | 0x10);
		// Lengths count the characters only, without the terminator.
		w.writeInt16LE(2 * domain.length());
		w.writeInt16LE(2 * user.length());
		w.writeInt16LE(2 * password.length());
		w.writeInt16LE(2 * shell.length());
		w.writeInt16LE(2 * dir.length());
		w.writeCharsNul(domain);
		w.writeCharsNul(user);
		w.writeCharsNul(password);
		w.writeCharsNul(shell);
		w.writeCharsNul(dir);
		w.writeInt16LE(2);
		w.writeInt16LE(2 * (address.length() + 1));
		w.writeCharsNul(address);
		// An empty client directory is just its 2-byte terminator.
		w.writeInt16LE(2);
		w.writeCharsNul("");
		s.timeZone.writeTo(w);
		w.writeInt32LE(0);
		w.writeInt32LE(s.extendedFlags);
		w.writeInt16LE(arc != null ? arc.length : 0);
		if (arc != null)
			w.writeBytes(arc);
		w.markLimit();
		return copy(w);
	}

	/**
	 * The confirm active PDU with the capabilities: general (fast-path output), bitmap (the
	 * desktop), order (the orders {@link OrderDecoder} handles, frame markers where RDPFRAMEMARKER
	 * is set), bitmap cache (revision 2 with a persistent cache) and glyph cache of the sizes of
	 * the caches of orders, pointer, input, virtual channel, brush, colour table, sound (beeps),
	 * bitmap codecs (NSCodec, for cache bitmap orders revision 3), and the offscreen bitmap and
	 * nine grid caches where OFFSCREENCACHESIZE and NINEGRIDCACHESIZE give them room (nine grids
	 * only with RDPNINEGRID set).
	 */
	static byte[] confirmActive(RdpSettings s, int shareId, int userId, int depth, int width, int height,
			OrderDecoder orders) {
		boolean offscreen = s.maxBitmapWidth > 0;
		boolean ninegrid = s.nineGrid && s.maxBitmapHeight > 0;
		// Without the optional sets this is 393 bytes. Adding a set means changing this sum and
		// the count below.
		int capsLen = 24 + 28 + 88 + 40 + 52 + 10 + 88 + 12 + 8 + 8 + 8 + 27 + (offscreen ? 12 : 0) + (ninegrid ? 12 : 0);
		// The header adds 26 bytes, so 419 bytes without the optional sets.
		int len = 6 + 4 + 2 + 2 + 2 + 6 + 4 + capsLen;
		McsWriter w = new McsWriter(len);
		w.setStart(0);
		w.writeInt16LE(len);
		w.writeInt16LE(0x10 | RdpConnection.PDU_CONFIRM_ACTIVE);
		w.writeInt16LE(userId);
		w.writeInt32LE(shareId);
		w.writeInt16LE(0x03EA);
		w.writeInt16LE(6);
		// The combined length also counts the capability count and its padding.
		w.writeInt16LE(capsLen + 4);
		w.writeAsciiAll("MSTSC");
		w.writeRawByte(0);
		// Twelve fixed sets, plus one each for offscreen and nine grid; this must match the sets
		// written.
		w.writeInt16LE(12 + (offscreen ? 1 : 0) + (ninegrid ? 1 : 0));
		w.writeInt16LE(0);

		w.writeInt16LE(1);
		w.writeInt16LE(24);
		w.writeInt16LE(1);
		w.writeInt16LE(3);
		w.writeInt16LE(0x200);
		w.writeInt16LE(0);
		w.writeInt16LE(0);
		// 0x0001 announces fast-path output.
		w.writeInt16LE(0x0001 | 0x0004 | 0x0400);
		w.writeZeros(8);

		w.writeInt16LE(2);
		w.writeInt16LE(28);
		// A depth of 0 falls back to the configured depth, the same rule as the cache cell sizes.
		w.writeInt16LE(depth != 0 ? depth : s.colorDepth);
		w.writeInt16LE(1);
		w.writeInt16LE(1);
		w.writeInt16LE(1);
		w.writeInt16LE(width);
		w.writeInt16LE(height);
		w.writeInt16LE(0);
		w.writeInt16LE(1);
		w.writeInt16LE(1);
		w.writeRawByte(0);
		// DRAW_ALLOW_DYNAMIC_COLOR_FIDELITY, DRAW_ALLOW_COLOR_SUBSAMPLING
		w.writeRawByte((s.colorReduction ? 0x02 : 0) | (s.colorSubsampling ? 0x04 : 0));
		w.writeInt16LE(1);
		w.writeInt16LE(0);

		w.writeInt16LE(3);
		w.writeInt16LE(88);
		w.writeZeros(20);
		w.writeInt16LE(1);
		w.writeInt16LE(20);
		w.writeInt16LE(0);
		w.writeInt16LE(1);
		w.writeInt16LE(0);
		w.writeInt16LE(0x0002 | 0x0008 | 0x0080);
		byte[] support = new byte[32];
		for (int i = 0; i < OrderDecoder.ORDER_SUPPORT.length; i++)
			support[OrderDecoder.ORDER_SUPPORT[i]] = 1;
		// Set after the loop, so nine grid support follows the ninegrid test even if ORDER_SUPPORT
		// lists it.
		support[OrderDecoder.NINEGRID_SUPPORT] = (byte) (ninegrid ? 1 : 0);
		w.writeBytes(support);
		w.writeInt16LE(0);
		// CACHE_BITMAP_REV3_SUPPORT, and ALTSEC_FRAME_MARKER_SUPPORT where frame markers are wanted
		w.writeInt16LE(0x0002 | (s.frameMarkers ? 0x0004 : 0));
		w.writeInt32LE(0);
		w.writeInt32LE(OrderDecoder.DESKTOP_SAVE_SIZE);
		w.writeZeros(8);

		int caches = orders.getCacheCount();
		if (orders.isPersistent()) {
			// TS_BITMAPCACHE_CAPABILITYSET_REV2: PERSISTENT_KEYS_EXPECTED_FLAG when keys are
			// offered, ALLOW_CACHE_WAITING_LIST_FLAG unless bitmaps are cached immediately
			w.writeInt16LE(19);
			w.writeInt16LE(40);
			w.writeInt16LE((orders.persistentKeys != null ? 0x01 : 0) | (s.cacheImmediately ? 0 : 0x02));
			w.writeRawByte(0);
			w.writeRawByte(caches);
			for (int i = 0; i < 5; i++)
				w.writeInt32LE(i < caches ? orders.getCacheEntries(i) | 0x80000000 : 0);
			w.writeZeros(12);
		} else {
			w.writeInt16LE(4);
			w.writeInt16LE(40);
			w.writeZeros(24);
			// Bytes per pixel are rounded up: 15 gives 2 and 24 gives 3.
			int bytes = ((depth != 0 ? depth : s.colorDepth) + 7) / 8;
			for (int i = 0; i < 3; i++) {
				w.writeInt16LE(i < caches ? orders.getCacheEntries(i) : 0);
				w.writeInt16LE(OrderDecoder.BITMAP_CACHE_CELL[i] * bytes);
			}
		}

		w.writeInt16LE(16);
		w.writeInt16LE(52);
		for (int i = 0; i < 10; i++) {
			w.writeInt16LE(OrderDecoder.GLYPH_CACHE_ENTRIES[i]);
			w.writeInt16LE(OrderDecoder.GLYPH_CACHE_CELL[i]);
		}
		w.writeInt32LE(0x01000100);
		w.writeInt16LE(2);
		w.writeInt16LE(0);

		w.writeInt16LE(8);
		w.writeInt16LE(10);
		w.writeInt16LE(1);
		w.writeInt16LE(20);
		w.writeInt16LE(21);

		w.writeInt16LE(13);
		w.writeInt16LE(88);
		// The scancode, extra mouse button and unicode bits match the events FrameEncoder sends.
		w.writeInt16LE(0x0001 | 0x0004 | 0x0010);
		w.writeInt16LE(0);
		w.writeInt32LE(s.keyboardLayout);
		w.writeInt32LE(s.keyboardType);
		w.writeInt32LE(s.keyboardSubType);
		w.writeInt32LE(s.keyboardFunctionKeys);
		w.writeZeros(64);

		w.writeInt16LE(20);
		w.writeInt16LE(12);
		w.writeInt32LE(0);
		w.writeInt32LE(1600);

		w.writeInt16LE(15);
		w.writeInt16LE(8);
		w.writeInt32LE(1);

		w.writeInt16LE(10);
		w.writeInt16LE(8);
		w.writeInt16LE(OrderDecoder.COLOR_TABLE_ENTRIES);
		w.writeInt16LE(0);

		w.writeInt16LE(12);
		w.writeInt16LE(8);
		w.writeInt16LE(1);
		w.writeInt16LE(0);

		// TS_BITMAPCODECS with NSCodec (CODEC_GUID_NSCODEC) and its TS_NSCODEC_CAPABILITYSET:
		// dynamic fidelity up to colour loss level 3 where COLORREDUCTION is set (else level 1
		// only), subsampling where COLORSUBSAMPLING is set too
		w.writeInt16LE(0x1D);
		// 4 header, 1 count, 16 GUID, 1 id, 2 property length and 3 properties give 27.
		w.writeInt16LE(27);
		w.writeRawByte(1);
		w.writeInt32LE(0xCA8D1BB9);
		w.writeInt16LE(0x000F);
		w.writeInt16LE(0x154F);
		w.writeBytes(new byte[] {0x58, (byte) 0x9F, (byte) 0xAE, 0x2D, 0x1A, (byte) 0x87, (byte) 0xE2, (byte) 0xD6});
		w.writeRawByte(OrderDecoder.NSCODEC);
		w.writeInt16LE(3);
		w.writeRawByte(s.colorReduction ? 1 : 0);
		w.writeRawByte(s.colorSubsampling ? 1 : 0);
		w.writeRawByte(s.colorReduction ? 3 : 1);

		if (offscreen) {
			w.writeInt16LE(17);
			w.writeInt16LE(12);
			w.writeInt32LE(1);
			// The offscreen cache size is capped at 7680.
			w.writeInt16LE(Math.min(s.maxBitmapWidth, 7680));
			w.writeInt16LE(OrderDecoder.OFFSCREEN_ENTRIES);
		}
		if (ninegrid) {
			w.writeInt16LE(21);
			w.writeInt16LE(12);
			w.writeInt32LE(2);
			w.writeInt16LE(s.maxBitmapHeight);
			w.writeInt16LE(OrderDecoder.NINEGRID_ENTRIES);
		}
		w.markLimit();
		return copy(w);
	}
}
