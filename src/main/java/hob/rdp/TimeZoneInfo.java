/*
 * Carries a time zone as two named periods, standard and daylight, each with a start date and a
 * bias, plus a base bias. writeTo emits the fixed 172-byte layout and parse reads it back through
 * a PacketBuffer. Missing names and dates are written as empty strings and SystemTime.EMPTY.
 */
package hob.rdp;

import app.io.CoreUtils;

public class TimeZoneInfo {
	/**
	 * All fields zero or null, written as zeros, empty names and EMPTY dates.
	 */
	static final TimeZoneInfo DEFAULT = new TimeZoneInfo();
	private int bias;
	private String standardName;
	private SystemTime standardDate;
	private int standardBias;
	private String daylightName;
	private SystemTime daylightDate;
	private int daylightBias;

	public TimeZoneInfo() {
	}

	public TimeZoneInfo(int bias, String standardName, SystemTime standardDate,
			int standardBias, String daylightName, SystemTime daylightDate,
			int daylightBias) {
		setBias(bias);
		setStandardName(standardName);
		setStandardDate(standardDate);
		setStandardBias(standardBias);

		setDaylightName(daylightName);
		setDaylightDate(daylightDate);
		setDaylightBias(daylightBias);
	}

	public void setBias(int bias) {
		this.bias = bias;
	}

	public void setStandardName(String standardName) {
		// At most 31 chars so the name fits a 32-unit field with its NUL.
		if ((standardName != null) && (standardName.length() > 31)) {
			throw new IllegalArgumentException("Out of range");
		}
		this.standardName = standardName;
	}

	public void setStandardDate(SystemTime standardDate) {
		this.standardDate = standardDate;
	}

	public void setStandardBias(int standardBias) {
		this.standardBias = standardBias;
	}

	public void setDaylightName(String daylightName) {
		if ((daylightName != null) && (daylightName.length() > 31)) {
			throw new IllegalArgumentException("Out of range");
		}
		this.daylightName = daylightName;
	}

	public void setDaylightDate(SystemTime daylightDate) {
		this.daylightDate = daylightDate;
	}

	public void setDaylightBias(int daylightBias) {
		this.daylightBias = daylightBias;
	}

	void writeTo(McsWriter mcsout) {
		mcsout.writeInt32LE(bias);
		// Name field written with a limit of 31 chars through writeFixedUtf16Nul.
		mcsout.writeFixedUtf16Nul(CoreUtils.nullToEmpty(standardName), 31);

		SystemTime st = standardDate != null ? standardDate : SystemTime.EMPTY;
		st.writeTo(mcsout);
		mcsout.writeInt32LE(standardBias);

		mcsout.writeFixedUtf16Nul(CoreUtils.nullToEmpty(daylightName), 31);

		st = daylightDate != null ? daylightDate : SystemTime.EMPTY;
		st.writeTo(mcsout);
		mcsout.writeInt32LE(daylightBias);
	}

	private static String stripNulTerminator(String s) {
		int i = s.indexOf('\000');
		if (i == -1) {
			return s;
		}
		return s.substring(0, i);
	}

	/**
	 * Reads 4 + 64 + 16 + 4 bytes per period plus the bias, 172 in all; a shorter window throws
	 * Error mid-read.
	 */
	public static TimeZoneInfo parse(byte[] buf, int off, int end) {
		PacketBuffer in = new PacketBuffer(buf, off, end);
		int bias = in.readInt32LE();

		// Reads all 32 units and cuts at the first NUL; a field of 32 non-NUL units fails the
		// 31-char check in the setter with IllegalArgumentException.
		String standardName = stripNulTerminator(in.readUnicodeString(32));
		SystemTime standardDate = SystemTime.readFrom(in);
		int standardBias = in.readInt32LE();

		String daylightName = stripNulTerminator(in.readUnicodeString(32));
		SystemTime daylightDate = SystemTime.readFrom(in);
		int daylightBias = in.readInt32LE();

		return new TimeZoneInfo(bias, standardName, standardDate, standardBias,
				daylightName, daylightDate, daylightBias);
	}
}
