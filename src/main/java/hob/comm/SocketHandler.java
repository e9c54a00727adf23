/*
 * Callback that hands a socket, tagged with an integer id, to an implementation.
 */
package hob.comm;

import java.net.Socket;

public abstract interface SocketHandler
{
  public abstract void handleSocket(int id, Socket socket);
}
