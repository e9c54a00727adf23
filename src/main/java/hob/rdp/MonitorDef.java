package hob.rdp;

/**
 * One monitor of the client's monitor layout, as the session reports it to the server: its
 * position relative to the primary monitor and its size in pixels.
 */
public final class MonitorDef
{
	final int x, y, width, height;

	/**
	 * The values are taken as given, without any check.
	 */
	public MonitorDef(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
