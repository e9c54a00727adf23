package hob.rdpsound;

/**
 * Creates the client side of a dynamic virtual channel that the server asks for by name.
 */
interface VirtualChannelFactory
{
	/**
	 * @param opt opt[0] is the creation status reported to the server when no channel is returned
	 * @return the channel, or null to refuse it
	 */
	VirtualChannel createChannel(String name, int[] opt);
}
