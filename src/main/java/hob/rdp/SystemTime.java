/*
 * Holds a date and time as eight 16-bit fields, 16 bytes in all, written and read little-endian in
 * one fixed order. EMPTY, with every field zero, is what TimeZoneInfo writes when a date is
 * missing.
 */
package hob.rdp;

public class SystemTime {
	public static final SystemTime EMPTY = new SystemTime();

	private int year;
	private int month;
	private int dayOfWeek;
	private int day;
	private int hour;
	private int minute;
	private int second;
	private int milliseconds;

	private SystemTime() {
	}

	public SystemTime(int year, int month, int dayOfWeek, int day, int hour,
			int minute, int second, int milliseconds) {
		this.year = year;
		this.month = month;
		this.dayOfWeek = dayOfWeek;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.milliseconds = milliseconds;
	}

	/**
	 * Order on the wire: year, month, dayOfWeek, day, hour, minute, second, milliseconds.
	 */
	void writeTo(McsWriter mcsout) {
		mcsout.writeInt16LE(year);
		mcsout.writeInt16LE(month);
		mcsout.writeInt16LE(dayOfWeek);
		mcsout.writeInt16LE(day);
		mcsout.writeInt16LE(hour);
		mcsout.writeInt16LE(minute);
		mcsout.writeInt16LE(second);
		mcsout.writeInt16LE(milliseconds);
	}

	static SystemTime readFrom(PacketBuffer in) {
		int year = in.readUInt16LE();
		int month = in.readUInt16LE();
		int day = in.readUInt16LE();
		int dayOfWeek = in.readUInt16LE();
		int hour = in.readUInt16LE();
		int minute = in.readUInt16LE();
		int second = in.readUInt16LE();
		int milliseconds = in.readUInt16LE();

		// The third value read lands in dayOfWeek and the fourth in day, matching the order
		// writeTo emits.
		return new SystemTime(year, month, day, dayOfWeek, hour, minute,
				second, milliseconds);
	}
}
