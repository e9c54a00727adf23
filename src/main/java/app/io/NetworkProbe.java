package app.io;

import java.net.InetAddress;
import java.net.Socket;

/**
 * Probes by address and port; some variants also take a local address.
 */
public interface NetworkProbe {
	public boolean probePort(String addr, int port);
	public boolean probePortWith(String uri, int port, String local);
	public boolean isReachable(InetAddress ip);
	public boolean probeAddress(InetAddress dst, int port, String localAddr);

	public int scanAddress(InetAddress dst, int port, boolean useStrict, boolean reserve, Socket[] out);
	public boolean closeSocket(int cookie, Socket mask);
}
