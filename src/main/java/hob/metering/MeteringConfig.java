package hob.metering;

/**
 * Metering settings of a client: which transports the usage reports take.
 */
public class MeteringConfig {
	/**
	 * 0 metering off; bit 4 UDP, bit 8 TCP; 1 and 2 stand for both transports.
	 */
	public int meteringMode;
}
