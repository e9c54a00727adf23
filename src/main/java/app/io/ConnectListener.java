package app.io;

import java.net.InetAddress;
import java.net.Socket;

/**
 * Follows a connect thread through the servers and addresses of a route; a false return stops
 * it.
 */
public interface ConnectListener {
	public boolean onServer(String host, int port);
	public boolean onServerEvent(String host, int event, String detail);
	public boolean onAddress(InetAddress address);
	public boolean onAddressEvent(InetAddress address, int event, String detail);

	/**
	 * A socket, if any, comes back through out.
	 */
	public int connectAddress(InetAddress address, int port, boolean lastEndpoint, boolean lastAddress, Socket[] out);
	public boolean onSocket(int status, Socket socket);
}
